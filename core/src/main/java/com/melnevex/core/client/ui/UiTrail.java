/*
 * Lays out as many prints as fit in w, alternating low and high. progress sets how many of them
 * are inked in full colour. When moving, the first print not yet inked pulses, and the rest are
 * drawn shaded and faint.
 */
package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A progress trail of paw prints: prints every 8 pixels, stepping up and down as they walk, inked
 * as the progress reaches them. A moving trail breathes the next print in.
 */
public final class UiTrail {
    /** Width of one print; prints start every {@link #STEP} pixels. */
    private static final int PRINT_W = 5;
    private static final int STEP = 8;

    private UiTrail() {}

    public static void draw(GuiGraphicsExtractor g, int x, int y, int w, float progress, int color, boolean moving) {
        // For w = 45 this gives (45 - 5) / 8 + 1 = 6 prints starting at 0, 8, …, 40, the last
        // ending at 45; a width below 5 still gives one print.
        int n = Math.max(1, (w - PRINT_W) / STEP + 1);
        // A print is inked only once its whole share of the progress is reached, so the last one
        // turns only at 1.
        int done = (int) Math.floor(Math.clamp(progress, 0f, 1f) * n);
        for (int i = 0; i < n; i++) {
            int c;
            if (i < done) c = color;
            else if (moving && i == done) c = Ui.alpha(color, 0.3f + 0.6f * Ui.pulse(1.2f));
            else c = Ui.alpha(Ui.shade(color, 0.5f), 0.35f);
            // Even prints sit 2 pixels lower than odd ones, which gives the stepping.
            print(g, x + i * STEP, y + (i % 2 == 0 ? 2 : 0), c);
        }
    }

    /** One print, 5 pixels wide and 5 tall: three toes over a pad. */
    public static void print(GuiGraphicsExtractor g, int x, int y, int color) {
        // Fills in order: left, middle and right toe, then the pad's upper two rows and its wider
        // bottom row.
        g.fill(x, y + 1, x + 1, y + 2, color);
        g.fill(x + 2, y, x + 3, y + 1, color);
        g.fill(x + 4, y + 1, x + 5, y + 2, color);
        g.fill(x + 1, y + 3, x + 4, y + 5, color);
        g.fill(x, y + 4, x + 5, y + 5, color);
    }
}
