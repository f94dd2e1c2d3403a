/*
 * Draws a tier's rank as a small framed chip of bar and dot marks. width computes the same
 * horizontal layout that chip then walks, so callers can reserve space before drawing.
 */
package com.melnevex.core.client.ui;

import com.melnevex.core.tier.Tier;
import com.melnevex.core.tier.TierStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A tier chip: a bordered well with one mark per bar followed by smaller dots. */
public final class UiTier {
    public static final int H = 11;
    private static final int BAR = 7;
    private static final int DOT = 3;
    private static final int MARK_H = 3;
    private static final int GAP = 1;
    private static final int PAD = 2;

    private UiTier() {}

    public static int width(Tier tier) {
        int bars = TierStyle.bars(tier);
        int dots = TierStyle.dots(tier);
        // With 2 bars and 3 dots this is 14 + 1 + 9 + 2 + 2 = 28. The 4 added below covers the rim
        // and a one-pixel inset on each side, giving 32.
        int w = bars * BAR + Math.max(0, bars - 1) * GAP + dots * DOT + Math.max(0, dots - 1) * GAP
            + (bars > 0 && dots > 0 ? PAD : 0);
        return w + 4;
    }

    /** Fills the chip at {@code (x, y)} and returns its width. */
    public static int chip(GuiGraphicsExtractor g, Tier tier, int x, int y) {
        TierStyle style = tier.style();
        int w = width(tier);
        g.fill(x, y, x + w, y + H, style.rim());
        g.fill(x + 1, y + 1, x + w - 1, y + H - 1, style.well());
        g.fill(x + 1, y + H - 1, x + w - 1, y + H, Ui.mix(style.rim(), 0xFFFFFFFF, 0.2f));

        int mx = x + 2;
        // (11 - 3) / 2 puts the marks on rows 4 to 6, centered between the top rim and the bottom
        // highlight row.
        int my = y + (H - MARK_H) / 2;
        for (int i = 0; i < TierStyle.bars(tier); i++) {
            g.fill(mx, my, mx + BAR, my + MARK_H, style.mark());
            mx += BAR + GAP;
        }
        // The bar loop leaves mx one GAP past the last bar, so adding PAD - GAP makes the space
        // between bars and dots exactly PAD.
        if (TierStyle.bars(tier) > 0 && TierStyle.dots(tier) > 0) mx += PAD - GAP;
        for (int i = 0; i < TierStyle.dots(tier); i++) {
            g.fill(mx, my, mx + DOT, my + MARK_H, style.mark());
            mx += DOT + GAP;
        }
        return w;
    }
}
