// Stand-in for Mojang's com.mojang.renderpearl.api.textures.GpuSampler
package com.mojang.renderpearl.api.textures;

/** How a texture is read: its address and filter modes. */
public interface GpuSampler extends com.mojang.renderpearl.util.UncheckedAutoCloseable {
    @Override
    default void close() {
    }
}
