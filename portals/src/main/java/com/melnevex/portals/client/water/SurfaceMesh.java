package com.melnevex.portals.client.water;

/**
 One compiled water surface section. Positions are relative to the section origin, three
 floats per vertex; shore holds four bytes per vertex (taper, depth, openness, exposure),
 flow two, flags and light one and two.
 */
public record SurfaceMesh(int originX, int originY, int originZ, int vertexCount,
                          float[] positions,
                          byte[] shore, byte[] flow, byte[] flags,
                          short[] light, int[] indices,
                          float minY, float maxY) {

    public static final int TALL_DEEP = 1;

    public static SurfaceMesh empty(int originX, int originY, int originZ) {
        return new SurfaceMesh(originX, originY, originZ, 0, new float[0],
                new byte[0], new byte[0], new byte[0], new short[0], new int[0], 0.0f, 0.0f);
    }

    public boolean isEmpty() {
        // Emptiness is judged by indices alone, matching the mesh returned by empty().
        return indices.length == 0;
    }

    public int cells() {
        // Six indices per cell, as two triangles.
        return indices.length / 6;
    }

    public long gpuBytes() {
        // Counts 4 bytes per index even when packing uses 2-byte indices.
        return (long) vertexCount * SurfaceCache.VERTEX_BYTES + (long) indices.length * 4;
    }

    public float taper(int vertex) {
        return (shore[vertex * 4] & 0xff) / 255.0f;
    }

    public float depth(int vertex) {
        // Depth byte maps to 0..16 blocks; 255 gives 16.0.
        return (shore[vertex * 4 + 1] & 0xff) / 255.0f * 16.0f;
    }

    /** Third shore byte, scaled to 0..1. */
    public float openness(int vertex) {
        return (shore[vertex * 4 + 2] & 0xff) / 255.0f;
    }

    /** Fourth shore byte, scaled to 0..1. */
    public float exposure(int vertex) {
        return (shore[vertex * 4 + 3] & 0xff) / 255.0f;
    }
}
