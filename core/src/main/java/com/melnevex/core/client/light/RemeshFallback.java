/*
 * Keeps one static snapshot of a single level's dynamic light for chunk meshing. start binds the
 * snapshot to a level. publish diffs the field's cells against the previous snapshot and queues
 * each section where a level changed. markDirty passes the queued sections to the level extractor
 * for rebuilding. stop queues every section that held baked light, while reset drops all state
 * without queueing anything.
 */
package com.melnevex.core.client.light;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Dynamic light baked into the chunk meshes, for when the live pipeline cannot be used (a
 * shader pack, or a pipeline that failed to compile). The field's light is published as a
 * snapshot that chunk building reads through {@link #blockLight}; sections whose light changed
 * are queued and marked for a rebuild.
 */
final class RemeshFallback {
    private static boolean active;
    private static @Nullable ClientLevel level;
    /** The light the meshes are (being) built with. */
    private static volatile Long2IntOpenHashMap published = new Long2IntOpenHashMap();
    /** Sections to rebuild, packed like block positions at section scale. */
    private static final LongOpenHashSet pending = new LongOpenHashSet();

    private RemeshFallback() {}

    static boolean active() {
        return active;
    }

    /** Starts baking for the field's level; a different level stops the old one first. */
    static void start(LevelLightField field) {
        if (active && level == field.level) return;
        if (active) stop();
        active = true;
        level = field.level;
    }

    /** Takes the field's current light as the baked light, queueing every section it changes. */
    static void publish(LevelLightField field) {
        if (!active || field.level != level) return;
        Long2IntMap now = field.cells();
        // Both directions are diffed. This loop finds cells that dimmed or went dark; for example,
        // a cell going from 9 to nothing is no longer in the field, so only this loop sees it. The
        // next loop finds cells that appeared or brightened.
        for (Long2IntMap.Entry e : published.long2IntEntrySet()) {
            if (now.get(e.getLongKey()) != e.getIntValue()) pending.add(section(e.getLongKey()));
        }
        for (Long2IntMap.Entry e : now.long2IntEntrySet()) {
            if (published.get(e.getLongKey()) != e.getIntValue()) pending.add(section(e.getLongKey()));
        }
        // A copy is taken because cells() is a read-only view of the field's own map, which the
        // next recompute clears. The field is volatile and is always replaced by a new map, never
        // changed in place.
        published = new Long2IntOpenHashMap(now);
    }

    /** Stops baking; the sections that held baked light are queued to be rebuilt without it. */
    static void stop() {
        if (!active) return;
        for (long cell : published.keySet()) pending.add(section(cell));
        published = new Long2IntOpenHashMap();
        active = false;
    }

    /** Marks the queued sections for a rebuild. */
    static void markDirty() {
        if (pending.isEmpty()) return;
        // Section coordinates go straight to the extractor. The queue is cleared only after every
        // queued section has been marked.
        LevelExtractor extractor = Minecraft.getInstance().levelExtractor;
        for (LongIterator it = pending.iterator(); it.hasNext(); ) {
            long s = it.nextLong();
            extractor.setSectionDirty(BlockPos.getX(s), BlockPos.getY(s), BlockPos.getZ(s));
        }
        pending.clear();
    }

    /** Forgets everything, as on leaving a world. */
    static void reset() {
        active = false;
        level = null;
        published = new Long2IntOpenHashMap();
        pending.clear();
    }

    /** The block light a mesh bakes at the position: the brighter of the world's and the published dynamic light. */
    static int blockLight(ClientLevel at, BlockPos pos, int baked) {
        if (!active || at != level) return baked;
        // Dynamic light can only raise a mesh's block light. For example, baked 4 and published 11
        // give 11, while a cell missing from the snapshot reads 0 and keeps the baked value.
        return Math.max(baked, published.get(pos.asLong()));
    }

    private static long section(long cell) {
        return BlockPos.asLong(BlockPos.getX(cell) >> 4, BlockPos.getY(cell) >> 4, BlockPos.getZ(cell) >> 4);
    }
}
