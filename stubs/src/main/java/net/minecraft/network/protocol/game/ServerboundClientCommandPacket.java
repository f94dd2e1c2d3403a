// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundClientCommandPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A request of the client's: to respawn its dead player. */
public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListenerImpl> {
    /**
     * Minecraft's enum also has REQUEST_STATS.
     */
    public enum Action {
        PERFORM_RESPAWN
    }

    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleClientCommand(this);
    }
}
