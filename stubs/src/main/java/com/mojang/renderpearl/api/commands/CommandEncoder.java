// Stand-in for Mojang's com.mojang.renderpearl.api.commands.CommandEncoder
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.nio.ByteBuffer;

/** Records copies and writes to device resources; without a GPU they go nowhere. */
public class CommandEncoder {
    /** Writes a rectangle of texels into one mip level of the texture. */
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depth, int x, int y, int width,
            int height) {
        if (texture.isClosed()) throw new IllegalStateException("texture " + texture.getLabel() + " is closed");
        if (x < 0 || y < 0 || x + width > texture.getWidth(mipLevel) || y + height > texture.getHeight(mipLevel))
            throw new IllegalArgumentException("write outside texture " + texture.getLabel());
    }

    /** Starts a pass drawing into the colour target and, if given, the depth target; nothing is drawn here. */
    public RenderPass createRenderPass(java.util.function.Supplier<String> label,
            com.mojang.renderpearl.api.textures.GpuTextureView colorTarget, java.util.Optional<?> clearColor,
            com.mojang.renderpearl.api.textures.@org.jspecify.annotations.Nullable GpuTextureView depthTarget,
            java.util.OptionalDouble clearDepth) {
        return new RenderPass() {
            @Override public void setUniform(String name, com.mojang.renderpearl.api.buffers.GpuBufferSlice slice) { }
            @Override public void pushDebugGroup(java.util.function.Supplier<String> debugLabel) { }
            @Override public void popDebugGroup() { }
            @Override public void setPipeline(com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline pipeline) { }
            @Override public void setVertexBuffer(int slot, com.mojang.renderpearl.api.buffers.GpuBufferSlice buffer) { }
            @Override public void setIndexBuffer(com.mojang.renderpearl.api.buffers.GpuBuffer buffer,
                    com.mojang.renderpearl.api.pipeline.IndexType type) { }
            @Override public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex,
                    int firstInstance) { }
            @Override public void close() { }
        };
    }
}
