// Stand-in for NeoForge's net.neoforged.neoforge.client.CustomCloudsRenderer
package net.neoforged.neoforge.client;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4fc;

/** Draws a level's clouds in place of the vanilla ones; true means vanilla clouds are skipped. */
public interface CustomCloudsRenderer {
    boolean renderClouds(LevelRenderState state, CloudStatus setting, Matrix4fc modelView, RenderPass pass);

    boolean renderCloudsOit(LevelRenderState state, CloudStatus setting, Matrix4fc modelView, OitStage stage,
                            GpuTextureView depth, OitRenderPassProvider.Parameters light);
}
