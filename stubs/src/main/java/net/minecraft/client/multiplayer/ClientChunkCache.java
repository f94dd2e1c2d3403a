// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/** The chunks the client holds of its level. */
public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) {
        super(level);
    }

    /** The chunk if the client holds it; the client never loads chunks, so {@code load} changes nothing. */
    @Override
    public @Nullable LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return hasChunk(chunkX, chunkZ) ? getChunkNow(chunkX, chunkZ) : null;
    }
}
