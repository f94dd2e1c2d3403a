/*
 * Formats pressure, volume and gas-mix values for display as short strings, a chat Component and
 * an ARGB colour. Number formatting uses Locale.ROOT, so the output does not depend on the
 * player's locale.
 */
package com.melnevex.tech.pressure;

import java.util.Locale;

/** How pressures, volumes and gases are written on screens and in messages. */
public final class GasText {
    private GasText() {
    }

    /** "1.5 atm" below 10, "42 atm" above. */
    public static String atm(double atm) {
        if (Double.isNaN(atm)) return "- atm";
        // The cut-off tests the raw value, so 9.96 prints as "10.0 atm" while 12.5 rounds to "13
        // atm"; a negative value is judged by its magnitude.
        return (Math.abs(atm) < 10 ? String.format(Locale.ROOT, "%.1f", atm) : Long.toString(Math.round(atm))) + " atm";
    }

    /** "850 L", or "12.4 kL" from ten thousand up. */
    public static String litres(double litres) {
        if (Double.isNaN(litres)) return "- L";
        // From 10,000 litres up the value is shown in thousands with one decimal, so 12345 gives
        // "12.3 kL"; smaller values are rounded to whole litres.
        if (Math.abs(litres) >= 10_000) return String.format(Locale.ROOT, "%.1f kL", litres / 1000.0);
        return Math.round(litres) + " L";
    }

    /** The mix's short name (see {@link GasMix#name}). */
    public static net.minecraft.network.chat.Component name(GasMix.Gas gas) {
        return net.minecraft.network.chat.Component.literal(GasMix.name(gas));
    }

    /** The colour a gas is drawn in: oxygen white-green, helium brown, air light blue, others between. */
    public static int colour(GasMix.Gas gas) {
        if (gas.isAir()) return 0xFF9CC8E8;
        int oxygen = 0xFFE8F5E9, helium = 0xFFB08D57, nitrogen = 0xFF5A6B80;
        double o = gas.oxygen(), h = gas.helium(), n = gas.nitrogen();
        // Each channel is the oxygen, helium and nitrogen base colours weighted by the mix's
        // fractions, so pure helium gives back 0xFFB08D57. The clamps keep fractions that sum past
        // one inside 0 to 255.
        int r = (int) Math.round(((oxygen >> 16) & 0xFF) * o + ((helium >> 16) & 0xFF) * h + ((nitrogen >> 16) & 0xFF) * n);
        int g = (int) Math.round(((oxygen >> 8) & 0xFF) * o + ((helium >> 8) & 0xFF) * h + ((nitrogen >> 8) & 0xFF) * n);
        int b = (int) Math.round((oxygen & 0xFF) * o + (helium & 0xFF) * h + (nitrogen & 0xFF) * n);
        return 0xFF000000 | (Math.clamp(r, 0, 255) << 16) | (Math.clamp(g, 0, 255) << 8) | Math.clamp(b, 0, 255);
    }
}
