/*
 * Tracks light added to a level from outside its blocks. Each level gets one store in a weak map,
 * and each owner's input is kept apart from the others. Sources are merged into one brightest
 * value per position, and clear stamps are counted by how many owners stamp each position. Both
 * setters replace one owner's whole set and return only the positions whose merged result changed.
 * Every instance method locks the instance, so callers on different threads see consistent merged
 * data.
 */
package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/**
 * Light that mods put into a level from outside its blocks, per owner: sources (a position and a light
 * level) and clear stamps (positions light passes through). Where owners overlap, the brightest source
 * counts, and a position stays clear while any owner stamps it.
 */
public final class ExternalLight {
    /**
     * Weak keys, so a level that is no longer referenced elsewhere loses its entry. It is always
     * read and written under its own lock.
     */
    private static final Map<Object, ExternalLight> LEVELS = new WeakHashMap<>();

    private final Map<Object, Long2ByteMap> sources = new HashMap<>();
    /**
     * Holds only nonzero brightest levels, and a missing position reads as 0.
     */
    private final Long2ByteOpenHashMap merged = new Long2ByteOpenHashMap();
    private final Map<Object, LongSet> clears = new HashMap<>();
    /**
     * How many owners stamp each position. An entry is removed once its count reaches zero.
     */
    private final Long2IntOpenHashMap clearCount = new Long2IntOpenHashMap();

    private ExternalLight() {
    }

    /** The external light of a level, made on first use. */
    public static ExternalLight of(Object level) {
        synchronized (LEVELS) {
            return LEVELS.computeIfAbsent(level, l -> new ExternalLight());
        }
    }

    /** The external light of a level, or null when nobody ever set any there. */
    public static @Nullable ExternalLight ifAny(Object level) {
        synchronized (LEVELS) {
            return LEVELS.get(level);
        }
    }

    /** Whether any owner stamps the position clear in that level. */
    public static boolean clearAt(Object level, long pos) {
        ExternalLight light = ifAny(level);
        return light != null && light.clear(pos);
    }

    /** Replaces an owner's sources; returns the positions whose brightest source changed. */
    public synchronized LongList set(Object owner, Long2ByteMap positions) {
        LongOpenHashSet affected = new LongOpenHashSet();
        // An empty map removes the owner. Otherwise a copy is stored, so later edits to the
        // caller's map do not reach it.
        Long2ByteMap old = positions.isEmpty() ? sources.remove(owner)
                : sources.put(owner, new Long2ByteOpenHashMap(positions));
        if (old != null) affected.addAll(old.keySet());
        affected.addAll(positions.keySet());
        LongArrayList touched = new LongArrayList();
        for (long pos : affected) {
            byte best = 0;
            // Takes the maximum over all owners at each affected position. If owner A gives 12 and
            // owner B gives 9 and A drops out, the result falls to 9 and the position is reported.
            for (Long2ByteMap owned : sources.values()) best = (byte) Math.max(best, owned.get(pos));
            byte was = merged.get(pos);
            // Positions whose brightest level did not change are not reported.
            if (best == was) continue;
            if (best == 0) merged.remove(pos);
            else merged.put(pos, best);
            touched.add(pos);
        }
        return touched;
    }

    /** Replaces an owner's clear stamps; returns the positions whose clear state changed. */
    public synchronized LongList setClear(Object owner, Collection<BlockPos> positions) {
        LongOpenHashSet now = new LongOpenHashSet();
        for (BlockPos pos : positions) now.add(pos.asLong());
        // A position in both the old and new stamps is neither counted again nor reported.
        LongSet old = now.isEmpty() ? clears.remove(owner) : clears.put(owner, now);
        LongArrayList touched = new LongArrayList();
        if (old != null) {
            for (long pos : old) {
                // addTo returns the previous count, so a previous 1 means this owner was the last.
                // The entry is then removed and the position reported.
                if (!now.contains(pos) && clearCount.addTo(pos, -1) == 1) {
                    clearCount.remove(pos);
                    touched.add(pos);
                }
            }
        }
        for (long pos : now) {
            // A previous count of 0 means this owner is the first to stamp the position, so it is
            // reported.
            if ((old == null || !old.contains(pos)) && clearCount.addTo(pos, 1) == 0) touched.add(pos);
        }
        return touched;
    }

    /** The external light level at a position; 0 when nothing shines there. */
    public synchronized int at(long pos) {
        return merged.get(pos);
    }

    /** Whether any owner stamps the position clear. */
    public synchronized boolean clear(long pos) {
        return clearCount.get(pos) > 0;
    }

    /** The source positions inside one chunk column. */
    public synchronized LongList inChunk(int chunkX, int chunkZ) {
        LongArrayList out = new LongArrayList();
        // Checks every source in the level, so the cost grows with all sources rather than with
        // those in this chunk column.
        for (long pos : merged.keySet()) {
            if (SectionPos.blockToSectionCoord(BlockPos.getX(pos)) == chunkX
                    && SectionPos.blockToSectionCoord(BlockPos.getZ(pos)) == chunkZ) out.add(pos);
        }
        return out;
    }
}
