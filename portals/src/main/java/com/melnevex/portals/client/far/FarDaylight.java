/*
 * Prepares the uniform data for the far terrain's lighting. Each update samples one full day of
 * sky light at 64 evenly spaced points, runs every sample through the lightmap's full-sky colour
 * response, and records the camera's current time of day. write then lays this out as a header
 * followed by one colour per sample. update must run before write; until the first update, or
 * after clear, everything written is zero apart from the constants.
 */
package com.melnevex.portals.client.far;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.joml.Vector3fc;

/**
 * The light the far terrain is drawn in: a day of sky light, sampled evenly and put through the
 * lightmap's full-sky response, with the camera's local time of day so a planet with local time
 * lights its far side by its own hour.
 */
public final class FarDaylight {
    static final int SAMPLES = 64;
    static final float DAY = 24000.0f;

    /** The lightmap's inputs to the full-sky response. */
    public record Inputs(float ambientR, float ambientG, float ambientB,
                         float nightVisionR, float nightVisionG, float nightVisionB,
                         float nightVision, float bossDarkening, float darkness, float brightness) {
    }

    /**
     * Red, green and blue for each sample, packed three to a sample in order, so sample i starts
     * at index 3i.
     */
    private final float[] curve = new float[3 * SAMPLES];
    private float cameraTick;
    private float ticksPerBlock;
    private float coverRadius;

    void clear() {
        Arrays.fill(curve, 0.0f);
        cameraTick = 0.0f;
        ticksPerBlock = 0.0f;
        coverRadius = 0.0f;
    }

    void update(ClientLevel level, LightmapRenderState lightmap, double cameraX, double coverRadius) {
        Planet planet = LocalTime.planet(level);
        // Zero when the planet has no local time, so the hour does not vary along the world.
        // Otherwise it is the ticks of a day per block of the planet's width.
        ticksPerBlock = planet == null || !planet.localTime() ? 0.0f : DAY / planet.width();
        double offset = planet == null ? 0.0 : planet.offsetTicks(cameraX);
        // floorMod brings the clock into the range 0 to 24000 before the offset is added, and a
        // negative result is wrapped back into that range. For example, clock 30000 becomes 6000;
        // with an offset of -7000, -1000 becomes 23000.
        double tick = (Math.floorMod(LocalTime.clockTicks(level), (long) DAY) + offset) % DAY;
        cameraTick = (float) (tick < 0 ? tick + DAY : tick);
        this.coverRadius = (float) coverRadius;
        Vector3fc ambient = lightmap.ambientColor;
        Vector3fc vision = lightmap.nightVisionColor;
        Inputs in = new Inputs(ambient.x(), ambient.y(), ambient.z(), vision.x(), vision.y(), vision.z(),
                lightmap.nightVisionEffectIntensity, lightmap.bossOverlayWorldDarkening,
                lightmap.darknessEffectScale, lightmap.brightness);
        for (int i = 0; i < SAMPLES; i++) {
            // Noon at a quarter day, midnight at three quarters; dawn and dusk ramp over the horizon.
            double sun = Math.sin(2 * Math.PI * i / SAMPLES);
            // The sine is doubled and raised by 0.5 before clamping, which gives the ramp. Sample
            // 0 gives 0.5, sample 16 gives sin 1, so 2.5 clamped to 1, and sample 48 gives -1.5
            // clamped to 0.
            float factor = (float) Math.clamp(sun * 2.0 + 0.5, 0.0, 1.0);
            fullSky(factor, in, 3 * i);
        }
    }

    /** The lightmap's full-sky response to a sky light factor, with its darkness effects. */
    private void fullSky(float factor, Inputs in, int at) {
        // Each channel starts from the brighter of the ambient colour and the night-vision colour
        // scaled by its intensity, then the sky factor is added.
        float r = Math.max(in.ambientR(), in.nightVisionR() * in.nightVision()) + factor;
        float g = Math.max(in.ambientG(), in.nightVisionG() * in.nightVision()) + factor;
        float b = Math.max(in.ambientB(), in.nightVisionB() * in.nightVision()) + factor;
        // Boss darkening blends red toward 70% and green and blue toward 60%, so it also tints the
        // light.
        r = mix(r, r * 0.7f, in.bossDarkening());
        g = mix(g, g * 0.6f, in.bossDarkening());
        b = mix(b, b * 0.6f, in.bossDarkening());
        r = Math.clamp(r - in.darkness(), 0.0f, 1.0f);
        g = Math.clamp(g - in.darkness(), 0.0f, 1.0f);
        b = Math.clamp(b - in.darkness(), 0.0f, 1.0f);
        float max = Math.max(Math.max(r, g), b);
        float scale = 0.0f;
        // The brightness curve raises the largest channel to 1 − (1 − max)^4 and scales the other
        // channels by the same factor. For example, max 0.5 gives 0.9375, a scale of 1.875. When
        // every channel is 0, the scale stays 0 to avoid dividing by zero.
        if (max > 0.0f) {
            float inverted = 1.0f - max;
            scale = (1.0f - inverted * inverted * inverted * inverted) / max;
        }
        curve[at] = mix(r, r * scale, in.brightness());
        curve[at + 1] = mix(g, g * scale, in.brightness());
        curve[at + 2] = mix(b, b * scale, in.brightness());
    }

    private static float mix(float a, float b, float t) {
        return a * (1.0f - t) + b * t;
    }

    /** The uniform block: the camera's tick, ticks per block and cover radius, then one colour per sample. */
    void write(ByteBuffer buffer) {
        // The header is two groups of four floats. The sample count is written as a float, and
        // three zeros pad the second group to a full four.
        buffer.putFloat(cameraTick).putFloat(ticksPerBlock).putFloat(coverRadius).putFloat(SAMPLES);
        buffer.putFloat(DAY).putFloat(0.0f).putFloat(0.0f).putFloat(0.0f);
        // Each colour takes four floats, with alpha 1, so a sample starts every 16 bytes. The
        // whole block is 32 + 64 × 16 = 1056 bytes, and the buffer needs that much space left
        // after its position.
        for (int i = 0; i < SAMPLES; i++) {
            buffer.putFloat(curve[3 * i]).putFloat(curve[3 * i + 1]).putFloat(curve[3 * i + 2]).putFloat(1.0f);
        }
    }
}
