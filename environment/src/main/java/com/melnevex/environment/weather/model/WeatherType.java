package com.melnevex.environment.weather.model;

import java.util.Locale;

/**
 * What the sky is doing right now — a display label derived from a
 * {@link Sample} and a caller-supplied {@link Falls}. A label, not a
 * simulation input:
 *   • nothing falling → clear, or overcast with cloud ≥ .4 or precip ≥ .05
 *   • precip ≤ .2                          → overcast
 *   • snow: precip ≥ .5 and wind ≥ .7      → blizzard, else snow
 *   • convective, precip ≥ .5, thunder ≥ .5 → thunderstorm
 *   • precip ≥ .75 and wind ≥ .5           → rainstorm
 *   • convective                           → showers
 *   • otherwise drizzle below .4, else rain
 */
public enum WeatherType {
    CLEAR, OVERCAST, DRIZZLE, RAIN, SHOWERS, RAINSTORM, THUNDERSTORM,
    SNOW, BLIZZARD;

    /** Below this precip a non-convective fall is drizzle rather than rain. */
    public static final float DRIZZLE_BELOW = 0.4f;
    /** Precip at or above this reads as rainstorm when the wind agrees. */
    public static final float STORM_RAIN = 0.75f;
    /** Wind at or above this marks heavy rain as a rainstorm. */
    public static final float STORM_WIND = 0.5f;
    /** Precip at or above this reads as a blizzard when the wind agrees. */
    public static final float BLIZZARD_SNOW = 0.5f;
    /** Wind at or above this turns a snowfall into a blizzard. */
    public static final float BLIZZARD_WIND = 0.7f;

    /** What can fall at a place: nothing, rain or snow. */
    public enum Falls { NONE, RAIN, SNOW }

    /** The fall type given the biome's {@code biome} fact and the local
     *  temperature {@code temperatureC}. {@link Falls#NONE} and an unknown
     *  (NaN) temperature pass the biome through; otherwise temperature picks
     *  between rain and snow. */
    public static Falls falls(Falls biome, double temperatureC) {
        // With an unknown temperature, the biome's rain or snow is used as it stands.
        if (biome == Falls.NONE || Double.isNaN(temperatureC)) return biome;
        return AirModel.snows(temperatureC) ? Falls.SNOW : Falls.RAIN;
    }

    /**
     * Classify a sampled column. Cloud is consulted only when nothing falls,
     * to split CLEAR from OVERCAST.
     */
    public static WeatherType of(Sample s, Falls falls) {
        // The !(p < 0.05) form sends a NaN precipitation into the falling branch when something
        // can fall.
        if (!(s.precipitation() < 0.05f) && falls != Falls.NONE) {
            // Light falls from 0.05 up to 0.2 show as overcast, not as any precipitation type.
            if (s.precipitation() <= 0.2f) return OVERCAST;
            if (falls == Falls.SNOW)
                return s.precipitation() >= BLIZZARD_SNOW && s.wind() >= BLIZZARD_WIND ? BLIZZARD : SNOW;
            // Thunderstorm is checked before rainstorm, so heavy convective rain with thunder
            // never reads as a rainstorm.
            if (s.convective() && s.precipitation() >= 0.5f && s.thunder() >= 0.5f) return THUNDERSTORM;
            if (s.precipitation() >= STORM_RAIN && s.wind() >= STORM_WIND) return RAINSTORM;
            // Convective falls are showers at any precipitation strength.
            if (s.precipitation() < DRIZZLE_BELOW) return s.convective() ? SHOWERS : DRIZZLE;
            return s.convective() ? SHOWERS : RAIN;
        }
        // This line is reached when nothing can fall, so precipitation of 0.05 or more still turns
        // the sky overcast there.
        return (s.cloud() >= 0.4f || s.precipitation() >= 0.05f) ? OVERCAST : CLEAR;
    }

    /** Heavy snowfall in strong wind. */
    public static boolean blizzard(Sample s) {
        return s.precipitation() >= BLIZZARD_SNOW && s.wind() >= BLIZZARD_WIND;
    }

    /** Lowercase of the enum name. */
    public String id() { return name().toLowerCase(Locale.ROOT); }
}
