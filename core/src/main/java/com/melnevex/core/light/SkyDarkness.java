/*
 * Combines the local-time sky darkening with the level's sky light to give the daylight a position
 * actually gets.
 */
package com.melnevex.core.light;

import com.melnevex.core.time.LocalTime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/** How dark the sky is at a place, by local time where the level keeps it. */
public final class SkyDarkness {
    private SkyDarkness() {
    }

    /** The sky darkness at the position, 0 (full day) to 15. */
    public static int at(Level level, BlockPos pos) {
        return LocalTime.skyDarken(level, pos);
    }

    /** The daylight reaching the position: its sky light less the darkness of the sky. */
    public static int daylight(Level level, BlockPos pos) {
        // The result is clamped at zero: sky light 15 with darkness 4 gives 11, and sky light 10
        // with darkness 12 gives 0.
        return Math.max(0, level.getBrightness(LightLayer.SKY, pos) - at(level, pos));
    }
}
