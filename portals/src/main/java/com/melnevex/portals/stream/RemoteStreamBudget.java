/*
 * Counts what has been streamed against fixed caps. The counters only rise, so one instance covers
 * one tick's worth of sending.
 */
package com.melnevex.portals.stream;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** What one server tick may stream: packets, encoded bytes and chunks in all, and chunks per player. */
final class RemoteStreamBudget {
    private final int maxPackets;
    private final long maxBytes;
    private final int maxChunks;
    private final int maxChunksPerPlayer;
    private int packets;
    private long bytes;
    private int chunks;
    /**
     * Chunk slots taken per player, checked against the per-player cap.
     */
    private final Map<UUID, Integer> chunksOf = new HashMap<>();

    RemoteStreamBudget(int maxPackets, long maxBytes, int maxChunks, int maxChunksPerPlayer) {
        this.maxPackets = maxPackets;
        this.maxBytes = maxBytes;
        this.maxChunks = maxChunks;
        this.maxChunksPerPlayer = maxChunksPerPlayer;
    }

    /** Takes one chunk slot for a player, before its chunk is encoded; false once either cap is reached. */
    boolean tryScanChunk(UUID player) {
        int mine = chunksOf.getOrDefault(player, 0);
        if (chunks >= maxChunks || mine >= maxChunksPerPlayer) return false;
        // The slot is taken at scan time, so a chunk whose packet later fails tryReserve still
        // uses up its slot.
        chunks++;
        chunksOf.put(player, mine + 1);
        return true;
    }

    /** Reserves one packet of {@code size} bytes; false, reserving nothing, when it would pass a cap. */
    boolean tryReserve(UUID player, int size, boolean chunk) {
        // With maxBytes 1000 and 900 already used, a 150-byte packet is refused and both counters
        // stay unchanged.
        if (packets + 1 > maxPackets || bytes + size > maxBytes) return false;
        packets++;
        bytes += size;
        return true;
    }
}
