// Stand-in for Mojang's com.mojang.renderpearl.api.commands.RenderPass
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** A recorded pass of draw commands; drawing is a no-op here. */
public interface RenderPass extends AutoCloseable {
    void setUniform(String name, GpuBufferSlice slice);

    /** Binds a texture with its sampler; drawing is a no-op here, so binding is too. */
    default void setUniform(String name, com.mojang.renderpearl.api.textures.GpuTextureView texture,
            com.mojang.renderpearl.api.textures.GpuSampler sampler) {
    }

    /** Draws vertices without an index buffer. */
    default void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
    }

    void pushDebugGroup(java.util.function.Supplier<String> label);

    void popDebugGroup();

    void setPipeline(com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline pipeline);

    void setVertexBuffer(int slot, GpuBufferSlice buffer);

    void setIndexBuffer(com.mojang.renderpearl.api.buffers.GpuBuffer buffer, com.mojang.renderpearl.api.pipeline.IndexType type);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    @Override
    void close();
}
