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

    /** Takes a chunk the server sent: its blocks replace the column's (sections empty on both sides are passed over), and the chunk is given back. */
    public LevelChunk replaceWithPacketData(int chunkX, int chunkZ,
            net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData data) {
        // In this stub blocks are written one by one into the level, and the packet's block
        // entities are not read; Minecraft replaces the chunk's sections and loads the sent block
        // entities.
        ClientLevel client = (ClientLevel) level;
        net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int y = client.getMinY(); y <= client.getMaxY(); y++) {
            int section = y >> 4;
            if (!data.hasBlocksInSection(section) && !client.hasBlocksInSection(chunkX, section, chunkZ)) {
                y = (section << 4) + 15;
                continue;
            }
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    client.setServerVerifiedBlockState(at.set((chunkX << 4) + x, y, (chunkZ << 4) + z), data.getBlockState(x, y, z), 0);
        }
        return client.getChunk(chunkX, chunkZ);
    }

    /** Drops a chunk the server no longer sends: its column reads air. */
    public void drop(net.minecraft.world.level.ChunkPos pos) {
        replaceWithPacketData(pos.x(), pos.z(), new net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData(null));
    }
}
