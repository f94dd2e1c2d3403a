// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkScanAccess
package net.minecraft.world.level.chunk.storage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.world.level.ChunkPos;

/** Reads saved chunks without loading them, handing the data to a visitor. */
public interface ChunkScanAccess {
    CompletableFuture<Void> scanChunk(ChunkPos pos, StreamTagVisitor visitor);
}
