/*
 * Draws a meter bar in layers, back to front: rim, track, optional warning glow, the ghost of a
 * recent drop, the gradient fill with a highlight row, the moving sheen, and last the cell ticks.
 * It keeps no state of its own and reads only the shown and ghost values of the UiValue passed in,
 * where a negative value counts as not yet set and draws nothing. The fill and ghost are measured
 * from the left or the right edge of the track; span does that mirroring for the ghost and sheen,
 * while the fill and ticks mirror inline.
 */
package com.melnevex.core.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The shared meter bar: a one-pixel rim around a dark track, the eased fill of a {@link UiValue},
 * the pale ghost of a recent drop, optional cell ticks, a moving sheen and a warning glow.
 */
public final class UiBar {
    private static final int RIM = 0xFF0E0C0A;
    private static final int TRACK = 0xFF1C1915;

    private UiBar() {}

    /**
     * Draws the bar.
     *
     * @param value     the eased value; nothing is filled before its first update
     * @param max       the value of a full bar
     * @param fromRight fill from the right edge instead of the left
     * @param lowGlow   0..1 strength of a warning glow over the whole track
     * @param sheen     run a light band along the fill, for a value that is refilling
     * @param cells     value per cell: a tick is drawn at every multiple, 0 for none
     * @param rim       the rim colour, 0 for the standard dark rim
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, UiValue value, float max,
                            int color, boolean fromRight, float lowGlow, boolean sheen, float cells, int rim) {
        // The rim fills the whole box and the track sits one pixel inside it, so a bar only 2
        // pixels wide or tall shows the rim alone and returns here.
        g.fill(x, y, x + w, y + h, rim != 0 ? rim : RIM);
        int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;
        if (iw <= 0 || ih <= 0) return;
        g.fill(ix, iy, ix + iw, iy + ih, TRACK);
        if (lowGlow > 0f) g.fill(ix, iy, ix + iw, iy + ih, Ui.alpha(Ui.shade(color, 0.6f), lowGlow * 0.6f));

        // A max of zero or less is treated as 1 so the division below cannot fail; with max 0 a
        // shown value of 0.5 fills half the track.
        float full = max > 0f ? max : 1f;
        // Example: iw 98, shown 30, max 60 gives round(98 * 0.5) = 49 pixels; values above max
        // clamp to a full track.
        int fill = value.shown < 0f ? 0 : Math.round(iw * Math.clamp(value.shown / full, 0f, 1f));
        int ghost = value.ghost < 0f ? 0 : Math.round(iw * Math.clamp(value.ghost / full, 0f, 1f));

        // The ghost is drawn before the fill and only over the stretch past it, so it appears only
        // while the ghost value is ahead of the shown value.
        if (ghost > fill) span(g, ix, iy, iw, ih, fill, ghost, fromRight, 0xBFFFF2E6);
        if (fill > 0) {
            int x0 = fromRight ? ix + iw - fill : ix;
            int x1 = x0 + fill;
            g.fillGradient(x0, iy, x1, iy + ih, Ui.shade(color, 1.15f), Ui.shade(color, 0.8f));
            g.fill(x0, iy, x1, iy + 1, Ui.alpha(0xFFFFFFFF, 0.3f));
            if (sheen && fill > 4) {
                // A four-pixel band sweeps across the fill once every 1.6 seconds.
                float t = (Ui.seconds() % 1.6f) / 1.6f;
                // The band starts 4 pixels before the fill so it slides in from outside; with fill
                // 40 and t 0.5, at = round(0.5 * 44) - 4 = 18, covering pixels 18 to 22, then
                // clipped to the fill.
                int at = Math.round(t * (fill + 4)) - 4;
                int s0 = Math.max(0, at), s1 = Math.min(fill, at + 4);
                if (s1 > s0) span(g, ix, iy, iw, ih, s0, s1, fromRight, 0x40FFFFFF);
            }
        }
        // Ticks need more than one cell to fit; the loop stops 0.001 short of max so rounding
        // error cannot put a tick on the far edge. With cells 20, max 60, iw 98, ticks land at 33
        // and 65.
        if (cells > 0f && max > cells) {
            for (float v = cells; v < max - 0.001f; v += cells) {
                int at = Math.round(iw * (v / max));
                int tx = fromRight ? ix + iw - at : ix + at;
                g.fill(tx, iy, tx + 1, iy + ih, 0x66000000);
            }
        }
    }

    /** The part of the track from {@code from} to {@code to} pixels along the fill direction. */
    private static void span(GuiGraphicsExtractor g, int ix, int iy, int iw, int ih, int from, int to,
                             boolean fromRight, int color) {
        // From the right, both ends are counted back from the inner right edge.
        if (fromRight) g.fill(ix + iw - to, iy, ix + iw - from, iy + ih, color);
        else g.fill(ix + from, iy, ix + to, iy + ih, color);
    }

    /** A label centred on {@code cx} over a bar, outlined so it reads over any fill. */
    public static void label(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, int color) {
        Ui.textOutlined(g, font, text, cx - font.width(text) / 2, y, color, 0xC0000000);
    }
}
