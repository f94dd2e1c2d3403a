/*
 * Keeps one brightness value. ask raises it and restarts the hold, tick counts the hold down and
 * then decays the value, and level is read for drawing.
 */
package com.melnevex.environment.weather.client;

/**
 * A lightning flash on the sky: asked for with a brightness, it holds for a couple of ticks and
 * then fades. A stronger ask during a flash takes over; a weaker one is ignored.
 */
final class SkyFlash {
    /** Ticks a flash holds at full brightness, like vanilla's flash time. */
    static final int HOLD_TICKS = 2;
    /** Share of the brightness kept each tick while fading. */
    static final float FADE = 0.55F;
    /** Distance of a bolt, in blocks, at which its flash has faded to the floor. */
    static final float FAR = 512.0F;
    /** The weakest flash a far bolt gives. */
    static final float FLOOR = 0.25F;

    private float level;
    private int hold;
    private long lastAsk = Long.MIN_VALUE;

    /** How bright a flash is for a bolt this far off; an unknown (NaN) distance counts as near. */
    static float distanceFactor(float distance) {
        if (Float.isNaN(distance)) return 1.0F;
        float t = Math.clamp(distance / FAR, 0.0F, 1.0F);
        // Falls linearly from 1 for a near bolt to FLOOR at FAR and beyond; a bolt 256 blocks away
        // gives 0.625.
        return 1.0F - (1.0F - FLOOR) * t;
    }

    /** Starts a flash at game time {@code now}, unless a brighter one is already showing. */
    void ask(long now, float brightness) {
        if (brightness <= level && now - lastAsk <= HOLD_TICKS) return;
        // A showing flash is never dimmed. An ask that comes after the hold window only restarts
        // the hold at the current level.
        level = Math.max(level, Math.clamp(brightness, 0.0F, 1.0F));
        hold = HOLD_TICKS;
        lastAsk = now;
    }

    void tick() {
        if (hold > 0) {
            hold--;
            return;
        }
        level *= FADE;
        // Starting from 1, there are 2 held ticks and then 8 fading ticks before the level reaches
        // zero, since 0.55^8 is about 0.008.
        if (level < 0.01F) level = 0;
    }

    /** The brightness to draw now, 0 outside a flash. */
    float level() {
        return level;
    }
}
