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

    /**
     * A mouse button pressed (action 1) or released (0): its bindings take a press while no screen is open, and every
     * release; an open screen takes the click at the pointer (in its scaled units), between the screen's mouse events
     * ({@code Pre} may cancel it).
     */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo info, int action) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            double scale = Minecraft.getInstance().getWindow().getGuiScale();
            var event = new net.minecraft.client.input.MouseButtonEvent(x / scale, y / scale, info);
            var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
            if (action == 1 && !bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre(screen, event, false)).isCanceled()) {
                bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Post(screen, event, false, screen.mouseClicked(event, false)));
            } else if (action == 0 && !bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonReleased.Pre(screen, event)).isCanceled()) {
                bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonReleased.Post(screen, event, screen.mouseReleased(event)));
            }
        }
        if (action == 0 || action == 1 && screen == null) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(info.button()), action == 1);
        }
    }

    /**
     * The wheel turned: in game (no screen open) each turn is posted as an {@code InputEvent.MouseScrollingEvent}
     * with its whole notches; the stand-in moves no hotbar slot when no listener takes it.
     */
    public void onScroll(long window, double dx, double dy) {
        if (Minecraft.getInstance().player == null || Minecraft.getInstance().gui.screen() != null) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(
                dx, dy, new org.joml.Vector2i((int) dx, (int) dy), false, false, false, x, y));
    }
}
