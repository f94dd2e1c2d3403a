// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/** Builds a mesh into a byte buffer builder; the stand-in counts the vertices. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.memory = memory;
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Only grows the tracked capacity; no vertex bytes are written.
        memory.reserve((long) vertices * format.vertexSize(), format.vertexSize());
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        // Discards the colour, as setUv and setLight discard theirs; the real builder writes each
        // attribute into memory.
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        return this;
    }

    /** The mesh built so far, or null when nothing was added. */
    public @org.jspecify.annotations.Nullable MeshData build() {
        return vertices == 0 ? null : new MeshData(format, topology, vertices);
    }

    /** The mesh built so far; throws when nothing was added. */
    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(format, topology, vertices);
    }
}
