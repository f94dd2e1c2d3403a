/*
 * Plays wind gusts as non-positional UI sounds, timed by a countdown kept in one static field.
 * Each tick works out a loudness and resets the countdown while it is quiet. Otherwise a gust
 * plays when the countdown runs out, and the countdown restarts shorter in stronger wind. init
 * makes the unloading of a client level clear the countdown.
 */
package com.melnevex.environment.weather.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * The wind the camera hears: gusts whose loudness follows the felt wind, the blizzard and how
 * open to the sky the camera is, coming faster as the wind rises. Quiet once the weather goes.
 */
final class WeatherSounds {
    /** Below this loudness no gust is heard. */
    private static final float QUIET = 0.02F;
    /** Ticks between gusts in a calm breeze; a gale halves it twice over. */
    private static final int GUST_TICKS = 80;

    private static int untilGust;

    private WeatherSounds() {}

    static void init() {
        // A level going away takes its wind with it.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ClientLevel) stop();
        });
    }

    /** Follows the felt wind at the camera. */
    static void tick(Minecraft mc, Vec3 camera, float vx, float vz, float strength, float blizzard, float exposure) {
        // Example: strength 0.8 with no blizzard and full exposure gives (0.5*0.8)=0.4.
        float loudness = Math.clamp((Math.max(0.0F, strength - 0.3F) * 0.8F + 0.6F * blizzard) * exposure, 0.0F, 1.0F);
        if (loudness <= QUIET) {
            // Resetting to 0 makes the first gust play on the very next loud tick.
            untilGust = 0;
            return;
        }
        if (--untilGust > 0) return;
        // At strength 1 the next gust waits 20 ticks, and in still air 80. The 10-tick floor only
        // comes into play for inputs well above 1.
        untilGust = Math.max(10, (int) (GUST_TICKS * (1.0F - 0.75F * Math.max(strength, blizzard))));
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ELYTRA_FLYING, 0.8F + 0.4F * strength, loudness));
    }

    static void stop() {
        untilGust = 0;
    }
}
