package com.melnevex.portals.client.far;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One built far surface mesh: direct buffers of interleaved vertices and int indices,
 * ground first and water after it.
 */
public record FarMesh(
    ByteBuffer vertices,
    int vertexCount,
    /** Vertices of the ground part; water vertices follow them. */
    int groundVertices,
    ByteBuffer indices,
    /** Ground indices; water indices follow them. */
    int groundIndices,
    int waterIndices,
    /** Centre the mesh was built around, in grid coordinates. */
    int centreX,
    int centreZ,
    /** Block X/Z of the centre. */
    double originX,
    double originZ,
    /** Cells emitted per level, innermost first. */
    int[] levelCells,
    /** Distance from the centre within which skirts were emitted, blocks. */
    int skirtReach,
    long buildNanos) {

    /**
     * The same mesh with both buffers replaced by empty ones; counts and metadata are kept.
     */
    public FarMesh released() {
        // One zero-length buffer serves as both vertices and indices; the counts stay so bytes()
        // and triangles() still report the built size.
        ByteBuffer none = ByteBuffer.allocateDirect(0).order(java.nio.ByteOrder.nativeOrder());
        return new FarMesh(none, vertexCount, groundVertices, none, groundIndices,
            waterIndices, centreX, centreZ, originX, originZ, levelCells, skirtReach,
            buildNanos);
    }

    /**
     * Computed from counts, not buffer capacity, so it is unchanged after released().
     */
    public long bytes() {
        return (long) vertexCount * FarMeshBuilder.VERTEX_BYTES
            + 4L * (groundIndices + waterIndices);
    }

    public int triangles() {
        // Every index list is whole triangles, both ground quads and water triangles.
        return (groundIndices + waterIndices) / 3;
    }
}
