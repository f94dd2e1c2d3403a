// Stand-in for Mojang's com.mojang.blaze3d.platform.Window
package com.mojang.blaze3d.platform;

/** The game window; sized like a 854x480 window at GUI scale 2. */
public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    /** The native window handle; 0 without a native window. */
    public long handle() {
        // Always 0 here, unlike the real Window, which returns its native GLFW window handle.
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public double getGuiScale() {
        return guiScale;
    }
}
