// Stand-in for Minecraft's net.minecraft.client.player.KeyboardInput
package net.minecraft.client.player;

import net.minecraft.client.Options;

/** Movement input read from the keyboard keys in the options. */
public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    /** The movement keys held now. */
    @Override
    public void tick() {
        keyPresses = new net.minecraft.world.entity.player.Input(options.keyUp.isDown(), options.keyDown.isDown(),
                options.keyLeft.isDown(), options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(),
                options.keySprint.isDown());
    }

}
