// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server put the client's player at a place, facing a way: the teleport with this id, for the client to confirm. */
public record ClientboundPlayerPositionPacket(int id, double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    /**
     * Carries no motion or relative flags, unlike Minecraft's, so every value is absolute.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
