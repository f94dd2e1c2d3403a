// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelEventPacket
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** Tells a client to play a level event (a sound and particles) at a position. */
public record ClientboundLevelEventPacket(int type, BlockPos pos, int data, boolean globalEvent) implements Packet<Object> {

    public int getType() { return type; }

    public BlockPos getPos() { return pos; }

    public int getData() { return data; }

    public boolean isGlobalEvent() { return globalEvent; }
}
