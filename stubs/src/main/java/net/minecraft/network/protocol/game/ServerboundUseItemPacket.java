// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;

/** The client used the item in a hand, aimed at nothing. */
public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<ServerGamePacketListenerImpl> {
    /**
     * Lacks Minecraft's sequence number and the player's yaw and pitch.
     */
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleUseItem(this);
    }
}
