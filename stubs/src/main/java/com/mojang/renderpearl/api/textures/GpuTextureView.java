// Stand-in for Mojang's com.mojang.renderpearl.api.textures.GpuTextureView
package com.mojang.renderpearl.api.textures;

/** A view of a GPU texture. */
public interface GpuTextureView extends com.mojang.renderpearl.util.UncheckedAutoCloseable {
    @Override
    default void close() {
    }
}
