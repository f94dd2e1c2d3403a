/*
 * Checks Kepler orbits against worked cases: period, distances at periapsis and apoapsis, and the
 * Kepler equation solver. Then a position and velocity taken from an orbit are fitted back to its
 * elements, and a state moving fast enough is classed as escaping. Seeded system generation must
 * be repeatable for the same seed and index.
 */
package com.melnevex.core.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melnevex.core.space.orbit.KeplerOrbit;
import com.melnevex.core.space.orbit.OrbitFit;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemGenerator;

import org.junit.jupiter.api.Test;

/** The space library: Kepler orbits (positions, periods, fitting a state back to its orbit) and seeded system generation. */
class SpaceTest {
    /**
     * With μ = 4π² the period 2π√(a³/μ) reduces to a^1.5, so a = 100 gives a period of exactly
     * 1000.
     */
    private static final double MU = 4 * Math.PI * Math.PI;

    @Test
    void anEllipseStartsAtPeriapsisAndReachesApoapsisHalfAPeriodOn() {
        KeplerOrbit orbit = new KeplerOrbit(new OrbitElements(100, 0.5, 0, 0, 0, 0, 0), MU);
        assertEquals(1000.0, orbit.period(), 1e-6);
        // Periapsis is a(1 − e) = 100 × 0.5 = 50, and apoapsis a(1 + e) = 150 comes half a period
        // later, at t = 500.
        assertEquals(50.0, orbit.distance(0), 1e-9);
        assertEquals(150.0, orbit.distance(500), 1e-6);
        assertEquals(50.0, orbit.position(0).x(), 1e-9);
        assertEquals(0.0, KeplerOrbit.solveKepler(0, 0.9), 1e-12);
        double e = KeplerOrbit.solveKepler(1.0, 0.3);
        // solveKepler returns the eccentric anomaly E for which E − e·sin E equals the mean
        // anomaly passed in, so the equation is checked directly.
        assertEquals(1.0, e - 0.3 * Math.sin(e), 1e-10);
    }

    @Test
    void aStateFitsBackToItsOrbitAndEscapeSpeedLeavesIt() {
        KeplerOrbit orbit = new KeplerOrbit(new OrbitElements(200, 0.2, 0.3, 0.1, 0.4, 1.0, 0), MU);
        OrbitFit fit = KeplerOrbit.fit(orbit.position(37), orbit.velocity(37), MU, 37);
        assertEquals(OrbitFit.Kind.CLOSED, fit.kind());
        assertEquals(200.0, fit.semiMajorAxis(), 1e-6);
        assertEquals(0.2, fit.eccentricity(), 1e-9);
        // The periapsis of the fitted orbit is 200 × (1 − 0.2) = 160.
        assertEquals(160.0, fit.periapsis(), 1e-6);
        var r = orbit.position(0);
        // Doubling the periapsis speed gives v² = 4μ(2/160 − 1/200) = 0.03μ, which is above the
        // escape value 2μ/160 = 0.0125μ.
        var fast = orbit.velocity(0).scale(2);
        assertEquals(OrbitFit.Kind.ESCAPING, KeplerOrbit.fit(r, fast, MU, 0).kind());
    }

    @Test
    void aSystemIsTheSameForTheSameSeedAndIndexAndDiffersForAnother() {
        StarSystem one = SystemGenerator.generate(42L, 3);
        assertEquals(one, SystemGenerator.generate(42L, 3));
        // Another index under the same world seed must give a different system seed.
        assertNotEquals(one.seed(), SystemGenerator.generate(42L, 4).seed());
        assertFalse(one.stars().isEmpty());
        assertFalse(one.name().toLowerCase().contains("melnevex"));
        assertEquals(SystemGenerator.VERSION, one.generatorVersion());
    }
}
