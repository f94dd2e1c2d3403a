// Stand-in for Minecraft's net.minecraft.client.GameNarrator
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** The screen reader; there is none here, so it is never active. */
public class GameNarrator {
    public boolean isActive() {
        return false;
    }

    /**
     * This says nothing here, unlike Minecraft's narrator, which speaks the message while
     * narration is on.
     */
    public void saySystemNow(Component message) {
    }
}
