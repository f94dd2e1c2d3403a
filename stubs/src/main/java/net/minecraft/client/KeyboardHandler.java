// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler
package net.minecraft.client;

/** The game's keyboard: key events and the system clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        // This is always the empty field here, while Minecraft reads the system clipboard.
        return clipboard;
    }

    /**
     * A key pressed (action 1) or released (0): its bindings take a press while no screen is open, and every release;
     * an open screen takes the press (posted first as {@code ScreenEvent.KeyPressed.Pre}, which may cancel it) and the release.
     */
    public void keyPress(long window, int action, net.minecraft.client.input.KeyEvent event) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (action == 1 && screen != null && !net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled()) {
            screen.keyPressed(event);
        }
        if (action == 0 && screen != null) screen.keyReleased(event);
        if (action == 0 || action == 1 && screen == null) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(event.key()), action == 1);
        }
    }

    /** A typed character (the window's character input): the open screen takes it. */
    public void charTyped(long window, net.minecraft.client.input.CharacterEvent event) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
