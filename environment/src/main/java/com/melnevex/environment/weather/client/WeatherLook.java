/*
 * Maps weather numbers to visual settings with stateless functions. exposure and ramp shape inputs
 * into 0..1, blizzard and whiteout combine precipitation with wind, and the remaining functions
 * scale motion, fog and colour from those. The calm flag multiplies every motion value by CALM.
 */
package com.melnevex.environment.weather.client;

/**
 * How the weather looks to the eye: the slant of rain and snow in the wind, the blizzard and
 * whiteout a snowfall makes, how far the fog lets one see in it and how it whitens the colour.
 * Pure functions of their inputs.
 */
final class WeatherLook {
    /** Fog end, in blocks, at full whiteout. */
    static final float WHITEOUT_VIEW = 10.0F;
    /** The colour a whiteout fades the fog toward. */
    private static final float[] WHITE = {0.86F, 0.88F, 0.92F};
    /** The calm setting keeps this much of the motion. */
    private static final float CALM = 0.35F;

    private WeatherLook() {}

    /** How open to the sky the eye is, 0 under cover to 1 in the open, from its sky light. */
    static float exposure(int skyLight) {
        float t = Math.clamp((skyLight - 4) / 11.0F, 0.0F, 1.0F);
        // A smoothstep of sky light between 4 and 15: a light of 4 or less gives 0, 9.5 gives 0.5
        // and 15 gives 1.
        return t * t * (3 - 2 * t);
    }

    /** How much of a blizzard heavy snow in this wind makes, 0..1. */
    static float blizzard(float precipitation, float wind) {
        // Needs both heavy snow and strong wind. For example, precipitation 0.5 and wind 0.675
        // each ramp to 0.5, which gives 0.25.
        return ramp(precipitation, 0.3F, 0.7F) * ramp(wind, 0.5F, 0.85F);
    }

    /** How close to a whiteout the air is: driven snow, or to a lesser degree a downpour. */
    static float whiteout(float precipitation, float wind, boolean snowing) {
        if (snowing) return ramp(precipitation, 0.4F, 0.9F) * ramp(wind, 0.55F, 0.9F);
        // Rain on its own never gets past 0.3.
        return 0.3F * ramp(precipitation, 0.7F, 1.0F) * ramp(wind, 0.5F, 0.9F);
    }

    /** Snow texture fall per tick. */
    static float snowFall(float blizzard, boolean calm) {
        float v = 0.02F + 0.06F * blizzard;
        return calm ? v * CALM : v;
    }

    /** Snow texture drift per tick. */
    static float snowWander(float blizzard, boolean calm) {
        float v = 0.005F + 0.08F * blizzard;
        return calm ? v * CALM : v;
    }

    /** Rain slant, blocks sideways per block of fall, in this wind. */
    static float rainLean(float wind, boolean calm) {
        float v = 0.6F * wind;
        return calm ? v * CALM : v;
    }

    /** Snow slant: snow leans further than rain, and a blizzard drives it almost flat. */
    static float snowLean(float wind, float blizzard, boolean calm) {
        // With wind 1 and a full blizzard the slant is 1.8 blocks sideways per block of fall, or
        // 0.63 with the calm setting.
        float v = 0.9F * wind + 0.9F * blizzard;
        return calm ? v * CALM : v;
    }

    /**
     * The height (relative to the camera) a slanted column pivots on: the eye's own height,
     * held within the column.
     */
    static float anchor(float bottom, float top) {
        // Clamps the camera's height of 0 into [bottom, top]; Math.clamp throws if bottom is
        // greater than top.
        return Math.clamp(0.0F, bottom, top);
    }

    /** The fog end in a whiteout of strength {@code w}, from the end without it. */
    static float fogEnd(float w, float end) {
        if (w <= 0 || end <= WHITEOUT_VIEW) return end;
        // A geometric blend, end*(WHITEOUT_VIEW/end)^w. An end of 160 with w=0.5 gives 40, and w=1
        // gives 10. Ends already at or under 10 are left as they are.
        return (float) (end * Math.exp(-Math.log(end / WHITEOUT_VIEW) * Math.min(1.0F, w)));
    }

    /** The fog start for an end: never past a fifth of the way to it. */
    static float fogStart(float start, float end) {
        return Math.min(start, end * 0.2F);
    }

    /** Fades a colour toward the whiteout's white by {@code w}, in place. */
    static void whiten(float w, float[] rgb) {
        float t = Math.clamp(w, 0.0F, 1.0F);
        // A linear fade on each channel; w is clamped first, so the colour never goes past the
        // white.
        for (int i = 0; i < 3; i++) rgb[i] += (WHITE[i] - rgb[i]) * t;
    }

    private static float ramp(float v, float from, float to) {
        return Math.clamp((v - from) / (to - from), 0.0F, 1.0F);
    }
}
