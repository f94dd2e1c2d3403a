package com.melnevex.core.environment;

import java.util.Locale;

/**
 * How the numbers show themselves, in SI units with locale-independent formatting. Large whole
 * numbers are grouped: 1234567 reads 1,234,567.
 */
public final class Units {
    private Units() {}

    /**
     * A pressure in kPa below 1000 kPa, in MPa with two decimals up to 10,000 kPa and with one
     * decimal beyond.
     */
    public static String pressure(double kpa) {
        // The thresholds use the absolute value, so negatives format the same way: 12,345 kPa
        // gives "12.3 MPa" and 1,500 kPa gives "1.50 MPa".
        if (Math.abs(kpa) >= 10_000) return fixed(kpa / 1000.0, 1) + " MPa";
        if (Math.abs(kpa) >= 1000) return fixed(kpa / 1000.0, 2) + " MPa";
        return fixed(kpa, 1) + " kPa";
    }

    /** Atmospheres: two decimals below 10, whole numbers from there. */
    public static String atmospheres(double atm) {
        // Values of 10 and above round half up, so 10.5 gives "11 atm".
        String n = Math.abs(atm) >= 10 ? Long.toString(Math.round(atm)) : fixed(atm, 2);
        return n + " atm";
    }

    /** Degrees Celsius: one decimal below 100, grouped whole degrees from there. */
    public static String celsius(double c) {
        if (Math.abs(c) >= 100) return grouped(Math.round(c)) + " °C";
        return fixed(c, 1) + " °C";
    }

    /** Whole metres, grouped. */
    public static String metres(double m) {
        return grouped(Math.round(m)) + " m";
    }

    /** Signed whole metres relative to sea level. Zero draws no sign. */
    public static String altitude(double m) {
        long r = Math.round(m);
        // Negatives carry their own minus sign from formatting, and zero gets no sign.
        return (r > 0 ? "+" : "") + grouped(r) + " m";
    }

    /**
     * A short depth mark: whole metres below 1000, kilometres with a "k" suffix from there
     * (one decimal unless whole).
     */
    public static String mark(double m) {
        long r = Math.round(m);
        // Rounding happens first, so 999.6 becomes 1000 and reads "1k".
        if (Math.abs(r) < 1000) return Long.toString(r);
        double k = r / 1000.0;
        // For example, 1500 gives "1.5k" and 2000 gives "2k".
        return (k == Math.rint(k) ? Long.toString(Math.round(k)) : fixed(k, 1)) + "k";
    }

    /**
     * A fixed number of places, locale-pinned. A negative that rounds to zero drops its sign, so
     * "-0.0" reads "0.0".
     */
    private static String fixed(double v, int decimals) {
        String s = String.format(Locale.ROOT, "%." + decimals + "f", v);
        // This catches "-0", "-0.0" and "-0.00", the forms a tiny negative takes after formatting.
        return s.matches("-0\\.?0*") ? s.substring(1) : s;
    }

    /** Thousands grouping. */
    private static String grouped(long v) {
        return String.format(Locale.ROOT, "%,d", v);
    }
}
