// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline
package com.mojang.renderpearl.api.pipeline;

/** A pipeline the device compiled. */
public interface CompiledRenderPipeline {
}
