/*
 * Draws Nerve for the HUD and screens: a bar tinted by the band its value falls in, ticks at band
 * edges, a signed per-minute rate with a matching colour, and a pip badge. The bar rescales any
 * maximum to 0 to 100 before asking NerveBand for the band. The band's ordinal then indexes
 * BAND_COLORS, whose four shades run from steady to overwhelmed.
 */
package com.melnevex.core.client.magic;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** How Nerve is shown: its bar with the band edges marked, its readouts and its band badge. */
public final class NerveMeter {
    /** The Nerve colour, and one shade per band from steady to overwhelmed. */
    private static final int COLOR = 0xFF5ED0B4;
    private static final int[] BAND_COLORS = {0xFF5ED0B4, 0xFFFFB319, 0xFFFF6B2C, 0xFFFF4D4D};

    private NerveMeter() {}

    /** Whether Nerve applies to the player at all: not in creative or spectator. */
    public static boolean enabled(Player player) {
        return !player.isCreative() && !player.isSpectator();
    }

    /** Whether the HUD row shows: Nerve applies and is below full. */
    public static boolean shown(Player player) {
        // Full is taken as 100 points here, whatever max the bar is later given.
        return enabled(player) && Nerve.points(player) < 100;
    }

    private static int bandColor(NerveBand band) {
        return BAND_COLORS[band.ordinal()];
    }

    /**
     * The bar: {@code anim} eases toward {@code value}, coloured by the band it is in; with
     * {@code marks} a tick stands at the bottom of each band.
     */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, UiValue anim, float value, float max,
                           boolean marks) {
        anim.update(value);
        // A max below 1 is raised to 1 so the division cannot be by zero. For example, value 36 of
        // max 60 becomes 60 on the 0 to 100 scale before the band lookup.
        float full = Math.max(1f, max);
        NerveBand band = NerveBand.of(Math.round(value / full * 100f));
        // The band shade is blended 60% over the base Nerve colour. Only an overwhelmed bar passes
        // a nonzero value in this slot, swinging between 0.3 and 0.7 on a 1.2-second pulse.
        UiBar.draw(g, x, y, w, h, anim, full, Ui.mix(COLOR, bandColor(band), 0.6f), false,
                band == NerveBand.OVERWHELMED ? 0.3f + 0.4f * Ui.pulse(1.2f) : 0f, false, 0f, 0);
        if (!marks) return;
        for (NerveBand b : NerveBand.VALUES) {
            // Bands starting at 1 or below, or at 100 or above, would fall on the bar's ends and
            // get no tick. On a bar 102 pixels wide, a band from 40 puts its tick at x + 1 + 40.
            if (b.from() <= 1 || b.from() >= 100) continue;
            int at = x + 1 + Math.round((w - 2) * b.from() / 100f);
            g.fill(at, y + 1, at + 1, y + h - 1, 0x88000000);
        }
    }

    /** A rate of change per minute, signed, e.g. "+1.5/min". */
    public static Component rate(float perMinute) {
        float shown = Math.round(perMinute * 10f) / 10f;
        // Rounding to one decimal first, then turning a rounded zero into plain 0, keeps a tiny
        // negative rate from printing as -0.0.
        String number = String.format(Locale.ROOT, "%+.1f", shown == 0f ? 0f : shown);
        return Component.translatable("nerve.melnevex_core.rate", number);
    }

    /** Green while Nerve rises, red while it falls, grey while it holds. */
    public static int rateColor(float perMinute) {
        // Uses the same rounding to tenths as rate, so the grey colour appears exactly when the
        // text reads +0.0.
        if (Math.round(perMinute * 10f) == 0) return 0xFFA0937D;
        return perMinute > 0 ? 0xFF9BE34A : 0xFFFF4D4D;
    }

    /** The points and the band, e.g. "72 · Steady". */
    public static Component valueAndBand(int points, NerveBand band) {
        return Component.translatable("nerve.melnevex_core.value_band", points, Component.translatable(band.langKey()));
    }

    /** The band badge: a chip in the band's colour with one pip per band reached, worst last. */
    public static void badge(GuiGraphicsExtractor g, int x, int y, NerveBand band, boolean reducedMotion) {
        int color = bandColor(band);
        if (band == NerveBand.OVERWHELMED && !reducedMotion) color = Ui.mix(color, 0xFFFFFFFF, 0.3f * Ui.pulse(0.9f));
        // The chip is 4 pixels per band plus 3 wide. Each pip is 3 by 5 pixels on a 4-pixel pitch,
        // starting 2 pixels in.
        Ui.chamfer(g, x, y, 4 * NerveBand.VALUES.size() + 3, 9, 1, 0xFF0E0C0A);
        for (int i = 0; i < NerveBand.VALUES.size(); i++) {
            int px = x + 2 + i * 4;
            g.fill(px, y + 2, px + 3, y + 7, i <= band.ordinal() ? color : 0xFF3A342C);
        }
    }
}
