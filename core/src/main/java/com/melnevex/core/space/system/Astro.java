package com.melnevex.core.space.system;

/** Astrophysics shared by every stage that needs a star or a planet: the star's mass-luminosity
 *  relation, the scalings of a young planet, and the Hill / mutual-Hill radii of its system. Pure
 *  functions of given values. */
final class Astro {

    static final double AU_M = 1.495_978_707e11;
    static final double EARTH_RADIUS_M = 6.371e6;
    static final double EARTH_MASS_KG = 5.9722e24;
    static final double SUN_MASS_KG = 1.98847e30;
    static final double REAL_G = 6.6743e-11;
    static final double SUN_IN_EARTHS = 332954.355178996;
    static final double EARTH_OCEAN_MASS = 0.000234;

    /** The mass-luminosity relation of main-sequence stars, in piecewise power-law segments. */
    static double luminosity(double massSuns) {
        final double m = massSuns;
        // Segments meet roughly at their edges: at 2.0 the middle gives 16 and the next 1.4·2^3.5
        // ≈ 15.8.
        return m < 0.43 ? 0.23 * StrictMath.pow(m, 2.3)
                : m < 2.0 ? m * m * m * m
                : m < 55 ? 1.4 * StrictMath.pow(m, 3.5)
                : 32_000 * m;
    }

    /** Main-sequence lifetime in Gyr. */
    static double lifetimeGyr(double massSuns) {
        // One solar mass gives 10 Gyr; two solar masses gives about 1.8 Gyr.
        return 10.0 * StrictMath.pow(massSuns, -2.5);
    }

    /** Luminosity at a given age (Gyr): the zero-age value scaled linearly with the fraction of
     *  the main-sequence lifetime already spent. */
    static double luminosityAt(double massSuns, double ageGyr) {
        // A star starts at 0.7 of its zero-age luminosity and reaches 1.3 at the end of its
        // lifetime; ages past the lifetime keep the line rising.
        return luminosity(massSuns) * (0.7 + 0.6 * ageGyr / lifetimeGyr(massSuns));
    }

    /** Star radius in solar units: roughly m^0.8 on the main sequence. */
    static double starRadius(double massSuns) {
        // Both branches give exactly 1 at one solar mass, so the curve is continuous there.
        return StrictMath.pow(massSuns, massSuns <= 1 ? 0.88 : 0.78);
    }

    /** Effective temperature in kelvin from luminosity and radius (sun: 5772). */
    static double temperature(double luminositySuns, double radiusSuns) {
        // The Stefan-Boltzmann law in solar units, T ∝ (L/R²)^¼.
        return 5772.0 * StrictMath.pow(luminositySuns / (radiusSuns * radiusSuns), 0.25);
    }

    /** The runaway (inner) edge of the habitable zone, in units of the sun's income at Earth. */
    static double runawayInsolation(double t) {
        return kopparapu(t, 1.107, 1.332e-4, 1.580e-8, -8.308e-12, -1.931e-15);
    }

    /** The maximum-greenhouse (outer) edge of the habitable zone, in units of the sun's income at
     *  Earth. */
    static double maxGreenhouseInsolation(double t) {
        return kopparapu(t, 0.356, 6.171e-5, 1.698e-9, -3.198e-12, -5.575e-16);
    }

    /** Polynomial in the stellar temperature offset from 5780 K, the temperature clamped to
     *  2600–7200 K. */
    private static double kopparapu(double t, double s, double a, double b, double c, double d) {
        // Clamping first keeps the quartic from running away for stars outside its fitted range.
        t = StrictMath.max(2600, StrictMath.min(7200, t)) - 5780;
        return s + t * (a + t * (b + t * (c + t * d)));
    }

    /** Rocky radius from mass and iron fraction: intercept (1.07 − 0.21·f), exponent 1/3.7. */
    static double rockyRadius(double massEarths, double ironFraction) {
        // The exponent is 1/3.7 written out; an iron fraction of 0 gives intercept 1.07 and of 1
        // gives 0.86.
        return (1.07 - 0.21 * ironFraction) * StrictMath.pow(massEarths, 0.27027027027027023);
    }

    /** Ice-giant radius, a single power law in mass. */
    static double iceGiantRadius(double massEarths) {
        return 0.808 * StrictMath.pow(massEarths, 0.589);
    }

    /** Jupiter's mass. */
    static final double JUPITER_MASS = 317.83;

    /** Jupiter's radius in Earth radii — the gas-giant scaling's anchor. */
    static final double JUPITER_RADIUS = 11.209;

    /** Gas-giant radius scaled from the Jupiter anchor with a slightly negative mass exponent. */
    static double gasGiantRadius(double massEarths) {
        // The exponent is negative, so heavier giants come out slightly smaller, with exactly
        // Jupiter's radius at Jupiter's mass.
        return JUPITER_RADIUS * StrictMath.pow(massEarths / JUPITER_MASS, -0.04);
    }

    /** Masses above this many Earth masses are compressed for play. */
    static final double COMPRESS_ABOVE = 8;   // earth masses
    /**
     * Chosen so a body 119.18625 times the threshold (about 953.5 Earth masses) comes out at 3.75
     * times it, 30 Earth masses.
     */
    static final double COMPRESS_EXPONENT = StrictMath.log(3.75)
            / StrictMath.log(119.18625);

    /** The mass used in game: unchanged up to {@link #COMPRESS_ABOVE}, a flatter power law above. */
    static double gameMass(double massEarths) {
        // At the threshold both branches give 8, so game mass is continuous and never rises above
        // the real mass.
        if (massEarths <= COMPRESS_ABOVE) return massEarths;
        return COMPRESS_ABOVE * StrictMath.pow(massEarths / COMPRESS_ABOVE, COMPRESS_EXPONENT);
    }

    /** Hill radius of a body about the primary. */
    static double hill(double a, double mass, double primary) {
        return a * StrictMath.cbrt(mass / (3.0 * primary));
    }

    /** Mutual Hill radius of two bodies, taken at their mean semi-major axis. */
    static double mutualHill(double a1, double a2, double m1, double m2, double primary) {
        return ((a1 + a2) / 2.0) * StrictMath.cbrt((m1 + m2) / (3.0 * primary));
    }

    /** Sphere of influence of a body about the primary. */
    static double soi(double a, double mass, double primary) {
        // Laplace's sphere of influence, a·(m/M)^0.4.
        return a * StrictMath.pow(mass / primary, 0.4);
    }

    /** The larger of the Hill radius and the sphere of influence, as a share of the semi-major
     *  axis — a pure function of mass. */
    static double reachShare(double mass, double primary) {
        return StrictMath.max(StrictMath.cbrt(mass / (3.0 * primary)),
                              StrictMath.pow(mass / primary, 0.4));
    }

    /** Tidal locking timescale of a body about its primary, years; rigidity: ice 4 GPa, rock
     *  30 GPa. */
    static double lockYears(double aAu, double radiusEarths, double massEarths,
                            double primaryEarths, boolean ice) {
        // Converted to SI because rigidity is in pascals; the result is then scaled by 1e10 and
        // the calibration factor.
        final double a = aAu * AU_M, r = radiusEarths * EARTH_RADIUS_M,
                     m = massEarths * EARTH_MASS_KG, M = primaryEarths * EARTH_MASS_KG;
        final double mu = ice ? 4e9 : 30e9;
        final double a3 = a * a * a;
        // Scales as a⁶, so doubling the distance lengthens locking sixty-four-fold.
        return 6.0 * a3 * a3 * r * mu / (m * M * M)
                * 1e10 * LOCK_CALIBRATION;
    }

    /** Multiplier applied to {@link #lockYears}. */
    static final double LOCK_CALIBRATION = 10;

    /** Equilibrium temperature from absorbed stellar flux (sun-relative) and albedo. */
    static double equilibrium(double insolation, double albedo) {
        // 278.6 K is the equilibrium value for Earth-level income with zero albedo.
        return 278.6 * StrictMath.pow(insolation * (1.0 - albedo), 0.25);
    }

    /** Surface temperature under a single-species gray greenhouse: the optical depth grows as a
     *  power law in pressure (exponent 1.1); κ absorbs the composition. */
    static double greenhouse(double equilibriumK, double kappa, double pressureAtm) {
        // Negative pressure is treated as none, so tau is never negative.
        final double tau = kappa * StrictMath.pow(StrictMath.max(0, pressureAtm), 1.1);
        return equilibriumK * StrictMath.pow(1.0 + 0.75 * tau, 0.25);
    }

    /** Inverse of {@link #greenhouse}: the pressure that warms a surface to a target. */
    static double pressureFor(double equilibriumK, double targetK, double kappa) {
        final double r = targetK / equilibriumK;
        final double tau = (r * r * r * r - 1.0) / 0.75;
        // A target at or below equilibrium needs no air and returns 0 instead of a negative root.
        return tau <= 0 ? 0 : StrictMath.pow(tau / kappa, 1.0 / 1.1);
    }

    /** Bond albedo by equilibrium temperature, in fixed bands. */
    static double sudarskyAlbedo(double equilibriumK) {
        // Bands are half-open: exactly 150 K falls in the 0.81 band.
        return equilibriumK < 150 ? 0.57
                : equilibriumK < 250 ? 0.81
                : equilibriumK < 850 ? 0.12
                : equilibriumK < 1400 ? 0.03
                : 0.55;
    }

    private Astro() {}
}
