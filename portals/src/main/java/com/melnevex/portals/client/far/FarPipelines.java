/*
 * Builds two far-terrain render pipelines that share one shader, one set of bind-group layouts and
 * one vertex format, and differ only in colour-target blending. It registers both with the
 * pipeline event and hands out their compiled forms. One static missing flag covers both
 * pipelines: after the first failed compile, every lookup returns null. A warned flag keeps the
 * log warning to one per reload. reloaded() clears both flags, so it must run on each resource
 * reload before lookups can succeed again.
 */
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
 * The two pipelines of the far terrain: the opaque ground, and the translucent water surfaces.
 * Both draw the same far-terrain shader and differ only in blending.
 */
public final class FarPipelines {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The far terrain's own uniform blocks: terrain, light, materials and bend. */
    static final BindGroupLayout FAR_TERRAIN = BindGroupLayout.builder()
            .withUniform("FarTerrain", UniformType.UNIFORM_BUFFER)
            .withUniform("FarLight", UniformType.UNIFORM_BUFFER)
            .withUniform("FarMaterials", UniformType.UNIFORM_BUFFER)
            .withUniform("FarBend", UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * Default colour target, so ground writes replace what is below them; WATER swaps in
     * translucent blending over the same state.
     */
    public static final RenderPipeline GROUND = base("far_terrain")
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();

    public static final RenderPipeline WATER = base("far_terrain_water")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    private FarPipelines() {
    }

    /**
     * Both the vertex and fragment stages load core/far_terrain, so the pipelines differ only by
     * location and blending.
     */
    private static RenderPipeline.Builder base(String program) {
        Identifier shader = Identifier.fromNamespaceAndPath("melnevex_portals", "core/far_terrain");
        // An empty snippet array is passed, so every state the pipelines use is set explicitly in
        // this chain.
        return RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "pipeline/" + program))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
                .withBindGroupLayout(FAR_TERRAIN)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withCull(false);
    }

    static void register(RegisterRenderPipelinesEvent event) {
        event.registerOptionalPipeline(GROUND);
        event.registerOptionalPipeline(WATER);
    }

    /**
     * Shared by GROUND and WATER, so a failure of either makes compiled() return null for both
     * until reloaded() runs.
     */
    private static boolean missing;
    private static boolean warned;

    static void reloaded() {
        missing = false;
        warned = false;
    }

    /** A compiled pipeline, or null (warning once) when it failed to compile; stays null until the next reload. */
    static @Nullable CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        // Returns before touching RenderSystem, so a known failure is not looked up again on later
        // calls.
        if (missing) {
            return null;
        }
        CompiledRenderPipeline compiled;
        // A thrown RuntimeException is treated like a null result, so callers only ever see null
        // for failure.
        try {
            compiled = RenderSystem.getCompiledPipelineNullable(pipeline);
        } catch (RuntimeException e) {
            compiled = null;
        }
        if (compiled == null) {
            missing = true;
            // warned stays true after the first message, so a second failing pipeline in the same
            // reload logs nothing.
            if (!warned) {
                warned = true;
                LOGGER.warn("Hard Hoof: the far-terrain pipeline {} did not compile; far terrain is off until resources reload",
                        pipeline.getLocation());
            }
        }
        return compiled;
    }
}
