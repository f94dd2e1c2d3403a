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

    private final LevelChunk chunk;
    private final java.util.Set<net.minecraft.core.BlockPos> changed = new java.util.LinkedHashSet<>();

    public ChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
        this.ready = CompletableFuture.completedFuture(ChunkResult.of(chunk));
        this.full = CompletableFuture.completedFuture(ChunkResult.of(chunk));
    }

    public List<Pair<ChunkStatus, CompletableFuture<ChunkResult<ChunkAccess>>>> getAllFutures() {
        // Only the full status is listed; Minecraft gives a future for each generation status.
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

    /** Marks a block changed; the stand-in sends the change at once rather than with the next tick. */
    public void blockChanged(net.minecraft.core.BlockPos pos) {
        changed.add(pos.immutable());
        broadcastChanges(chunk);
    }

    /** Sends each changed block to the players watching the chunk; the packet goes out even when nobody does. */
    public void broadcastChanges(LevelChunk chunk) {
        ServerLevel level = (ServerLevel) chunk.getLevel();
        List<ServerPlayer> players = level.players().stream()
                .filter(p -> level.getChunkSource().chunkMap.isChunkTracked(p, chunk.getPos().x(), chunk.getPos().z())).toList();
        for (net.minecraft.core.BlockPos pos : changed) {
            // One block-update packet goes out per changed position; Minecraft groups several
            // changes in one section into a single section packet and also sends block entity
            // data.
            broadcast(players, new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos, chunk.getBlockState(pos)));
        }
        changed.clear();
    }

    private void broadcast(List<ServerPlayer> players, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }
}
