// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** One data slot of an open menu changed. */
public record ClientboundContainerSetDataPacket(int getContainerId, int getId, int getValue) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerSetData(this);
    }
}
