// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    /**
     * Minecraft's class defines many more pipelines.
     */
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(net.minecraft.resources.Identifier.withDefaultNamespace("pipeline/gui_textured"));

    private RenderPipelines() {}
}
