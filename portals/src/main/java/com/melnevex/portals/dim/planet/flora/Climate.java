package com.melnevex.portals.dim.planet.flora;

/**
 * A site's climate as the trees see it: its warmth plus the prevailing wind
 * vector.
 */
public record Climate(double warmth, double windX, double windZ) {

    /** A mild day with gentle prevailing airs. */
    public static final Climate MILD = new Climate(12.0, 0.3, 0.0);

    /** How hard the prevailing wind blows at this site. */
    public double windSpeed() {
        // Magnitude of the wind vector; MILD gives hypot(0.3, 0) = 0.3, and direction is ignored.
        return Math.hypot(windX, windZ);
    }
}
