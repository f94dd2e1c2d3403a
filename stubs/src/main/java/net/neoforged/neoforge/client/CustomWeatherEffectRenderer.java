// Stand-in for NeoForge's net.neoforged.neoforge.client.CustomWeatherEffectRenderer
package net.neoforged.neoforge.client;

import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

/** Draws a level's rain and snow in place of the vanilla ones; true means vanilla weather is skipped. */
public interface CustomWeatherEffectRenderer {
    boolean renderSnowAndRain(LevelRenderState levelRenderState, WeatherRenderState weatherRenderState, Vec3 camPos,
            RenderPass renderPass);

    boolean renderSnowAndRainOit(LevelRenderState levelRenderState, WeatherRenderState weatherRenderState, Vec3 camPos,
            OitStage oitStage, RenderPass renderPass);
}
