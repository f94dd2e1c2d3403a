package com.melnevex.portals.client.far;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The two far-terrain render pipelines, both using the one shared {@code far_terrain} shader:
 *
 * <ul>
 *   <li>{@link #GROUND} — opaque ground.</li>
 *   <li>{@link #WATER} — translucent water.</li>
 * </ul>
 *
 * <p>Both bind the vanilla projection, dynamic-transform, fog and lightmap-sampler layouts plus the
 * local {@code FarTerrain} uniform.
 */
public final class FarPipelines {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This layout adds the FarTerrain uniform buffer on top of the vanilla layouts that both
     * pipelines bind.
     */
    static final BindGroupLayout FAR_TERRAIN = BindGroupLayout.builder()
            .withUniform("FarTerrain", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Ground and water share the same shader and differ in their location and in whether the
     * colour target blends.
     */
    public static final RenderPipeline GROUND = base("far_terrain")
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    public static final RenderPipeline WATER = base("far_terrain_water")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    /**
     * missing is set on the first failure and makes compiled() return null without retrying;
     * warned limits the log to one message per reload.
     */
    private static boolean missing;
    private static boolean warned;

    private FarPipelines() {}

    private static RenderPipeline.Builder base(String name) {
        Identifier shader = Identifier.fromNamespaceAndPath("melnevex_portals", "core/far_terrain");
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "pipeline/" + name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                .withBindGroupLayout(FAR_TERRAIN)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_LIGHTMAP)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withCull(false);
    }

    /**
     * Registers both pipelines as optional; {@link #compiled} guards against a pipeline that
     * failed to compile, so that costs far terrain, never the mod.
     */
    static void register(RegisterRenderPipelinesEvent event) {
        event.registerOptionalPipeline(GROUND);
        event.registerOptionalPipeline(WATER);
    }

    /** Each resource reload clears a recorded failure, so the pipelines are tried again. */
    static void reloaded() {
        missing = false;
        warned = false;
    }

    /** The compiled pipeline, or {@code null} once one failed to compile: the rings are then
     *  skipped and the portal renders without its far terrain until the next reload. */
    static @Nullable CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        if (missing) {
            return null;
        }
        CompiledRenderPipeline compiled;
        try {
            compiled = RenderSystem.getCompiledPipelineNullable(pipeline);
        } catch (RuntimeException e) {
            compiled = null;
        }
        if (compiled == null) {
            missing = true;
            if (!warned) {
                warned = true;
                LOGGER.warn(
                        "Hard Hoof: the far-terrain pipeline {} did not compile; far terrain is off until resources reload",
                        pipeline.getLocation());
            }
        }
        return compiled;
    }
}
