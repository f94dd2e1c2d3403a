package com.melnevex.portals.client.space.globe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The globe's cap mesh in parameter space: a pole vertex and rings of vertices carrying the ring
 * fraction and the bearing's sine and cosine. {@link #chart} and {@link #place} map a parameter
 * point onto a flat chart and onto the sphere.
 */
public final class GlobeMesh {

    /**
     * RINGS and SEGMENTS are the default resolution for build().
     */
    public static final int RINGS = 96; public static final int SEGMENTS = 256;

    /** Weight of the linear term in {@link #ring}; the rest is quadratic, packing rings toward the pole. */
    public static final float BIAS = 0.4f;

    /**
     * Each vertex has three floats (u, sin, cos), matching a position-only vertex format.
     */
    public static final int FLOATS = 3;

    final int rings, segments;
    final float[] vertices; final int[] indices;

    private GlobeMesh(int rings, int segments, float[] vertices, int[] indices) {
        this.rings = rings; this.segments = segments; this.vertices = vertices; this.indices = indices;
    }

    public static GlobeMesh build() { return build(RINGS, SEGMENTS); }

    /** Polar centre as a fan, the rest as quads; x = u, y = sin(bearing), z = cos(bearing). */
    public static GlobeMesh build(int rings, int segments) {
        if (rings < 1 || segments < 3) throw new IllegalArgumentException(
                "a cap needs a ring of at least three vertices");

        float[] vertices = new float[(1 + rings * segments) * FLOATS];
        // The pole vertex has u = 0 and a bearing of zero, which puts it at index 0 ahead of all
        // the rings.
        vertices[0] = 0f; vertices[1] = 0f; vertices[2] = 1f;
        for (int i = 1; i <= rings; i++) {
            float u = (float) i / rings;
            for (int j = 0; j < segments; j++) {
                double bearing = 2.0 * Math.PI * j / segments;
                // Ring i starts after the pole at 1 + (i - 1) * segments; vertex indices depend on
                // this layout.
                int v = (1 + (i - 1) * segments + j) * FLOATS;
                vertices[v] = u;
                vertices[v + 1] = (float) Math.sin(bearing);
                vertices[v + 2] = (float) Math.cos(bearing);
            }
        }
        // The pole fan has one triangle per segment and each later ring band has two, so 96 rings
        // by 256 segments need 768 + 95 * 1536 indices.
        int[] indices = new int[segments * 3 + (rings - 1) * segments * 6];
        int at = 0;
        for (int j = 0; j < segments; j++) {
            // The modulo closes each ring back to its first vertex without a seam vertex.
            int next = (j + 1) % segments;
            // The winding order matters here, because the pipelines cull back faces.
            indices[at++] = 0; indices[at++] = 1 + next; indices[at++] = 1 + j;
        }
        for (int i = 1; i < rings; i++) {
            int inner = 1 + (i - 1) * segments, outer = inner + segments;
            for (int j = 0; j < segments; j++) {
                int next = (j + 1) % segments;
                indices[at++] = inner + j; indices[at++] = inner + next; indices[at++] = outer + j;
                indices[at++] = inner + next; indices[at++] = outer + next; indices[at++] = outer + j;
            }
        }
        return new GlobeMesh(rings, segments, vertices, indices);
    }

    public int vertexCount() { return vertices.length / FLOATS; }

    public int indexCount() { return indices.length; }

    public ByteBuffer vertexBytes() {
        ByteBuffer out = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder());
        for (float v : vertices) out.putFloat(v);
        return out.flip();
    }

    public ByteBuffer indexBytes() {
        ByteBuffer out = ByteBuffer.allocateDirect(indices.length * 4).order(ByteOrder.nativeOrder());
        for (int i : indices) out.putInt(i);
        return out.flip();
    }

    /** Maps a ring fraction to the fraction of the cap's angle it sits at. */
    public static double ring(double u) { return u * (BIAS + (1.0 - BIAS) * u); }

    /** A parameter point onto a flat chart: the arc length from the pole along the bearing. */
    public static void chart(double radius, double thetaMax, double u,
                             double sinBearing, double cosBearing, double[] out) {
        double theta = thetaMax * ring(u);
        out[0] = radius * theta * sinBearing;
        out[1] = -radius * theta * cosBearing;
    }

    /**
     * A parameter point onto the sphere raised by {@code ground}, relative to a viewer standing
     * {@code altitude} above the sphere's pole: x east, y up, z south.
     */
    public static void place(double radius, double thetaMax, double altitude, double ground, double u,
                             double sinBearing, double cosBearing, double[] out) {
        double theta = thetaMax * ring(u);
        // Deep negative ground cannot turn the sphere inside out or collapse it to the centre.
        double reach = Math.max(radius + ground, 0.1 * radius); // never less than a tenth of the radius
        double sinT = Math.sin(theta);
        out[0] = reach * sinT * sinBearing;
        // The viewer sits at radius + altitude on the y axis, so the pole point at zero ground
        // lies altitude below.
        out[1] = reach * Math.cos(theta) - (radius + altitude);
        out[2] = -reach * sinT * cosBearing;
    }
}
