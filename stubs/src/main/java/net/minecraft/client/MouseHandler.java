// Stand-in for Minecraft's net.minecraft.client.MouseHandler
package net.minecraft.client;

/** Mouse input: the last pointer position. */
public class MouseHandler {
    private double x;
    private double y;

    public void onMove(long window, double x, double y, double dx, double dy) {
        this.x = x;
        this.y = y;
    }

}
