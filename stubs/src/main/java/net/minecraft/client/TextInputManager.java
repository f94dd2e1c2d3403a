// Stand-in for Minecraft's net.minecraft.client.TextInputManager
package net.minecraft.client;

import org.jspecify.annotations.Nullable;

/** Which screen receives typed text (and the platform's text input, such as an IME). */
public class TextInputManager {
    private @Nullable Object owner;

    public void startTextInput(Object owner) {
        this.owner = owner;
    }

    public void stopTextInput(Object owner) {
        if (this.owner == owner) this.owner = null;
    }

}
