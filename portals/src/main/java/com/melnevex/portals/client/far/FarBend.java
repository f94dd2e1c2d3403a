package com.melnevex.portals.client.far;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

/**
 * The bend of the far field as the shader reads it: the uniform values, how they are packed, and a Java copy of the
 * shader's placement and dither test.
 */
public final class FarBend {
    /** The uniform block's size in bytes. */
    public static final int UBO_SIZE = 32;

    /** How far past the horizon a point stands before it counts as collapsed. */
    public static final float COLLAPSE = 256.0F;
    /**
     * Holds only static state and the uniform values; the order of the fields below is the order
     * write packs them in.
     */
    public static final float SHELL = 0.5F;

    /** The 4x4 ordered-dither matrix. */
    public static final int[] DITHER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /** The horizon when there is none. */
    static final float NO_HORIZON = 1.0e9F;

    private float curvature;
    private float relief = 1.0F;
    private float radius = 1.0F;
    private float flat;
    private float sea;
    private float horizon = NO_HORIZON;
    private float fade = 1.0F;

    /** Takes the view's bend into the uniform values. */
    void set(FarAltitude.View view, double radius, int sea) {
        // Negative curvature is held at 0, so the shader never bends the other way.
        this.curvature = (float) Math.max(0.0, view.curvature());
        this.relief = (float) view.relief();
        // The radius is held at 1 or more, since the shader divides by it.
        this.radius = (float) Math.max(1.0, radius);
        this.flat = (float) view.flatRadius();
        this.sea = sea;
        // An infinite cull arc, as the flat view has, becomes NO_HORIZON so the value stays finite
        // in a float.
        this.horizon = (float) Math.min(view.cullArc(), NO_HORIZON);
        this.fade = (float) Math.clamp(view.fade(), 0.0, 1.0);
    }

    /** How much of the far field shows, from 0 to 1. */
    float fade() {
        return fade;
    }

    void write(ByteBuffer buffer) {
        write(buffer, curvature, relief, radius, flat, sea, horizon, fade);
    }

    /** The {@code std140} packing: two {@code vec4}s, the last component unused. */
    static void write(ByteBuffer buffer, float curvature, float relief, float radius, float flat, float sea,
                      float horizon, float fade) {
        final Std140Builder out = Std140Builder.intoBuffer(buffer);
        // The byte offsets place reads back depend on this order: curvature 0, relief 4, radius 8,
        // flat 12, sea 16, horizon 20, fade 24.
        out.putVec4(curvature, relief, radius, flat);
        out.putVec4(sea, horizon, fade, 0.0F);
    }

    /**
     * Bends one point the way the shader does, writing it to {@code out}, and returns how far its flat distance stands
     * inside the horizon (negative past it). A flat view leaves the point where it was and returns 1.
     */
    static float place(ByteBuffer ubo, float x, float y, float z, float worldY, float[] out) {
        final float curvature = ubo.getFloat(0);
        final float relief = ubo.getFloat(4);
        final float radius = ubo.getFloat(8);
        final float flat = ubo.getFloat(12);
        final float sea = ubo.getFloat(16);
        final float horizon = ubo.getFloat(20);
        out[0] = x;
        out[1] = y;
        out[2] = z;
        if (curvature > 0.0F) {
            final float d = (float) Math.sqrt(x * x + z * z);
            // How far the ground would sink below half the radius; it is held there.
            final float drop = 0.5F * radius - (radius + (worldY - sea) * relief);
            // The height relative to the viewer, with the height above the sea scaled by the relief.
            final float rise = y + (relief - 1.0F) * (worldY - sea);
            final float sunk = Math.max(0.0F, drop);
            final float reach = radius + (worldY - sea) * relief + sunk;
            final float theta = Math.max(d - flat, 0.0F) / radius;
            float dRad = Math.min(d, flat) + reach * (float) Math.sin(theta);
            float dipY = rise + sunk - 2.0F * reach * (float) Math.sin(0.5F * theta)
                    * (float) Math.sin(0.5F * theta);
            final float ux = d > 0.0F ? x / d : 0.0F;
            final float uz = d > 0.0F ? z / d : 0.0F;
            out[0] = mix(x, ux * dRad, curvature);
            out[1] = mix(rise, dipY, curvature);
            out[2] = mix(z, uz * dRad, curvature);
            // Positive inside the horizon; the gap is on the flat distance, not on the bent one.
            return horizon - d;
        }
        return 1.0F;
    }

    /** Whether a point stands more than {@link #COLLAPSE} past the horizon. */
    static boolean collapsed(float gap) {
        return gap < -COLLAPSE;
    }

    /** The dither threshold for a pixel, repeating every 4x4. */
    public static float threshold(int x, int y) {
        // E.g. pixel (1, 0) reads 8, giving (8 + 0.5) / 16 = 0.53125; the offset of half keeps
        // every threshold strictly between 0 and 1.
        return (DITHER[(y & 3) * 4 + (x & 3)] + 0.5F) / 16.0F;
    }

    /** Whether the shader lets a point through: inside the horizon, and either fully faded in or past the dither
     *  threshold. */
    static boolean shown(ByteBuffer ubo, int x, int y, float gap) {
        final float fade = ubo.getFloat(24);
        // Written as !(gap < 0) so that a NaN gap still counts as shown.
        return !(gap < 0.0F) && (fade >= 1.0F || threshold(x, y) < fade);
    }

    private static float mix(float a, float b, float t) {
        return a * (1.0F - t) + b * t;
    }
}
