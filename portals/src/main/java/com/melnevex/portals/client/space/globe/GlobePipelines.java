/*
 * Declares four render pipelines, a globe and an atmosphere pipeline each with a depth-state and a
 * depth-free variant, and hands all four to the registration event as optional. Callers fetch
 * compiled forms through compiled, which shares one missing flag across the four: after the first
 * failure every later lookup returns null without asking the render system again. reloaded clears
 * that flag and the warning flag, so lookups retry after resources reload.
 */
package com.melnevex.portals.client.space.globe;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The globe's and atmosphere's render pipelines, registered as optional and resolved lazily: a
 * pipeline that does not compile turns the globe off and is logged once until resources reload.
 */
public final class GlobePipelines {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The globe's own bindings: its info block and the albedo and relief maps. */
    static final BindGroupLayout GLOBE = BindGroupLayout.builder()
            .withUniform("GlobeInfo", UniformType.UNIFORM_BUFFER)
            .withUniform("GlobeAlbedo", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("GlobeRelief", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * The atmosphere binds only the info block; it samples neither the albedo nor the relief map.
     */
    static final BindGroupLayout AIR = BindGroupLayout.builder()
            .withUniform("GlobeInfo", UniformType.UNIFORM_BUFFER)
            .build();

    /** Tests depth without writing it. */
    static final DepthStencilState TEST_ONLY =
            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

    /**
     * The lit globe both tests and writes depth through the default state.
     */
    public static final RenderPipeline PLANET = planet("planet_globe", Optional.of(DepthStencilState.DEFAULT));
    /** The globe without any depth state. */
    public static final RenderPipeline PLANET_FLAT = planet("planet_globe_flat", Optional.empty());
    /**
     * The atmosphere tests against depth already written but leaves it unchanged, so it never
     * hides terrain drawn after it.
     */
    public static final RenderPipeline ATMOSPHERE = air("planet_atmosphere", Optional.of(TEST_ONLY));
    public static final RenderPipeline ATMOSPHERE_FLAT = air("planet_atmosphere_flat", Optional.empty());

    /**
     * Shared by all four pipelines: one failed lookup switches off every later one, not just the
     * pipeline that failed.
     */
    private static boolean missing;
    /**
     * Keeps the warning to a single log line per reload, however many lookups fail meanwhile.
     */
    private static boolean warned;

    private GlobePipelines() { }

    /**
     * One shader location serves as both vertex and fragment stage; the mesh's three-float
     * vertices are bound as POSITION, and the fog layout comes before the globe's own bindings.
     */
    private static RenderPipeline planet(String name, Optional<DepthStencilState> depth) {
        Identifier shader = Identifier.fromNamespaceAndPath("melnevex_portals", "core/planet_globe");
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "pipeline/" + name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(GLOBE)
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(depth)
                .withCull(true)
                .build();
    }

    /**
     * Unlike the globe, this leaves out the fog layout and blends with premultiplied alpha, so the
     * shader must output colour already multiplied by alpha.
     */
    private static RenderPipeline air(String name, Optional<DepthStencilState> depth) {
        Identifier shader = Identifier.fromNamespaceAndPath("melnevex_portals", "core/planet_atmosphere");
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("melnevex_portals", "pipeline/" + name))
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(AIR)
                .withVertexBinding(0, DefaultVertexFormat.POSITION)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                .withDepthStencilState(depth)
                .withCull(true)
                .build();
    }

    static void register(RegisterRenderPipelinesEvent event) {
        event.registerOptionalPipeline(PLANET);
        event.registerOptionalPipeline(PLANET_FLAT);
        event.registerOptionalPipeline(ATMOSPHERE);
        event.registerOptionalPipeline(ATMOSPHERE_FLAT);
    }

    /**
     * Call this after resources reload so a pipeline that compiles now is picked up and a fresh
     * failure is logged again.
     */
    static void reloaded() {
        missing = false;
        warned = false;
    }

    /**
     * Returns null while missing is set, without querying the render system.
     */
    static @Nullable CompiledRenderPipeline compiled(RenderPipeline pipeline) {
        if (missing) return null;
        CompiledRenderPipeline compiled;
        // Any runtime exception from the lookup is treated the same as a pipeline that did not
        // compile.
        try {
            compiled = RenderSystem.getCompiledPipelineNullable(pipeline);
        } catch (RuntimeException stale) {
            compiled = null;
        }
        // A null result sets missing before returning, so the caller's null check also covers
        // every later call.
        if (compiled == null) {
            missing = true;
            if (!warned) {
                warned = true;
                LOGGER.warn("Hard Hoof: the globe pipeline {} did not compile; the globe is off"
                        + " until resources reload", pipeline.getLocation());
            }
        }
        return compiled;
    }
}
