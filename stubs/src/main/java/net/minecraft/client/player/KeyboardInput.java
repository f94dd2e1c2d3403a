// Stand-in for Minecraft's net.minecraft.client.player.KeyboardInput
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Movement input read from the keyboard keys in the options. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

}
