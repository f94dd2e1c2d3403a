/*
 * Intercepts chunk requests on a server chunk cache when the chunk is required and the level is
 * free space. If no visible chunk holder exists yet for the packed position, an empty chunk from
 * FreeSpaceChunks is returned and the normal load or generation path never runs. Requests that do
 * not require the chunk, other levels and chunks that already have a holder all go through
 * unchanged.
 */
package com.melnevex.portals.mixin.spacefree;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.FreeSpaceChunks;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In free space, a chunk that would have to be loaded or generated is answered with an
 * empty chunk from {@link FreeSpaceChunks} instead; chunks already present are left alone.
 */
@Mixin(ServerChunkCache.class)
abstract class FreeSpaceChunksMixin {

    @Shadow
    private @Nullable ChunkHolder getVisibleChunkIfPresent(long chunkPos) {
        throw new AssertionError();
    }

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), cancellable = true)
    private void melnevex$noChunksInFreeSpace(int x, int z, ChunkStatus chunkStatus,
            boolean requireChunk, CallbackInfoReturnable<@Nullable ChunkAccess> cir) {
        // Requests that do not require the chunk keep the normal behaviour.
        if (!requireChunk) {
            return;
        }
        ServerChunkCache cache = (ServerChunkCache) (Object) this;
        ServerLevel level = cache.level;
        if (!FreeSpace.is(level)) {
            return;
        }
        long pos = ChunkPos.pack(x, z);
        // Any non-null holder counts as present, without checking whether it has reached the
        // requested status.
        ChunkHolder holder = getVisibleChunkIfPresent(pos);
        if (holder != null) {
            return;
        }
        cir.setReturnValue(FreeSpaceChunks.empty(level, x, z));
    }
}
