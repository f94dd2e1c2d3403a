package com.melnevex.adventure.species.kit;

/**
 * Pure Moth arithmetic.
 *
 * <p>Cloth feeds the Moth; a hungry Moth also nibbles the leather armour it is
 * wearing, at most once a minute.
 */
public final class MothMath {

    private MothMath() {}

    // ---- Famine diet ----------------------------------------------------------

    /** Food level at or below which the Moth nibbles its armour. */
    public static final int NIBBLE_FOOD = 6;

    /** Minimum ticks between two nibbles (one minute). */
    public static final int NIBBLE_TICKS = 20 * 60;

    /** Durability a nibble takes off the armour. */
    public static final int NIBBLE_WEAR = 1;

    /** Food a nibble gives. */
    public static final int NIBBLE_GAIN = 1;

    /** Food a piece of cloth gives. */
    public static final int CLOTH_FOOD = 2;

    public static final float CLOTH_SATURATION = 0.2f;

    // ---- Moonwatching ---------------------------------------------------------

    /** Least moon brightness that still counts for moon sight. */
    public static final float MOON_SIGHT_MIN = 0.25f;

    // ---- Candle ----------------------------------------------------------------

    public static final int LIGHT_PULL_MIN = 13;
    public static final int LIGHT_PULL_RANGE = 10;
    public static final double LIGHT_PULL = 0.12;

    // ---- Pollen Dust -----------------------------------------------------------

    public static final double DUST_RANGE = 6;
    public static final int DUST_TICKS = 100; // 5s

    // ---- Decisions ---------------------------------------------------------------

    /**
     * Should a non-full Moth nibble its armour this tick?
     *
     * @param sinceLast ticks since the last nibble
     */
    public static boolean nibbles(int food, long sinceLast) {
        // Both limits are inclusive. For example, food 6 with sinceLast 1200 nibbles, while food 7
        // or sinceLast 1199 does not.
        return food <= NIBBLE_FOOD && sinceLast >= NIBBLE_TICKS;
    }

    public static boolean moonSight(boolean night, boolean openSky, float moonBrightness) {
        // All three must hold; a brightness of exactly 0.25 still counts.
        return night && openSky && moonBrightness >= MOON_SIGHT_MIN;
    }

    /** Candlelight pulls only after dark, only between 1.5 and the pull range, and
     * weakens with distance. Crouching keeps you out of it. */
    public static double pull(boolean night, boolean crouching, int blockLight, double dist) {
        // A light level of 13 or more is needed. Distances under 1.5 give no pull, so a Moth
        // standing at the light is not pulled onto it.
        if (!night || crouching || blockLight < LIGHT_PULL_MIN
                || dist > LIGHT_PULL_RANGE || dist < 1.5) return 0;
        // The pull falls off linearly and never reaches zero inside the range. At dist 1.5 it is
        // 0.12 × (1 − 1.5/11) ≈ 0.104; at dist 10 it is 0.12 × (1/11) ≈ 0.011.
        return LIGHT_PULL * (1.0 - dist / (LIGHT_PULL_RANGE + 1.0));
    }
}
