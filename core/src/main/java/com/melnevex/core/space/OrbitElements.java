/*
 * Carries the Kepler elements plus an epoch tick, and turns the axis into a period or a mean
 * motion for a given gravitational parameter, keeping blocks and ticks as units throughout.
 */
package com.melnevex.core.space;

import com.melnevex.core.space.orbit.OrbitMath;

/**
 * Classical Kepler elements of an orbit: semi-major axis in blocks, eccentricity, angles in radians, and the
 * mean anomaly at the epoch tick.
 */
public record OrbitElements(double semiMajorAxis, double eccentricity, double inclination, double ascendingNode,
                            double periapsisArgument, double meanAnomalyAtEpoch, long epochTick) {

    /** The time one orbit takes around a body of gravitational parameter {@code mu}, in ticks. */
    public double periodTicks(double mu) {
        return OrbitMath.period(mu, semiMajorAxis);
    }

    /** The mean motion around a body of gravitational parameter {@code mu}: radians of mean anomaly per tick. */
    public double meanMotion(double mu) {
        // n = sqrt(μ / a³), cubing by multiplication; StrictMath gives the same bits on every
        // platform.
        return StrictMath.sqrt(mu / (semiMajorAxis * semiMajorAxis * semiMajorAxis));
    }
}
