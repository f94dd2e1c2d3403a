// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Sends a player the chunks of their view, a batch at a time, nearest first. */
public class PlayerChunkSender {
    private final LongSet pendingChunks = new LongOpenHashSet();
    private final boolean memoryConnection;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }



    /**
     * Always false, as nothing here fills the set; the game's set holds chunks still to send.
     */
    public boolean isPending(long packedChunk) {
        return pendingChunks.contains(packedChunk);
    }

}
