// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler
package net.minecraft.client;

/** The game's keyboard: key events and the system clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    /** A key pressed (action 1) or released (0): its bindings take a press while no screen is open, and every release. */
    public void keyPress(long window, int action, net.minecraft.client.input.KeyEvent event) {
        if (action == 0 || action == 1 && Minecraft.getInstance().gui.screen() == null) {
            KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(event.key()), action == 1);
        }
    }

}
