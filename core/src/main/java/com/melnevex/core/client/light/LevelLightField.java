/*
 * Holds one client level's dynamic light as a map from packed block positions to levels 1 to 15,
 * rebuilt from scratch whenever the field is dirty. Each update compares the current entity
 * sources with the last seeded ones and recomputes when they differ or something else set the
 * dirty flag. After a rebuild it hands the field to DynamicLights for portal exits, and it can
 * swap in a new GPU buffer. Block, column and portal changes and feeds injected from other levels
 * only set the flag, so at most one rebuild happens per update call.
 */
package com.melnevex.core.client.light;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The dynamic light of one client level: light spread from the entity sources and from light
 * arriving through portals, one level less per block, through every block that does not occlude.
 * It is recomputed only when its sources, feeds or the blocks around its light change.
 */
final class LevelLightField {
    /** The most lit sections one level may hold; light past that stays dark. */
    static final int MAX_SECTIONS = 2048;

    final ClientLevel level;
    final Volume volume = new Volume();
    /** The frame the field was last updated in, for the sweep of unused fields. */
    long usedFrame;

    /** Lit cells (packed block positions) and their level, 1 to 15. */
    private final Long2IntOpenHashMap light = new Long2IntOpenHashMap();
    /** Lit sections, packed like block positions at section scale. */
    private final LongOpenHashSet sections = new LongOpenHashSet();
    /** Light arriving through portals, per source level. */
    private final Map<ClientLevel, Long2IntOpenHashMap> feeds = new IdentityHashMap<>();

    /**
     * Scratch arrays that LightSources.positions fills; after a call only the first n entries of
     * each are meaningful.
     */
    private final int[] ids = new int[LightSources.MAX];
    private final long[] cells = new long[LightSources.MAX];
    private final int[] levels = new int[LightSources.MAX];
    /**
     * The source cells and levels the current light was built from. Starting empty means a field
     * without sources never sees them change, while dirty starting true still forces the first
     * build.
     */
    private long[] seededCells = new long[0];
    private int[] seededLevels = new int[0];
    private boolean dirty = true;
    private boolean uploaded;
    private @Nullable GpuBuffer buffer;
    private @Nullable GpuBufferSlice slice;

    LevelLightField(ClientLevel level) {
        this.level = level;
    }

    /**
     * Brings the field up to date for {@code frame}. Entity sources are read when given (the
     * main level); a field drawn through a portal has none and lives on its feeds. With
     * {@code upload} the result also goes to the GPU for the live terrain pipeline.
     */
    void update(long frame, @Nullable LightSources sources, float partialTick, boolean upload) {
        usedFrame = frame;
        // Cells and levels are compared position by position, so the same sources reported in a
        // different order also count as a change and trigger a rebuild.
        int n = sources == null ? 0 : sources.positions(partialTick, ids, cells, levels);
        long[] nowCells = Arrays.copyOf(cells, n);
        int[] nowLevels = Arrays.copyOf(levels, n);
        if (!Arrays.equals(nowCells, seededCells) || !Arrays.equals(nowLevels, seededLevels)) {
            seededCells = nowCells;
            seededLevels = nowLevels;
            dirty = true;
        }
        if (dirty) {
            dirty = false;
            recompute();
            uploaded = false;
            // Runs only after a rebuild, so the field it is given already has its exits map
            // refilled by recompute.
            DynamicLights.portalExits(this);
        }
        if (upload && !uploaded) {
            uploaded = true;
            // The old buffer is closed only after the new one has been obtained, and the slice
            // becomes null if the upload gave no buffer.
            GpuBuffer old = buffer;
            buffer = DynamicLightPipeline.upload(this);
            slice = buffer == null ? null : buffer.slice();
            if (old != null) old.close();
        }
    }

    /** Spreads light from every seed, brightest first, so each cell is set once at its best level. */
    private void recompute() {
        light.clear();
        sections.clear();
        volume.exits.clear();
        // byLevel[l] is a work list of cells that may reach level l. Levels are drained from 15
        // down, so the first time a cell is taken it is at its best level.
        LongArrayList[] byLevel = new LongArrayList[16];
        for (int i = 0; i < 16; i++) byLevel[i] = new LongArrayList();
        // Seeds are clamped into 0..15. Any seed clamped to 0 lands in byLevel[0], which the loop
        // never visits, so it adds no light.
        for (int i = 0; i < seededCells.length; i++) byLevel[Math.clamp(seededLevels[i], 0, 15)].add(seededCells[i]);
        for (Long2IntOpenHashMap feed : feeds.values()) {
            for (Long2IntMap.Entry e : feed.long2IntEntrySet()) byLevel[Math.clamp(e.getIntValue(), 0, 15)].add(e.getLongKey());
        }
        boolean full = false;
        for (int lvl = 15; lvl >= 1; lvl--) {
            LongArrayList queue = byLevel[lvl];
            for (int i = 0; i < queue.size(); i++) {
                long cell = queue.getLong(i);
                // Skips cells already lit at least this bright. For example, a seed of 14 sets its
                // cell to 14 and queues open neighbours at 13. A second seed at 12 for the same
                // cell is dropped here.
                if (light.get(cell) >= lvl) continue;
                long section = section(cell);
                if (!sections.contains(section)) {
                    // Once MAX_SECTIONS distinct sections are lit, cells in any new section are
                    // neither lit nor spread from. The warning is raised once, after the whole
                    // pass.
                    if (sections.size() >= MAX_SECTIONS) {
                        full = true;
                        continue;
                    }
                    sections.add(section);
                }
                light.put(cell, lvl);
                // Only cells that actually get lit are tested, and the Volume caches each answer,
                // so the provider is asked about a given cell at most once until its section
                // changes.
                if (volume.opening(cell)) {
                    // Stored one above the level, so an exit at level 0 still reads as present.
                    volume.exits.put(cell, Math.max(volume.exits.get(cell), lvl + 1));
                }
                // Neighbours of a level-1 cell would get 0, so spreading stops here.
                if (lvl == 1) continue;
                for (Direction d : Direction.values()) {
                    long next = BlockPos.offset(cell, d);
                    // A neighbour may still be queued several times from different cells. The
                    // check at the top of the loop discards the duplicates.
                    if (light.get(next) >= lvl - 1) continue;
                    // Only neighbours are tested for occlusion, so a seed cell is lit even when it
                    // sits inside a solid block.
                    if (level.getBlockState(BlockPos.of(next)).canOcclude()) continue;
                    byLevel[lvl - 1].add(next);
                }
            }
        }
        if (full) DynamicLights.warnFull();
    }

    private static long section(long cell) {
        // The arithmetic shift floors toward negative infinity, so block x = -1 falls in section
        // -1 rather than 0.
        return BlockPos.asLong(BlockPos.getX(cell) >> 4, BlockPos.getY(cell) >> 4, BlockPos.getZ(cell) >> 4);
    }

    /** The dynamic light level at the block, 0 for none. */
    int level(int x, int y, int z) {
        return light.get(BlockPos.asLong(x, y, z));
    }

    /** Lit cells and their levels, read-only. */
    Long2IntMap cells() {
        return it.unimi.dsi.fastutil.longs.Long2IntMaps.unmodifiable(light);
    }

    /** The live GPU copy of the light, or null before the first upload. */
    @Nullable GpuBufferSlice gpu() {
        return slice;
    }

    /** A block changed; light is spread again when it was in or beside a lit section. */
    void blockChanged(int x, int y, int z, BlockState state) {
        // The whole 3x3x3 block of sections around the change is checked. A change just outside a
        // lit section can open or close a path for light at its edge.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (sections.contains(BlockPos.asLong((x >> 4) + dx, (y >> 4) + dy, (z >> 4) + dz))) {
                        dirty = true;
                        return;
                    }
                }
            }
        }
    }

    /** A chunk column was loaded or unloaded; light is spread again when it touches the column. */
    void columnChanged(int cx, int cz) {
        // Only x and z are compared, so a lit section at any height within one column of (cx, cz)
        // marks the field dirty.
        for (long s : sections) {
            if (Math.abs(BlockPos.getX(s) - cx) <= 1 && Math.abs(BlockPos.getZ(s) - cz) <= 1) {
                dirty = true;
                return;
            }
        }
    }

    /** Whether any other level still sends light into this one. */
    boolean fedByPortals() {
        for (Long2IntOpenHashMap feed : feeds.values()) if (!feed.isEmpty()) return true;
        return false;
    }

    /** Replaces the light {@code from} sends in through portals; an empty map ends the feed. */
    void inject(ClientLevel from, Long2IntOpenHashMap arriving) {
        if (arriving.isEmpty()) {
            // The flag is set only when a feed really existed, so repeated empty injections cause
            // no rebuild.
            if (feeds.remove(from) != null) dirty = true;
            return;
        }
        Long2IntOpenHashMap old = feeds.get(from);
        // An equal map leaves the field clean. Otherwise a copy is stored, so later changes to the
        // caller's map do not alter the feed.
        if (old == null || !old.equals(arriving)) {
            feeds.put(from, new Long2IntOpenHashMap(arriving));
            dirty = true;
        }
    }

    /**
     * Empties every map, including the cached mouth answers, and releases the GPU buffer. After
     * this gpu() returns null.
     */
    void close() {
        light.clear();
        sections.clear();
        feeds.clear();
        volume.exits.clear();
        volume.openings.clear();
        if (buffer != null) buffer.close();
        buffer = null;
        slice = null;
    }

    /** Where the field's light meets portal mouths. */
    final class Volume {
        /** Cells in portal mouths that light reached, with one more than the level leaving. */
        private final Long2IntOpenHashMap exits = new Long2IntOpenHashMap();
        /** Which cells are portal mouths, as last asked of the provider. */
        private final Long2BooleanOpenHashMap openings = new Long2BooleanOpenHashMap();

        Long2IntOpenHashMap exits() {
            return exits;
        }

        boolean opening(long cell) {
            // With no provider installed, nothing is cached. A provider installed later is
            // therefore asked on the next rebuild.
            PortalMouthProvider provider = DynamicLights.portalMouths();
            if (provider == null) return false;
            if (openings.containsKey(cell)) return openings.get(cell);
            boolean mouth = provider.destination(level, cell) != null;
            openings.put(cell, mouth);
            return mouth;
        }

        /** The portals in a section changed: forget its cells' answers and spread light again. */
        void sectionChanged(int cx, int cy, int cz) {
            // Cached answers inside that section are dropped so the provider is asked again. The
            // whole field is then rebuilt, not only that section.
            openings.keySet().removeIf(cell -> (BlockPos.getX(cell) >> 4) == cx
                    && (BlockPos.getY(cell) >> 4) == cy && (BlockPos.getZ(cell) >> 4) == cz);
            dirty = true;
        }
    }
}
