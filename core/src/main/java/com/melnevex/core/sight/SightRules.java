/*
 * Holds the pure formulas of Sight, each passing the level through clamp so any int stays within
 * 0..50. Reach feeds the drain, the drain feeds the per-look cost, and maxOres caps how many ores
 * are watched. The experience methods pay at least one point.
 */
package com.melnevex.core.sight;

/**
 * The numbers of Sight: how far a level sees, how many ores it keeps in mind, what a look costs, and the
 * experience a shown ore pays when it is mined.
 */
public final class SightRules {
    /** The highest Sight level. */
    public static final int MAX_LEVEL = 50;

    /** Ticks between looks. */
    static final int LOOK_TICKS = 40;

    /** The reach at level 0, in blocks; each two levels add one. */
    private static final int BASE_REACH = 8;

    /** What goggles add to the reach; the extra band shows as haze. */
    private static final int GOGGLE_REACH = 16;

    /** Tuft per second for each block of reach and each watched ore. */
    private static final double DRAIN_PER_BLOCK = 0.02;

    private SightRules() {
    }

    public static int clamp(int level) {
        // -5 becomes 0 and 80 becomes 50.
        return Math.clamp(level, 0, MAX_LEVEL);
    }

    /** How far Sight reaches at a level, with or without goggles. */
    public static int reach(int level, boolean goggles) {
        // Integer division: level 7 gives 8 + 3 = 11 blocks and level 50 gives 8 + 25 = 33;
        // goggles add 16, making 49 at the top.
        int bare = BASE_REACH + clamp(level) / 2;
        return goggles ? bare + GOGGLE_REACH : bare;
    }

    /** Within this distance ores are outlined one by one; beyond it, up to the reach, they show as haze. */
    public static int outline(int level, boolean goggles) {
        return reach(level, false);
    }

    /** How many ores can be watched at once: three, and one more every ten levels. */
    public static int maxOres(int level) {
        // Level 25 gives 3 + 2 = 5, unless SightOre.MOST_LISTED is lower.
        return Math.min(SightOre.MOST_LISTED, 3 + clamp(level) / 10);
    }

    /**
     * Tuft per second while Sight is on: more reach and more ores cost more; practice halves it by the
     * top level, goggles focus it, and the discount takes its share off.
     */
    public static double drain(int reach, int ores, int level, boolean goggles, double discount) {
        // Practice runs from 1 at level 0 to 0.5 at level 50. Reach 33, 5 ores, level 50, no
        // goggles and no discount cost 0.02 * 33 * 5 * 0.5 = 1.65 tuft per second.
        double practice = 1.0 - 0.5 * clamp(level) / MAX_LEVEL;
        double lens = goggles ? 0.75 : 1.0;
        // The discount is clamped to 0..1, so a full discount makes Sight free and a negative one
        // adds no cost.
        return DRAIN_PER_BLOCK * reach * ores * practice * lens * (1.0 - Math.clamp(discount, 0.0, 1.0));
    }

    /** The tuft one look costs: the drain over the time until the next look. */
    public static float lookCost(double drain) {
        // 40 ticks at 20 ticks a second is two seconds, so a drain of 1.65 per second costs 3.3
        // per look.
        return (float) (drain * LOOK_TICKS / 20.0);
    }

    /** Sight experience for mining a shown ore worth {@code value}. */
    public static long sightXp(int value) {
        // Values of 0 or less still pay 1.
        return Math.max(1, value);
    }

    /** Arcana experience for mining a shown ore worth {@code value}: a third of the Sight share. */
    public static long arcanaXp(int value) {
        // Integer division: value 7 gives 2, and any value under 6 gives the floor of 1.
        return Math.max(1, value / 3);
    }
}
