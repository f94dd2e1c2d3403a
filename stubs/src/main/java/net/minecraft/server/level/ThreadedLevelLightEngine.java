// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/** The server's light engine, which runs its work on its own executor. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LightChunkGetter chunks, @Nullable ChunkMap chunkMap, boolean skyLight,
                                    ConsecutiveExecutor executor, ChunkTaskDispatcher dispatcher) {
        // The chunk map, executor and dispatcher are dropped.
        super(chunks, true, skyLight);
    }

    protected void updateChunkStatus(ChunkPos pos) {
    }

    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lightEnabled) {
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lightEnabled) {
        chunk.setLightCorrect(true);
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    public void tryScheduleUpdate() {
        // Pending updates run at once on the caller's thread, where the game queues them on its
        // executor.
        runLightUpdates();
    }
}
