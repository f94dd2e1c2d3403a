package com.melnevex.portals.client.space.starmap;

import java.util.List;
import java.util.Locale;

/**
 * Formats the star map's numbers for reading.
 *
 * <p>Figures are rounded to what the reader can act on, digits are grouped, and larger units are
 * used where they read better: kilometres, then millions of kilometres and astronomical units.
 *
 * <p>Each format returns a {@link Text}: a translation key and its arguments. Which unit and how
 * many figures is decided here; the words come from the language file.
 */
public final class StarMapText {

    /** The translation-key namespace the tokens below resolve under. */
    public static final String KEY = "melnevex_portals.star_map.";

    /**
     * A formatted value: the key of its format in the language file and the figures that fill it.
     */
    public record Text(String key, List<String> args) {
        static Text of(String token, String... args) {
            return new Text(KEY + token, List.of(args));
        }
    }

    private StarMapText() {}

    /**
     * A distance: metres under a kilometre, kilometres below about a million metres, then
     * millions of metres together with astronomical units.
     */
    public static Text distance(double metres, double metresPerAu) {
        double m = Math.max(0, metres);
        if (m < 1_000) {
            return Text.of("unit.m", grouped(Math.round(m)));
        }
        // 999,500 m is used instead of 1,000,000 because figures rounds 999.5 km up to "1,000",
        // which would read badly; from there millions of metres are shown instead.
        if (m < 999_500) {
            return Text.of("unit.km", figures(m / 1_000));
        }
        // The second figure is in AU, for example 1.5e11 m with metresPerAu 1.5e11 reads "150,000"
        // Mm and "1.00" AU.
        return Text.of("unit.mm_au", figures(m / 1e6), figures(m / metresPerAu));
    }

    /** A radius: metres under ten kilometres, kilometres above. */
    public static Text radius(double metres) {
        return metres < 10_000 ? Text.of("unit.m", grouped(Math.round(metres)))
                : Text.of("unit.km", figures(metres / 1_000));
    }

    public static Text gravity(double g) {
        // The 9.995 cutoff stops 9.999 from printing as "10.00"; from there one decimal is used.
        return Text.of("unit.g", g < 9.995 ? String.format(Locale.ROOT, "%.2f", g)
                : String.format(Locale.ROOT, "%.1f", g));
    }

    public static Text celsius(double c) {
        return Text.of("unit.celsius", grouped(Math.round(c)));
    }

    public static Text kelvin(double k) {
        return Text.of("unit.kelvin", grouped(Math.round(k)));
    }

    /** Atmospheres keep significant digits after the point, so a thin atmosphere does not read as 0. */
    public static Text atmospheres(double atm) {
        return Text.of("unit.atm", significant(atm));
    }

    /** Same rule as {@link #atmospheres}. */
    public static Text suns(double suns) {
        return Text.of("unit.suns", significant(suns));
    }

    /**
     * A rotation period: hours below 72 hours, days above, and {@code value.locked} for a body that
     * never turns relative to its star.
     */
    public static Text day(double ticks) {
        if (!Double.isFinite(ticks)) {
            return Text.of("value.locked");
        }
        // One hour here is taken as 1,000 ticks, so 24,000 ticks is one day, as used in days.
        double hours = ticks / 1_000.0;
        if (hours < 72.0) {
            // Below 9.95 the value is shown to one decimal, so 9.96 does not print as "10.0" and
            // instead rounds to a whole "10".
            return Text.of("unit.hours", hours < 9.95 ? String.format(Locale.ROOT, "%.1f", hours)
                    : grouped(Math.round(hours)));
        }
        return days(ticks);
    }

    /** A period in days, whatever its length. */
    public static Text days(double ticks) {
        return Text.of("unit.days", figures(ticks / 24_000.0));
    }

    /** A range in astronomical units, inner to outer. */
    public static Text auRange(double innerAu, double outerAu) {
        return Text.of("unit.au_range", significant(innerAu), significant(outerAu));
    }

    public static Text au(double au) {
        String figure = au >= 1
                ? grouped(Math.round(au)) : String.format(Locale.ROOT, "%s", trimmed(au));
        return Text.of("unit.au", figure);
    }

    /**
     * A rough travel time: "there" under a second, then seconds in steps of five, whole minutes,
     * and hours.
     */
    public static Text about(double seconds) {
        // The negated test also sends NaN to "there".
        if (!(seconds >= 1)) {
            return Text.of("travel.there");
        }
        if (seconds < 57.5) {
            // Rounded to a multiple of five with a floor of five, for example 1 s reads 5 and 13 s
            // reads 15. The 57.5 limit keeps "60 seconds" from appearing.
            return Text.of("travel.seconds", Long.toString(Math.max(5, Math.round(seconds / 5) * 5)));
        }
        double minutes = seconds / 60.0;
        // Below 59.5 minutes the value is rounded to whole minutes; from 59.5 on it rounds to 60
        // and switches to hours.
        if (minutes < 59.5) {
            return Text.of("travel.minutes", Long.toString(Math.max(1, Math.round(minutes))));
        }
        double hours = minutes / 60.0;
        return Text.of("travel.hours", hours < 9.95 ? String.format(Locale.ROOT, "%.1f", hours)
                : grouped(Math.round(hours)));
    }

    /**
     * Figures for a headline value: two decimals under 10, one under 100, whole above.
     */
    static String figures(double value) {
        // The cutoffs sit half a unit below the rounding point, so 9.996 reads "10.0" rather than
        // "10.00", and 99.96 reads "100".
        if (value < 9.995) {
            return String.format(Locale.ROOT, "%.2f", value);
        }
        if (value < 99.95) {
            return String.format(Locale.ROOT, "%.1f", value);
        }
        return grouped(Math.round(value));
    }

    /**
     * About two significant figures for small values, with at least two and at most eight
     * decimals; values from 10 up use {@link #figures}.
     */
    static String significant(double value) {
        if (value == 0) {
            return "0";
        }
        if (value >= 9.995) {
            return figures(value);
        }
        // Decimals grow as the value shrinks, for example 0.03 gives floor(log10) of -2 and so 4
        // decimals, "0.0300". Two decimals is the minimum.
        int digits = Math.max(2, 2 - (int) Math.floor(Math.log10(Math.abs(value))));
        // The cap of eight decimals lets values smaller than 1e-8 print as zeroes.
        return String.format(Locale.ROOT, "%." + Math.min(digits, 8) + "f", value);
    }

    /** Three decimals with trailing zeroes and a bare point removed. */
    private static String trimmed(double value) {
        String s = String.format(Locale.ROOT, "%.3f", value);
        // Only called with three decimals, so the point is always present and only fraction zeroes
        // are stripped; for example "2.500" becomes "2.5" and "3.000" becomes "3".
        s = s.replaceAll("0+$", "");
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** Groups the thousands with commas: 144522 → "144,522". */
    static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
