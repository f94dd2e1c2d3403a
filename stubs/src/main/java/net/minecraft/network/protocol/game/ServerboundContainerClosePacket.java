// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The client closed its open menu's screen. */
public record ServerboundContainerClosePacket(int getContainerId) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleContainerClose(this);
    }
}
