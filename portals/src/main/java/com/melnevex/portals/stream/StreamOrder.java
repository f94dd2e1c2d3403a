/*
 * Picks which unsent remote chunks go out next, nearest a doorway first. It also hashes encoded
 * chunk bytes so a changed chunk can be told from an unchanged one.
 */
package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/** The order remote chunks go out in, and the fingerprint that tells a changed chunk. */
final class StreamOrder {
    private StreamOrder() {
    }

    /**
     * Up to {@code limit} chunks wanted and not yet sent, nearest to any of the doorway chunks
     * first; ties go by position, so the order is the same every tick.
     */
    static List<Long> nearestFirst(Set<Long> desired, Set<Long> sent, Collection<Long> doorways, int limit) {
        List<Long> missing = new ArrayList<>();
        for (long chunk : desired) {
            if (!sent.contains(chunk)) missing.add(chunk);
        }
        // Ties on distance fall back to the packed chunk value, so equal inputs always give the
        // same order.
        missing.sort(Comparator.<Long>comparingLong(chunk -> distance(chunk, doorways)).thenComparingLong(Long::longValue));
        // A negative limit yields an empty list, and a limit at or above the number missing
        // returns them all.
        return missing.size() > limit ? new ArrayList<>(missing.subList(0, Math.max(0, limit))) : missing;
    }

    /** Squared chunk distance to the nearest doorway chunk; 0 with no doorway. */
    private static long distance(long chunk, Collection<Long> doorways) {
        // With no doorway every chunk scores 0, so the order is by packed value alone.
        long best = doorways.isEmpty() ? 0 : Long.MAX_VALUE;
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        for (long doorway : doorways) {
            // Differences are taken as long so squaring cannot overflow int; chunk (3, 4) against
            // doorway (0, 0) scores 25.
            long dx = x - ChunkPos.getX(doorway);
            long dz = z - ChunkPos.getZ(doorway);
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }

    /** A 64-bit FNV-1a hash of the bytes, mixed once more so near-equal inputs spread. */
    static long fingerprint(byte[] bytes) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : bytes) {
            // Masks to 0..255 so negative bytes are not sign-extended into the hash.
            hash ^= b & 0xFF;
            hash *= 0x100000001b3L;
        }
        hash ^= hash >>> 33;
        hash *= 0xff51afd7ed558ccdL;
        return hash ^ (hash >>> 33);
    }
}
