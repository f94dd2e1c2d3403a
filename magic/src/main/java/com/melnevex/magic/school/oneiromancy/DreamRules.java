/*
 * Pure, stateless rules for dreaming. Every duration is in game ticks, at 20 a second, and health
 * and nerve are fractions from 0 to 1. Callers pass in the measured values and get back a
 * decision, chance, delay or amount.
 */
package com.melnevex.magic.school.oneiromancy;

/** The arithmetic of dreaming: when a dream comes, how it turns, what it yields. */
public final class DreamRules {

    /** The three kinds of dream. */
    public enum Kind {
        CALM, LUCID, NIGHTMARE
    }

    /** Ticks awake that make a lived day: half a day. */
    public static final int LIVED_DAY = 12_000;
    /** Ticks after waking within which lying down again is a return to the dream. */
    public static final long BACK_TO_BED = 1_200;
    /** Ticks awake past which the sleeper is worn enough to dream badly: three days. */
    public static final int WORN = 72_000;
    /** Ticks a nightmare takes to catch an unresisting dreamer. */
    public static final int CATCH = 600;
    /** Ticks of dreaming per point of practice. */
    public static final int TICKS_PER_PRACTICE = 200;
    /** The most practice one dream gives. */
    public static final double MOST_PRACTICE = 30.0;

    /** Dream threads a loom spins in a minute over a dreamer of this kind. */
    public static double threadRate(Kind kind) {
        // A lucid dreamer spins twice the calm rate, and a nightmare spins half of it.
        return switch (kind) {
            case CALM -> 1.0;
            case LUCID -> 2.0;
            case NIGHTMARE -> 0.5;
        };
    }

    /** Whether the sleeper was awake long enough for a dream. */
    public static boolean livedADay(int sinceRest) {
        // The threshold is inclusive, so exactly 12,000 ticks awake counts.
        return sinceRest >= LIVED_DAY;
    }

    /** Whether lying down again so soon after waking returns to the dream; only once in a row. */
    public static boolean backToBed(long sinceWake, boolean lastReturn) {
        // The window runs from 0 to 1,200 ticks inclusive, and a negative gap is refused.
        // lastReturn blocks a second return in a row.
        return !lastReturn && sinceWake >= 0 && sinceWake <= BACK_TO_BED;
    }

    /**
     * The chance a dream turns to nightmare: none for the first dream or a
     * warded one; more for each death since the last dream, for lost health
     * and Nerve, and for a sleeper worn past three days.
     */
    public static double nightmareChance(int sinceRest, int deaths, double health, double nerve,
            boolean first, boolean warded) {
        if (first || warded) return 0;
        // Deaths are capped at 3 for at most 0.3, lost health adds up to 0.2, lost nerve up to
        // 0.3, and being worn adds 0.1. For example, one death, half health, full nerve and not
        // worn gives 0.05 + 0.1 + 0.1 = 0.25.
        double chance = 0.05
                + 0.1 * Math.min(3, Math.max(0, deaths))
                + 0.2 * (1 - Math.clamp(health, 0.0, 1.0))
                + 0.3 * (1 - Math.clamp(nerve, 0.0, 1.0))
                + (sinceRest >= WORN ? 0.1 : 0);
        // The raw sum can reach 0.95, but the result is capped at 0.9.
        return Math.clamp(chance, 0.0, 0.9);
    }

    /** Ticks until a nightmare catches its dreamer; the more it was resisted, the longer. */
    public static long catchTicks(double factor) {
        // The factor is held between 0.25 and 1, so the delay runs from 600 to 2,400 ticks. A
        // factor of 0 or below also gives 2,400.
        return Math.round(CATCH / Math.max(0.25, Math.min(1.0, factor)));
    }

    /** Practice a dream of {@code dreamt} ticks gives. */
    public static double practice(long dreamt) {
        // One point per 200 ticks, so 3,000 ticks gives 15. The cap of 30 is reached at 6,000
        // ticks, and negative input gives 0.
        return Math.min(MOST_PRACTICE, Math.max(0, dreamt) / (double) TICKS_PER_PRACTICE);
    }

    private DreamRules() {
    }
}
