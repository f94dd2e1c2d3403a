package com.melnevex.environment.weather.model;

/**
 * Coarse, steady climate a {@link ClimateGrid} snapshots: per climate texel the moisture,
 * thermal and wind state that decide where clouds form and where storms are fed.
 */
public interface ClimateSource {
    /** Sea level; the default surface height of a texel. */
    int SEA_LEVEL_Y = 63;

    /**
     * Extent in source cells along x; texel centres are clamped to width - 1 and depth - 1, so
     * both must be at least 1.
     */
    int width();

    int depth();

    /** Whether moisture and temperature vary by latitude band (climate belts). */
    boolean belts();

    /**
     * Sample climate at a climate texel. {@code humidity} is a signed nudge:
     * ~0 default, + wetter, - drier.
     */
    Texel texel(int tx, int tz);

    /**
     * Components are stored as given; ClimateGrid clamps humidity only.
     */
    record Texel(double humidity, boolean sea,
                 /* air and sea temperatures in °C */
                 double airC, double seaC,
                 double windEast,
                 double windSouth,
                 /* prevailing wind's component up this texel's terrain slope (> 0 = blowing uphill, < 0 = lee) */
                 double windward,
                 /* mean surface height of the texel */
                 double surfaceY) {
        /* Without a height the surface defaults to sea level. */
        public Texel(double humidity, boolean sea, double airC, double seaC, double windEast, double windSouth, double windward) {
            // Same value as SEA_LEVEL_Y.
            this(humidity, sea, airC, seaC, windEast, windSouth, windward, 63);
        }
    }
}
