// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler
package net.minecraft.client;

/** The game's keyboard: key events and the system clipboard. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

}
