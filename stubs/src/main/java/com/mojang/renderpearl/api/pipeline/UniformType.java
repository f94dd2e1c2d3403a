// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.UniformType
package com.mojang.renderpearl.api.pipeline;

/** What a uniform binding holds: a buffer of values, or a texture with its sampler. */
public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
