package com.melnevex.portals.client;

import net.minecraft.world.level.ChunkPos;

/**
 * A client chunk cache that can take part in a seamless hand-off: columns move between the
 * vanilla part of the cache and its remote part without being sent again.
 */
public interface PortalChunkCache {
    /**
     * Hands these packed columns over. With {@code toRemote} the vanilla columns are kept as remote
     * columns; without it remote columns are taken over as vanilla ones.
     */
    void handOff(long[] packedChunks, boolean toRemote);

    /** Drops a vanilla column the server no longer sends. */
    void releaseVanilla(ChunkPos pos);
}
