// Stand-in for Minecraft's net.minecraft.client.player.ClientInput
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

/** The local player's movement input this tick. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
