// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/** A level's chunks; in the stand-in every chunk of a level is loaded. */
public class ChunkSource implements LightChunkGetter {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if it is loaded, without loading it. */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ) != null;
    }

    @Override
    public @Nullable ChunkAccess getChunkForLighting(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ);
    }

    @Override
    public Level getLevel() {
        return level;
    }

    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    /** The chunk at that status, or null when it is not loaded and {@code load} is false. */
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status,
            boolean load) {
        // The status is ignored; when loading, Minecraft's server chunk source would bring the
        // chunk up to that status.
        return load || hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** How many chunks are loaded. */
    public int getLoadedChunksCount() {
        return level.madeChunkCount();
    }
}
