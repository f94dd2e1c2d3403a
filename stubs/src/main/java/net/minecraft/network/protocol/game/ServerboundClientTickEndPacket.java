// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundClientTickEndPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client's tick has ended. */
public final class ServerboundClientTickEndPacket implements Packet<Object> {
    /**
     * Defines no handle, while Minecraft's calls the listener's handleClientTickEnd.
     */
    public static final ServerboundClientTickEndPacket INSTANCE = new ServerboundClientTickEndPacket();

    private ServerboundClientTickEndPacket() {
    }
}
