// Stand-in for Mojang's com.mojang.renderpearl.api.textures.GpuTexture
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

/** A texture on the device: its format, size and mip levels; without a GPU it holds no texels. */
public class GpuTexture implements UncheckedAutoCloseable {
    private final String label;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height, int mipLevels) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    /** The width of a mip level. */
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
