package com.melnevex.adventure.species.kit;

/** Numbers behind the Shark kit. */
public final class SharkMath {

    private SharkMath() {}

    // ---- electroreception -------------------------------------------
    public static final double SENSE_RANGE   = 24.0;
    /**
     * POWER_RANGE is the search radius for powered blocks, and POWER_LIMIT caps how many are
     * returned.
     */
    public static final int    POWER_RANGE   = 12;
    public static final int    POWER_LIMIT   = 24;

    // ---- still water -------------------------------------------------
    /** Ticks of resting in water before the shark is tired. */
    public static final int STILL_TICKS = 60;
    /**
     * Not read by any code here.
     */
    public static final int STILL_AIR   = 20;
    /** Horizontal speed² per tick that counts as swimming. */
    public static final double STILL_SPEED_SQ = 0.0025;

    // ---- dry land ----------------------------------------------------
    public static final double LAND_SLOW   = 0.15;
    /** Food costs 30% more out of the water. */
    public static final float  LAND_HUNGER = 1.3F;

    // ---- Blood Scent -------------------------------------------------
    public static final double BLOOD_RANGE  = 48.0;
    /**
     * The fraction of max health below which a creature counts as bleeding.
     */
    public static final float  WOUNDED      = 0.75F;
    public static final int    BLOOD_TICKS  = 300;
    public static final int    GRACE_TICKS  = 200;

    /** Stillness after one more check: grows while resting in water,
     *  resets when swimming or out of the water. */
    public static int stillness(int before, double speedSq, boolean inWater) {
        // The negated >= also makes a NaN speed count as resting.
        boolean resting = inWater && !(speedSq >= STILL_SPEED_SQ);
        // The counter goes up by one per check with no upper limit, and resets to 0 on any
        // movement or on leaving the water.
        return resting ? before + 1 : 0;
    }

    public static boolean tired(int stillTicks) {
        return stillTicks >= STILL_TICKS;
    }

    /** Below three quarters of full health. */
    public static boolean bleeding(float health, float max) {
        // Requiring max > 0 keeps creatures with no maximum health from ever counting as bleeding.
        return max > 0 && health < max * WOUNDED;
    }
}
