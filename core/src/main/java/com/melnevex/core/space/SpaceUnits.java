/*
 * Converts masses and accelerations into the block-and-tick units the space code works in,
 * dividing per-second-squared values by 400.
 */
package com.melnevex.core.space;

/**
 * The game's space units: one block is one metre and a tick is a twentieth of a second, with the game's own
 * force constant (the one {@code Gravity.force} uses).
 */
public final class SpaceUnits {
    /** The game's gravitational constant, in SI units per second squared. */
    private static final double G = 1.0626e-06;
    /** Ticks per second, squared: converts per-second-squared figures to per-tick-squared. */
    private static final double TICKS_SQUARED = 20.0 * 20.0;

    private SpaceUnits() {
    }

    /** The gravitational parameter {@code μ = G·M} of a mass in kilograms, in blocks³ per tick². */
    public static double mu(double massKg) {
        // G·M comes out per second squared, and dividing by 400 makes it per tick squared, since a
        // tick is a twentieth of a second.
        return G * massKg / TICKS_SQUARED;
    }

    /** An acceleration in metres per second squared, as blocks per tick squared. */
    public static double perTickSquared(double metresPerSecondSquared) {
        // Example: 9.81 m/s² becomes 9.81 / 400 ≈ 0.0245 blocks per tick squared.
        return metresPerSecondSquared / TICKS_SQUARED;
    }
}
