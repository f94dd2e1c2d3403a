// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.jspecify.annotations.Nullable;

/** The render thread's entry to the device. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static @Nullable Thread renderThread;

    private RenderSystem() {}


    public static boolean isOnRenderThread() {
        // renderThread is never assigned here, so this is always false; the real class is true on
        // the thread that set up rendering.
        return Thread.currentThread() == renderThread;
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /** The compiled form of the pipeline, or null when it failed to compile. */
    public static @Nullable CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return DEVICE.precompilePipeline(pipeline);
    }

    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    /** Binds the frame's default uniforms to a pass; there are none without a GPU. */
    public static void bindDefaultUniforms(com.mojang.renderpearl.api.commands.RenderPass pass) {
    }

    /** The projection uniform, or null when none is set: none without a GPU. */
    public static com.mojang.renderpearl.api.buffers.@Nullable GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrix;
    }

    private static com.mojang.renderpearl.api.buffers.@Nullable GpuBufferSlice projectionMatrix;
    private static com.mojang.blaze3d.ProjectionType projectionType = com.mojang.blaze3d.ProjectionType.PERSPECTIVE;

    /** Sets the projection uniform and how it maps depth. */
    public static void setProjectionMatrix(com.mojang.renderpearl.api.buffers.GpuBufferSlice matrix,
            com.mojang.blaze3d.ProjectionType type) {
        projectionMatrix = matrix;
        projectionType = type;
    }

    public static com.mojang.blaze3d.ProjectionType getProjectionType() {
        return projectionType;
    }

    /** The fog uniform, or null when none is set: none without a GPU. */
    public static com.mojang.renderpearl.api.buffers.@Nullable GpuBufferSlice getShaderFog() {
        // Always null here; the real class returns the current fog uniform buffer.
        return null;
    }

    private static final net.minecraft.client.renderer.SamplerCache SAMPLER_CACHE = new net.minecraft.client.renderer.SamplerCache();

    /** The shared samplers. */
    public static net.minecraft.client.renderer.SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    private static final org.joml.Matrix4f MODEL_VIEW = new org.joml.Matrix4f();

    /** A copy of the current model-view matrix. */
    public static org.joml.Matrix4f getModelViewMatrixCopy() {
        // MODEL_VIEW is never changed here, so this always copies the identity matrix.
        return new org.joml.Matrix4f(MODEL_VIEW);
    }
}
