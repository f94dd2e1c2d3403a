// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** The blocks, heightmaps and block entities of one chunk, as sent to a client. */
public class ClientboundLevelChunkPacketData {
    /**
     * Reads the live chunk when asked, so later edits show through, while Minecraft's data is
     * written out when it is made.
     */
    private final @Nullable LevelChunk chunk;

    public ClientboundLevelChunkPacketData(@Nullable LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** Whether the chunk has any block set in the section at that height. */
    public boolean hasBlocksInSection(int sectionY) {
        return chunk != null && chunk.getLevel().hasBlocksInSection(chunk.getPos().x(), sectionY, chunk.getPos().z());
    }

    /** The chunk's block at x and z inside it (0..15) and level y; air where no chunk came with the data. */
    public net.minecraft.world.level.block.state.BlockState getBlockState(int x, int y, int z) {
        return chunk == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                : chunk.getBlockState(new net.minecraft.core.BlockPos(x, y, z));
    }

}
