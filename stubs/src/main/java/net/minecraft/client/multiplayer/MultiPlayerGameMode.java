// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

/** The client side of the game mode: sends the player's clicks to the server. */
public class MultiPlayerGameMode {
    /** Menu button presses sent, as {containerId, buttonId}. */
    private final List<int[]> sentButtons = new ArrayList<>();

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        sentButtons.add(new int[] {containerId, buttonId});
    }
}
