/*
 * Holds the latest Glimpse readout in static client-side state and draws it at the left of the
 * screen. show records the lines, the wall-clock time and a hold time converted from ticks. render
 * hides the readout once the hold plus the fade has passed, and fades it out linearly during the
 * last FADE seconds.
 */
package com.melnevex.magic.school.eldritch.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.eldritch.EldritchNetwork;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A Glimpse's readout at the screen's left, held for as long as the server says, then faded out. */
public final class GlimpseOverlay {

    /** Seconds the readout takes to fade at the end. */
    private static final float FADE = 0.5f;

    /**
     * An empty list means nothing is shown; render and clear both reset to it.
     */
    private static List<Component> lines = List.of();
    private static long shownAt;
    private static float holdSeconds;

    /** Show a readout. */
    public static void show(EldritchNetwork.Readout readout) {
        lines = readout.lines();
        shownAt = System.nanoTime();
        // Ticks become seconds at 20 a second, and negative values count as 0: 40 ticks gives a
        // 2-second hold.
        holdSeconds = Math.max(0, readout.ticks()) / 20f;
    }

    /** Take the readout down. */
    public static void clear() {
        lines = List.of();
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (lines.isEmpty()) return;
        // Uses System.nanoTime, so the hold runs on real time and keeps counting while the game is
        // paused.
        float age = (System.nanoTime() - shownAt) / 1.0E9f;
        if (age > holdSeconds + FADE) {
            lines = List.of();
            return;
        }
        // Full opacity through the hold, then linear: with a hold of 2 s, an age of 2.25 s gives 1
        // - 0.25/0.5 = 0.5.
        float alpha = age <= holdSeconds ? 1f : 1f - (age - holdSeconds) / FADE;
        Font font = Minecraft.getInstance().font;
        int x = 6;
        // The box starts one third of the way down the screen, with lines spaced 10 pixels apart;
        // its width is the widest line.
        int y = g.guiHeight() / 3;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        g.fill(x - 3, y - 3, x + width + 3, y + lines.size() * 10 + 1, Ui.alpha(0xFF0E0B12, 0.55f * alpha));
        Ui.rule(g, x - 3, y - 3, width + 6, Ui.alpha(School.ELDRITCH.accent(), alpha));
        for (Component line : lines) {
            g.text(font, line, x, y, Ui.alpha(0xFFE8E0F0, alpha), false);
            y += 10;
        }
    }

    private GlimpseOverlay() {
    }
}
