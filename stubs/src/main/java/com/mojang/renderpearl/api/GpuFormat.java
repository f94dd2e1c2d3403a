// Stand-in for Mojang's com.mojang.renderpearl.api.GpuFormat
package com.mojang.renderpearl.api;

/** The layout of one texel or vertex attribute on the GPU. */
public enum GpuFormat {
    RGBA8_UNORM(4),
    RGBA8_SNORM(4),
    RG16_SINT(4),
    RG32_FLOAT(8),
    RGB32_FLOAT(12),
    D32_FLOAT(4);

    private final int bytes;

    GpuFormat(int bytes) {
        this.bytes = bytes;
    }

    /** Bytes one element takes. */
    public int bytes() {
        return bytes;
    }
}
