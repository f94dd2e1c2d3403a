// Stand-in for Minecraft's net.minecraft.client.MouseHandler
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Mouse input: the last pointer position (window pixels); buttons and the wheel go to the open screen, else to the game. */
public class MouseHandler {
    private double x;
    private double y;

    public void onMove(long window, double x, double y, double dx, double dy) {
        this.x = x;
        this.y = y;
    }

    /** The pointer in the GUI's scaled coordinates, where screens lay out their widgets. */
    public double getScaledXPos(com.mojang.blaze3d.platform.Window window) {
        return x * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(com.mojang.blaze3d.platform.Window window) {
        return y * window.getGuiScaledHeight() / window.getHeight();
    }

    /**
     * A mouse button pressed (action 1) or released (0): an open screen gets it between its screen events (a cancelled
     * event keeps it from the screen); its bindings take a press while no screen is open, and every release.
     */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo info, int action) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(mc.getWindow()), getScaledYPos(mc.getWindow()), info);
            if (action == 1 && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, event, false)).isCanceled()) {
                screen.mouseClicked(event, false);
            } else if (action == 0 && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, event)).isCanceled()) {
                screen.mouseReleased(event);
            }
        }
        if (action == 0 || action == 1 && screen == null) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(info.button()), action == 1);
        }
    }

    /** The wheel turned: an open screen scrolls between its screen events, else the game posts its scrolling event. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        double mx = getScaledXPos(mc.getWindow());
        double my = getScaledYPos(mc.getWindow());
        if (screen == null) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(xOffset, yOffset,
                    new org.joml.Vector2i((int) xOffset, (int) yOffset), false, false, false, mx, my));
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mx, my, xOffset, yOffset)).isCanceled()) {
            screen.mouseScrolled(mx, my, xOffset, yOffset);
        }
    }
}
