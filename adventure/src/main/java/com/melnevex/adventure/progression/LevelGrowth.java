/*
 * Free ranks are the clamped level divided by growEvery in whole numbers, and StatAttributes adds
 * their bonus to the bought ranks.
 */
package com.melnevex.adventure.progression;

/**
 * Free ranks that come with level alone: a stat with {@link AdventureStat#growEvery()} of
 * {@code n} gains one rank every {@code n} levels, on top of the ranks bought with points.
 */
public final class LevelGrowth {

    /** Ranks grown by {@code level}. */
    public static int ranks(AdventureStat stat, int level) {
        int every = stat.growEvery();
        if (every <= 0) {
            return 0;
        }
        // Example: growEvery 10 at level 37 gives 3 ranks, and levels past 100 count as 100.
        return Math.clamp(level, 0, AdventureLevels.MAX_LEVEL) / every;
    }

    /** The attribute amount the grown ranks add. */
    public static double bonus(AdventureStat stat, int level) {
        return stat.bonus(ranks(stat, level));
    }

    /** The level that grows the next rank, or 0 when no further level grows one. */
    public static int nextLevel(AdventureStat stat, int level) {
        int every = stat.growEvery();
        if (every <= 0) {
            return 0;
        }
        // Rounds up to the next multiple, so every 10 gives 40 at level 37 and 50 at level 40; a
        // result past 100 reports 0.
        int next = (Math.max(0, level) / every + 1) * every;
        return next > AdventureLevels.MAX_LEVEL ? 0 : next;
    }

    private LevelGrowth() {
    }
}
