package com.melnevex.adventure.species.kit;

/**
 * Numbers for the frog kit: dry skin, the tadpole stage and the tongue lash.
 */
public final class FrogMath {

    private FrogMath() {}

    /**
     * Not read in these files.
     */
    public static final double SCALE = 0.9D;

    public static final double JUMP = 0.25D;

    public static final double OXYGEN_BONUS = 4.0D;

    /** Ticks spent as a tadpole (twenty minutes). */
    public static final int TADPOLE_TICKS = 24_000;

    /** Ticks away from water before the first and the second dry stage. */
    public static final int DRY_ONE_TICKS = 7_200;
    /**
     * Twice the first threshold, and also the full scale of the dryness read.
     */
    public static final int DRY_TWO_TICKS = 14_400;

    /** Least gap, in ticks, between rewrites of the wet mark. */
    public static final int WET_WRITE_TICKS = 100;

    /** The lash: reach and damage. */
    public static final double LASH_RANGE = 10.0D;
    public static final double LASH_DAMAGE = 2.0D;

    /** The most pull a lash can give. */
    public static final double LASH_PULL = 1.1D;

    /** The dry stage for a time away from water. */
    public static int dryStage(long sinceWet) {
        // Boundaries are inclusive: exactly 7,200 ticks is stage 1 and exactly 14,400 is stage 2.
        return sinceWet >= DRY_TWO_TICKS ? 2 : sinceWet >= DRY_ONE_TICKS ? 1 : 0;
    }

    /** Fraction of jump strength lost at a dry stage. */
    public static double dryJumpLoss(int stage) {
        // Example: stage 1 cuts jump by 30 percent and stage 2 by 60 percent. Stages above 2 count
        // as 2.
        return stage >= 2 ? 0.60D : stage == 1 ? 0.30D : 0.0D;
    }

    /** Fraction of max health lost, only at the second dry stage. */
    public static double dryHealthLoss(int stage) {
        return stage >= 2 ? 0.30D : 0.0D;
    }

    /** The dry condition's read: fraction of the longer clock away from water. */
    public static float dryness(long sinceWet) {
        // Example: 7,200 ticks gives 0.5. Anything past 14,400 stays at 1.
        return (float) Math.clamp(sinceWet / (double) DRY_TWO_TICKS, 0.0D, 1.0D);
    }

    /** The tadpole's read: fraction of the tadpole stage passed (0 fresh, 1 grown). */
    public static float tadpoleProgress(long left) {
        // Example: 12,000 left gives 0.5. Negative or oversized counts are clamped into 0 to 1.
        return (float) Math.clamp(1.0D - left / (double) TADPOLE_TICKS, 0.0D, 1.0D);
    }

    /** Pull speed of a lash, growing with distance up to LASH_PULL. */
    public static double pull(double distance) {
        // Example: 5 blocks gives 0.35 + 0.45 = 0.8. The cap of 1.1 is reached near 8.33 blocks,
        // so a lash at full 10-block range pulls at 1.1.
        return Math.min(LASH_PULL, 0.35D + distance * 0.09D);
    }
}
