package com.melnevex.core.space.system;

import com.melnevex.core.space.SpaceUnits;

/**
 * The world-scale constants of a solar system and the system's geometry, all derived from the
 * chosen home: the Sun's mass and mu follow from the home's mu, and the size of an AU follows
 * from the Sun's mu and the length of a year.
 *
 * @param earthRadiusBlocks the size of the scaling planet, in blocks (the home's R)
 * @param earthMu           the scaling planet's mu, in block units (blocks^3/tick^2)
 * @param yearTicks         the orbital period of one year, in ticks
 * @see HomeSpec
 */
public record SystemScale(double earthRadiusBlocks, double earthMu, long yearTicks) {
    /** The Sun's mass in home masses. */
    public static final double SUN_IN_EARTHS = 1_000.0;
    /** The Sun's disc as seen from the home, apparent diameter in degrees. */
    public static final double SUN_DISC_DEGREES = 2.5;
    /** The Sun's radius in AU, from its apparent disc. */
    public static final double SUN_RADIUS_AU = StrictMath.tan(StrictMath.toRadians(SUN_DISC_DEGREES / 2.0));
    /** The scale of the default home. */
    public static final SystemScale DEFAULT = of(HomeSpec.TALL);

    public SystemScale {
        // Negated comparisons also reject NaN, which fails every comparison; infinities still pass
        // here, so only the factory paths below check finiteness.
        if (!(earthRadiusBlocks > 0) || !(earthMu > 0) || !(yearTicks > 0)) {
            throw new IllegalArgumentException("a scale needs positive units");
        }
    }

    /** The scale with the given home as the reference planet. */
    public static SystemScale of(HomeSpec home) {
        return new SystemScale(home.radiusBlocks(), home.mu(), home.yearTicks());
    }

    /** The scale whose mu is taken from the home's surface gravity and radius. */
    public static SystemScale atSurface(HomeSpec home) {
        double r = home.radiusBlocks();
        // Mu is g times r squared: a gravity of 0.08 at a radius of 1000 gives a mu of 80000.
        return physicalScale(r, home.surfaceGravity() * r * r, home.yearTicks());
    }

    /** The scale of a real home-like world, given its mass in kilograms and its radius in metres. */
    public static SystemScale fromPhysicalHome(double massKg,
                                               double radiusMetres,
                                               long yearTicks) {
        if (!Double.isFinite(massKg) || massKg <= 0) {
            throw new IllegalArgumentException("finite positive home mass required");
        }
        // The radius in metres is passed on as the block radius unchanged, so one metre counts as
        // one block.
        return physicalScale(radiusMetres, SpaceUnits.mu(massKg), yearTicks);
    }

    private static SystemScale physicalScale(double radiusBlocks, double mu, long yearTicks) {
        if (!Double.isFinite(radiusBlocks)
                || radiusBlocks <= 0
                || !Double.isFinite(mu)
                || mu <= 0
                || yearTicks <= 0) {
            throw new IllegalArgumentException("finite positive physical scale required");
        }
        return new SystemScale(radiusBlocks, mu, yearTicks);
    }

    /**
     * The Earth mass in kilograms implied by the scale's mu, converted from blocks^3/tick^2.
     */
    public double earthMassKg() {
        // 20 ticks per second, squared
        return earthMu * 20.0 * 20.0 / 1.0626e-06;
    }

    /** The Sun's mass in kilograms. */
    public double sunMassKg() {
        return SUN_IN_EARTHS * earthMassKg();
    }

    /** The Sun's mu, in block units. */
    public double sunMu() {
        // Scales the same way as the mass, so the Sun's mu is always a thousand home mu.
        return SUN_IN_EARTHS * earthMu;
    }

    /** Blocks per AU: the orbit radius whose period around the Sun is one year, by Kepler's third law. */
    public double blocksPerAu() {
        double t = (double) yearTicks;
        // From T = 2 pi sqrt(a^3 / mu): a = cbrt(mu T^2 / 4 pi^2), with T in ticks to match mu.
        return StrictMath.cbrt(sunMu() * t * t / (4.0 * Math.PI * Math.PI));
    }
}
