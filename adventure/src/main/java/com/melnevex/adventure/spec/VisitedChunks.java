package com.melnevex.adventure.spec;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.stream.LongStream;

/**
 * The saved set of chunks a Pathfinder has set foot in, keyed per dimension. The set is capped;
 * once full, the oldest entries are dropped first. Persisted as one long stream.
 */
public final class VisitedChunks {

    /**
     * The default cap on remembered chunks.
     */
    public static final int MOST = 16384;

    /**
     * Decoding always uses the default cap, so a custom cap is lost across a save and reload.
     */
    public static final Codec<VisitedChunks> CODEC = Codec.LONG_STREAM.xmap(VisitedChunks::new, v -> LongStream.of(v.visited.toLongArray()));

    /**
     * Insertion-ordered, so iteration runs oldest-first and trimming drops the oldest.
     */
    private final LongLinkedOpenHashSet visited = new LongLinkedOpenHashSet();
    private final int most;

    public VisitedChunks() {
        this(MOST);
    }

    /**
     * Custom cap, so eviction can be exercised without filling the default one.
     */
    VisitedChunks(int most) {
        this.most = most;
    }

    private VisitedChunks(LongStream saved) {
        this(MOST);
        saved.forEach(this::remember);
    }

    /**
     * One key per chunk: the dimension keeps the overworld's chunks apart from the Nether's.
     */
    public static long key(String dimension, int chunkX, int chunkZ) {
        // Masking each coordinate to 32 bits stops a negative chunkX from setting the chunkZ bits.
        long pos = (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
        // Mixing the dimension hash in separates dimensions, though different keys can still
        // collide.
        return pos ^ ((long) dimension.hashCode() * -7046029254386353131L);
    }

    /**
     * Marks a chunk visited; {@code true} only the first time it is seen.
     */
    public boolean visit(long key) {
        if (visited.contains(key)) {
            return false;
        }
        remember(key);
        return true;
    }

    public boolean seen(long key) {
        return visited.contains(key);
    }

    public int size() {
        return visited.size();
    }

    private void remember(long key) {
        // Moving an existing key to last refreshes it, so a re-added chunk is evicted last.
        visited.addAndMoveToLast(key);
        // Removes from the oldest end until the set is back within the cap.
        while (visited.size() > most) {
            visited.removeFirstLong();
        }
    }
}
