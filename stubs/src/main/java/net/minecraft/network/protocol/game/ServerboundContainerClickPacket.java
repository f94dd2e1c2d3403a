// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClickPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ContainerInput;

/** The client clicked a slot of its open menu. */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput)
        implements Packet<ServerGamePacketListenerImpl> {
    /**
     * Lacks the state id, changed slots and carried item of Minecraft's packet.
     */
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleContainerClick(this);
    }
}
