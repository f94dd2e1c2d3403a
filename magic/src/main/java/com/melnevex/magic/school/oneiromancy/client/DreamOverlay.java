/*
 * Draws the dream on the client. cue and end receive network messages and update a static queue of
 * recent lines and a current tint; render draws the queue each frame while the local player
 * sleeps. Fades are timed with System.nanoTime, so they follow wall time and not game ticks.
 */
package com.melnevex.magic.school.oneiromancy.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The dream on the sleeper's screen: each cued line fades in over the bed's
 * dark, tinted by the dream's turn, and the last few linger until waking.
 */
public final class DreamOverlay {

    /** Lines kept on screen at once. */
    private static final int KEEP = 4;
    /** Seconds a line takes to fade in. */
    private static final float FADE_IN = 1.5f;
    /** The tints of a calm, a lucid and a nightmare dream. */
    private static final int[] TINTS = {School.ONEIROMANCY.accent(), 0xFFF4E3B0, 0xFFE05A6A};

    private record Shown(Component text, int kind, long at) {
    }

    /**
     * At most KEEP lines, oldest first.
     */
    private static final Deque<Shown> LINES = new ArrayDeque<>();
    private static int state;

    /** A new line of the dream. */
    public static void cue(OneiroNetwork.DreamCue cue) {
        // An out-of-range state is clamped, so 5 uses the nightmare tint and -1 the calm one. The
        // tint applies to every shown line, not only the new one.
        state = Math.clamp(cue.state(), 0, TINTS.length - 1);
        // The timestamp is the moment the cue arrives on the client.
        LINES.addLast(new Shown(cue.text(), cue.kind(), System.nanoTime()));
        while (LINES.size() > KEEP) LINES.removeFirst();
    }

    /** The dream is over. */
    public static void end(OneiroNetwork.DreamEnd end) {
        LINES.clear();
        state = 0;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn unless the local player is sleeping, but queued lines stay until end
        // clears them.
        if (LINES.isEmpty() || mc.player == null || !mc.player.isSleeping()) return;
        Font font = mc.font;
        long now = System.nanoTime();
        int tint = TINTS[state];
        // Centres the block of lines: four lines at 12 pixels apart start 24 pixels above the
        // middle.
        int y = g.guiHeight() / 2 - LINES.size() * 6;
        int n = 0;
        for (Shown line : LINES) {
            float age = (now - line.at()) / 1.0E9f;
            // Older lines dim as newer ones come.
            float fade = Math.clamp(age / FADE_IN, 0f, 1f) * (0.45f + 0.55f * (n + 1) / LINES.size());
            Ui.textCentered(g, font, line.text(), g.guiWidth() / 2, y, Ui.alpha(tint, fade), true);
            y += 12;
            n++;
        }
    }

    private DreamOverlay() {
    }
}
