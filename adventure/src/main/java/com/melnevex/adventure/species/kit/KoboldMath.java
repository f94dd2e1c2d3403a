package com.melnevex.adventure.species.kit;

/**
 * Small pure numbers for the Kobold kit. A Kobold is 70% the size of a human.
 */
public final class KoboldMath {

    /**
     * A scale of 0.7: crouchHeight(SCALE) gives 1.4 × 0.7 = 0.98 blocks, just under one.
     */
    public static final double SCALE = 0.7;

    /** Crouch height in blocks, at scale 1. */
    public static final float CROUCH_HEIGHT = 1.4f;
    /** Crouch eye height, at scale 1. */
    public static final float CROUCH_EYES = 1.17f;

    /** Pack radius in blocks. */
    public static final double PACK_RANGE = 8.0;
    /** Damage bonus per ally within pack range... */
    public static final double PACK_STEP = 0.10;
    /** ...capped here, so a brawl is not an infinite curve. */
    public static final double PACK_MAX = 0.30;

    /** Reach of the lead line, in blocks. */
    public static final double SNARE_RANGE = 12.0;
    /** How long the lead holds, in ticks. */
    public static final int SNARE_TICKS = 80;

    /** How close a dragon must stand to count as kin. */
    public static final double DRAGON_RANGE = 16.0;

    /** Attack and speed bonuses under the dragon's eye. */
    public static final double KIN_DAMAGE = 0.10;
    public static final double KIN_SPEED = 0.10;

    private KoboldMath() {
    }

    /** The pack damage multiplier for a given ally count. */
    public static double pack(int allies) {
        // Negative counts become 0 and the sum stops at PACK_MAX: 2 allies give 0.2, and 5 give
        // 0.3, not 0.5.
        return Math.min(PACK_MAX, Math.max(0, allies) * PACK_STEP);
    }

    /** Crouch height at a given scale. */
    public static double crouchHeight(double scale) {
        // Linear in scale, and not clamped.
        return CROUCH_HEIGHT * scale;
    }
}
