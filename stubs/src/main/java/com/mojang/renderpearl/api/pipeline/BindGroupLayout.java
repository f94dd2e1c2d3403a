// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.BindGroupLayout
package com.mojang.renderpearl.api.pipeline;

/** A named set of uniforms a pipeline binds. */
public record BindGroupLayout(String name) {
}
