// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture the texture manager holds; its GPU view is none without a GPU. */
public abstract class AbstractTexture implements AutoCloseable {
    private final GpuTextureView view = new GpuTextureView() { };

    public GpuTextureView getTextureView() {
        return view;
    }

    /**
     * Empty here; Minecraft's frees the GPU texture.
     */
    @Override
    public void close() {
    }
}
