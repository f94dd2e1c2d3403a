// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An RGBA image in memory. */
public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(int width, int height) {
        this.image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(width, height);
    }

    public void writeToFile(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }

    /**
     * This does nothing; Minecraft's frees the image's native memory.
     */
    @Override
    public void close() {
    }

    /** Sets one pixel, as ARGB. */
    public void setPixel(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }
}
