package com.melnevex.core.mixin.light;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code ChunkMap.getChunkQueueLevel}, which supplies the queue level for a packed chunk
 * position.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapQueueLevelAccess {

    /**
     * The supplier is evaluated later, so it yields the level current at the time it is read, not
     * at this call.
     */
    @Invoker("getChunkQueueLevel")
    IntSupplier melnevex$queueLevel(long chunkPos);
}
