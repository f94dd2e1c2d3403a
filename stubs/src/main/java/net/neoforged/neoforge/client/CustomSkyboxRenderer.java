// Stand-in for NeoForge's net.neoforged.neoforge.client.CustomSkyboxRenderer
package net.neoforged.neoforge.client;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.joml.Matrix4fc;

/** Draws a level's sky in place of the vanilla one; true means the vanilla sky is skipped. */
public interface CustomSkyboxRenderer {
    boolean renderSky(LevelRenderState levelRenderState, SkyRenderState skyRenderState, Matrix4fc modelViewMatrix,
            GpuBufferSlice fogBuffer);
}
