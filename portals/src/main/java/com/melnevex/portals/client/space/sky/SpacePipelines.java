package com.melnevex.portals.client.space.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** The space sky's rendering pipelines, and the standing on their compiling. */
public final class SpacePipelines {

    private SpacePipelines() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Additive: the stars add their light to the sky behind them. */
    public static final RenderPipeline STARS = base("space_stars", "core/space_stars")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build();

    /** Additive light, for suns. */
    public static final RenderPipeline SUN = base("space_sun", "core/space_body")
            .withVertexBinding(0, DefaultVertexFormat.POSITION)
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .build();

    /** Translucent bodies. */
    public static final RenderPipeline BODY = base("space_body", "core/space_body")
            .withVertexBinding(0, DefaultVertexFormat.POSITION)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /**
     * Every pipeline shares these: the same name for vertex and fragment shader, projection and
     * dynamic-transform bind groups, triangles, and no culling so both faces of a quad are drawn.
     */
    private static RenderPipeline.Builder base(String name, String shader) {
        return RenderPipeline.builder()
                .withLocation(id("pipeline/" + name))
                .withVertexShader(id(shader))
                .withFragmentShader(id(shader))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withCull(false);
    }

    /**
     * Registered as optional, so a pipeline that fails to compile does not stop resources from
     * loading; compiled() then turns the sky off instead.
     */
    static void register(RegisterRenderPipelinesEvent event) {
        event.registerOptionalPipeline(STARS);
        event.registerOptionalPipeline(SUN);
        event.registerOptionalPipeline(BODY);
    }

    // --- Compiling ---------------------------------------------------------------------------------------------
    //
    // A pipeline that fails to compile turns the space sky off until resources reload, with a single warning.

    private static boolean missing;
    private static boolean warned;

    /** A fresh set of pipelines gets a fresh chance to compile. */
    static void reloaded() {
        // Both flags are reset together, so a pipeline that fails again after a reload warns
        // again.
        missing = false;
        warned = false;
    }

    /** Whether some pipeline refused to compile, and the rest were not attempted. */
    static boolean missing() {
        return missing;
    }

    /** The compiled pipeline, or null - and the sky is off until resources reload. */
    static @Nullable CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        // Once one pipeline has failed, every later call returns null without trying to compile
        // again, until reloaded() clears the flag.
        if (missing) {
            return null;
        }
        CompiledRenderPipeline compiled;
        try {
            // A thrown compile error is handled the same way as a null result.
            compiled = RenderSystem.getCompiledPipelineNullable(pipeline);
        } catch (RuntimeException e) {
            compiled = null;
        }
        if (compiled == null) {
            missing = true;
            // The warning is logged once per reload, however many frames or pipelines fail after
            // it.
            if (!warned) {
                warned = true;
                // Only the first failing pipeline is named; the rest are never attempted.
                LOGGER.warn("Hard Hoof: the space-sky pipeline {} did not compile; the space sky is off until resources reload",
                        pipeline.getLocation());
            }
        }
        return compiled;
    }
}
