/*
 * Maps a Nerve band to an eye mood and draws it with UiEye. A fraying band, with motion allowed,
 * gets a glance that flips between left and right every 0.35 seconds.
 */
package com.melnevex.core.client.magic;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.nerve.NerveBand;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The eye that shows a player's Nerve band: steady and awake, uneasy and half-lidded, fraying
 * with a darting glance, overwhelmed and shut. Reduced motion stills the blinking and darting.
 */
public final class NerveEye {
    private NerveEye() {}

    public static void draw(GuiGraphicsExtractor g, int x, int y, int scale, NerveBand band, int lidColor,
                            boolean reducedMotion) {
        UiEye.Mood mood = switch (band) {
            case STEADY -> UiEye.Mood.AWAKE;
            case UNEASY -> UiEye.Mood.WAITING;
            case FRAYING -> UiEye.Mood.BLOCKED;
            case OVERWHELMED -> UiEye.Mood.OFF;
        };
        // A fraying eye darts left and right; steadier bands look ahead.
        int look = !reducedMotion && band == NerveBand.FRAYING ? (Ui.beat(0.7f) ? -1 : 1) : 0;
        // The seed only drives blinking, so reduced motion passes none.
        UiEye.draw(g, x, y, scale, mood, lidColor, reducedMotion ? 0 : 7 + band.ordinal(), look);
    }
}
