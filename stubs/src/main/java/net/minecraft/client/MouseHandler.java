// Stand-in for Minecraft's net.minecraft.client.MouseHandler
package net.minecraft.client;

/**
 * Mouse input: the last pointer position (window pixels); buttons and the wheel go to the open screen, else to the game;
 * a move with a button held since it was pressed on the screen drags on the screen.
 */
public class MouseHandler {
    private double x;
    private double y;
    private net.minecraft.client.input.MouseButtonInfo held;

    /** The pointer moved to x, y: with a button held, the open screen is dragged by the move (scaled) between its drag events. */
    public void onMove(long window, double x, double y, double dx, double dy) {
        com.mojang.blaze3d.platform.Window w = Minecraft.getInstance().getWindow();
        double dragX = (x - this.x) / w.getGuiScale();
        double dragY = (y - this.y) / w.getGuiScale();
        this.x = x;
        this.y = y;
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        // No view turning happens here, while Minecraft turns the player by the movement whenever
        // the cursor is grabbed in game.
        if (screen == null || held == null) return;
        var event = new net.minecraft.client.input.MouseButtonEvent(getScaledXPos(w), getScaledYPos(w), held);
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        if (!bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseDragged.Pre(screen, event, dragX, dragY)).isCanceled()
                && !screen.mouseDragged(event, dragX, dragY)) {
            bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseDragged.Post(screen, event, dragX, dragY));
        }
    }

    /** The pointer in the GUI's scaled coordinates, where screens lay out their widgets. */
    public double getScaledXPos(com.mojang.blaze3d.platform.Window window) {
        return x / window.getGuiScale();
    }

    public double getScaledYPos(com.mojang.blaze3d.platform.Window window) {
        return y / window.getGuiScale();
    }

    /**
     * A mouse button pressed (action 1) or released (0): its bindings take a press while no screen is open, and every
     * release; an open screen takes the click at the pointer (in its scaled units), between the screen's mouse events
     * ({@code Pre} may cancel it).
     */
    public void onButton(long window, net.minecraft.client.input.MouseButtonInfo info, int action) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            com.mojang.blaze3d.platform.Window w = Minecraft.getInstance().getWindow();
            var event = new net.minecraft.client.input.MouseButtonEvent(getScaledXPos(w), getScaledYPos(w), info);
            var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
            if (action == 1) held = info;
            if (action == 1 && !bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre(screen, event, false)).isCanceled()) {
                bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Post(screen, event, false, screen.mouseClicked(event, false)));
            } else if (action == 0 && !bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonReleased.Pre(screen, event)).isCanceled()) {
                bus.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonReleased.Post(screen, event, screen.mouseReleased(event)));
            }
        }
        if (action == 0) held = null;
        if (action == 0 || action == 1 && screen == null) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(info.button()), action == 1);
        }
    }

    /**
     * The wheel turned: an open screen scrolls at the pointer after its {@code ScreenEvent.MouseScrolled.Pre} (which may
     * cancel it); in game each turn is posted as an {@code InputEvent.MouseScrollingEvent} with its whole notches; the
     * stand-in moves no hotbar slot when no listener takes it.
     */
    public void onScroll(long window, double dx, double dy) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            com.mojang.blaze3d.platform.Window w = Minecraft.getInstance().getWindow();
            double mx = getScaledXPos(w);
            double my = getScaledYPos(w);
            if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.client.event.ScreenEvent.MouseScrolled.Pre(screen, mx, my, dx, dy)).isCanceled()) {
                screen.mouseScrolled(mx, my, dx, dy);
            }
            return;
        }
        if (Minecraft.getInstance().player == null) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent(
                dx, dy, new org.joml.Vector2i((int) dx, (int) dy), false, false, false, x, y));
    }
}
