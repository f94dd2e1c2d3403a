// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerInputPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Input;

/** The client's movement keys, sent when they change. */
public record ServerboundPlayerInputPacket(Input input) implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handlePlayerInput(this);
    }
}
