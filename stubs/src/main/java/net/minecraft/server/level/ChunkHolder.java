// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * One chunk's loading state. The stand-in's levels hold every chunk in memory, so a holder's chunk
 * is full, entity ticking and done at every step.
 */
public class ChunkHolder {
    private final CompletableFuture<ChunkResult<LevelChunk>> ready;
    private final CompletableFuture<ChunkResult<ChunkAccess>> full;

    public ChunkHolder(LevelChunk chunk) {
        this.ready = CompletableFuture.completedFuture(ChunkResult.of(chunk));
        this.full = CompletableFuture.completedFuture(ChunkResult.of(chunk));
    }

    public List<Pair<ChunkStatus, CompletableFuture<ChunkResult<ChunkAccess>>>> getAllFutures() {
        return List.of(Pair.of(ChunkStatus.FULL, full));
    }

    /** The lowest ticket level, which keeps a chunk entity ticking. */
    public int getTicketLevel() { return 31; }

    public FullChunkStatus getFullStatus() { return FullChunkStatus.ENTITY_TICKING; }

    public ChunkStatus getLatestStatus() { return ChunkStatus.FULL; }

    public ChunkStatus getPersistedStatus() { return ChunkStatus.FULL; }

    public CompletableFuture<ChunkResult<LevelChunk>> getFullChunkFuture() { return ready; }

    public CompletableFuture<ChunkResult<LevelChunk>> getTickingChunkFuture() { return ready; }

    public CompletableFuture<ChunkResult<LevelChunk>> getEntityTickingChunkFuture() { return ready; }
}
