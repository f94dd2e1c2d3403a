package com.melnevex.portals.client.water;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/**
 Water surface meshes per section, grouped into regions for upload.

 Sections are indexed twice: by identity of the section object, and by node position,
 which the settle lookup uses to find the sections above and below.
 */
final class SurfaceCache {
    static final int VERTEX_BYTES = 32;

    /**
     A region is 4×4×4 sections, 64 blocks on a side.
     */
    static final int REGION_SECTIONS = 4;
    static final int REGION_BLOCKS = 16 * REGION_SECTIONS;

    // Length of the settle animation in ticks, and the farthest a vertex starts from its
    // new height.
    static final float SETTLE_TICKS = 4.0f;
    static final float SETTLE_REACH = 2.5f;

    static final class Region {
        final long key;
        // Region origin as absolute block coords.
        final int originX;
        final int originY;
        final int originZ;
        final List<Entry> entries = new ArrayList<>();

        Region(long key) {
            this.key = key;
            this.originX = SectionPos.x(key) * REGION_BLOCKS;
            this.originY = SectionPos.y(key) * REGION_BLOCKS;
            this.originZ = SectionPos.z(key) * REGION_BLOCKS;
        }
    }

    static final class Entry {
        final Object section;
        long node;
        long sequence;
        SurfaceMesh mesh;
        // Settle offsets per vertex, or null at rest; the offsets fade out through ease().
        float @Nullable [] settle;
        float settleStart;
        long region;

        Entry(Object section, long node, long sequence, SurfaceMesh mesh) {
            this.section = section;
            this.node = node;
            this.sequence = sequence;
            this.mesh = mesh;
        }

        int originX() {
            return SectionPos.sectionToBlockCoord(SectionPos.x(node));
        }

        int originY() {
            return SectionPos.sectionToBlockCoord(SectionPos.y(node));
        }

        int originZ() {
            return SectionPos.sectionToBlockCoord(SectionPos.z(node));
        }

        float shown(int v, float now) {
            float y = mesh.positions()[v * 3 + 1];
            return settle == null ? y : y + settle[v] * ease(now - settleStart);
        }
    }

    // Quadratic ease-out: the remaining share of the settle offset, 1 at the start and 0
    // after SETTLE_TICKS.
    static float ease(float elapsed) {
        // Example: 2 ticks elapsed of 4 leaves t=0.5 and a share of 0.25.
        float t = 1.0f - Math.clamp(elapsed / SETTLE_TICKS, 0.0f, 1.0f);
        return t * t;
    }

    private final IdentityHashMap<Object, Entry> bySection = new IdentityHashMap<>();
    private final Long2ObjectOpenHashMap<Entry> byNode = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Region> regions = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet dirty = new LongOpenHashSet();
    // Sequence at eviction per section: results not newer than it are rejected.
    private final IdentityHashMap<Object, Long> resetAt = new IdentityHashMap<>();

    long accepted;
    long stale;
    long moved;
    long settled;

    static long regionOf(long node) {
        return SectionPos.asLong(
                Math.floorDiv(SectionPos.x(node), REGION_SECTIONS),
                Math.floorDiv(SectionPos.y(node), REGION_SECTIONS),
                Math.floorDiv(SectionPos.z(node), REGION_SECTIONS));
    }

    int sections() {
        return bySection.size();
    }

    int regionCount() {
        return regions.size();
    }

    Long2ObjectMap<Region> regions() {
        return regions;
    }

    @Nullable Entry entry(Object section) {
        return bySection.get(section);
    }

    /** Accepts or rejects one compiled section. A result whose sequence is not newer than
     * the section's current entry or its last eviction is counted as stale and dropped;
     * an empty mesh only removes the old entry. */
    boolean accept(Object section, long node, long sequence,
                   SurfaceMesh mesh, float now) {
        Entry old = bySection.get(section);
        Long reset = resetAt.get(section);
        // Either check alone makes the result stale: a sequence at or below the current entry, or
        // at or below the last eviction of this section.
        if (old != null && sequence <= old.sequence || (reset != null && sequence <= reset)) {
            stale++;
            return false;
        }
        accepted++;

        // The settle computation reads the old mesh, so it must run before that is removed.
        float[] settle = settle(node, mesh, old, now);
        if (old != null) {
            remove(old);
        }
        if (mesh.isEmpty()) {
            return true;
        }

        Entry entry = new Entry(section, node, sequence, mesh);
        entry.settle = settle;
        entry.settleStart = now;
        add(entry);
        return true;
    }

    /** Evicts a section. Results with a sequence not newer than {@code sequenceNow} are
     * rejected afterwards. */
    void reset(Object section, long sequenceNow) {
        Entry entry = bySection.get(section);
        if (entry == null) {
            return;
        }
        resetAt.put(section, sequenceNow);
        remove(entry);
    }

    /** Drops and regroups every section whose node changed since it was indexed; returns
     * how many moved. */
    int reconcile(ToLongFunction<Object> nodeOf) {
        List<Entry> movers = null;
        for (Entry entry : bySection.values()) {
            if (nodeOf.applyAsLong(entry.section) != entry.node) {
                if (movers == null) {
                    movers = new ArrayList<>();
                }
                movers.add(entry);
            }
        }
        if (movers == null) {
            return 0;
        }
        // All movers are unlinked before any is re-added, so two sections swapping nodes do not
        // unlink each other's fresh byNode slot.
        for (Entry entry : movers) {
            remove(entry);
        }
        for (Entry entry : movers) {
            entry.node = nodeOf.applyAsLong(entry.section);
            add(entry);
        }
        moved += movers.size();
        return movers.size();
    }

    void clear() {
        bySection.clear();
        byNode.clear();
        regions.clear();
        dirty.clear();
        resetAt.clear();
    }

    long[] takeDirty() {
        long[] keys = dirty.toLongArray();
        dirty.clear();
        return keys;
    }

    LongSet dirty() {
        return dirty;
    }

    private void add(Entry entry) {
        bySection.put(entry.section, entry);
        byNode.put(entry.node, entry);
        entry.region = regionOf(entry.node);
        regions.computeIfAbsent(entry.region, Region::new).entries.add(entry);
        dirty.add(entry.region);
    }

    private void remove(Entry entry) {
        bySection.remove(entry.section);
        // Node entries are only unlinked if they currently point at this section: another
        // entry may already hold the same node.
        if (byNode.get(entry.node) == entry) {
            byNode.remove(entry.node);
        }
        Region region = regions.get(entry.region);
        if (region != null) {
            region.entries.remove(entry);
            if (region.entries.isEmpty()) {
                regions.remove(entry.region);
            }
        }
        // The old region is marked dirty even when it was dropped, so its upload can be removed.
        dirty.add(entry.region);
    }

    /** Where the vertices of a new mesh start their settle animation: the currently shown
     * heights of the old mesh and of the meshes above and below (shifted by one section)
     * are gathered per 1-block column, and each vertex takes the nearest one within
     * {@link #SETTLE_REACH}. Returns the offsets from the new heights, or null when no
     * vertex moves. */
    private float @Nullable [] settle(long node, SurfaceMesh mesh,
                                      @Nullable Entry old, float now) {
        if (mesh.isEmpty()) {
            return null;
        }
        Entry above = byNode.get(SectionPos.offset(node, 0, 1, 0));
        Entry below = byNode.get(SectionPos.offset(node, 0, -1, 0));
        // Nothing to settle from: the mesh appears at rest.
        if (old == null && above == null && below == null) {
            return null;
        }

        // Up to 4 candidate heights per column of the 17×17 vertex grid.
        float[] candidates = new float[17 * 17 * 4];
        byte[] counts = new byte[17 * 17];
        collect(old, 0, now, candidates, counts);
        // The section above is 16 blocks higher, so its heights are shifted up by 16 to be
        // comparable with this mesh.
        collect(above, 16, now, candidates, counts);
        collect(below, -16, now, candidates, counts);

        float[] out = null;
        float[] p = mesh.positions();
        for (int v = 0; v < mesh.vertexCount(); v++) {
            // Vertex x and z lie on a 0..16 grid, giving 17 columns a side; for example x=3, z=2
            // is column 2*17+3=37.
            int column = Math.round(p[v * 3 + 2]) * 17 + Math.round(p[v * 3]);
            float y = p[v * 3 + 1];
            float best = Float.NaN;
            for (int i = 0; i < counts[column]; i++) {
                float c = candidates[column * 4 + i];
                if (Math.abs(c - y) <= SETTLE_REACH
                        && (Float.isNaN(best) || Math.abs(c - y) < Math.abs(best - y))) {
                    best = c;
                }
            }
            // Offsets under 0.002 blocks are ignored so tiny height changes do not start an
            // animation.
            if (!Float.isNaN(best) && Math.abs(best - y) >= 0.002f) {
                if (out == null) {
                    out = new float[mesh.vertexCount()];
                }
                out[v] = best - y;
            }
        }
        if (out != null) {
            settled++;
        }
        return out;
    }

    /** Adds the shown heights of an entry's vertices, shifted by {@code shift}, to their
     * columns, at most 4 per column. */
    private static void collect(@Nullable Entry entry, int shift, float now,
                                float[] candidates, byte[] counts) {
        if (entry == null) {
            return;
        }
        float[] p = entry.mesh.positions();
        for (int v = 0; v < entry.mesh.vertexCount(); v++) {
            int column = Math.round(p[v * 3 + 2]) * 17 + Math.round(p[v * 3]);
            // Later candidates are dropped once a column holds 4, so the old mesh, gathered first,
            // wins when columns overflow.
            if (counts[column] < 4) {
                candidates[column * 4 + counts[column]++] =
                        entry.shown(v, now) + shift;
            }
        }
    }

    /**
     One region packed for the GPU, positions region-relative in float; vertices are
     {@link #VERTEX_BYTES} bytes, indices 16 bit when they fit.
     */
    record Packed(long key, int originX, int originY, int originZ,
                  ByteBuffer vertices, int vertexCount,
                  ByteBuffer indices, int indexCount, boolean shortIndices,
                  float minY, float maxY) {}

    @Nullable Packed pack(long key) {
        Region region = regions.get(key);
        if (region == null || region.entries.isEmpty()) {
            return null;
        }

        int vertices = 0;
        int indexCount = 0;
        for (Entry e : region.entries) {
            vertices += e.mesh.vertexCount();
            indexCount += e.mesh.indices().length;
        }
        // With at most 65535 vertices every index fits an unsigned short; 65536 or more switches
        // to 4-byte indices.
        boolean shortIndices = vertices <= 0xffff;

        ByteBuffer vb = ByteBuffer.allocateDirect(vertices * VERTEX_BYTES).order(ByteOrder.nativeOrder());
        ByteBuffer ib = ByteBuffer.allocateDirect(indexCount * (shortIndices ? 2 : 4)).order(ByteOrder.nativeOrder());

        // If a region has entries, these bounds are always replaced by real mesh bounds.
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        int base = 0;
        for (Entry e : region.entries) {
            SurfaceMesh m = e.mesh;
            // Section origin relative to the region origin.
            float ox = e.originX() - region.originX;
            float oy = e.originY() - region.originY;
            float oz = e.originZ() - region.originZ;

            float[] p = m.positions();
            byte[] shore = m.shore();
            byte[] flow = m.flow();
            byte[] flags = m.flags();
            short[] light = m.light();
            for (int v = 0; v < m.vertexCount(); v++) {
                vb.putFloat(p[v * 3] + ox)
                        .putFloat(p[v * 3 + 1] + oy)
                        .putFloat(p[v * 3 + 2] + oz);
                vb.putShort(light[v * 2]).putShort(light[v * 2 + 1]);
                vb.put(shore, v * 4, 4);
                vb.put(flow[v * 2]).put(flow[v * 2 + 1]);
                vb.put(flags[v]).put((byte) 0);
                // Settle offset and start time go to the GPU, which evaluates the fade there;
                // rebase must dirty regions so this start time is re-uploaded.
                vb.putFloat(e.settle == null ? 0.0f : e.settle[v]).putFloat(e.settleStart);
            }
            for (int i : m.indices()) {
                if (shortIndices) {
                    // Indices are offset by base, the vertex count of the entries packed before,
                    // because all entries share one vertex buffer.
                    ib.putShort((short) (i + base));
                } else {
                    ib.putInt(i + base);
                }
            }
            base += m.vertexCount();
            minY = Math.min(minY, m.minY() + e.originY());
            maxY = Math.max(maxY, m.maxY() + e.originY());
        }
        vb.flip();
        ib.flip();

        return new Packed(key, region.originX, region.originY, region.originZ,
                vb, vertices, ib, indexCount, shortIndices, minY, maxY);
    }

    /** Nodes of the region's current sections, sorted; empty when the region is gone. */
    long[] nodes(long key) {
        Region region = regions.get(key);
        if (region == null) {
            return new long[0];
        }
        long[] out = new long[region.entries.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = region.entries.get(i).node;
        }
        Arrays.sort(out);
        return out;
    }

    /** Shifts every settle start time back by {@code by} and marks the regions dirty. */
    void rebase(float by) {
        for (Entry e : bySection.values()) {
            e.settleStart -= by;
            dirty.add(e.region);
        }
    }
}
