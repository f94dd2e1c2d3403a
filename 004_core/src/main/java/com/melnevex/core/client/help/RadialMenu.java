package com.melnevex.core.client.help;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/// Registry of radial-menu commands.
///
/// Mods register their entries here on the client; the menu reads the list each time it opens.
/// Each entry carries its own id, label, description, accent color, order, icon, open action
/// and optional badge.
public final class RadialMenu {

    /// A menu entry's glyph, drawn at the sector's glyph position with a tint.
    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphicsExtractor g, float cx, float cy, int tint);
    }

    /// A small indicator shown beside an entry's glyph.
    /// {@code null} from the supplier means "show nothing".
    public record Badge(String text, int color) {
    }

    /// A menu command. The badge supplier is read every frame while the menu is open.
    public record Entry(String id,
                        Component label,
                        Component description,
                        int accent,
                        int order,
                        Icon icon,
                        Consumer<Screen> open,
                        Supplier<@Nullable Badge> badge) {

        public Entry(final String id, final Component label, final Component description,
                     final int accent, final int order, final Icon icon, final Consumer<Screen> open) {
            // Entries built without a badge get a supplier that always returns null.
            this(id, label, description, accent, order, icon, open, () -> null);
        }
    }

    /**
     * Copy-on-write so registration from mod construction and reads on the render thread need no
     * lock.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    /// Registers a command, replacing any earlier entry with the same id.
    public static void register(final Entry entry) {
        // The removal and add are two steps, not one atomic replace; a reader between them sees
        // neither entry.
        ENTRIES.removeIf(existing -> existing.id().equals(entry.id()));
        ENTRIES.add(entry);
    }

    /// Commands sorted by order, then by id.
    public static List<Entry> entries() {
        // Returns a fresh sorted, unmodifiable snapshot on each call.
        return ENTRIES.stream()
                .sorted(Comparator.comparingInt(Entry::order).thenComparing(Entry::id))
                .toList();
    }

    private RadialMenu() {
    }
}
