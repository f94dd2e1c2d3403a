// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server closed the player's open menu. */
public record ClientboundContainerClosePacket(int getContainerId) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
