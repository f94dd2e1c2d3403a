// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget
package com.mojang.blaze3d.pipeline;

/** A framebuffer; sized only. */
public class RenderTarget {
    public int width;
    public int height;
}
