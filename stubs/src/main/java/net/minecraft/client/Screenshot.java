// Stand-in for Minecraft's net.minecraft.client.Screenshot
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

/** Reads a framebuffer back as an image; with no GPU the image is blank at the target's size. */
public final class Screenshot {
    private Screenshot() {}

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        consumer.accept(new NativeImage(target.width, target.height));
    }
}
