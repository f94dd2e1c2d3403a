/*
 * Turns raw numbers into literal chat Components with units for screens to show. Power and energy
 * pass through si, which scales the value by a k or M prefix. Every locally built format ends in
 * trim, which prints whole or large values with no decimals and other values to one decimal.
 * Pressure, temperature and distance only wrap the strings that Units builds.
 */
package com.melnevex.core.client.ui;

import com.melnevex.core.environment.Units;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Value formatting with units for display. */
public final class UiUnits {
    private UiUnits() {}

    /**
     * si ends in a prefix and a space, so 1500 gives "1.5 kW" and 250 gives "250 W".
     */
    public static Component watts(double w) { return Component.literal(si(w) + "W"); }

    public static Component joules(double j) { return Component.literal(si(j) + "J"); }

    public static Component volts(double v) { return Component.literal(trim(v) + " V"); }

    public static Component amps(double a) { return Component.literal(String.format(Locale.ROOT, "%.2f A", a)); }

    public static Component millibuckets(double mb) {
        // From 10,000 mB upward it switches to buckets, so 12500 gives "12.5 B" while 9000 gives
        // "9000 mB".
        return Component.literal(mb >= 10_000 ? trim(mb / 1000) + " B" : Math.round(mb) + " mB");
    }

    public static Component rate(double perSecond, String unit) {
        // Rates strictly between 0 and 1 per second are shown per minute, so 0.5 becomes "30
        // unit/min"; zero and negative rates stay per second.
        if (perSecond > 0 && perSecond < 1) return Component.literal(trim(perSecond * 60) + " " + unit + "/min");
        return Component.literal(trim(perSecond) + " " + unit + "/s");
    }

    public static Component ticks(long ticks) {
        // Rounds up to whole seconds, so 21 ticks gives 2 s. At an hour or more the seconds are
        // dropped, so 75600 ticks gives "1 h 3 min".
        long s = (ticks + 19) / 20;
        if (s < 60) return Component.literal(s + " s");
        if (s < 3600) return Component.literal(s / 60 + " min" + (s % 60 == 0 ? "" : " " + s % 60 + " s"));
        return Component.literal(s / 3600 + " h" + (s % 3600 / 60 == 0 ? "" : " " + s % 3600 / 60 + " min"));
    }

    public static Component count(long n, String word) { return Component.literal(Ui.grouped(n) + " " + word); }

    public static Component percent(double fraction) { return Component.literal(Math.round(fraction * 100) + "%"); }

    public static Component pressure(double kpa) { return Component.literal(Units.pressure(kpa)); }

    public static Component atmospheres(double atm) { return Component.literal(Units.atmospheres(atm)); }

    public static Component celsius(double c) { return Component.literal(Units.celsius(c)); }

    public static Component metres(double m) { return Component.literal(Units.metres(m)); }

    public static Component altitude(double m) { return Component.literal(Units.altitude(m)); }

    public static String si(double v) {
        double a = Math.abs(v);
        if (a >= 1_000_000d) return trim(v / 1_000_000d) + " M";
        if (a >= 1_000d) return trim(v / 1_000d) + " k";
        return trim(v) + " ";
    }

    public static String trim(double v) {
        if (Math.abs(v) >= 100d || v == Math.rint(v)) return Long.toString(Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }
}
