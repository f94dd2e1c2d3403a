package com.melnevex.portals.client.far;

import java.nio.ByteBuffer;

/**
 * One rebuild's far-terrain mesh: its vertex and index buffers, with the ground and
 * water counts, the centre and origin it was built for, and how long it took.
 */
public record FarMesh(
        ByteBuffer vertices,
        int vertexCount,
        int groundVertices,
        ByteBuffer indices,
        int groundIndices,
        int waterIndices,
        int centreX,
        int centreZ,
        double originX,
        double originZ,
        int[] levelCells,
        long buildNanos) {

    /** Bytes uploaded: a 20-byte vertex and a 4-byte index. */
    public long bytes() {
        // Long arithmetic keeps large counts from overflowing int.
        return vertexCount * 20L + (groundIndices + waterIndices) * 4L;
    }

    public int triangles() {
        // Ground and water indices are both treated as triangle lists, so counts are whole
        // multiples of three.
        return (groundIndices + waterIndices) / 3;
    }
}
