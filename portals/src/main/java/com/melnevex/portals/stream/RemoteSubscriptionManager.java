/*
 * Keeps two kinds of chunk tickets in step with what viewers look at. Hold tickets follow the
 * ledger: onSubscribe replaces each dimension's labels, and canonical chunks that gain a first
 * holder or lose a last one get a HOLD_RADIUS ticket added or removed. Simulation tickets follow
 * doorway chunks and are counted per viewer, so only the first and last viewer add and remove the
 * SIMULATION_RADIUS ticket. Tickets for a level that is not loaded wait in pending sets until
 * beginTick finds the level. A ticket still pending when released is simply dropped.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.wrap.PlanetWrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Turns viewers' looks through doorways into held chunks and tickets. Every chunk someone holds is
 * kept loaded, and the far side of every viewed doorway is simulated: entities tick in the chunks
 * within two of the doorway's chunk and blocks in the ring at three, as if a player stood there.
 * Server thread only.
 */
public final class RemoteSubscriptionManager {
    /** A ticket of this radius makes its chunk full and loaded, and nothing around it. */
    static final int HOLD_RADIUS = 0;
    /** A ticket of this radius ticks entities within two chunks and blocks at three. */
    static final int SIMULATION_RADIUS = 4;

    /** Where held chunks get their tickets. */
    public interface TicketSink {
        void add(ServerLevel level, long chunk, int radius);

        void remove(ServerLevel level, long chunk, int radius);
    }

    /** Finds the live level of a dimension, or null when it is not loaded. */
    @FunctionalInterface
    public interface DimensionLookup {
        @Nullable ServerLevel level(SubscriptionLedger.ResourceKeyLike dimension);
    }

    /** The doorways whose far side is being simulated, by dimension and chunk. */
    public static final class SimulatedDoorways {
        /**
         * Counts how many viewer entries look through each simulated doorway chunk; a key is
         * present only while its count is at least 1.
         */
        private final Map<SimulationKey, Integer> viewers = new LinkedHashMap<>();

        /** The simulated doorway chunks. */
        public Set<SimulationKey> ticking() {
            // Returns a copy, so callers can iterate while viewers change.
            return Set.copyOf(viewers.keySet());
        }
    }

    /** A simulated doorway chunk. */
    public record SimulationKey(SubscriptionLedger.ResourceKeyLike dimension, long chunk) {
    }

    private final SubscriptionLedger ledger;
    private final TicketSink tickets;
    private final DimensionLookup levels;
    private final SimulatedDoorways simulated = new SimulatedDoorways();
    /** Each viewer's doorway chunks, by dimension. */
    private final Map<SubscriptionLedger.SubscriberKey, Map<SubscriptionLedger.ResourceKeyLike, Set<Long>>> doorways =
            new HashMap<>();
    /** Tickets that could not be placed because their level was not loaded: hold tickets, then simulation ones. */
    private final Set<SimulationKey> pendingHolds = new LinkedHashSet<>();
    /**
     * Keys in either pending set have no ticket placed yet. beginTick places them, and a release
     * that finds its key here only removes it.
     */
    private final Set<SimulationKey> pendingSimulations = new LinkedHashSet<>();

    public RemoteSubscriptionManager(SubscriptionLedger ledger, TicketSink tickets, DimensionLookup levels) {
        this.ledger = ledger;
        this.tickets = tickets;
        this.levels = levels;
    }

    public SubscriptionLedger ledger() {
        return ledger;
    }

    public SimulatedDoorways simulatedDoorways() {
        return simulated;
    }

    public static SubscriptionLedger.ResourceKeyLike keyOf(ResourceKey<Level> dimension) {
        // Uses the id's text form, so the same dimension always yields an equal key whether or not
        // its level is loaded.
        return new SubscriptionLedger.ResourceKeyLike(dimension.identifier().toString());
    }

    public static SubscriptionLedger.SubscriberKey playerKey(UUID player) {
        // Puts a fixed prefix before the UUID's string form, so one player always maps to an equal
        // key.
        return new SubscriptionLedger.SubscriberKey("player:" + player);
    }

    /** The live levels of a server. */
    public static DimensionLookup serverLevels(MinecraftServer server) {
        return dimension -> {
            // Text that is not a valid id gives null, so that dimension is treated like one whose
            // level is not loaded.
            Identifier id = Identifier.tryParse(dimension.value());
            return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        };
    }

    /** The wrap tiles of the planets among the levels. */
    public static SubscriptionLedger.Tiles planetTiles(DimensionLookup levels) {
        return dimension -> {
            ServerLevel level = levels.level(dimension);
            // A dimension with no loaded level gets no tile, so the ledger treats its labels as
            // their own canonical chunks.
            return level == null ? null : PlanetWrap.of(level);
        };
    }

    /** The chunk a doorway stands in: the chunk of its frame's origin. */
    public static long doorwayChunk(PortalFrame frame) {
        Vec3d origin = frame.origin();
        // Floors before the cast so negative coordinates go to the lower chunk. x = -0.5 floors to
        // -1, and -1 >> 4 is chunk -1, where a plain cast would give chunk 0.
        return ChunkPos.pack((int) Math.floor(origin.x()) >> 4, (int) Math.floor(origin.z()) >> 4);
    }

    /** Places tickets that waited for their level, now that it may be loaded. */
    public void beginTick() {
        retry(pendingHolds, HOLD_RADIUS);
        retry(pendingSimulations, SIMULATION_RADIUS);
    }

    private void retry(Set<SimulationKey> pending, int radius) {
        if (pending.isEmpty()) return;
        // Iterates a copy because placed keys are removed from the set inside the loop; keys whose
        // level is still missing stay for the next tick.
        for (SimulationKey key : List.copyOf(pending)) {
            ServerLevel level = levels.level(key.dimension());
            if (level != null) {
                tickets.add(level, key.chunk(), radius);
                pending.remove(key);
            }
        }
    }

    /**
     * A viewer now looks through these doorways (from {@code viewerDimension}, eye at
     * {@code camera}); everything it held before and no longer sees is released.
     */
    public void onSubscribe(SubscriptionLedger.SubscriberKey viewer, SubscriptionLedger.ResourceKeyLike viewerDimension,
            Vec3d camera, List<RemoteChunkPlanner.View> views) {
        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> wanted = new LinkedHashMap<>();
        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> doors = new LinkedHashMap<>();
        for (RemoteChunkPlanner.View view : views) {
            // Views into one dimension merge into one wanted set and one doorway set, so
            // overlapping plans hold each chunk once for this viewer.
            wanted.computeIfAbsent(view.dimension(), key -> new LinkedHashSet<>()).addAll(RemoteChunkPlanner.plan(view));
            doors.computeIfAbsent(view.dimension(), key -> new LinkedHashSet<>()).add(doorwayChunk(view.frame()));
        }
        // Includes the dimensions held before, so a dimension this viewer no longer looks into is
        // replaced with an empty set and fully released.
        Set<SubscriptionLedger.ResourceKeyLike> dimensions = new LinkedHashSet<>(ledger.dimensionsOf(viewer));
        dimensions.addAll(wanted.keySet());
        for (SubscriptionLedger.ResourceKeyLike dimension : dimensions) {
            apply(ledger.replace(viewer, dimension, wanted.getOrDefault(dimension, Set.of())));
        }
        // Doorway chunks are diffed separately from held chunks, so a doorway stays simulated only
        // while this viewer's latest views include it.
        setDoorways(viewer, doors);
    }

    /** A viewer is gone: everything it held and every doorway it looked through is released. */
    public void onViewerGone(SubscriptionLedger.SubscriberKey viewer) {
        apply(ledger.dropAll(viewer));
        // An empty map stops simulation for every doorway the viewer had and removes its entry.
        setDoorways(viewer, Map.of());
    }

    /** Releases every ticket and forgets every viewer. */
    public void onServerStopping() {
        // Stops every viewer's doorway simulations first, leaving the doorway map empty. The
        // ledger and both pending sets are then cleared.
        for (SubscriptionLedger.SubscriberKey viewer : List.copyOf(doorways.keySet())) {
            setDoorways(viewer, Map.of());
        }
        for (SubscriptionLedger.SubscriberKey viewer : new ArrayList<>(allSubscribers())) {
            apply(ledger.dropAll(viewer));
        }
        ledger.clear();
        pendingHolds.clear();
        pendingSimulations.clear();
    }

    private Set<SubscriptionLedger.SubscriberKey> allSubscribers() {
        // Returns a copy, so the doorway map may change while the caller iterates.
        return new HashSet<>(doorways.keySet());
    }

    /** The dimensions a viewer holds chunks in. */
    public Set<SubscriptionLedger.ResourceKeyLike> dimensionsOf(SubscriptionLedger.SubscriberKey viewer) {
        return ledger.dimensionsOf(viewer);
    }

    /** The chunks of the doorways a viewer looks out of in a dimension. */
    public Set<Long> doorwayChunksOf(SubscriptionLedger.SubscriberKey viewer, SubscriptionLedger.ResourceKeyLike dimension) {
        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> mine = doorways.get(viewer);
        Set<Long> chunks = mine == null ? null : mine.get(dimension);
        // These are the chunks as the views gave them, not canonicalised; the result is a copy.
        return chunks == null ? Set.of() : Set.copyOf(chunks);
    }

    private void apply(SubscriptionLedger.Changes changes) {
        // The ledger's lists run in step: index i of gained pairs with index i of
        // gainedDimensions, and each array holds one chunk.
        for (int i = 0; i < changes.gained.size(); i++) {
            SimulationKey key = new SimulationKey(changes.gainedDimensions.get(i), changes.gained.get(i)[0]);
            ServerLevel level = levels.level(key.dimension());
            if (level == null) {
                // With no loaded level, the hold ticket waits in pendingHolds for beginTick.
                pendingHolds.add(key);
            } else {
                tickets.add(level, key.chunk(), HOLD_RADIUS);
            }
        }
        for (int i = 0; i < changes.lost.size(); i++) {
            SimulationKey key = new SimulationKey(changes.lostDimensions.get(i), changes.lost.get(i)[0]);
            // A hold still pending was never placed, so removing it from the pending set is the
            // whole release.
            if (pendingHolds.remove(key)) continue;
            ServerLevel level = levels.level(key.dimension());
            if (level != null) tickets.remove(level, key.chunk(), HOLD_RADIUS);
        }
    }

    /** Replaces a viewer's doorways, starting and stopping the simulation of their far sides. */
    private void setDoorways(SubscriptionLedger.SubscriberKey viewer,
            Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> next) {
        // Diffs old against new per dimension: chunks that left stop being simulated and chunks
        // that arrived start. Chunks present in both keep their count.
        Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> before = doorways.getOrDefault(viewer, Map.of());
        for (Map.Entry<SubscriptionLedger.ResourceKeyLike, Set<Long>> entry : before.entrySet()) {
            for (long chunk : entry.getValue()) {
                if (!next.getOrDefault(entry.getKey(), Set.of()).contains(chunk)) {
                    // Keys use the canonical chunk, so views of aliases of one chunk on a wrapped
                    // plane share one simulation and one ticket.
                    unsimulate(new SimulationKey(entry.getKey(), canonical(entry.getKey(), chunk)));
                }
            }
        }
        for (Map.Entry<SubscriptionLedger.ResourceKeyLike, Set<Long>> entry : next.entrySet()) {
            for (long chunk : entry.getValue()) {
                if (!before.getOrDefault(entry.getKey(), Set.of()).contains(chunk)) {
                    simulate(new SimulationKey(entry.getKey(), canonical(entry.getKey(), chunk)));
                }
            }
        }
        if (next.isEmpty()) {
            doorways.remove(viewer);
        } else {
            // Stores a deep copy, so later changes to the caller's sets cannot alter what the next
            // diff compares against.
            Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> copy = new LinkedHashMap<>();
            next.forEach((dimension, chunks) -> copy.put(dimension, new LinkedHashSet<>(chunks)));
            doorways.put(viewer, copy);
        }
    }

    private long canonical(SubscriptionLedger.ResourceKeyLike dimension, long chunk) {
        return ledger.canonical(dimension, chunk);
    }

    private void simulate(SimulationKey key) {
        // Counts this viewer; only the first viewer of a key places the ticket.
        int viewers = simulated.viewers.merge(key, 1, Integer::sum);
        if (viewers > 1) return;
        ServerLevel level = levels.level(key.dimension());
        if (level == null) {
            pendingSimulations.add(key);
        } else {
            tickets.add(level, key.chunk(), SIMULATION_RADIUS);
        }
    }

    private void unsimulate(SimulationKey key) {
        Integer viewers = simulated.viewers.get(key);
        // A key that is not simulated is ignored, so an unmatched stop never drives a count below
        // 1.
        if (viewers == null) return;
        if (viewers > 1) {
            simulated.viewers.put(key, viewers - 1);
            return;
        }
        simulated.viewers.remove(key);
        // When the last viewer is gone, a still-pending ticket is just dropped; a placed one is
        // removed if its level is loaded.
        if (pendingSimulations.remove(key)) return;
        ServerLevel level = levels.level(key.dimension());
        if (level != null) tickets.remove(level, key.chunk(), SIMULATION_RADIUS);
    }
}
