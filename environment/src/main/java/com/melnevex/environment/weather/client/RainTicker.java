/*
 * Runs each client tick in place of vanilla's rain effects. It scatters sample points around the
 * camera and puts a splash on each nearby surface where the local column rains. It then plays rain
 * sound from the last splash, at a throttled rate. The boolean it returns tells the caller whether
 * vanilla should still run.
 */
package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.server.LocalWeathers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Splashes and rain sounds where the local column rains, in place of vanilla's, which would
 * follow the level-wide rain.
 */
public final class RainTicker {
    /** Blocks around the camera splashes land in. */
    private static final int REACH = 10;

    /**
     * Counts raining ticks since the last sound; it only grows on ticks that made at least one
     * splash.
     */
    private static int soundTime;

    private RainTicker() {}

    /** One tick of splashes; {@code false} when the level has no client weather and vanilla should run. */
    public static boolean tick(ClientLevel level) {
        if (!(LocalWeathers.view(level) instanceof ClientWeather weather)) return false;
        float nearby = weather.nearby();
        // Nearly dry weather still returns true, so vanilla's level-wide rain stays off here as
        // well.
        if (nearby <= 0.05F) return true;
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        int cx = Mth.floor(camera.x), cy = Mth.floor(camera.y), cz = Mth.floor(camera.z);
        RandomSource random = level.getRandom();
        // Grows with the square of nearby: 0.5 gives 25 tries and 1.0 gives 100.
        int drops = (int) (100.0F * nearby * nearby);
        BlockPos sound = null;
        for (int i = 0; i < drops; i++) {
            int x = cx + random.nextInt(2 * REACH + 1) - REACH;
            int z = cz + random.nextInt(2 * REACH + 1) - REACH;
            if (weather.columns().precipitation(x, z) <= 0.15F) continue;
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
            if (top.getY() > cy + REACH || top.getY() < cy - REACH) continue;
            if (LocalWeathers.falls(level, top) != Biome.Precipitation.RAIN) continue;
            level.addParticle(ParticleTypes.RAIN, x + random.nextDouble(), top.getY() + 0.1, z + random.nextDouble(),
                    0.0, 0.0, 0.0);
            sound = top;
        }
        // When soundTime is 0 the test never passes, at 1 it passes a third of the time, at 2 two
        // thirds, and at 3 always. So a sound plays at least every fourth tick that has a splash.
        if (sound != null && random.nextInt(3) < soundTime++) {
            soundTime = 0;
            // Rain heard from more than a block above the eye uses the quieter, lower-pitched
            // sound for rain overhead.
            boolean above = sound.getY() > cy + 1;
            level.playLocalSound(sound, above ? SoundEvents.WEATHER_RAIN_ABOVE : SoundEvents.WEATHER_RAIN,
                    SoundSource.WEATHER, above ? 0.1F : 0.2F, above ? 0.5F : 1.0F, false);
        }
        return true;
    }
}
