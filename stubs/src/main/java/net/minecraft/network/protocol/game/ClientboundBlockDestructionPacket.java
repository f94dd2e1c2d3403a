// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** The crack stage an entity is making on a block; progress outside 0-9 clears it. */
public class ClientboundBlockDestructionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final BlockPos pos;
    private final int progress;

    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id;
        this.pos = pos;
        this.progress = progress;
    }

    public int getId() { return id; }

    public BlockPos getPos() { return pos; }

    public int getProgress() { return progress; }
}
