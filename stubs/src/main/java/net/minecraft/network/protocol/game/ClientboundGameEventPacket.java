// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundGameEventPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A change in the game told to the client, with its value (for a new game mode, the mode's ordinal). */
public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public static final Type CHANGE_GAME_MODE = new Type(3);

    /** Which change it is. */
    public record Type(int id) {
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleGameEvent(this);
    }
}
