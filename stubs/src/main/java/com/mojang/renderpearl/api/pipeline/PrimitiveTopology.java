// Stand-in for Mojang's com.mojang.renderpearl.api.pipeline.PrimitiveTopology
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES, TRIANGLE_STRIP, QUADS, LINES
}
