// Stand-in for Mojang's com.mojang.blaze3d.systems.DynamicUniforms
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Per-draw uniforms written to a buffer; here each write gets a buffer of the transform's size. */
public final class DynamicUniforms {
    /** Bytes of one transform: two matrices and two vectors. */
    private static final int TRANSFORM_BYTES = 2 * 64 + 2 * 16;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                                         Matrix4fc textureMatrix) {
        // Ignores every argument; the real class writes these values into a shared uniform buffer.
        return new GpuBuffer(GpuBuffer.USAGE_UNIFORM, TRANSFORM_BYTES).slice();
    }
}
