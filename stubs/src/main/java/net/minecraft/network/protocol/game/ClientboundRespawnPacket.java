// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRespawnPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The player respawned: its client starts the player's new life too. */
public record ClientboundRespawnPacket() implements Packet<ClientGamePacketListener> {
    /**
     * Empty here, while Minecraft's carries the spawn info and which data to keep.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleRespawn(this);
    }
}
