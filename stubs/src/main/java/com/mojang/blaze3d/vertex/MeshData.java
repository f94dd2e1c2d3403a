// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/** A built mesh: how many vertices of which format and topology. */
public record MeshData(VertexFormat format, PrimitiveTopology topology, int vertexCount) implements AutoCloseable {
    @Override
    public void close() {
    }
}
