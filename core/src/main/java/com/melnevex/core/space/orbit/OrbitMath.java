package com.melnevex.core.space.orbit;

/**
 * The algebra of two-body motion, as functions of {@code (μ, geometry)} and nothing else.
 */
public final class OrbitMath {

    public static final double TAU = 2 * StrictMath.PI;

    private OrbitMath() {}

    /** Folds an angle into {@code [0, 2π)}. */
    public static double wrap(double angle) {
        // Worked example: −π/2 gives −π/2 − 2π·(−1) = 3π/2.
        double r = angle - TAU * StrictMath.floor(angle / TAU);
        // floor() folds the negatives; rounding can still leave 2π itself.
        return r >= TAU || r < 0 ? 0 : r;
    }

    // --- the two-body scalars -----------------------------------------------------------

    /** Circular speed at radius {@code r}. */
    public static double circularSpeed(double mu, double r) {
        return StrictMath.sqrt(mu / r);
    }

    /** Escape speed at radius {@code r}. */
    public static double escapeSpeed(double mu, double r) {
        return StrictMath.sqrt(2 * mu / r);
    }

    /** Orbital period, ticks. */
    public static double period(double mu, double semiMajorAxis) {
        return TAU * StrictMath.sqrt(semiMajorAxis * semiMajorAxis * semiMajorAxis / mu);
    }

    /** The semi-major axis whose closed orbit has this period — {@link #period} inverted. */
    public static double semiMajorAxisForPeriod(double mu, double periodTicks) {
        return StrictMath.cbrt(mu * periodTicks * periodTicks / (TAU * TAU));
    }

    /** Vis-viva: speed at radius {@code r} on an orbit of semi-major axis {@code a}. */
    public static double visViva(double mu, double r, double semiMajorAxis) {
        // Clamped at zero so a radius beyond the apoapsis gives 0 rather than NaN.
        return StrictMath.sqrt(Math.max(0, mu * (2 / r - 1 / semiMajorAxis)));
    }

    /** Specific orbital energy; negative for a capture, zero for parabolic, positive for escape. */
    public static double specificEnergy(double mu, double r, double speed) {
        return 0.5 * speed * speed - mu / r;
    }

    /** Semi-major axis from the specific energy: {@code a = -μ / 2ε}, negative for anything open. */
    public static double semiMajorAxis(double mu, double r, double speed) {
        // For a parabolic state the energy is zero, so this returns an infinity.
        return -mu / (2 * specificEnergy(mu, r, speed));
    }

    public static double apoapsis(double semiMajorAxis, double eccentricity) {
        return semiMajorAxis * (1 + eccentricity);
    }

    public static double periapsis(double semiMajorAxis, double eccentricity) {
        return semiMajorAxis * (1 - eccentricity);
    }

    /** Altitude at apoapsis above a surface radius. */
    public static double apoapsisAltitude(double semiMajorAxis, double eccentricity, double parentRadius) {
        return apoapsis(semiMajorAxis, eccentricity) - parentRadius;
    }

    /** Altitude at periapsis above a surface radius. */
    public static double periapsisAltitude(double semiMajorAxis, double eccentricity, double parentRadius) {
        return periapsis(semiMajorAxis, eccentricity) - parentRadius;
    }

    /** Synodic period between two bodies on circular orbits around the same primary, ticks. */
    public static double synodicPeriod(double period1, double period2) {
        // Equal periods make the difference zero, so the result is +inf.
        return 1 / (StrictMath.abs(1 / period1 - 1 / period2));
    }
}
