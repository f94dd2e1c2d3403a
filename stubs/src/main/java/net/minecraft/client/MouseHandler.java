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

    /** A mouse button pressed (action 1) or released (0): its bindings take a press while no screen is open, and every release. */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo info, int action) {
        if (action == 0 || action == 1 && Minecraft.getInstance().gui.screen() == null) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(info.button()), action == 1);
        }
    }

}
