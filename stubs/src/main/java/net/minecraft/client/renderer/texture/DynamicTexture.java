// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture drawn from an image in memory, uploaded again after the image changes. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    /**
     * Ignores label; Minecraft's also creates and uploads the GPU texture here.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this(label, new NativeImage(width, height, useCalloc));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Sends the image to the GPU; without one there is nothing to send. */
    public void upload() {
    }

    @Override
    public void close() {
        pixels.close();
    }
}
