package com.melnevex.environment.status;

/**
 * The arithmetic behind the weather statuses as pure functions. Each clock accrues while
 * its cause holds and sheds while it does not; past a threshold it becomes a stage.
 */
public final class WeatherStatusMath {

    /** Seconds between two samples. */
    public static final int SAMPLE_S = 2;

    /** Five minutes of cold wet feet is Trench Foot. */
    public static final double TRENCH_S = 300.0;
    /** Ten minutes makes it the worse stage. */
    public static final double TRENCH_WORSE_S = 600.0;
    /** Below this air temperature wet feet accrue. */
    public static final double COLD_C = 10.0;
    /** Below this air temperature the clock accrues at double rate. */
    public static final double BITTER_C = 3.0;
    /** How much faster than accrual dry feet shed the clock. */
    public static final double DRY_RATE = 3.0;
    /** The drying rate with a lit heat source nearby. */
    public static final double FIRE_DRY_RATE = 6.0;
    /** Once had, Trench Foot stays at stage one until the clock falls to this. */
    public static final double TRENCH_LETS_GO_S = 60.0;

    /** Two minutes of strong sun is Sunburn. */
    public static final double SUN_S = 120.0;
    /** How much faster than accrual shade sheds the sun clock. */
    public static final double SHADE_RATE = 3.0;
    /** Open sky at least this far above sea level is strong sun. */
    public static final double HIGH_M = 800.0;
    /** Midday window, in time-of-day ticks, in which hot biomes give strong sun. */
    public static final int NOON_FROM = 4000;
    /**
     * End of the midday window, exclusive; with NOON_FROM this is the tick range [4000, 8000).
     */
    public static final int NOON_TO = 8000;
    /** Base biome temperature from which midday sun is strong. */
    public static final float HOT_BIOME = 1.2F;

    /** Two days without the sky, scaled by sky hunger, is Cabin Fever. */
    public static final double CABIN_DAYS = 2.0;
    /** Four days makes it the worse stage. */
    public static final double CABIN_WORSE_DAYS = 4.0;

    /** Depth below sea level that earns Deep Diver. */
    public static final int DEEP_M = 1000;
    /** Deep Diver's pressure tolerance as a share of the HPNS onset. */
    public static final double DEEP_TOLERANCE_SHARE = 0.1;

    /**
     * One feet sample. Wet feet in the cold accrue, at double rate when bitter, capped at
     * one and a half times the worse threshold; otherwise the clock sheds, faster by a fire,
     * and never goes below zero.
     */
    public static double wetFeet(double clock, boolean wet, double airC, boolean byFire) {
        // At 8 C wet feet gain 2 s per sample, so reaching 300 s takes 150 samples; at 2 C they
        // gain 4 s and take 75.
        if (wet && airC < COLD_C) {
            // The cap is 900 s, so at the dry rate of 6 s per sample a maxed clock needs 150 dry
            // samples to reach zero, or 75 beside a fire.
            return Math.min(TRENCH_WORSE_S * 1.5, clock + SAMPLE_S * (airC < BITTER_C ? 2 : 1));
        }
        // Dry feet, and also wet feet at 10 C or warmer, shed the clock: 6 s per sample normally
        // and 12 s beside a fire.
        return Math.max(0.0, clock - SAMPLE_S * (byFire ? FIRE_DRY_RATE : DRY_RATE));
    }

    /**
     * The stage the clock has reached: 0 none, 1 and 2. A player who already has Trench Foot
     * keeps stage one while the clock is above {@link #TRENCH_LETS_GO_S}.
     */
    public static int trenchStage(double clock, boolean had) {
        // The worse stage is checked first because any clock of at least 600 s also passes the
        // stage one threshold.
        if (clock >= TRENCH_WORSE_S) {
            return 2;
        }
        if (clock >= TRENCH_S) {
            return 1;
        }
        // This gives hysteresis: once had, stage one lasts while the clock falls from 300 down to
        // just above 60 s, so the status does not flicker at the threshold.
        return had && clock > TRENCH_LETS_GO_S ? 1 : 0;
    }

    /**
     * Strong sun: daytime and either high above sea level, or a hot biome at midday.
     */
    public static boolean strongSun(int timeOfDay, double metresOverSea, float biomeTemperature) {
        // Ticks 12000 and later count as night; so do negative values.
        if (timeOfDay < 0 || timeOfDay >= 12000) {
            return false;
        }
        // Altitude alone qualifies at any daytime tick, even when the biome is cold.
        if (metresOverSea >= HIGH_M) {
            return true;
        }
        return biomeTemperature >= HOT_BIOME && timeOfDay >= NOON_FROM && timeOfDay < NOON_TO;
    }

    /** One exposure sample: strong sun accrues, shade sheds {@link #SHADE_RATE} times as fast. */
    public static double sun(double clock, boolean inStrongSun) {
        // Shade sheds 6 s per sample, so a clock at 118 s drains in 20 samples while sun adds 2 s
        // per sample.
        return inStrongSun ? clock + SAMPLE_S : Math.max(0.0, clock - SAMPLE_S * SHADE_RATE);
    }

    /**
     * Cabin Fever's stage: days without the sky weighted by how much this body needs it.
     * No sky hunger means no Cabin Fever.
     */
    public static int cabinStage(double days, double hunger) {
        // Zero or negative hunger returns 0 early, so a negative weight can never yield a stage.
        if (hunger <= 0.0) {
            return 0;
        }
        // Example: 3 days at hunger 1.0 gives 3.0 felt days, which is stage one; the same 3 days
        // at hunger 1.5 gives 4.5, which is stage two.
        double felt = days * hunger;
        return felt >= CABIN_WORSE_DAYS ? 2 : felt >= CABIN_DAYS ? 1 : 0;
    }

    private WeatherStatusMath() {
    }
}
