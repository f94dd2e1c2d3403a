/*
 * Defines the storm cloud and rain shaft render pipelines, registers each of them as optional, and
 * compiles them on demand for the renderer. Both pipelines are built from one shared builder and
 * one shader. Rain adds a shader define, translucent blending, a depth test that does not write
 * depth, and a set of order-independent transparency variants. The two static flags latch a
 * compile failure, so later calls return null without compiling. The renderer clears these flags
 * when resources reload.
 */
package com.melnevex.environment.weather.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.oit.OitPipelineSet;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.jspecify.annotations.Nullable;

final class StormCloudPipelines {
  /**
   * The vertex and fragment stages both load this one shader id, and the rain define selects the
   * rain behaviour.
   */
  private static final Identifier SHADER = id("core/storm_cloud");

  /**
   * Solid clouds use the default color and depth states, so unlike rain they write depth.
   */
  static final RenderPipeline CLOUD = base("pipeline/storm_cloud")
      .withColorTargetState(ColorTargetState.DEFAULT)
      .withDepthStencilState(DepthStencilState.DEFAULT)
      .build();

  /// Translucent rain, depth-tested without writing depth.
  static final RenderPipeline RAIN = rain()
      .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
      .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
      .build();

  /// Order-independent transparency variants of the rain pipeline.
  static final OitPipelineSet RAIN_OIT = OitPipelineSet.builder(id("storm_rain"), rain()).build();

  /**
   * Set on the first failed cloud compile. The renderer reads it in active() and in the
   * renderClouds overrides, and its reload listener clears it.
   */
  static boolean missing;
  /**
   * One flag covers the plain rain pipeline and all three OIT stages, so a failure in any one of
   * them hides rain in every stage.
   */
  static boolean rainMissing;

  private StormCloudPipelines() {}

  /**
   * Culling is off, so the quads show from both sides.
   */
  private static RenderPipeline.Builder base(String location) {
    return RenderPipeline.builder()
        .withLocation(id(location))
        .withVertexShader(SHADER)
        .withFragmentShader(SHADER)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
        .withCull(false);
  }

  /// Rain shares the cloud shader, switched by a define.
  private static RenderPipeline.Builder rain() {
    // A separate location keeps the rain pipelines registered apart from the cloud pipeline.
    return base("pipeline/storm_rain").withShaderDefine("RAIN_SHAFT");
  }

  /**
   * The three OIT stage pipelines are taken from the set so they register together with the two
   * plain pipelines.
   */
  static List<RenderPipeline> all() {
    return List.of(
        CLOUD,
        RAIN,
        RAIN_OIT.depthBoundsPipeline(),
        RAIN_OIT.transmittancePipeline(),
        RAIN_OIT.accumulatePipeline());
  }

  static Identifier id(String path) {
    return Identifier.fromNamespaceAndPath("melnevex_environment", path);
  }

  /**
   * Each pipeline is registered as optional, so a failure shows up later as a null result from
   * compile().
   */
  static void register(RegisterRenderPipelinesEvent event) {
    for (var pipeline : all()) {
      event.registerOptionalPipeline(pipeline);
    }
  }

  /**
   * Once missing is set, this returns null without trying to compile again.
   */
  static @Nullable CompiledRenderPipeline compiled() {
    if (missing) {
      return null;
    }
    var pipeline = compile(CLOUD);
    if (pipeline == null) {
      missing = true;
      LogUtils.getLogger()
          .warn("Hard Hoof: storm clouds did not compile; using vanilla clouds until resources reload");
    }
    return pipeline;
  }

  /// After one failure the rain pipelines stay disabled until resources reload.
  static @Nullable CompiledRenderPipeline rain(RenderPipeline pipeline) {
    // The check comes before compiling, so after a failure neither RAIN nor any OIT stage pipeline
    // is looked up again.
    if (rainMissing) {
      return null;
    }
    var compiled = compile(pipeline);
    if (compiled == null) {
      rainMissing = true;
      LogUtils.getLogger()
          .warn("Hard Hoof: rain shafts did not compile ({}); hidden until resources reload",
              pipeline.getLocation());
    }
    return compiled;
  }

  /**
   * A null result and a thrown RuntimeException both come back as null, which gives callers a
   * single failure signal.
   */
  private static @Nullable CompiledRenderPipeline compile(RenderPipeline pipeline) {
    try {
      return RenderSystem.getCompiledPipelineNullable(pipeline);
    } catch (RuntimeException ex) {
      // A compile exception counts as a missing pipeline.
      return null;
    }
  }
}
