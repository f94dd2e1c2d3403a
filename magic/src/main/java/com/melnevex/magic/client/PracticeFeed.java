/*
 * Watches the local player's synced Grimoire and shows each rise in a school's points as a short,
 * fading line at the right edge of the screen. Every client tick compares each school's points
 * with the last value stored in SEEN and pushes new lines onto LINES. Each GUI render drops lines
 * older than SHOWN seconds and draws the rest, newest first. register() must be called once to
 * hook both handlers onto the event bus, which share the static deque and map.
 */
package com.melnevex.magic.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A quiet feed at the right edge of the screen: each gain of practice the
 * synced Grimoire shows, by school, for a few seconds.
 */
public final class PracticeFeed {

    /** Seconds a line stays. */
    private static final float SHOWN = 3.0f;
    /** Lines shown at once. */
    private static final int MOST = 4;

    /**
     * at is the System.nanoTime reading taken when the gain was seen.
     */
    private record Line(School school, double points, long at) {
    }

    private static final Deque<Line> LINES = new ArrayDeque<>();
    private static final Map<School, Double> SEEN = new EnumMap<>(School.class);
    /**
     * This is the player object last seen. Any different object, including the same person after a
     * respawn, resets the baseline.
     */
    private static LocalPlayer seenPlayer;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(PracticeFeed::tick);
        NeoForge.EVENT_BUS.addListener(PracticeFeed::draw);
    }

    private static void tick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != seenPlayer) {
            // A new world or a respawn is no practice: the baseline starts over.
            seenPlayer = player;
            SEEN.clear();
            LINES.clear();
            if (player == null) return;
            GrimoireState state = Grimoire.of(player).state();
            // The baseline is seeded without adding any lines, so points held on arrival never
            // show as gains.
            for (School s : School.SCHOOLS) SEEN.put(s, state.points(s));
            return;
        }
        if (player == null) return;
        GrimoireState state = Grimoire.of(player).state();
        for (School s : School.SCHOOLS) {
            double now = state.points(s);
            // A school missing from the baseline defaults to its current value, which counts as no
            // gain.
            double before = SEEN.getOrDefault(s, now);
            // Rises of 0.005 or less add no line, but the baseline still moves up below. Many tiny
            // gains therefore never add up into a line, and drops simply lower the baseline.
            if (now > before + 0.005) {
                LINES.addFirst(new Line(s, now - before, System.nanoTime()));
                while (LINES.size() > MOST) LINES.removeLast();
            }
            SEEN.put(s, now);
        }
    }

    private static void draw(RenderGuiEvent.Post event) {
        if (LINES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = event.getGuiGraphics();
        Font font = mc.font;
        long now = System.nanoTime();
        // Expiry happens here rather than in tick, so lines age out only while the GUI is being
        // rendered.
        LINES.removeIf(l -> (now - l.at()) / 1.0E9f > SHOWN);
        int right = g.guiWidth() - 6;
        int y = g.guiHeight() / 2 - 20;
        for (Line l : LINES) {
            float age = (now - l.at()) / 1.0E9f;
            // Fade stays at 1 until 2.5 seconds, then falls linearly to 0 at 3 seconds. At 2.75
            // seconds it is 0.5.
            float fade = Math.clamp(1.0f - Math.max(0f, age - (SHOWN - 0.5f)) / 0.5f, 0f, 1f);
            // Locale.ROOT keeps a dot as the decimal mark. A gain of 2.34 reads "+2.3" before the
            // school's name.
            String text = "+" + String.format(Locale.ROOT, "%.1f", l.points()) + " "
                    + Component.translatable(l.school().langKey()).getString();
            int w = font.width(text);
            // The pip sits 8 pixels left of the text: 5 for the pip and 3 for the gap.
            MagicUi.pip(g, l.school(), right - w - 8, y + 1);
            g.text(font, text, right - w, y, Ui.alpha(l.school().accent(), fade), true);
            // Lines stack 10 pixels apart, starting 20 pixels above the middle of the screen.
            y += 10;
        }
    }

    private PracticeFeed() {
    }
}
