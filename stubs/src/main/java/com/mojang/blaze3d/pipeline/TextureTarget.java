// Stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import org.jspecify.annotations.Nullable;

/** An off-screen render target with a colour texture and, optionally, a depth texture. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, GpuFormat colorFormat, @Nullable GpuFormat depthFormat) {
        // The label and formats are ignored; Minecraft's creates its textures here.
        this.width = width;
        this.height = height;
    }




}
