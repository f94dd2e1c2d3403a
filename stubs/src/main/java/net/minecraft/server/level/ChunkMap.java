// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap
package net.minecraft.server.level;

/** The server's chunk holders of one level. */
public class ChunkMap {
    protected final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The holder of a loaded chunk, or null when the chunk is not loaded. */
    public @org.jspecify.annotations.Nullable ChunkHolder getVisibleChunkIfPresent(long packed) {
        int x = net.minecraft.world.level.ChunkPos.getX(packed);
        int z = net.minecraft.world.level.ChunkPos.getZ(packed);
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunk(x, z, false);
        return chunk == null ? null : new ChunkHolder(chunk);
    }
}
