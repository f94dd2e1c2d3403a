package com.melnevex.core.claim;

/** The arithmetic of presence claims, free of any server state. */
public final class ClaimMath {
    /** A round's length - the game rule's default. */
    public static final int DEFAULT_FULL_TICKS = 72_000;

    /** Standing is counted once a second. */
    public static final int SAMPLE_TICKS = 20;

    /** A chunk holds at most this many full rounds of seconds. */
    public static final int POOL_FULLS = 48;

    public static final int MAX_PARTIES = 8;

    /** A contender contests a chunk once its seconds reach this fraction of the holder's. */
    public static final double CONTEST = 0.80;

    /** A chunk forms a holding once its holder has put this much effort in it. */
    public static final double FORM = 0.50;

    /** ...and keeps one as long as this much of theirs is still there. */
    public static final double KEEP = 0.40;

    /** A player counts as active if they acted within this long. */
    public static final long ACTIVE_MILLIS = 5 * 60_000;

    private ClaimMath() {}

    /** Seconds in a round: the game rule's ticks, rounded up, at least one. */
    public static int fullSeconds(int fullRoundTicks) {
        // This rounds the ticks up to whole seconds. 72000 ticks gives 3600; 30 ticks gives 2, not
        // 1.
        return Math.max(1, (fullRoundTicks + SAMPLE_TICKS - 1) / SAMPLE_TICKS);
    }

    /** A chunk's capacity in seconds, capped at {@link Integer#MAX_VALUE}. */
    public static int pool(int fullSeconds) {
        // The product is done in long so a large round cannot overflow. 3600 * 48 = 172800.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(1, fullSeconds) * POOL_FULLS);
    }

    /** {@code held} out of a round this long, capped at one. */
    public static double percent(int held, int fullSeconds) {
        if (held <= 0) return 0;
        // Zero or negative seconds give 0. For example, 1800 of 3600 gives 0.5, and anything from
        // 3600 up gives 1.
        return Math.min(1, (double) held / Math.max(1, fullSeconds));
    }

    public static boolean contested(int effort, int attacker) {
        // A contender with no seconds never contests, even against a holder with zero effort. 80
        // against 100 contests; 79 does not.
        return attacker > 0 && attacker >= CONTEST * effort;
    }

    public static boolean active(long placed, long now) {
        return now - placed <= ACTIVE_MILLIS;
    }

    public static long chunk(int x, int z) {
        // x fills the low 32 bits and z the high 32 bits, each masked so a negative x cannot spill
        // its sign into z.
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }

    public static int chunkX(long key) {
        // The narrowing cast keeps the low 32 bits, so negative x comes back intact.
        return (int) key;
    }

    public static int chunkZ(long key) {
        return (int) (key >>> 32);
    }
}
