package com.melnevex.core.space.system;

/** Radial policy for a black hole: the horizon radius, and the wider tidal and warning annuli
 *  around it, with the strongest pull it exerts. */
public record BlackHoleProfile(double horizonMetres, double warningMetres,
                               double tidalMetres, double maxPullMetresPerSecondSquared) {

    public BlackHoleProfile {
        // Order must be horizon < tidal < warning; NaN and infinities are rejected here.
        if (!Double.isFinite(horizonMetres) || !Double.isFinite(warningMetres)
                || !Double.isFinite(tidalMetres) || !Double.isFinite(maxPullMetresPerSecondSquared)
                || horizonMetres <= 0 || tidalMetres <= horizonMetres || warningMetres <= tidalMetres
                || maxPullMetresPerSecondSquared <= 0)
            throw new IllegalArgumentException("finite ordered horizon, tidal and warning radii and positive pull required");
    }

    public static BlackHoleProfile scaled(double horizonMetres) {
        // Warning 64 times the horizon and tidal 12 times, which keeps the required order for any
        // positive horizon.
        return new BlackHoleProfile(horizonMetres, horizonMetres * 64,
                horizonMetres * 12, 4_000);
    }
}
