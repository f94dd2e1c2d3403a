// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client confirming it took the teleport with this id, and where that put its player. */
public record ServerboundAcceptTeleportationPacket(int id, double x, double y, double z, float yRot, float xRot)
        implements Packet<net.minecraft.server.network.ServerGamePacketListenerImpl> {
    /**
     * Minecraft's packet carries only the id, with no position or rotation.
     */
    public int getId() {
        return id;
    }

    @Override
    public void handle(net.minecraft.server.network.ServerGamePacketListenerImpl listener) {
        listener.handleAcceptTeleportPacket(this);
    }
}
