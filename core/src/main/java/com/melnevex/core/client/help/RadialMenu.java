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

/**
 * The registry behind the radial menu's sections. Any mod adds a section by calling
 * {@link #register(Entry)} during its client init; {@code melnevex_core} registers its own two
 * sections (documentation and settings).
 */
public final class RadialMenu {

    /** How a section's roundel icon is drawn: centered on {@code (cx, cy)}, tinted {@code argb}. */
    @FunctionalInterface
    public interface Icon {
        void draw(GuiGraphicsExtractor g, float cx, float cy, int argb);
    }

    /** A short status label shown on a section, in its color. */
    public record Badge (String text, int color){}

    /**
     * One roundel. Sections sort by {@code order}; ties break by {@code id}, so two mods picking the
     * same number land in a stable order.
     *
     * <p>{@code describe} and {@code badge} are evaluated while the menu is shown, so a section can
     * report its current state.</p>
     *
     * <p>{@code alternate} is a second action on the same section; null means the section has none.</p>
     */
    public record Entry(String id,
                        Component label,
                        Supplier<Component> describe,
                        int accent,
                        int order,
                        Icon icon,
                        Consumer<Screen> open,
                        Supplier<@Nullable Badge> badge,
                        @Nullable Consumer<Screen> alternate) {

        /** A static description and no badge — the common roundel. */
        public Entry(String id, Component label, Component description,
                     int accent, int order, Icon icon, Consumer<Screen> open) {
            // alternate stays null, so the section shows the normal hint and Shift or the right
            // mouse button falls back to the plain action.
            this(id, label, () -> description, accent, order, icon, open, () -> null, null);
        }

        /** A static description with a live badge. */
        public Entry(String id, Component label, Component description,
                     int accent, int order, Icon icon, Consumer<Screen> open,
                     Supplier<@Nullable Badge> badge) {
            this(id, label, () -> description, accent, order, icon, open, badge, null);
        }

        /** The current description, evaluated now. */
        public Component description() {
            return describe.get();
        }
    }

    /**
     * Copy-on-write because registration can come from any mod's init while the screen is reading
     * the list.
     */
    private static final List<Entry> ENTRIES = new CopyOnWriteArrayList<>();

    /** Adds a roundel, replacing any earlier one with the same {@code id}. */
    public static void register(Entry entry) {
        // Not atomic, so two concurrent registrations of the same id could both remain in the
        // list.
        ENTRIES.removeIf(existing -> existing.id().equals(entry.id()));
        ENTRIES.add(entry);
    }

    /** The roundels in reading order: by {@code order}, ties broken by {@code id}. */
    public static List<Entry> entries() {
        return ENTRIES.stream()
                .sorted(Comparator.comparingInt(Entry::order).thenComparing(Entry::id))
                .toList();
    }

    private RadialMenu() {}
}
