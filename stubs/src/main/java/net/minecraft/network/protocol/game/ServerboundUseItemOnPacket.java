// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** The client used the item in a hand on the block it aimed at. */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit) implements Packet<ServerGamePacketListenerImpl> {
    /**
     * Lacks the sequence number that Minecraft's packet carries.
     */
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleUseItemOn(this);
    }
}
