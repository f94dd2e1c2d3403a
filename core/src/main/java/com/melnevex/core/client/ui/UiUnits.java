package com.melnevex.core.client.ui;

import com.melnevex.core.client.units.UnitDisplay;
import com.melnevex.core.environment.Units;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Shared readout formatting: one converter, one owner, and every surface
 * calls it. Route new readouts here rather than hand-rolling
 * {@code baseUnit + "J"} in a screen.
 */
public final class UiUnits {

    private UiUnits() {}

    /**
     * SI prefix for any magnitude: {@code 47200} → {@code "47.2 k"}; the
     * caller appends the base unit ("47.2 kW", "3 M", …).
     */
    public static String si(double v) {
        // Thresholds compare the magnitude, so negative values keep their sign and still get a
        // prefix: -47200 gives "-47.2 k".
        double a = Math.abs(v);
        if (a >= 1e6) return trim(v / 1e6) + " M";
        if (a >= 1e3) return trim(v / 1e3) + " k";
        // Below 1000 there is no prefix, but the trailing space stays so the unit joins the same
        // way: 500 gives "500 " and then "500 W".
        return trim(v) + " ";
    }

    /** Power, counted in watts: "47.2 k" → "47.2 kW". */
    public static Component watts(double w) {
        return Component.literal(si(w) + "W");
    }

    /** Energy, counted in joules: "47.2 k" → "47.2 kJ". */
    public static Component joules(double j) {
        return Component.literal(si(j) + "J");
    }

    /** Electric potential in volts, without an SI prefix: "240" → "240 V". */
    public static Component volts(double v) {
        return Component.literal(trim(v) + " V");
    }

    /** Current in amperes: "2" → "2.00 A". Fixed precision keeps small values readable. */
    public static Component amps(double a) {
        return Component.literal(String.format(Locale.ROOT, "%.2f A", a));
    }

    /**
     * Volume from millibuckets: from 10 000 mB up it reads in buckets
     * ("50 B", not "50000 mB"), below that in whole mB.
     */
    public static Component millibuckets(double mb) {
        // The switch happens at 10 000 mB, so 9999 mB prints as "9999 mB" and 10 000 mB prints as
        // "10 B".
        return Component.literal(mb >= 10000 ? trim(mb / 1000.0) + " B" : (long) Math.round(mb) + " mB");
    }

    /** A per-second rate, switching to per-minute when the rate is below one per second. */
    public static Component rate(double perSecond, String unit) {
        // Zero and negative rates stay per-second; only strictly between 0 and 1 is rescaled. For
        // example 0.5 per second gives "30 unit/min".
        return perSecond > 0.0 && perSecond < 1.0
                ? Component.literal(trim(perSecond * 60.0) + " " + unit + "/min")
                : Component.literal(trim(perSecond) + " " + unit + "/s");
    }

    /**
     * A game-tick duration as human time — ticks are invisible to players,
     * and "in 10 min" reads better than "in 11955 ticks".
     */
    public static Component ticks(long ticks) {
        // Adding 19 before the integer division rounds up for non-negative counts: 1 tick gives 1
        // s, 20 ticks 1 s, 21 ticks 2 s. 11955 ticks gives 598 s, which reads "9 min 58 s".
        long s = (ticks + 19) / 20; // round up to whole seconds
        if (s < 60) return Component.literal(s + " s");
        if (s < 3_600) return Component.literal(s / 60 + " min" + (s % 60 == 0 ? "" : " " + (s % 60) + " s"));
        // From an hour up, leftover seconds are dropped and only whole minutes are shown.
        return Component.literal(s / 3_600 + " h" + ((s % 3_600) / 60 == 0 ? "" : " " + ((s % 3_600) / 60) + " min"));
    }

    /** A thousands-grouped count followed by {@code word}. */
    public static Component count(long n, String word) {
        return Component.literal(Ui.grouped(n) + " " + word);
    }

    /**
     * A fraction (0–1) as a percentage: {@code 0.62} → "62%".
     *
     * <p>No decimals: the readout's job is orientation, not precision.
     */
    public static Component percent(double fraction) {
        return Component.literal(Math.round(fraction * 100.0) + "%");
    }

    // ---------------------------------------------------------------------
    //  Physics quantities, formatted through Units and presented through
    //  UnitDisplay.
    // ---------------------------------------------------------------------

    /** Pressure from a value in kPa, in the preferred unit. */
    public static Component pressure(double kpa) {
        return UnitDisplay.literal(Units.pressure(kpa));
    }

    /** A pressure already expressed in atmospheres. */
    public static Component atmospheres(double atm) {
        return UnitDisplay.literal(Units.atmospheres(atm));
    }

    /** A temperature from Celsius in the preferred unit. */
    public static Component celsius(double c) {
        return UnitDisplay.literal(Units.celsius(c));
    }

    /** A distance in metres in the preferred unit. */
    public static Component metres(double m) {
        return UnitDisplay.literal(Units.metres(m));
    }

    /** An altitude in metres in the preferred unit. */
    public static Component altitude(double m) {
        return UnitDisplay.literal(Units.altitude(m));
    }

    /**
     * For example 12.0 gives "12", 12.34 gives "12.3" and 123.4 gives "123". Values of 1e6 and
     * above reach here only after dividing in si.
     */
    public static String trim(double v) {
        // Whole values and magnitudes of 100 or more print rounded; the rest get one decimal.
        return Math.abs(v) >= 100 || v == Math.rint(v) ? Long.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.1f", v);
    }
}
