/*
 * Pure arithmetic: how far through its run an illness is, and how a spread chance falls off with
 * distance.
 */
package com.melnevex.core.illness;

/** The arithmetic of illness runs and spread. */
public final class IllnessMath {

    /**
     * How far through its run an illness is at {@code now}, 0..1; {@code -1} when the run has no
     * end.
     */
    public static float severity(long startedAt, long endsAt, long now) {
        if (endsAt < 0 || endsAt <= startedAt) {
            return -1f;
        }
        // Started at 100, ending at 300, now 200 gives 0.5. Times before the start clamp to 0, and
        // times after the end clamp to 1.
        return (float) Math.clamp((double) (now - startedAt) / (endsAt - startedAt), 0.0, 1.0);
    }

    /** A spread chance at {@code distance}, falling linearly to nothing at {@code reach}. */
    public static double chanceAt(double chance, double distance, double reach) {
        if (reach <= 0) {
            return 0.0;
        }
        // A chance of 0.4 with reach 8 at distance 4 gives 0.2. At the reach or beyond, the chance
        // is 0.
        return chance * Math.max(0.0, 1.0 - distance / reach);
    }

    private IllnessMath() {}
}
