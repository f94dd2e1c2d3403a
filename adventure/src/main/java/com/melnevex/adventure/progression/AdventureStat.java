/*
 * Each constant carries a colour, a purchase cap, an attribute amount per rank, a resistance flag,
 * levels per free rank and a display unit; bonus multiplies ranks by the per-rank amount, and
 * format and formatTotal print that amount in the stat's unit. Declaration order matters, since
 * VALUES indexes the profile's ranks array and the two sheet pages are filtered from it in order.
 * Ids are the lower-cased constant names, used in language keys and byId lookups.
 */
package com.melnevex.adventure.progression;

import java.util.Arrays;
import java.util.Locale;

/**
 * What a character spends level points on: nine stats, then the seven resistances (one per core resistance kind). The order is the
 * icon order in {@code stat_icons.png} and the order of the ranks array in {@link AdventureProfile}.
 */
public enum AdventureStat {
    /**
     * Arguments run colour, max rank, amount per rank, resistance flag, growEvery, unit; VITALITY
     * gives 1.0 a rank for up to 20 ranks and a free rank every 10 levels.
     */
    VITALITY(0xFFE0483E, 20, 1.0, false, 10, Unit.FLAT),
    DEFENSE(0xFF9DA8B5, 20, 0.5, false, 0, Unit.FLAT),
    TOUGHNESS(0xFF6F86A8, 10, 0.5, false, 0, Unit.FLAT),
    MIGHT(0xFFD9762B, 20, 0.25, false, 0, Unit.FLAT),
    AGILITY(0xFF5BD67E, 20, 0.01, false, 0, Unit.PERCENT),
    INDUSTRY(0xFFC9A15A, 20, 0.02, false, 0, Unit.PERCENT),
    FOCUS(0xFF7A6CF0, 20, 2.0, false, 10, Unit.FLAT),
    PRECISION(0xFFF2D14B, 20, 0.01, false, 0, Unit.PERCENT),
    FORTUNE(0xFF3FBF9F, 10, 0.5, false, 0, Unit.FLAT),
    TOXIN_RESISTANCE(0xFF7FCF3A, 10, 5.0, true, 0, Unit.FLAT),
    /**
     * A max rank of 0 makes this resistance unbuyable, so it grows only every 20 levels: five free
     * ranks, worth 25, by level 100.
     */
    THERMAL_RESISTANCE(0xFFFF7A2E, 0, 5.0, true, 20, Unit.FLAT),
    SHOCK_RESISTANCE(0xFF5CC8FF, 0, 5.0, true, 20, Unit.FLAT),
    HEX_RESISTANCE(0xFFB35CFF, 10, 5.0, true, 0, Unit.FLAT),
    DISEASE_RESISTANCE(0xFFA8B04A, 0, 5.0, true, 20, Unit.FLAT),
    MIND_RESISTANCE(0xFFE879C0, 10, 5.0, true, 0, Unit.FLAT),
    RADIATION_RESISTANCE(0xFFD4F03C, 0, 5.0, true, 20, Unit.FLAT);

    /**
     * Cached once, since values() returns a new array on each call.
     */
    public static final AdventureStat[] VALUES = values();
    public static final int COUNT = VALUES.length;

    /** How a stat's bonus reads on the sheet. */
    private enum Unit { FLAT, PERCENT }

    private final String id;
    private final int color;
    private final int maxRank;
    private final double perRank;
    private final boolean resistance;
    private final int growEvery;
    private final Unit unit;

    AdventureStat(int color, int maxRank, double perRank, boolean resistance, int growEvery, Unit unit) {
        // The id comes from the constant name, so renaming a constant changes its language key and
        // what byId finds.
        this.id = name().toLowerCase(Locale.ROOT);
        this.color = color;
        this.maxRank = maxRank;
        this.perRank = perRank;
        this.resistance = resistance;
        this.growEvery = growEvery;
        this.unit = unit;
    }

    public String id() {
        return id;
    }

    public int color() {
        return color;
    }

    /** The highest rank points can buy; zero for a stat that only grows with level or gear. */
    public int maxRank() {
        return maxRank;
    }

    public boolean buyable() {
        return maxRank > 0;
    }

    public boolean resistance() {
        return resistance;
    }

    /** Levels between free ranks from level growth; zero when the stat never grows by itself. */
    public int growEvery() {
        return growEvery;
    }

    public String langKey() {
        return "gui.melnevex_adventure.stat." + id;
    }

    /** The attribute amount {@code ranks} ranks add. */
    public double bonus(int ranks) {
        // Negative ranks count as zero; AGILITY at 5 ranks gives 0.05.
        return perRank * Math.max(0, ranks);
    }

    /** The amount {@code ranks} ranks add, as the sheet prints it ("+2", "+4%"). */
    public String format(int ranks) {
        return "+" + number(bonus(ranks));
    }

    /** The whole bonus of {@code ranks} ranks, as the sheet prints it in the effect line. */
    public String formatTotal(int ranks) {
        return number(bonus(ranks));
    }

    private String number(double value) {
        // PERCENT amounts are fractions shown times 100; the tolerance absorbs floating error, so
        // AGILITY at 7 ranks prints 7% and MIGHT at 3 ranks prints 0.8.
        double shown = unit == Unit.PERCENT ? value * 100 : value;
        // Whole numbers print without a decimal; everything else with one place.
        return (Math.abs(shown - Math.rint(shown)) < 1e-6
                ? Long.toString(Math.round(shown))
                : String.format(Locale.ROOT, "%.1f", shown)) + (unit == Unit.PERCENT ? "%" : "");
    }

    /** The nine stats of the first page. */
    public static AdventureStat[] stats() {
        // The filter keeps declaration order, so each page lists stats in icon order.
        return Arrays.stream(VALUES).filter(s -> !s.resistance).toArray(AdventureStat[]::new);
    }

    /** The resistances of the second page. */
    public static AdventureStat[] resistances() {
        return Arrays.stream(VALUES).filter(AdventureStat::resistance).toArray(AdventureStat[]::new);
    }

    /** The stat with this id, or null. */
    public static AdventureStat byId(String id) {
        // An unknown id, or null, returns null rather than throwing.
        for (AdventureStat stat : VALUES) {
            if (stat.id.equals(id)) {
                return stat;
            }
        }
        return null;
    }
}
