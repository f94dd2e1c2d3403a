// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.DepthStencilState
package com.mojang.renderpearl.api.pipeline;

/** How a pipeline tests and writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);
}
