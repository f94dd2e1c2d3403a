/*
 * Maps horizontal solar irradiance to the sky light level and the lightmap's sky factor through a
 * linear share capped at full day. It also provides the positional layer that applies this at each
 * position, using the level's captured light scene and the weather's transmission.
 */
package com.melnevex.core.time;

import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Daylight from a physical light model: the sky light level and the lightmap's sky factor follow the
 * sunlight falling on level ground, not the calendar.
 */
public final class PhysicalDaylight {
    /** Horizontal irradiance, in W/m², at and above which the sky reads as full day. */
    public static final double FULL_DAY_WM2 = 400.0;

    /** Sky light level by night and by full day. */
    static final double NIGHT_LEVEL = 4.0;
    static final double DAY_LEVEL = 15.0;

    private PhysicalDaylight() {
    }

    /** The share of full daylight for this irradiance; full day until the model's first sample is ready. */
    public static double share(boolean ready, double horizontalFluxWm2) {
        if (!ready) return 1.0;
        // Linear up to 400 W/m²: 100 W/m² gives a share of 0.25, anything above 400 stays at 1,
        // and negative flux reads as 0.
        return Math.clamp(horizontalFluxWm2 / FULL_DAY_WM2, 0.0, 1.0);
    }

    /** The sky light level, from the night level up to 15. */
    public static double skyLevel(boolean ready, double horizontalFluxWm2) {
        // Example: a share of 0.25 gives 4 + 11 × 0.25 = 6.75.
        return NIGHT_LEVEL + (DAY_LEVEL - NIGHT_LEVEL) * share(ready, horizontalFluxWm2);
    }

    /** The lightmap's sky factor, 0 to 1: the sky level as a share of full day. */
    public static double skyFactor(boolean ready, double horizontalFluxWm2) {
        // The result runs from 4/15 at night to 1 at full day, since the sky level never falls
        // below the night level.
        return skyLevel(ready, horizontalFluxWm2) / DAY_LEVEL;
    }

    /**
     * A positional layer setting the sky light level (or, with {@code factor}, the sky factor) from the
     * level's captured light scene, dimmed by the weather; without a scene the value passes through.
     */
    record Layer(Level level, boolean factor) implements EnvironmentAttributeLayer.Positional<Float> {
        @Override
        public Float applyPositional(Float base, Vec3 pos, @Nullable SpatialAttributeInterpolator biomes) {
            SolarLight.Scene scene = SolarLight.capture(level);
            // Levels with no captured scene keep the incoming value unchanged.
            if (scene == null) return base;
            SolarLight.Sample sample = LocalTime.state(level).physicalLight(scene, pos.x, pos.y, pos.z);
            // Weather dims the flux before the share is taken, so heavy weather at midday lowers
            // the sky level just as a lower sun would.
            double flux = sample.horizontalFluxWm2() * LocalTimeLayers.transmission(level, pos);
            return (float) (factor ? skyFactor(sample.ready(), flux) : skyLevel(sample.ready(), flux));
        }
    }
}
