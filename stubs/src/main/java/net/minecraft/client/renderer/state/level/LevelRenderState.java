// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState
package net.minecraft.client.renderer.state.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;
import net.neoforged.neoforge.client.CustomCloudsRenderer;

import org.jspecify.annotations.Nullable;

/** What a frame draws of the level, extracted before drawing, plus data mods attach to it. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public int cloudColor = 0xFFFFFFFF;
    public float cloudHeight = 192.33F;
    public @Nullable CustomCloudsRenderer customCloudsRenderer;
    public net.neoforged.neoforge.client.@Nullable CustomSkyboxRenderer customSkyboxRenderer;
    public net.neoforged.neoforge.client.@Nullable CustomWeatherEffectRenderer customWeatherEffectRenderer;
    public final SkyRenderState skyRenderState = new SkyRenderState();
    /** The level's game time and the fraction of a tick past it at this frame. */
    public long gameTime;
    public float worldPartialTicks;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    public <T> void setRenderData(ContextKey<T> key, T value) {
        renderData.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

}
