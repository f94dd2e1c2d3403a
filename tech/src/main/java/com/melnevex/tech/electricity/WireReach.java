package com.melnevex.tech.electricity;

import com.melnevex.tech.grid.GridManager;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2BooleanLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.ChunkPos;

/**
 * Caches the wire reach walked from each source position. A cached reach is filed
 * under every position it was anchored at and every chunk it read, and is dropped
 * when a block near one of those positions changes or one of those chunks changes.
 */
final class WireReach implements GridManager.Listener {

    /**
     * One walked reach: the wires found, the block positions to ask for nodes, the
     * wire limits, the positions and chunks it is filed under, and whether each of
     * those chunks was loaded at walk time. {@code forgotten} marks a reach that has
     * already been removed from the indexes.
     */
    static final class Reach {
        final long source;
        final List<BlockPos> wires;
        final BlockPos[] candidates;
        final WireLimits limits;
        final long[] anchors;
        final long[] chunks;
        final boolean[] loaded;
        boolean forgotten;

        Reach(final long source, final List<BlockPos> wires, final BlockPos[] candidates,
                final WireLimits limits, final long[] anchors, final long[] chunks,
                final boolean[] loaded) {
            this.source = source;
            this.wires = wires;
            this.candidates = candidates;
            this.limits = limits;
            this.anchors = anchors;
            this.chunks = chunks;
            this.loaded = loaded;
        }

        /**
         * Whether every chunk this reach read from is still loaded, or still unloaded,
         * as it was when the reach was walked.
         */
        boolean chunksUnchanged(final SourceNetwork.View view) {
            for (int i = 0; i < this.chunks.length; i++) {
                if (view.chunkLoaded(ChunkPos.getX(this.chunks[i]), ChunkPos.getZ(this.chunks[i]))
                        != this.loaded[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /** This level's reach cache, attached once per level. */
    static WireReach of(final ServerLevel level) {
        return GridManager.of(level).attach(WireReach.class, () -> new WireReach(SourceNetwork.View.of(level)));
    }

    private final SourceNetwork.View view;

    WireReach(final SourceNetwork.View view) {
        this.view = view;
    }

    /** Every cached reach, by the source position it was walked from. */
    private final Long2ObjectOpenHashMap<Reach> bySource = new Long2ObjectOpenHashMap<>();
    /** The reaches filed under each anchor position. */
    private final Long2ObjectOpenHashMap<List<Reach>> byAnchor = new Long2ObjectOpenHashMap<>();
    /** The reaches each chunk was read from, unloaded chunks included. */
    private final Long2ObjectOpenHashMap<List<Reach>> byChunk = new Long2ObjectOpenHashMap<>();

    SourceNetwork.Network scan(final BlockPos pos, final boolean enabled, final boolean storage) {
        // A stale reach is forgotten before a new one is walked and remembered. This keeps
        // bySource and the indexes from holding two reaches for one source.
        var reach = this.bySource.get(pos.asLong());
        // A chunk that loaded or unloaded since the walk makes the cached reach stale.
        if (reach != null && !reach.chunksUnchanged(this.view)) {
            forget(reach);
            reach = null;
        }
        if (reach == null) {
            reach = walk(pos);
            remember(reach);
        }
        return network(reach, pos, enabled, storage);
    }

    /** How many reaches are cached right now. */
    int cached() {
        return this.bySource.size();
    }

    /** Builds the network from the cached reach, asking the live nodes as they stand now. */
    private SourceNetwork.Network network(final Reach reach, final BlockPos at, final boolean enabled,
            final boolean storage) {
        var sources = new HashSet<Long>();
        var primary = new HashSet<Long>();
        var consumers = new TreeMap<Long, ElectricLoad>();
        if (enabled) {
            sources.add(reach.source);
        }
        if (enabled && !storage) {
            primary.add(reach.source);
        }
        var contact = new BlockPos.MutableBlockPos();
        // Block entities directly beside the source are asked too, not only those along the wire.
        for (var side : Direction.values()) {
            var seen = at.relative(side);
            if (this.view.isLoaded(seen)) {
                var state = this.view.state(seen);
                if (!state.is(ElectricityContent.COPPER_WIRE.get()) && state.hasBlockEntity()) {
                    ask(seen, contact, sources, primary, consumers);
                }
            }
        }
        for (var seen : reach.candidates) {
            ask(seen, contact, sources, primary, consumers);
        }
        // Limits are narrowed to the loads that answered just now, not all candidates seen at walk
        // time.
        var limits = reach.limits.forLoads(consumers.keySet());
        return new SourceNetwork.Network(reach.wires, sources, primary, consumers,
                limits.capacityMilliamps(), limits.resistanceMilliohms());
    }

    /**
     * Asks the node at {@code seen} through the first side that touches a wire and has a
     * node, and files it as a source, a primary source and/or a load.
     */
    private void ask(final BlockPos seen, final BlockPos.MutableBlockPos contact, final HashSet<Long> sources,
            final HashSet<Long> primary, final TreeMap<Long, ElectricLoad> consumers) {
        for (var face : Direction.values()) {
            contact.setWithOffset(seen, face);
            if (this.view.isLoaded(contact)
                    && this.view.state(contact).is(ElectricityContent.COPPER_WIRE.get())) {
                // The first face that touches a wire and yields a node decides the result. Later
                // faces are not tried, even if that node turned out to be neither a source nor a
                // load.
                var other = this.view.node(seen, face);
                if (other != null) {
                    if (other instanceof ElectricSource source && source.sourceEnabled()) {
                        sources.add(seen.asLong());
                        // Storage supplies but does not count as a primary source.
                        if (!(other instanceof ElectricStorage)) primary.add(seen.asLong());
                    }
                    if (other instanceof ElectricLoad load) consumers.put(seen.asLong(), load);
                    return;
                }
            }
        }
    }

    /**
     * Floods outward from {@code at} along connected wires, collecting the wires, the
     * block entities next to them, and every chunk it checked.
     */
    private Reach walk(final BlockPos at) {
        // One cell to visit, the resistance run up to it, and the colour of the wire it came from.
        record Step(BlockPos pos, int resistance, DyeColor from) {
        }

        var queue = new ArrayDeque<Step>();
        var reached = new HashSet<Long>();
        var wires = new ArrayList<BlockPos>();
        var candidates = new ArrayList<BlockPos>();
        // Every chunk checked during the walk, with whether it was loaded.
        var cache = new Long2BooleanLinkedOpenHashMap();
        var tiers = new IntArrayList();
        var channels = new IntArrayList();
        var lengths = new IntArrayList();
        for (var face : Direction.values()) queue.add(new Step(at.relative(face), 0, null));
        // The walk stops once 1024 cells have been marked reached, counting wires and non-wire
        // cells alike. Steps still queued at that point are dropped, so a very large wire web
        // yields only part of its reach.
        while (!queue.isEmpty() && reached.size() < 1024) {
            var step = queue.removeFirst();
            if (!isLoaded(step.pos, cache)) continue;
            var state = this.view.state(step.pos);
            if (state.is(ElectricityContent.COPPER_WIRE.get())) {
                var color = state.getValue(CopperWireBlock.COLOR);
                // The colour check comes before marking the cell reached. A wire refused from one
                // neighbour's colour can still be entered later from a neighbour whose colour
                // connects.
                if (step.from != null && !CopperWireBlock.colorsConnect(step.from, color)) continue;
                if (!reached.add(step.pos.asLong())) continue;
                // The run's resistance adds this wire's per-block loss, capped.
                int tier = state.getValue(CopperWireBlock.GAUGE);
                var gauge = WireGauge.fromTier(tier);
                // The cap keeps the running sum from overflowing on long runs. A step arriving
                // with 999_990 onto a wire that adds 40 is stored as 1_000_000.
                var run = Math.min(1_000_000, step.resistance + gauge.resistanceMilliohmsPerBlock);
                wires.add(step.pos.immutable());
                tiers.add(tier);
                channels.add(color.getId());
                lengths.add(run);
                for (var face : Direction.values()) {
                    queue.addLast(new Step(step.pos.relative(face), run, color));
                }
                continue;
            }
            // Non-wire cells are marked reached too, so a block entity touching several wires
            // becomes a candidate only once. A block entity first reached straight from the
            // source, with no wire behind it, is marked here but never made a candidate. network()
            // covers it by asking the source's direct neighbours.
            if (!reached.add(step.pos.asLong())) continue;
            // Only block entities reached from a wire are asked later.
            if (step.from != null && state.hasBlockEntity()) candidates.add(step.pos.immutable());
        }
        // Index 0 is the source itself and the rest follow the wire order. A change beside the
        // source drops the reach even when no wire was found.
        var anchors = new long[wires.size() + 1];
        anchors[0] = at.asLong();
        for (int i = 0; i < wires.size(); i++) anchors[i + 1] = wires.get(i).asLong();
        // The linked map keeps insertion order, so chunks[i] and seen[i] below refer to the same
        // chunk.
        var chunks = cache.keySet().toLongArray();
        var seen = new boolean[chunks.length];
        for (int i = 0; i < chunks.length; i++) seen[i] = cache.get(chunks[i]);
        var limits = SourceNetwork.limits(at, wires, tiers.toIntArray(),
                channels.toIntArray(), lengths.toIntArray());
        return new Reach(at.asLong(), List.copyOf(wires), candidates.toArray(BlockPos[]::new),
                limits, anchors, chunks, seen);
    }

    /**
     * Whether a block may be read now. The chunk is recorded either way, so a reach
     * that depended on an unloaded chunk is walked again once it loads.
     */
    private boolean isLoaded(final BlockPos pos, final Long2BooleanLinkedOpenHashMap cache) {
        if (!this.view.inBounds(pos)) return false;
        var chunkX = SectionPos.blockToSectionCoord(pos.getX());
        var chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
        var loaded = this.view.chunkLoaded(chunkX, chunkZ);
        // The chunk is recorded even when unloaded, so chunkChanged on its load reaches this
        // reach.
        cache.put(ChunkPos.pack(chunkX, chunkZ), loaded);
        return loaded;
    }

    /** Forgets every reach anchored within {@code reach + 1} blocks (Manhattan distance) of {@code pos}. */
    @Override
    public void blocksChanged(final BlockPos pos, final int reach) {
        if (this.bySource.isEmpty()) return;
        // The loops cover a Manhattan diamond of radius reach + 1. For reach 0 that is the changed
        // block and its six neighbours, seven lookups in all.
        for (int dx = -reach - 1; dx <= reach + 1; dx++) {
        for (int dy = -reach - 1 + Math.abs(dx); dy <= reach + 1 - Math.abs(dx); dy++) {
        for (int dz = -reach - 1 + Math.abs(dx) + Math.abs(dy);
                dz <= reach + 1 - Math.abs(dx) - Math.abs(dy); dz++) {
            forgetAll(this.byAnchor.get(BlockPos.asLong(pos.getX() + dx, pos.getY() + dy,
                    pos.getZ() + dz)));
        }
        }
        }
    }

    /** Forgets every reach that read from the changed chunk. */
    @Override
    public void chunkChanged(final ChunkPos chunk) {
        forgetAll(this.byChunk.get(chunk.pack()));
    }

    /** Copies the list first, since forgetting removes entries from it. */
    private void forgetAll(final List<Reach> reaches) {
        // forget() unlinks from this very list, so iterating it directly would modify it mid-loop.
        if (reaches != null) List.copyOf(reaches).forEach(this::forget);
    }

    private void remember(final Reach reach) {
        this.bySource.put(reach.source, reach);
        for (long anchor : reach.anchors)
            this.byAnchor.computeIfAbsent(anchor, key -> new ArrayList<>(1)).add(reach);
        for (long chunk : reach.chunks)
            this.byChunk.computeIfAbsent(chunk, key -> new ArrayList<>(1)).add(reach);
    }

    /**
     * Removes the reach from every index it was filed in. The {@code forgotten} mark
     * makes a second call a no-op, and the source entry is only removed if it still
     * holds this reach.
     */
    private void forget(final Reach reach) {
        if (reach.forgotten) return;
        reach.forgotten = true;
        // Only this exact reach object is removed, so a newer reach already stored under the same
        // source survives.
        if (this.bySource.get(reach.source) == reach) this.bySource.remove(reach.source);
        for (long anchor : reach.anchors) unlink(this.byAnchor, anchor, reach);
        for (long chunk : reach.chunks) unlink(this.byChunk, chunk, reach);
    }

    private static void unlink(final Long2ObjectOpenHashMap<List<Reach>> index, final long key, final Reach reach) {
        var list = index.get(key);
        if (list == null) return;
        list.remove(reach);
        // Empty lists are removed so the indexes do not keep keys for positions and chunks no
        // reach uses.
        if (list.isEmpty()) index.remove(key);
    }
}
