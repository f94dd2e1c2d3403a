/*
 * Computes a daylight detector's output from the captured light scene: the sky brightness at the
 * block scaled by the physical daylight share. It returns null to leave the game's own rule in
 * charge, and also supplies a helper for rain and thunder transmission.
 */
package com.melnevex.core.time;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Daylight detectors under a physical light model: their signal follows the sunlight that reaches them. */
public final class PhysicalDaylightDetector {
    /** How much of the daylight full rain, and full thunder on top, hold back. */
    static final double RAIN_DIMMING = 5.0 / 16.0;
    static final double THUNDER_DIMMING = 5.0 / 16.0;

    private PhysicalDaylightDetector() {
    }

    /** The share of daylight that passes this much rain and thunder, 0 to 1. */
    public static double transmission(double rainLevel, double thunderLevel) {
        // Example: full rain alone passes 11/16, and full rain with full thunder passes 6/16.
        return Math.clamp(1.0 - RAIN_DIMMING * rainLevel - THUNDER_DIMMING * thunderLevel, 0.0, 1.0);
    }

    /**
     * The detector's signal at the position, or null where no light scene is captured and the game's own
     * rule applies. The signal is the open sky over the detector times the daylight share; inverted
     * detectors give the rest of 15.
     */
    public static @Nullable Integer at(Level level, BlockPos pos, boolean inverted) {
        SolarLight.Scene scene = SolarLight.capture(level);
        if (scene == null) return null;
        // Samples at the block centre, the same kind of point the positional layer samples.
        Vec3 at = Vec3.atCenterOf(pos);
        SolarLight.Sample sample = LocalTime.state(level).physicalLight(scene, at.x, at.y, at.z);
        double share = PhysicalDaylight.share(sample.ready(),
                sample.horizontalFluxWm2() * LocalTimeLayers.transmission(level, at));
        // Rounded to the nearest whole signal: sky brightness 15 at a share of 0.5 gives 7.5,
        // which rounds to 8.
        int signal = (int) Math.round(level.getBrightness(LightLayer.SKY, pos) * share);
        return inverted ? 15 - signal : signal;
    }
}
