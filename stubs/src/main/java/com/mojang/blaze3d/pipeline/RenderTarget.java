// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget
package com.mojang.blaze3d.pipeline;

/** A framebuffer; sized only. */
public class RenderTarget {
    public int width;
    public int height;

    /** Frees the target's textures. */
    public void destroyBuffers() {
        // This only zeroes the size; Minecraft's frees the target's GPU textures.
        width = 0;
        height = 0;
    }

    private final com.mojang.renderpearl.api.textures.GpuTextureView colorView = new com.mojang.renderpearl.api.textures.GpuTextureView() { };
    private final com.mojang.renderpearl.api.textures.GpuTextureView depthView = new com.mojang.renderpearl.api.textures.GpuTextureView() { };

    public com.mojang.renderpearl.api.textures.GpuTextureView getColorTextureView() {
        return colorView;
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getDepthTextureView() {
        return depthView;
    }
}
