// Stand-in for Minecraft's net.minecraft.client.player.ClientInput
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** The local player's movement input this tick. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;

    /** Reads this tick's input; a plain input holds none. */
    public void tick() {
    }

    /** The strafe (x) and forward (y) movement from the held keys, each -1 to 1. */
    public net.minecraft.world.phys.Vec2 getMoveVector() {
        float strafe = (keyPresses.left() ? 1.0F : 0.0F) - (keyPresses.right() ? 1.0F : 0.0F);
        float forward = (keyPresses.forward() ? 1.0F : 0.0F) - (keyPresses.backward() ? 1.0F : 0.0F);
        return new net.minecraft.world.phys.Vec2(strafe, forward);
    }
}
