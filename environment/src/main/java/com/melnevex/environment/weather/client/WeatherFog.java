package com.melnevex.environment.weather.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The weather's act on the eye: a storm's whiteout and the mist both shorten the atmospheric fog
 * and whiten its colour.
 *
 * <p>{@link #distances} only acts on the atmospheric fog environment, and {@link #colour} stands
 * down when the camera is inside a fluid or the viewer is blinded or in darkness.</p>
 *
 * <p>All on the render thread, so the scratch colour is allocated once and reused.</p>
 */
final class WeatherFog {

    /** Below this the fog is not touched. */
    private static final float NONE = 0.002F;

    /**
     * Holds the event's fog colour while WeatherLook.whiten works on it in place; one shared array
     * suffices because every listener runs on the render thread.
     */
    private static final float[] RGB = new float[3];

    private WeatherFog() {}

    static void init() {
        NeoForge.EVENT_BUS.addListener(WeatherFog::distances);
        NeoForge.EVENT_BUS.addListener(WeatherFog::colour);
    }

    /** How far the eye carries. */
    private static void distances(ViewportEvent.RenderFog event) {
        // Water, lava, powder snow and the effect fogs keep their own distances; only open-air fog
        // is shortened.
        if (!(event.getEnvironment() instanceof AtmosphericFogEnvironment)) return;
        float w = ClientWeather.whiteout(Minecraft.getInstance().level, event.getPartialTick());
        float m = ClientWeather.mist(Minecraft.getInstance().level, event.getPartialTick());
        // With both effects at or below the threshold the event is left exactly as it came.
        if (w <= NONE && m <= NONE) return;

        FogData fog = event.getFogData();
        fog.environmentalEnd = WeatherLook.fogEnd(w, fog.environmentalEnd);
        /* the mist can only shorten the view further. */
        if (m > NONE) fog.environmentalEnd = Math.min(fog.environmentalEnd, ClientWeather.mistView(m));
        // The start is set only after the end is final, so it is derived from the shortest view of
        // the storm and the mist.
        fog.environmentalStart = WeatherLook.fogStart(fog.environmentalStart, fog.environmentalEnd);

        /* the sky and the clouds end no farther than the terrain's fog does. */
        fog.skyEnd = Math.min(fog.skyEnd, fog.environmentalEnd);
        // Without these clamps the sky and clouds would stay visible beyond a terrain fog that had
        // already closed in.
        fog.cloudEnd = Math.min(fog.cloudEnd, fog.environmentalEnd);
    }

    /**
     * The fog colour is whitened in place.
     *
     * <p>Skipped when the camera is in a fluid, or the viewer is blinded or in darkness.</p>
     */
    private static void colour(ViewportEvent.ComputeFogColor event) {
        Camera camera = event.getCamera();
        // Any fluid or powder snow in the camera keeps its own fog colour.
        FogType inCamera = camera.getFluidInCamera();
        if (inCamera != FogType.NONE && inCamera != FogType.ATMOSPHERIC) return;
        if (camera.entity() instanceof LivingEntity living
                && (living.hasEffect(MobEffects.BLINDNESS) || living.hasEffect(MobEffects.DARKNESS))) return;

        /* mist whitens less than a whiteout; the stronger of the two wins. */
        float w = Math.max(ClientWeather.whiteout(Minecraft.getInstance().level, event.getPartialTick()),
                0.7F * ClientWeather.mist(Minecraft.getInstance().level, event.getPartialTick()));
        // For example, a whiteout of 0.3 and a mist of 0.5 give max(0.3, 0.35), so 0.35 whitens
        // the colour.
        if (w <= NONE) return;

        // The channels are copied out and written back because the event exposes them separately.
        RGB[0] = event.getRed();
        RGB[1] = event.getGreen();
        RGB[2] = event.getBlue();
        WeatherLook.whiten(w, RGB);

        event.setRed(RGB[0]);
        event.setGreen(RGB[1]);
        event.setBlue(RGB[2]);
    }
}
