package com.melnevex.portals.space.motion;

/** The conic section traced by motion about a mass, derived from its specific orbital energy
 * and specific angular momentum — apoapsis and periapsis for a closed ellipse, periapsis alone
 * for an escape. */
public record OrbitShape(boolean escaping, double periapsis, double apoapsis) {

    /**
     * Reduces a state (gravitational parameter mu, distance r, radial and tangential speed) to
     * periapsis and apoapsis; r and mu must be non-zero, or the energy and eccentricity divide by
     * zero.
     */
    public static OrbitShape of(double mu, double r, double upSpeed, double sideSpeed) {
        double energy = 0.5 * (upSpeed * upSpeed + sideSpeed * sideSpeed) - mu / r;
        double h = r * Math.abs(sideSpeed);                 // specific angular momentum
        // The max guards against a slightly negative radicand from rounding on near-circular
        // orbits, which would otherwise give NaN.
        double e = Math.sqrt(Math.max(0.0, 1.0 + 2.0 * energy * h * h / (mu * mu)));
        if (energy >= 0.0) {                                 // e >= 1: an unbound arc
            // Periapsis comes from the semi-latus rectum h²/mu over (1 + e), which stays finite
            // for parabolic and hyperbolic paths where a is not.
            return new OrbitShape(true, h * h / mu / (1.0 + e), Double.POSITIVE_INFINITY);
        }
        // With negative energy a is positive; a purely radial throw gives h = 0, e = 1, periapsis
        // 0 and apoapsis 2a.
        double a = -mu / (2.0 * energy);
        return new OrbitShape(false, a * (1.0 - e), a * (1.0 + e));
    }
}
