package com.melnevex.adventure.species.kit;

/**
 * The Dragon's numbers, as pure functions of their inputs: what the hoard is worth, what tier
 * that makes, how much a breath heats, and how much cooling takes back.
 */
public final class DragonMath {

    /** The containers within this reach of the bed count. */
    public static final int HOARD_RANGE = 8;

    /**
     * Each kind is worth nine times the kind below it: 1, 9, 81.
     */
    public static final int TRINKET = 1, TREASURE = 9, RICHES = 81;

    /** Hoard values at which each tier starts. */
    public static final int TIER_1 = 50, TIER_2 = 250, TIER_3 = 1000;

    /** What each hoard tier adds: max health, armor, and an attack damage multiplier. */
    public static final double HEALTH_PER_TIER = 2.0;
    public static final double ARMOR_PER_TIER = 1.0;
    public static final double DAMAGE_PER_TIER = 0.05;

    /** Ticks between puffs while breathing. */
    public static final int BREATH_EVERY = 5;
    public static final double BREATH_RANGE = 6;
    public static final double BREATH_COS = 0.85; // a cone, not a point
    public static final float BREATH_DAMAGE = 2;
    public static final int BREATH_FIRE_SECONDS = 4;

    /** Heat added by each puff, and the most there can be. */
    public static final float HEAT_PER_PUFF = 8f;
    public static final float HEAT_MAX = 100f;

    /** Heat lost each second, faster in water or rain. */
    public static final float COOL_PER_SECOND = 8f;
    public static final float COOL_WET = 25f;

    /** Ticks of gliding before the wings are spent. */
    public static final int GLIDE_TICKS = 100;

    public static final float HUNGER = 1.5f;

    private DragonMath() {
    }

    /** The hoard's worth, with each kind of thing counted at its kind's value. */
    public static long hoardValue(long trinkets, long treasure, long riches) {
        // Negative counts are treated as zero, so they never take value off the hoard.
        return Math.max(0, trinkets) * TRINKET
                + Math.max(0, treasure) * TREASURE
                + Math.max(0, riches) * RICHES;
    }

    /** The tier a hoard of this worth buys. */
    public static int tier(long value) {
        // The checks run highest first, so a hoard of 1000 is tier 3 and not tier 1.
        if (value >= TIER_3) return 3;
        if (value >= TIER_2) return 2;
        if (value >= TIER_1) return 1;
        return 0;
    }

    /** Heat after one puff. */
    public static float puff(float heat) {
        // Heat is capped at 100, so 96 plus 8 gives 100.
        return Math.min(HEAT_MAX, heat + HEAT_PER_PUFF);
    }

    /** Heat one second later. */
    public static float cool(float heat, boolean wet) {
        // Heat never drops below zero: 5 heat when wet gives 0, not -20.
        return Math.max(0, heat - (wet ? COOL_WET : COOL_PER_SECOND));
    }

    /** While venting, breath waits until the heat is gone; otherwise it stops at full heat. */
    public static boolean mayBreathe(float heat, boolean venting) {
        // Zero heat is the only value that lets breathing start again after venting.
        return venting ? heat <= 0f : heat < HEAT_MAX;
    }
}
