// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/** The chunks around one generating chunk, as the generator sees them. */
public class WorldGenRegion {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getSeed() {
        return level.getSeed();
    }

    /** A chunk of the region; every chunk of the stand-in's levels is there at any status. */
    public @Nullable ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean require) {
        return level.getChunk(chunkX, chunkZ);
    }
}
