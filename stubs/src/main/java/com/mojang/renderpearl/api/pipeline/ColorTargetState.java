// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.ColorTargetState
package com.mojang.renderpearl.api.pipeline;

import org.jspecify.annotations.Nullable;

/** How a pipeline writes colour: with which blend, if any. */
public record ColorTargetState(@Nullable BlendFunction blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(null);
}
