/*
 * Everything derives from totalForLevel, a closed-form sum of costOfLevel; levelFor walks that
 * total upward, and intoLevel, spanOfLevel and progress each find the level first and then measure
 * within it. Long arithmetic keeps the totals clear of int overflow.
 */
package com.melnevex.adventure.progression;

/**
 * The character level curve: level {@code n} costs {@code 50n + 5n²} experience on top of the
 * levels before it, up to level {@link #MAX_LEVEL}. Each level pays one stat point.
 */
public final class AdventureLevels {

    public static final int MAX_LEVEL = 100;

    /** Experience from level {@code n - 1} to level {@code n}; levels below 1 cost nothing. */
    public static long costOfLevel(int n) {
        if (n < 1) {
            return 0;
        }
        long l = n;
        // Level 1 costs 55, level 2 costs 120 and level 100 costs 55,000.
        return 50 * l + 5 * l * l;
    }

    /** Total experience required to have reached {@code level}, clamped to 0..MAX_LEVEL. */
    public static long totalForLevel(int level) {
        long l = Math.clamp(level, 0, MAX_LEVEL);
        // Closed-form sum of costOfLevel over 1..l.
        return 50 * l * (l + 1) / 2 + 5 * l * (l + 1) * (2 * l + 1) / 6;
    }

    /** The experience cap: the total for the last level. */
    public static long maxXp() {
        return totalForLevel(MAX_LEVEL);
    }

    /** The whole level a total of experience has reached. */
    public static int levelFor(long xp) {
        int level = 0;
        // A linear scan of at most 100 steps; negative experience stays at level 0 and anything
        // from the maximum total up returns MAX_LEVEL.
        while (level < MAX_LEVEL && totalForLevel(level + 1) <= xp) {
            level++;
        }
        return level;
    }

    /** Experience gathered inside the current level. */
    public static long intoLevel(long xp) {
        int level = levelFor(xp);
        if (level >= MAX_LEVEL) {
            return 0;
        }
        return xp - totalForLevel(level);
    }

    /** The experience the current level needs in all; zero at the cap. */
    public static long spanOfLevel(long xp) {
        int level = levelFor(xp);
        return level >= MAX_LEVEL ? 0 : costOfLevel(level + 1);
    }

    /** Fraction of the way from the current level to the next, 0..1; 1 at the cap. */
    public static float progress(long xp) {
        int level = levelFor(xp);
        if (level >= MAX_LEVEL) {
            return 1.0f;
        }
        // Example: 120 experience is level 1 (total 55), so progress is 65 / 120, about 0.54.
        return Math.clamp((float) (xp - totalForLevel(level)) / costOfLevel(level + 1), 0.0f, 1.0f);
    }

    /** Stat points earned by reaching {@code level}: one a level. */
    public static int pointsForLevel(int level) {
        return Math.clamp(level, 0, MAX_LEVEL);
    }

    private AdventureLevels() {
    }
}
