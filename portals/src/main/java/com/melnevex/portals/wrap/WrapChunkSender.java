package com.melnevex.portals.wrap;

/** A player's chunk sender that follows the wrapped plane (given by a mixin). */
public interface WrapChunkSender {
    /** Moves every chunk waiting to be sent by the given chunk offset, as the player's view moved. */
    void melnevex$shift(int dx, int dz);

    /** Queues a chunk to be sent again. */
    void melnevex$queue(long chunk);
}
