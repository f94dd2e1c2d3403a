package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

/** Growth factors shared by tiered machines, so every tier scales by the same factor everywhere.
 *  A value at tier N is the tier-1 base times factor^(N-1). */
public final class TierCurve {

    public static final double PROCESS_SPEED = 1.5;
    public static final double PROCESS_POWER = 1.4;
    /**
     * The cube root of 4 makes capacity 4x every three tiers: tier 4 is base x 4.
     */
    public static final double TRANSPORT = Math.cbrt(4.0);
    public static final double TANK = 2.0;
    public static final double BATTERY = 3.0;
    public static final double GENERATOR_MAX = 2.5;

    private TierCurve() {}

    /** Tier-N value of a tier-1 base: base x factor^(N-1). Tier 1 passes through unchanged. */
    public static double grow(double base, double factor, Tier tier) {
        // For example, grow(100, 1.5, T3) = 100 x 1.5^2 = 225.
        return base * Math.pow(factor, tier.number() - 1);
    }

    /** {@link #grow} rounded to the nearest whole number. */
    public static long growRounded(double base, double factor, Tier tier) {
        return Math.round(grow(base, factor, tier));
    }
}
