// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/** A built mesh: how many vertices of which format and topology. */
public record MeshData(VertexFormat format, PrimitiveTopology topology, int vertexCount) implements AutoCloseable {
    /**
     * Frees nothing here, unlike the real mesh, which releases its buffers.
     */
    @Override
    public void close() {
    }

    /** The vertex bytes, in the format's layout; the stand-in keeps no vertex data, so they are zero. */
    public java.nio.ByteBuffer vertexBuffer() {
        return java.nio.ByteBuffer.allocate(vertexCount * format.getVertexSize());
    }
}
