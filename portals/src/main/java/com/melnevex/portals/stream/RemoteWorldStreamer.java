/*
 * Streams the blocks, entities, time and weather of other dimensions to players who look at them
 * through portals, by encoding vanilla clientbound packets into mod payloads. On each call to
 * tick, every viewer's requested portals are turned into planner views and handed to the
 * subscription manager. Forget packets and new chunk encodings then move the viewer's sent set
 * toward the chunks the ledger holds for it, followed by entity pairing, queued block deltas,
 * queued entity packets and ready notices, in that order. All of this draws from one budget that
 * exists only during tick, and work that does not fit stays queued for a later tick.
 * Package-private hooks let other code feed block changes and entity tracker packets in between
 * ticks. Anything that invalidates what a viewer was sent also revokes that viewer's ready
 * snapshot for the dimension.
 */
package com.melnevex.portals.stream;

import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.mixin.stream.StreamChunkMapAccess;
import com.melnevex.portals.mixin.stream.StreamTrackedEntityAccess;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemoteWorldEnvironmentPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;
import com.melnevex.portals.net.RemoteWorldReadyPayload;
import com.melnevex.portals.net.SeamlessHandoffPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapPackets;
import com.melnevex.portals.wrap.WrapTile;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.slf4j.Logger;

/**
 * Registers itself as the network's view sink in the constructor, so subscribe payloads reach
 * onViewSubscribe. All streaming state lives in this one instance and is torn down by
 * onServerStopping.
 */
public final class RemoteWorldStreamer implements PortalNetwork.ViewSink {
    /**
     * A requested source portal is used only while its center is within this many blocks of the
     * player's eye; the check compares squares, against 16384.
     */
    public static final double MAX_SOURCE_DISTANCE = 128.0;
    public static final int INITIAL_CHUNKS_PER_PLAYER_TICK = 8;
    /**
     * Number of chunks resent per refresh pass once a dimension is complete.
     */
    public static final int REFRESH_CHUNKS_PER_PLAYER_TICK = 1;
    /**
     * A refresh pass runs on every 20th refreshChunks call for a viewer, not every 20th server
     * tick.
     */
    public static final int FALLBACK_REFRESH_INTERVAL_TICKS = 20;
    /**
     * Packet count cap for the shared per-tick budget, passed with the three caps below to
     * RemoteStreamBudget.
     */
    public static final int MAX_PACKETS_PER_TICK = 512;

    /**
     * Byte cap for the per-tick budget: 8 MiB, which is 8,388,608 bytes.
     */
    public static final int MAX_ENCODED_BYTES_PER_TICK = 8 * 1024 * 1024;

    /**
     * Chunk cap for the per-tick budget, shared across all viewers.
     */
    public static final int MAX_CHUNKS_PER_TICK = 16;

    /**
     * Per-viewer chunk cap; also the number of new chunks streamChunks tries to send per dimension
     * per tick.
     */
    public static final int MAX_CHUNKS_PER_PLAYER_TICK = 8;
    /**
     * When pendingDeltas reaches this size, the oldest entry is evicted before a new one is added.
     */
    public static final int MAX_PENDING_DELTAS = 4096;
    /**
     * If a viewer's queued entity packets reach this count or the byte cap below, queueEntity
     * marks an entity reset for the dimension instead of queueing.
     */
    public static final int MAX_PENDING_ENTITY_PACKETS_PER_VIEWER = 2048;
    /**
     * Byte cap for one viewer's entity queue: 16 MiB, which is 16,777,216 bytes.
     */
    public static final int MAX_PENDING_ENTITY_BYTES_PER_VIEWER = 16 * 1024 * 1024;

    /**
     * Total views per viewer, direct and recursive, that reconcileViewer collects before it stops.
     */
    public static final int MAX_RECURSIVE_VIEWS = 8;
    /**
     * Nested views are produced only at depths 1 and 2; candidates deeper than this are skipped.
     */
    public static final int MAX_RECURSION_DEPTH = 2;
    /**
     * A nested portal must lie within this many blocks of the aperture it is seen through
     * (squared: 4096).
     */
    public static final double RECURSIVE_PORTAL_RADIUS = 64.0;
    private static final Logger LOGGER = LogUtils.getLogger();

    private final PortalNetwork network;
    /**
     * Insertion-ordered, so the rotation in tick gives a stable round-robin order of viewers.
     */
    private final Map<UUID, ViewerState> viewers = new LinkedHashMap<>();
    /**
     * Entities currently mirrored to at least one remote viewer, keyed by dimension and entity id.
     */
    private final Map<EntityKey, RemoteEntityTrack> entities = new HashMap<>();
    private MinecraftServer server;
    private PortalTicketSink ticketSink;
    private RemoteSubscriptionManager subscriptions;
    /**
     * Grows by one per logical message, so all fragments of one encoded packet share the same id.
     */
    private long nextMessageId;
    /**
     * Non-null only while tick runs; outside it, reserve and sendChunk do not limit anything.
     */
    private RemoteStreamBudget tickBudget;
    /**
     * Advanced once per tick to choose which viewer is served first.
     */
    private int viewerCursor;
    /**
     * FIFO of block deltas and visual events waiting to be sent; entries whose targets are not all
     * served go back to the head.
     */
    private final Deque<PendingDelta> pendingDeltas = new ArrayDeque<>();
    /**
     * Chunk encodings made this tick, keyed by dimension, label and connection type, so viewers
     * who need the same chunk share one encoding.
     */
    private final Map<EncodedKey, Encoded> encodedThisTick = new HashMap<>();
    private long chunksEncoded;
    private long chunkEncodesShared;
    /**
     * Number of visual entries currently in pendingDeltas; checked against MAX_PENDING_VISUALS.
     */
    private int pendingVisuals;
    private long visualsQueued;
    private long visualsDropped;
    private long entityPacketsRelayed;

    /**
     * Unlike deltas, a visual event that would exceed this cap is dropped itself instead of
     * evicting an older entry.
     */
    public static final int MAX_PENDING_VISUALS = 1024;

    public RemoteWorldStreamer(PortalNetwork network) {
        this.network = network;
        network.setViewSink(this);
    }

    @Override
    public void onViewSubscribe(ServerPlayer player, PortalViewSubscribePayload payload) {
        // A state is created for any new player. Revision -1 means the first payload with a
        // revision of 0 or more is accepted.
        if (player == null || player.hasDisconnected()) return;
        ViewerState state = viewers.computeIfAbsent(player.getUUID(), ignored -> new ViewerState());
        // accept rejects older revisions and rejects a same-revision payload that asks for
        // different portals or radius. For example, with revision 5, payload 4 is rejected, 6 is
        // accepted, and 5 is accepted only if the request is unchanged.
        if (!state.accept(payload.subscriptionRevision(), payload.portals(), payload.clampedRadiusChunks())) return;
        // Read before the assignment below, so it tells whether the accepted payload only repeats
        // the current revision.
        boolean sameRevision = state.revision == payload.subscriptionRevision();
        state.revision = payload.subscriptionRevision();
        state.requestedRadius = payload.clampedRadiusChunks();
        state.requestedPortals.clear();
        state.requestedPortals.addAll(payload.portals());
        // A new revision forces dimension descriptors to be resent and clears the complete and
        // ready markers. The sent sets and fingerprints are kept, so chunks already delivered are
        // not streamed again.
        if (!sameRevision) {
            state.complete.clear();
            state.ready.clear();
            state.descriptorsSent = false;
        }
    }

    public void tick(MinecraftServer server, PortalRegistry portals) {
        if (server == null || portals == null) return;
        // Rebuilds all state if this is a different server instance, or on the first call.
        ensureServer(server);
        subscriptions.beginTick();
        encodedThisTick.clear();
        // A fresh budget each tick; every send below draws from it until tickBudget is cleared at
        // the end.
        tickBudget = new RemoteStreamBudget(MAX_PACKETS_PER_TICK, MAX_ENCODED_BYTES_PER_TICK, MAX_CHUNKS_PER_TICK, MAX_CHUNKS_PER_PLAYER_TICK);
        Map<UUID, ServerPlayer> online = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) online.put(player.getUUID(), player);
        // Viewers who are no longer in the player list are logged out here, which also removes
        // them as entity watchers.
        for (UUID viewer : new ArrayList<>(viewers.keySet())) if (!online.containsKey(viewer)) onPlayerLogout(viewer);
        List<Map.Entry<UUID, ViewerState>> orderedViewers = new ArrayList<>(viewers.entrySet());
        // Rotates the viewer list left by cursor mod size. For example, with 3 viewers and cursor
        // 4, the shift is 1 and the second viewer goes first. When the shared budget runs out, the
        // players who miss out change from tick to tick.
        if (!orderedViewers.isEmpty()) Collections.rotate(orderedViewers, -Math.floorMod(viewerCursor++, orderedViewers.size()));
        for (Map.Entry<UUID, ViewerState> entry : orderedViewers) {
            ServerPlayer player = online.get(entry.getKey());
            if (player == null) continue;
            ViewerState state = entry.getValue();
            // Dimension descriptors go out once per revision, before any chunk for that revision.
            if (!state.descriptorsSent) {
                network.sendRemoteDimensions(player, RemoteDimensionDescriptorPayload.from(server, network.nextGeneration()));
                state.descriptorsSent = true;
            }
            reconcileViewer(player, state, portals);
            streamChunks(player, state);
            streamEnvironment(player);
        }
        // Entities come after chunks because they are streamed only for dimensions marked complete
        // in this pass. finishReady runs last, so it sees what is still queued after this tick's
        // sends.
        streamEntities(online);
        streamDeltas(online);
        drainEntityPackets(online);
        finishReady(online);
        tickBudget = null;
    }

    private void streamEnvironment(ServerPlayer player) {
        // Runs only on server ticks whose count is a multiple of 20. It sends each subscribed
        // dimension's game time and rain and thunder levels, sampled at partial tick 1.0.
        if (server.getTickCount() % 20 != 0) return;
        SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(player.getUUID());
        for (SubscriptionLedger.ResourceKeyLike dimensionId : subscriptions.dimensionsOf(viewer)) {
            ServerLevel level = server.getLevel(levelKey(dimensionId));
            if (level == null) continue;
            network.sendRemoteEnvironment(player, new RemoteWorldEnvironmentPayload(level.dimension(), level.getGameTime(), level.getRainLevel(1.0f), level.getThunderLevel(1.0f)));
        }
    }

    public void onPlayerLogout(ServerPlayer player) {
        if (player != null) onPlayerLogout(player.getUUID());
    }

    /**
     * Watchers are dropped without queueing remove packets, since the viewer's state is gone.
     */
    public void onPlayerLogout(UUID playerId) {
        viewers.remove(playerId);
        if (subscriptions != null) subscriptions.onViewerGone(RemoteSubscriptionManager.playerKey(playerId));
        for (RemoteEntityTrack tracked : entities.values()) tracked.watchers.remove(playerId);
        network.forgetViewer(playerId);
    }

    /**
     * Tears everything down, including the delta bridge. The next tick call then rebuilds it
     * through ensureServer.
     */
    public void onServerStopping() {
        if (subscriptions != null) subscriptions.onServerStopping();
        viewers.clear();
        entities.clear();
        pendingDeltas.clear();
        pendingVisuals = 0;
        encodedThisTick.clear();
        SeamlessChunkHandoff.clear();
        RemoteChunkDeltaBridge.uninstall(this);
        server = null;
        ticketSink = null;
        subscriptions = null;
        network.clearSessions();
    }

    public int viewerCount() { return viewers.size(); }

    /**
     * Gives the handoff the chunks already streamed to this player from the destination dimension.
     * The callback runs for each chunk that is adopted and starts debug tracking and the
     * chunk-sent event for it.
     */
    public SeamlessChunkHandoff.Capture beginHandoff(ServerPlayer player, ResourceKey<Level> destination) {
        ViewerState state = viewers.get(player.getUUID());
        Set<Long> held = state == null ? Set.of() : state.sent.getOrDefault(RemoteSubscriptionManager.keyOf(destination), Set.of());
        return SeamlessChunkHandoff.begin(player.connection.chunkSender, held, adopted -> {
            LevelChunk chunk = (LevelChunk) adopted;
            if (chunk.getLevel() instanceof ServerLevel level) {
                level.debugSynchronizers().startTrackingChunk(player, chunk.getPos());
                EventHooks.fireChunkSent(player, chunk, level);
            }
        });
    }

    public SeamlessHandoffPayload finishHandoff(SeamlessChunkHandoff.Capture capture, ServerPlayer player, int sequence,
            ResourceKey<Level> from, ResourceKey<Level> to, Identifier arrivalPortal,
            PortalRegistry portals, boolean moved) {
        // If the player did not actually move, the capture is abandoned and no handoff payload is
        // produced.
        if (!moved) { SeamlessChunkHandoff.abandon(capture); return null; }
        // A captured chunk is adopted only if the player's vanilla tracking view in the new
        // dimension contains it.
        Set<Long> adopted = SeamlessChunkHandoff.finish(capture,
                packedChunk -> player.getChunkTrackingView().contains(ChunkPos.getX(packedChunk), ChunkPos.getZ(packedChunk)));
        Set<Long> released = capture.releasedChunks();
        // With no viewer state or subscriptions, every released chunk is reported as dropped and
        // nothing is reported as kept.
        List<Long> kept = List.of(), dropped = List.copyOf(released);
        ViewerState state = viewers.get(player.getUUID());
        if (state != null && subscriptions != null) {
            SubscriptionLedger.ResourceKeyLike enteredKey = RemoteSubscriptionManager.keyOf(to);
            SubscriptionLedger.ResourceKeyLike leftKey = RemoteSubscriptionManager.keyOf(from);
            // Must run before the adopted chunks leave the sent set: deltaTargets only targets
            // labels still in sent, so queued deltas for these chunks are pinned to viewers now.
            targetQueuedDeltas(to, adopted);
            // Adopted chunks now belong to vanilla chunk tracking, so they are no longer
            // remote-sent and their fingerprints are dropped.
            Set<Long> sentEntered = state.sent.get(enteredKey);
            if (sentEntered != null) sentEntered.removeAll(adopted);
            for (long chunk : adopted) state.chunkFingerprints.remove(new ChunkKey(enteredKey, chunk));
            // Adds the portal the player arrived through and re-plans at once, so the ledger
            // already holds the departed dimension's chunks when the split below is computed.
            if (arrivalPortal != null && portals != null) {
                state.requestedPortals.add(arrivalPortal);
                reconcileViewer(player, state, portals);
            }
            Set<Long> wanted = subscriptions.ledger().heldBy(RemoteSubscriptionManager.playerKey(player.getUUID()), leftKey);
            // Released chunks that the ledger still wants for the departed dimension are kept and
            // recorded as sent, so streamChunks does not resend them. The rest are dropped.
            SeamlessChunkHandoff.Split split = SeamlessChunkHandoff.split(released, wanted);
            kept = split.kept(); dropped = split.dropped();
            state.sent.computeIfAbsent(leftKey, ignored -> new LinkedHashSet<>()).addAll(kept);
        }
        return new SeamlessHandoffPayload(sequence, from, to, longs(kept), longs(dropped), longs(adopted));
    }

    /**
     * Resolves targets now for queued deltas that have none yet and fall in the given chunks.
     * Labels are mapped to canonical chunks first, because deltas are queued by canonical
     * position.
     */
    private void targetQueuedDeltas(ResourceKey<Level> dimension, Set<Long> labels) {
        if (labels.isEmpty() || pendingDeltas.isEmpty()) return;
        ServerLevel level = server.getLevel(dimension);
        Set<Long> chunks = new HashSet<>();
        for (long label : labels) chunks.add(canonicalChunk(level, label));
        Map<UUID, ServerPlayer> online = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) online.put(player.getUUID(), player);
        for (PendingDelta delta : pendingDeltas) {
            if (delta.targets == null && delta.dimension.equals(dimension) && chunks.contains(delta.packedChunk))
                delta.targets = deltaTargets(delta.dimension, delta.packedChunk, online);
        }
    }

    /**
     * Unboxes in the collection's iteration order.
     */
    private static long[] longs(Collection<Long> values) { long[] result = new long[values.size()]; int index = 0; for (long value : values) result[index++] = value; return result; }

    private void ensureServer(MinecraftServer next) {
        // Returns early only when the same server is already set up. A different server first
        // tears down the old state.
        if (server == next && subscriptions != null) return;
        if (subscriptions != null) onServerStopping();
        server = next;
        ticketSink = new PortalTicketSink();
        RemoteSubscriptionManager.DimensionLookup levels = RemoteSubscriptionManager.serverLevels(next);
        // The ledger gets the planet tiles of the server's levels, and the manager gets the ticket
        // sink used to keep held chunks loaded.
        subscriptions = new RemoteSubscriptionManager(new SubscriptionLedger(RemoteSubscriptionManager.planetTiles(levels)), ticketSink, levels);
        RemoteChunkDeltaBridge.install(this);
    }

    /**
     * Turns the requested portal ids into planner views. The manager is then updated even if no
     * view survives the filter.
     */
    private void reconcileViewer(ServerPlayer player, ViewerState state, PortalRegistry portals) {
        List<RemoteChunkPlanner.View> valid = new ArrayList<>();
        Vec3d camera = new Vec3d(player.getX(), player.getEyeY(), player.getZ());
        double maxDistanceSquared = MAX_SOURCE_DISTANCE * MAX_SOURCE_DISTANCE;
        // Iterates in request order, so when the view cap is reached, portals requested earlier
        // win.
        for (Identifier portalId : state.requestedPortals) {
            PortalEndpoint source = portals.get(portalId).orElse(null);
            PortalEndpoint destination = portals.partnerOf(portalId).orElse(null);
            // A portal is skipped if either end is missing or closed, if the source is in another
            // dimension than the player, if the destination level is not loaded, or if the source
            // is beyond MAX_SOURCE_DISTANCE from the eye.
            if (source == null || destination == null || !source.open() || !destination.open()
                    || !source.dimension().equals(player.level().dimension()) || server.getLevel(destination.dimension()) == null
                    || source.center().subtract(camera).lengthSquared() > maxDistanceSquared) continue;
            // Direct views have depth 0; the last argument is the distance from the eye to the
            // source portal's center.
            valid.add(new RemoteChunkPlanner.View(portalId, RemoteSubscriptionManager.keyOf(destination.dimension()),
                    destination.frame(), 0, state.requestedRadius, source.center().subtract(camera).length()));
            addRecursiveViews(portals, destination, state.requestedRadius, valid);
            if (valid.size() >= MAX_RECURSIVE_VIEWS) break;
        }
        subscriptions.onSubscribe(RemoteSubscriptionManager.playerKey(player.getUUID()),
                RemoteSubscriptionManager.keyOf(player.level().dimension()), camera, valid);
    }

    /**
     * Breadth-first search outward from the destination of a direct view. It adds views for
     * portals visible within RECURSIVE_PORTAL_RADIUS of each aperture and stops once the shared
     * view list reaches MAX_RECURSIVE_VIEWS.
     */
    private void addRecursiveViews(PortalRegistry portals, PortalEndpoint firstDestination,
            int radiusChunks, List<RemoteChunkPlanner.View> views) {
        Set<Identifier> visited = new HashSet<>();
        // Seeding with the portals already in the list stops the same portal from being added
        // again through recursion.
        for (RemoteChunkPlanner.View view : views) visited.add(view.portalId());
        Deque<Candidate> queue = new ArrayDeque<>();
        queue.add(new Candidate(firstDestination, 1));
        double radiusSquared = RECURSIVE_PORTAL_RADIUS * RECURSIVE_PORTAL_RADIUS;
        while (!queue.isEmpty() && views.size() < MAX_RECURSIVE_VIEWS) {
            Candidate candidate = queue.removeFirst();
            // The first destination starts at depth 1, so portals near it become depth-1 views.
            // Their partners are queued at depth 2, and depth-3 candidates are dropped here.
            if (candidate.depth() > MAX_RECURSION_DEPTH) continue;
            for (PortalEndpoint nested : portals.in(candidate.aperture().dimension())) {
                // Excludes closed portals, the aperture itself, portals already visited and
                // portals too far from the aperture. visited.add runs as a test, so the id is
                // marked even if a later condition skips it.
                if (!nested.open() || nested.id().equals(candidate.aperture().id()) || !visited.add(nested.id())
                        || nested.center().subtract(candidate.aperture().center()).lengthSquared() > radiusSquared) continue;
                PortalEndpoint far = portals.partnerOf(nested.id()).orElse(null);
                if (far == null || !far.open() || server.getLevel(far.dimension()) == null) continue;
                // The distance stored for a nested view is measured from the aperture's center,
                // not from the player.
                views.add(new RemoteChunkPlanner.View(nested.id(), RemoteSubscriptionManager.keyOf(far.dimension()),
                        far.frame(), candidate.depth(), radiusChunks,
                        nested.center().subtract(candidate.aperture().center()).length()));
                if (views.size() >= MAX_RECURSIVE_VIEWS) break;
                queue.addLast(new Candidate(far, candidate.depth() + 1));
            }
        }
    }

    private record Candidate(PortalEndpoint aperture, int depth) {
    }

    void enqueueDelta(ServerLevel level, long packedChunk, Packet<? super ClientGamePacketListener> packet) {
        // Ignored until tick has bound a server, and ignored for levels of any other server.
        if (server == null || level.getServer() != server) return;
        if (pendingDeltas.size() >= MAX_PENDING_DELTAS) evictOldest();
        pendingDeltas.addLast(new PendingDelta(level.dimension(), packedChunk, packet, false));
    }

    void enqueueVisual(ServerLevel level, long packedChunk,
            Packet<? super ClientGamePacketListener> packet) {
        if (server == null || level.getServer() != server) return;
        // The visual cap is checked before the shared cap, so an over-cap visual is dropped rather
        // than evicting older work.
        if (pendingVisuals >= MAX_PENDING_VISUALS) { visualsDropped++; return; }
        if (pendingDeltas.size() >= MAX_PENDING_DELTAS) evictOldest();
        pendingDeltas.addLast(new PendingDelta(level.dimension(), packedChunk, packet, true));
        pendingVisuals++;
        visualsQueued++;
    }

    /**
     * True when vanilla already delivers this event to the player: same dimension and strictly
     * within the packet's vanilla range. Events with no known position return false and are
     * streamed remotely.
     */
    private static boolean vanillaSends(ServerPlayer player, PendingDelta delta) {
        if (!player.level().dimension().equals(delta.dimension)) return false;
        double[] at = RemoteWorldEvents.positionOf(delta.packet);
        if (at == null) return false;
        double range = RemoteWorldEvents.vanillaRange(delta.packet);
        return player.distanceToSqr(at[0], at[1], at[2]) < range * range;
    }

    private void evictOldest() {
        // Evicting a visual only counts as a drop. Evicting a block delta invalidates the chunk
        // for its targets, so the whole chunk is streamed again instead of the lost change.
        PendingDelta oldest = pendingDeltas.removeFirst();
        if (oldest.visual) { pendingVisuals--; visualsDropped++; }
        else invalidateDelta(oldest);
    }

    public long[] visualCounters() { return new long[] { visualsQueued, visualsDropped }; }

    /**
     * Answers from the ledger alone, whether or not the chunk has been sent to anyone yet.
     */
    boolean isObserved(ServerLevel level, long packedChunk) {
        if (subscriptions == null || level == null || level.getServer() != server) return false;
        return subscriptions.ledger().isHeld(RemoteSubscriptionManager.keyOf(level.dimension()), packedChunk);
    }

    private void streamDeltas(Map<UUID, ServerPlayer> online) {
        // Only entries present at the start are processed, so a delta put back at the head is not
        // retried within the same tick.
        int queued = pendingDeltas.size();
        for (int index = 0; index < queued; index++) {
            PendingDelta delta = pendingDeltas.removeFirst();
            // Targets are resolved lazily on first processing, against the sent sets at that
            // moment.
            if (delta.targets == null) delta.targets = deltaTargets(delta.dimension, delta.packedChunk, online);
            Iterator<DeltaTarget> iterator = delta.targets.iterator();
            while (iterator.hasNext()) {
                DeltaTarget target = iterator.next();
                ServerPlayer player = online.get(target.viewer());
                ViewerState state = viewers.get(target.viewer());
                // Targets whose viewer left are dropped. So are visuals vanilla already delivers,
                // and packets that fail to encode.
                if (player == null || state == null) { iterator.remove(); continue; }
                if (delta.visual && vanillaSends(player, delta)) { iterator.remove(); continue; }
                byte[] bytes = delta.encoded(target.label(), player);
                if (bytes == null) { iterator.remove(); continue; }
                // When the budget runs out, the delta goes back to the head with its remaining
                // targets and the whole pass stops, so later deltas never overtake it.
                if (!reserve(player, bytes.length, false)) { pendingDeltas.addFirst(delta); return; }
                sendEncoded(player, delta.dimension, state.revision, bytes);
                iterator.remove();
            }
            // Reached only when every target was served or dropped. Only then does a visual entry
            // stop counting toward the visual cap.
            if (!delta.targets.isEmpty()) { pendingDeltas.addFirst(delta); return; }
            if (delta.visual) pendingVisuals--;
        }
    }

    /**
     * Makes each target resend the whole chunk. The label leaves the sent set, so streamChunks
     * sends it again, and the dimension loses its complete and ready markers, with the ready
     * snapshot revoked.
     */
    private void invalidateDelta(PendingDelta delta) {
        Map<UUID, ServerPlayer> online = new HashMap<>();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) online.put(player.getUUID(), player);
        }
        // Uses the pinned targets if they were resolved; otherwise they are computed now against
        // the current online players.
        Set<DeltaTarget> targets = delta.targets == null
                ? deltaTargets(delta.dimension, delta.packedChunk, online)
                : delta.targets;
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(delta.dimension);
        for (DeltaTarget target : targets) {
            ViewerState state = viewers.get(target.viewer());
            if (state == null) continue;
            state.sent.computeIfAbsent(dimensionId, ignored -> new LinkedHashSet<>()).remove(target.label());
            state.complete.remove(dimensionId);
            state.ready.remove(dimensionId);
            network.revokeRemoteSnapshot(target.viewer(), delta.dimension.identifier(), state.revision);
        }
    }

    /**
     * A viewer is targeted for each ledger holding it has on this chunk whose label was already
     * sent to it. One canonical chunk can yield several targets for one viewer when several labels
     * map to it.
     */
    private LinkedHashSet<DeltaTarget> deltaTargets(ResourceKey<Level> dimension, long packedChunk,
            Map<UUID, ServerPlayer> online) {
        LinkedHashSet<DeltaTarget> result = new LinkedHashSet<>();
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(dimension);
        List<SubscriptionLedger.Holding> holdings = subscriptions.ledger().holdings(dimensionId, packedChunk);
        // With no holdings, no viewer is scanned.
        if (holdings.isEmpty()) return result;
        for (UUID viewerId : viewers.keySet()) {
            ViewerState state = viewers.get(viewerId);
            if (!online.containsKey(viewerId) || state == null) continue;
            SubscriptionLedger.SubscriberKey subscriber = RemoteSubscriptionManager.playerKey(viewerId);
            Set<Long> sent = state.sent.getOrDefault(dimensionId, Set.of());
            for (SubscriptionLedger.Holding holding : holdings) {
                if (holding.subscriber().equals(subscriber) && sent.contains(holding.label()))
                    result.add(new DeltaTarget(viewerId, holding.label()));
            }
        }
        return result;
    }

    /**
     * Moves this viewer's sent chunks toward the ledger's holdings, one dimension at a time.
     */
    private void streamChunks(ServerPlayer player, ViewerState state) {
        SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(player.getUUID());
        Set<SubscriptionLedger.ResourceKeyLike> dimensions = new LinkedHashSet<>(subscriptions.dimensionsOf(viewer));
        // Dimensions that still have sent chunks but no subscription are included, so their chunks
        // get forget packets.
        dimensions.addAll(state.sent.keySet());
        for (SubscriptionLedger.ResourceKeyLike dimensionId : dimensions) {
            ResourceKey<Level> dimension = levelKey(dimensionId);
            ServerLevel level = server.getLevel(dimension);
            Set<Long> desired = subscriptions.ledger().heldBy(viewer, dimensionId);
            Set<Long> sent = state.sent.computeIfAbsent(dimensionId, ignored -> new LinkedHashSet<>());
            for (long removed : difference(sent, desired)) {
                // A chunk leaves the sent set only if its forget packet fit the budget; otherwise
                // it is retried next tick.
                if (sendVanilla(player, dimension, state.revision,
                        new ClientboundForgetLevelChunkPacket(ChunkPos.unpack(removed)))) {
                    sent.remove(removed);
                    state.chunkFingerprints.remove(new ChunkKey(dimensionId, removed));
                }
            }
            // With nothing desired, the dimension's entry is removed once every forget went out,
            // and any ready snapshot is revoked.
            if (desired.isEmpty()) {
                if (sent.isEmpty()) state.sent.remove(dimensionId);
                state.complete.remove(dimensionId);
                invalidateReady(player.getUUID(), state, dimensionId);
                continue;
            }
            if (level == null) continue;
            int allowance = MAX_CHUNKS_PER_PLAYER_TICK;
            // Asks for four times the allowance, up to 32 candidates, nearest first, because
            // sendChunk can refuse a chunk that is not loaded or over budget, and the next
            // candidate can take its place.
            List<Long> next = StreamOrder.nearestFirst(desired, sent, subscriptions.doorwayChunksOf(viewer, dimensionId), allowance * 4);
            for (long packed : next) {
                if (allowance == 0) break;
                if (sendChunk(player, level, state, packed, true)) { sent.add(packed); allowance--; }
            }
            // Completeness is checked after this tick's sends. A dimension becomes complete the
            // tick its last chunk goes out, and refresh begins on that same call.
            if (sent.containsAll(desired)) { state.complete.add(dimensionId); refreshChunks(player, level, state, desired); }
            else { state.complete.remove(dimensionId); invalidateReady(player.getUUID(), state, dimensionId); }
        }
    }

    private void invalidateReady(UUID viewerId, ViewerState state, SubscriptionLedger.ResourceKeyLike dimensionId) {
        // Revokes only if a ready notice had actually been given.
        if (!state.ready.remove(dimensionId)) return;
        network.revokeRemoteSnapshot(viewerId, levelKey(dimensionId).identifier(), state.revision);
    }

    private void finishReady(Map<UUID, ServerPlayer> online) {
        for (Map.Entry<UUID, ViewerState> entry : viewers.entrySet()) {
            ServerPlayer player = online.get(entry.getKey());
            if (player == null) continue;
            ViewerState state = entry.getValue();
            for (SubscriptionLedger.ResourceKeyLike dimensionId : state.complete) {
                // A complete dimension is announced ready only when nothing for it is still
                // pending for this viewer: no block delta, no queued entity packet, and no tracked
                // entity in a held chunk still unpaired. Otherwise the check repeats next tick.
                if (state.ready.contains(dimensionId) || hasPendingDelta(entry.getKey(), dimensionId)
                        || hasPendingEntityPacket(state, dimensionId)
                        || !entitySnapshotComplete(entry.getKey(), dimensionId)) continue;
                state.ready.add(dimensionId);
                ResourceKey<Level> dimension = levelKey(dimensionId);
                network.sendRemoteReady(player, new RemoteWorldReadyPayload(dimension, state.revision));
                // The notice and the snapshot mark carry the revision current at this moment.
                network.markRemoteSnapshotSent(player.getUUID(), dimension.identifier(), state.revision);
            }
        }
    }

    private boolean hasPendingDelta(UUID viewerId, SubscriptionLedger.ResourceKeyLike dimension) {
        ResourceKey<Level> key = levelKey(dimension);
        for (PendingDelta delta : pendingDeltas) {
            // Visuals never delay readiness. Untargeted deltas in the dimension count for every
            // viewer, because their targets are not yet known.
            if (!delta.visual && delta.dimension.equals(key) && (delta.targets == null
                    || delta.targets.stream().anyMatch(target -> target.viewer().equals(viewerId))))
                return true;
        }
        return false;
    }

    private static boolean hasPendingEntityPacket(ViewerState state,
            SubscriptionLedger.ResourceKeyLike dimension) {
        ResourceKey<Level> key = levelKey(dimension);
        return state.entityPackets.stream().anyMatch(packet -> packet.dimension.equals(key));
    }

    /**
     * False while any entity already in the track map, alive and in a chunk this viewer holds,
     * lacks the viewer as a watcher. Entities not yet tracked are not considered.
     */
    private boolean entitySnapshotComplete(UUID viewerId, SubscriptionLedger.ResourceKeyLike dimension) {
        ViewerState state = viewers.get(viewerId);
        if (state == null) return false;
        SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(viewerId);
        Set<Long> chunks = subscriptions.ledger().heldBy(viewer, dimension);
        ResourceKey<Level> key = levelKey(dimension);
        // Entities in the viewer's own dimension are left to vanilla entity tracking.
        ServerPlayer player = server.getPlayerList().getPlayer(viewerId);
        if (player != null && player.level().dimension().equals(key)) return true;
        for (RemoteEntityTrack track : entities.values()) {
            if (track.level.dimension().equals(key) && chunks.contains(track.entity.chunkPosition().pack())
                    && !track.entity.isRemoved() && !track.watchers.containsKey(viewerId)) return false;
        }
        return true;
    }

    private void refreshChunks(ServerPlayer player, ServerLevel level, ViewerState state, Set<Long> desired) {
        if (desired.isEmpty()) return;
        // refreshTicks is shared by all of a viewer's complete dimensions. With two complete
        // dimensions it advances by two per tick, so passes come about every 10 ticks.
        if (++state.refreshTicks % FALLBACK_REFRESH_INTERVAL_TICKS != 0) return;
        List<Long> ordered = new ArrayList<>(desired);
        // Round-robin over the desired set. For example, with 50 desired chunks and cursor 53,
        // index 3 is refreshed.
        int cursor = Math.floorMod(state.refreshCursor++, ordered.size());
        for (int count = 0; count < Math.min(REFRESH_CHUNKS_PER_PLAYER_TICK, ordered.size()); count++)
            sendChunk(player, level, state, ordered.get((cursor + count) % ordered.size()), false);
    }

    /**
     * Returns true when the chunk was sent, or when it was a refresh whose contents were
     * unchanged. It returns false when the scan or byte budget refused it, the chunk was not
     * loaded, or encoding failed, which leaves the caller free to retry.
     */
    private boolean sendChunk(ServerPlayer player, ServerLevel level, ViewerState state,
            long packed, boolean initial) {
        if (tickBudget != null && !tickBudget.tryScanChunk(player.getUUID())) return false;
        // On wrapped planets the label names a repeated copy; the data comes from the canonical
        // chunk.
        long canonical = canonicalChunk(level, packed);
        ChunkPos.unpack(canonical);
        Encoded encoded = encodedChunk(player, level, canonical, packed);
        if (encoded == null) return false;
        ChunkKey key = new ChunkKey(RemoteSubscriptionManager.keyOf(level.dimension()), packed);
        Long previous = state.chunkFingerprints.get(key);
        // Refreshes send only when the fingerprint changed since the last send of this label.
        // Initial sends go out regardless.
        if (!initial && previous != null && previous.longValue() == encoded.fingerprint()) return true;
        // Chunk bytes reserve with the chunk flag, so they also count against the chunk caps.
        if (!reserve(player, encoded.bytes().length, true)) return false;
        sendEncoded(player, level.dimension(), state.revision, encoded.bytes());
        state.chunkFingerprints.put(key, encoded.fingerprint());
        return true;
    }

    private Encoded encodedChunk(ServerPlayer player, ServerLevel level, long canonical, long label) {
        // The connection type is part of the cache key because the encoding is made for it.
        ConnectionType connection = player.connection.getConnectionType();
        // Keyed by the label, not the canonical chunk, since the packet is shifted to the label's
        // position before encoding.
        EncodedKey key = new EncodedKey(level.dimension(), label, connection);
        Encoded cached = encodedThisTick.get(key);
        if (cached != null) { chunkEncodesShared++; return cached; }
        ChunkPos pos = ChunkPos.unpack(canonical);
        // Passing false only reads an already loaded chunk and does not load or generate one. An
        // unloaded chunk gives null and is tried again on a later tick.
        LevelChunk chunk = level.getChunkSource().getChunk(pos.x(), pos.z(), false);
        if (chunk == null) return null;
        Packet<? super ClientGamePacketListener> packet = relabel(new ClientboundLevelChunkWithLightPacket(
                chunk, level.getChunkSource().getLightEngine(), null, null), canonical, label);
        byte[] bytes;
        try {
            bytes = RemoteWorldPacketPayload.encodeVanilla(packet, player.registryAccess(), connection);
        } catch (RuntimeException exception) {
            // Failures are logged only at debug level, and the chunk stays unsent.
            LOGGER.debug("Unable to encode remote chunk {} in {}", pos, level.dimension().identifier(), exception);
            return null;
        }
        Encoded encoded = new Encoded(bytes, StreamOrder.fingerprint(bytes));
        encodedThisTick.put(key, encoded);
        chunksEncoded++;
        return encoded;
    }

    public long[] encodeCounters() { return new long[] { chunksEncoded, chunkEncodesShared }; }

    private void streamEntities(Map<UUID, ServerPlayer> online) {
        Map<EntityKey, Map<UUID, ServerPlayer>> wanted = new HashMap<>();
        for (Map.Entry<UUID, ViewerState> viewerEntry : viewers.entrySet()) {
            ServerPlayer player = online.get(viewerEntry.getKey());
            if (player == null) continue;
            // The player's own dimension is covered by vanilla tracking, so queued packets for it
            // are dropped first.
            discardActiveEntityPackets(player, viewerEntry.getValue());
            SubscriptionLedger.SubscriberKey viewer = RemoteSubscriptionManager.playerKey(player.getUUID());
            for (SubscriptionLedger.ResourceKeyLike dimensionId : subscriptions.dimensionsOf(viewer)) {
                // Skips the viewer's own dimension for the same reason.
                if (dimensionId.equals(RemoteSubscriptionManager.keyOf(player.level().dimension()))) continue;
                ServerLevel level = server.getLevel(levelKey(dimensionId));
                if (level == null) continue;
                Set<Long> chunks = subscriptions.ledger().heldBy(viewer, dimensionId);
                // Entities are streamed only once the dimension's chunk snapshot is complete.
                if (!viewerEntry.getValue().complete.contains(dimensionId))
                    continue;
                UUID self = player.getUUID();
                for (long chunk : chunks) {
                    // Only canonical chunks are scanned, so an entity on a wrapped planet is not
                    // paired once per repeated label.
                    if (canonicalChunk(level, chunk) != chunk) continue;
                    forEntitiesIn(level, chunk, nearby -> {
                        // The viewer itself and entities without a vanilla tracker are never
                        // mirrored.
                        if (!nearby.isRemoved() && !nearby.getUUID().equals(self)
                                && vanillaTracker(level, nearby) != null)
                            wanted.computeIfAbsent(
                                    new EntityKey(level.dimension(), nearby.getId()),
                                    ignored -> new LinkedHashMap<>()).put(self, player);
                    });
                }
            }
        }
        Iterator<Map.Entry<EntityKey, RemoteEntityTrack>> it = entities.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<EntityKey, RemoteEntityTrack> entry = it.next();
            // Existing tracks take their new watcher set out of wanted, so only new entities
            // remain in it afterwards.
            Map<UUID, ServerPlayer> watchers = wanted.remove(entry.getKey());
            if (watchers == null) {
                // A track no longer wanted by anyone is removed only once every remove packet was
                // queued; otherwise it stays and is retried next tick.
                if (entry.getValue().removeAll()) it.remove();
            } else
                entry.getValue().updateWatchers(watchers);
        }
        for (Map.Entry<EntityKey, Map<UUID, ServerPlayer>> entry : wanted.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey().dimension());
            Entity entity = level == null ? null : level.getEntity(entry.getKey().entityId());
            // An entity that vanished between the scan and now is skipped.
            if (entity == null) continue;
            RemoteEntityTrack track = new RemoteEntityTrack(level, entity);
            entities.put(entry.getKey(), track);
            track.updateWatchers(entry.getValue());
        }
        processEntityResets();
    }

    // The vanilla tracker of this entity, or null when the chunk map does not track it.
    static ServerEntity vanillaTracker(ServerLevel level, Entity entity) {
        // The identity check makes sure the tracked entry belongs to this very entity object, not
        // just one with the same id.
        Object tracked = ((StreamChunkMapAccess) level.getChunkSource().chunkMap)
                .melnevex$entityMap().get(entity.getId());
        if (tracked instanceof StreamTrackedEntityAccess access && access.melnevex$entity() == entity)
            return access.melnevex$serverEntity();
        return null;
    }

    // Mirrors a packet sent by the entity's vanilla tracker to its remote watchers.
    void relayTrackerPacket(ServerLevel level, ServerEntity tracker, Entity entity,
            Packet<? super ClientGamePacketListener> packet) {
        // Only packets from the entity's current vanilla tracker are mirrored. The track must hold
        // this exact entity and have watchers.
        if (server == null || entities.isEmpty() || level.getServer() != server) return;
        RemoteEntityTrack track = entities.get(new EntityKey(level.dimension(), entity.getId()));
        if (track == null || track.entity != entity || track.watchers.isEmpty()
                || vanillaTracker(level, entity) != tracker) return;
        track.broadcast(packet, ignored -> true);
        // Counts relayed calls, not the packets queued for each watcher.
        entityPacketsRelayed++;
    }

    // Visits the entities whose chunk position is exactly the given chunk.
    static void forEntitiesIn(ServerLevel level, long packedChunk, Consumer<Entity> action) {
        // Block bounds of the chunk column. For example, chunk (2, -1) spans x 32 to 48 and z -16
        // to 0 across the level's full height.
        int minX = ChunkPos.getX(packedChunk) << 4, minZ = ChunkPos.getZ(packedChunk) << 4;
        AABB column = new AABB(minX, level.getMinY(), minZ, minX + 16, level.getMaxY() + 1, minZ + 16);
        level.getEntities().get(column, entity -> {
            // The box query can return entities from neighboring chunks that overlap the column;
            // only those whose own chunk matches are visited.
            if (entity.chunkPosition().pack() == packedChunk) action.accept(entity);
        });
    }

    private void discardActiveEntityPackets(ServerPlayer player, ViewerState state) {
        ResourceKey<Level> activeDimension = player.level().dimension();
        Iterator<PendingEntityPacket> iterator = state.entityPackets.iterator();
        while (iterator.hasNext()) {
            PendingEntityPacket packet = iterator.next();
            if (packet.dimension.equals(activeDimension)) {
                // entityPacketBytes must shrink with every removal so the byte cap stays accurate.
                state.entityPacketBytes -= packet.bytes.length;
                iterator.remove();
            }
        }
        // Resets for the dimension the player is now in are dropped as well.
        state.entityResets.remove(RemoteSubscriptionManager.keyOf(activeDimension));
    }

    /**
     * Encodes the packet at once for the viewer's current connection and queues it with the given
     * revision. It returns false and marks an entity reset for the dimension if encoding fails or
     * a per-viewer cap would be exceeded.
     */
    private boolean queueEntity(ServerPlayer player, ResourceKey<Level> dimension, int revision,
            Packet<? super ClientGamePacketListener> packet) {
        ViewerState state = viewers.get(player.getUUID());
        if (state == null) return false;
        byte[] bytes;
        try {
            bytes = RemoteWorldPacketPayload.encodeVanilla(packet, player.registryAccess(),
                    player.connection.getConnectionType());
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to encode remote entity packet {} for {}", packet.type(),
                    player.getGameProfile().name(), exception);
            markEntityReset(player.getUUID(), state, dimension);
            return false;
        }
        if (state.entityPackets.size() >= MAX_PENDING_ENTITY_PACKETS_PER_VIEWER
                || state.entityPacketBytes + bytes.length > MAX_PENDING_ENTITY_BYTES_PER_VIEWER) {
            markEntityReset(player.getUUID(), state, dimension); return false;
        }
        state.entityPackets.addLast(new PendingEntityPacket(dimension, revision, bytes));
        state.entityPacketBytes += bytes.length; return true;
    }

    /**
     * Drops everything queued for this dimension for the viewer and schedules a reset.
     * processEntityResets then removes the viewer from every track in the dimension and sends one
     * remove packet, so pairing starts over on the next tick.
     */
    private void markEntityReset(UUID viewerId, ViewerState state, ResourceKey<Level> dimension) {
        Iterator<PendingEntityPacket> iterator = state.entityPackets.iterator();
        while (iterator.hasNext()) {
            PendingEntityPacket queued = iterator.next();
            if (queued.dimension.equals(dimension)) { state.entityPacketBytes -= queued.bytes.length; iterator.remove(); }
        }
        SubscriptionLedger.ResourceKeyLike dimensionId = RemoteSubscriptionManager.keyOf(dimension);
        state.entityResets.add(dimensionId);
        state.ready.remove(dimensionId);
        // Withdraw any snapshot already reported as ready for this dimension.
        network.revokeRemoteSnapshot(viewerId, dimension.identifier(), state.revision);
    }

    private void processEntityResets() {
        for (Map.Entry<UUID, ViewerState> viewer : viewers.entrySet()) {
            ViewerState state = viewer.getValue();
            // Iterates a copy, because queueEntity below can call markEntityReset and add to this
            // set.
            for (SubscriptionLedger.ResourceKeyLike dimensionId : new ArrayList<>(state.entityResets)) {
                ResourceKey<Level> dimension = levelKey(dimensionId);
                List<Integer> ids = new ArrayList<>();
                for (RemoteEntityTrack track : entities.values())
                    if (track.level.dimension().equals(dimension) && track.watchers.remove(viewer.getKey()) != null)
                        ids.add(track.entity.getId());
                ServerPlayer player = server.getPlayerList().getPlayer(viewer.getKey());
                if (player != null && !ids.isEmpty()) {
                    int[] rawIds = ids.stream().mapToInt(Integer::intValue).toArray();
                    queueEntity(player, dimension, state.revision, new ClientboundRemoveEntitiesPacket(rawIds));
                }
                state.entityResets.remove(dimensionId);
            }
        }
    }

    private void drainEntityPackets(Map<UUID, ServerPlayer> online) {
        for (Map.Entry<UUID, ViewerState> viewer : viewers.entrySet()) {
            ServerPlayer player = online.get(viewer.getKey());
            if (player == null) continue;
            ViewerState state = viewer.getValue();
            // Sends in FIFO order until the budget refuses one; the rest wait in order for the
            // next tick.
            while (!state.entityPackets.isEmpty()) {
                PendingEntityPacket packet = state.entityPackets.peekFirst();
                if (!reserve(player, packet.bytes.length, false)) break;
                sendEncoded(player, packet.dimension, packet.revision, packet.bytes);
                state.entityPackets.removeFirst(); state.entityPacketBytes -= packet.bytes.length;
            }
        }
    }

    /**
     * Returns false if the packet does not fit the budget or fails to encode. Callers then keep
     * their state and retry.
     */
    private boolean sendVanilla(ServerPlayer player, ResourceKey<Level> dimension,
            int revision, Packet<? super ClientGamePacketListener> packet) {
        try {
            byte[] bytes = RemoteWorldPacketPayload.encodeVanilla(packet, player.registryAccess(),
                    player.connection.getConnectionType());
            if (!reserve(player, bytes.length, false)) return false;
            sendEncoded(player, dimension, revision, bytes);
            return true;
        } catch (RuntimeException exception) {
            LOGGER.debug("Unable to encode remote packet {} for {}", packet.type(),
                    player.getGameProfile().name(), exception);
            return false;
        }
    }

    private void sendEncoded(ServerPlayer player, ResourceKey<Level> dimension, int revision, byte[] bytes) {
        long messageId = nextMessageId++;
        // Splits one encoded packet into fragments under a single message id.
        for (RemoteWorldPacketPayload fragment : RemoteWorldPacketPayload.fragment(dimension, revision, messageId, bytes))
            network.sendRemotePacket(player, fragment);
    }

    private boolean reserve(ServerPlayer player, int bytes, boolean chunk) {
        // Outside a tick, every reservation succeeds.
        return tickBudget == null || tickBudget.tryReserve(player.getUUID(), bytes, chunk);
    }

    static long canonicalChunk(ServerLevel level, long packed) {
        // Levels with a planet wrap map a label to the chunk actually stored. For other levels the
        // label is already canonical.
        WrapTile tile = level == null ? null : PlanetWrap.of(level);
        return tile == null ? packed : tile.chunk(packed);
    }

    static Packet<? super ClientGamePacketListener> relabel(
            Packet<? super ClientGamePacketListener> packet, long canonical, long label) {
        // Shifts the packet by the offset from canonical to label. For example, canonical chunk
        // (0, 0) with label (64, 0) gives dx 64 and dz 0.
        if (canonical == label) return packet;
        int dx = ChunkPos.getX(label) - ChunkPos.getX(canonical);
        int dz = ChunkPos.getZ(label) - ChunkPos.getZ(canonical);
        if (RemoteWorldEvents.visual(packet))
            return (Packet<? super ClientGamePacketListener>) RemoteWorldEvents.shift(packet, dx, dz);
        return (Packet<? super ClientGamePacketListener>) WrapPackets.shift(packet, dx, dz);
    }

    void relayEntityPacket(ServerLevel level, Entity entity, Packet<? super ClientGamePacketListener> packet,
            Predicate<ServerPlayer> filter) {
        // Like relayTrackerPacket, but without checking the vanilla tracker, and it can limit the
        // watchers with a filter; a null filter means all watchers.
        if (server == null || level.getServer() != server || entities.isEmpty()) return;
        RemoteEntityTrack track = entities.get(new EntityKey(level.dimension(), entity.getId()));
        if (track == null || track.entity != entity || track.watchers.isEmpty()) return;
        track.broadcast(packet, filter == null ? ignored -> true : filter);
        entityPacketsRelayed++;
    }

    List<RemoteChunkDeltaBridge.Holder> holdersOf(ServerLevel level, long packedChunk) {
        if (server == null || subscriptions == null || level.getServer() != server) return List.of();
        Map<UUID, ServerPlayer> online = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) online.put(player.getUUID(), player);
        List<RemoteChunkDeltaBridge.Holder> holders = new ArrayList<>();
        // The chunk is canonicalized first, matching how deltas are keyed.
        for (DeltaTarget target : deltaTargets(level.dimension(), canonicalChunk(level, packedChunk), online))
            holders.add(new RemoteChunkDeltaBridge.Holder(target.viewer(), target.label()));
        return List.copyOf(holders);
    }

    boolean isWatching(ServerLevel level, Entity entity, UUID viewer) {
        RemoteEntityTrack track = entities.get(new EntityKey(level.dimension(), entity.getId()));
        return track != null && track.entity == entity && track.watchers.containsKey(viewer);
    }

    public long entityPacketsRelayed() { return entityPacketsRelayed; }

    private static Set<Long> difference(Set<Long> first, Set<Long> second) {
        Set<Long> result = new HashSet<>(first);
        result.removeAll(second);
        return result;
    }

    private static ResourceKey<Level> levelKey(SubscriptionLedger.ResourceKeyLike dimension) {
        // Throws if a stored key no longer parses as an identifier.
        Identifier id = Identifier.tryParse(dimension.value());
        if (id == null) throw new IllegalArgumentException("invalid stored dimension key " + dimension);
        return ResourceKey.create(Registries.DIMENSION, id);
    }

    private record EntityKey(ResourceKey<Level> dimension, int entityId) {
    }

    /**
     * An entity mirrored to remote viewers. A viewer joins watchers only after all its pairing
     * packets were queued, and leaves after its remove packet was queued or once vanilla covers
     * it.
     */
    private final class RemoteEntityTrack {
        private final ServerLevel level;
        private final Entity entity;
        private final Map<UUID, ServerPlayer> watchers = new LinkedHashMap<>();

        private RemoteEntityTrack(ServerLevel level, Entity entity) { this.level = level; this.entity = entity; }

        /**
         * Brings watchers to the given set, sending removes for viewers that leave and pairing
         * packets for viewers that join.
         */
        private void updateWatchers(Map<UUID, ServerPlayer> next) {
            for (UUID removed : new ArrayList<>(watchers.keySet()))
                if (!next.containsKey(removed)) {
                    ServerPlayer player = watchers.get(removed);
                    ViewerState state = viewers.get(removed);
                    // A leaving viewer is dropped at once if its state is gone or it now stands in
                    // this entity's dimension. Otherwise it is dropped only when its remove packet
                    // was queued, and is retried next tick if not.
                    if (state == null || player.level().dimension().equals(level.dimension())
                            || queueEntity(player, level.dimension(), state.revision,
                                    new ClientboundRemoveEntitiesPacket(entity.getId())))
                        watchers.remove(removed);
                }
            for (Map.Entry<UUID, ServerPlayer> added : next.entrySet())
                if (!watchers.containsKey(added.getKey())) {
                    ViewerState state = viewers.get(added.getKey());
                    ServerEntity tracker = vanillaTracker(level, entity);
                    // Without a vanilla tracker there is nothing to pair with, so the viewer is
                    // retried on a later tick.
                    if (state == null || tracker == null) continue;
                    int revision = state.revision;
                    List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
                    // Collect the pairing packets vanilla sends to a new watcher.
                    tracker.sendPairingData(added.getValue(), packets::add);
                    boolean allSent = true;
                    for (Packet<? super ClientGamePacketListener> packet : packets)
                        allSent &= queueEntity(added.getValue(), level.dimension(), revision, packet);
                    // If any pairing packet failed, the failure already scheduled a reset for the
                    // dimension, and the viewer is not added.
                    if (allSent) watchers.put(added.getKey(), added.getValue());
                }
        }

        private boolean removeAll() {
            boolean allSent = true;
            for (Map.Entry<UUID, ServerPlayer> watcher : watchers.entrySet()) {
                ViewerState state = viewers.get(watcher.getKey());
                // Viewers standing in the entity's own dimension need no remove packet, since
                // vanilla handles them.
                if (state != null && !watcher.getValue().level().dimension().equals(level.dimension()))
                    allSent &= queueEntity(watcher.getValue(), level.dimension(), state.revision,
                            new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
            // Watchers are cleared only when every remove packet was queued, and the result tells
            // the caller whether to drop the track.
            if (allSent) watchers.clear(); return allSent;
        }

        /**
         * Queues the packet for each watcher that passes the predicate and returns whether all of
         * those queued.
         */
        private boolean broadcast(Packet<? super ClientGamePacketListener> packet, Predicate<ServerPlayer> predicate) {
            boolean allSent = true;
            for (Map.Entry<UUID, ServerPlayer> watcher : watchers.entrySet()) {
                ViewerState state = viewers.get(watcher.getKey());
                if (state != null && predicate.test(watcher.getValue()))
                    allSent &= queueEntity(watcher.getValue(), level.dimension(), state.revision, packet);
            }
            return allSent;
        }
    }

    /**
     * Fingerprints are keyed by label, so each repeated copy of a wrapped chunk keeps its own
     * fingerprint.
     */
    private record ChunkKey(SubscriptionLedger.ResourceKeyLike dimension, long packedPos) {}

    /**
     * Used both for the per-tick chunk cache and for each delta's own encodings.
     */
    private record EncodedKey(ResourceKey<Level> dimension, long label, ConnectionType connection) {}
    private record Encoded(byte[] bytes, long fingerprint) {}
    private record DeltaTarget(UUID viewer, long label) {}

    /**
     * A queued block delta or visual event. It holds the packet at its canonical chunk and, once
     * resolved, the viewers and labels still waiting for it.
     */
    private static final class PendingDelta {
        private final ResourceKey<Level> dimension;
        private final long packedChunk;
        private final Packet<? super ClientGamePacketListener> packet;
        // Visual events are skipped where vanilla already delivers them and do not hold back readiness.
        private final boolean visual;
        /**
         * Null until resolved, either lazily in streamDeltas or earlier by a handoff. Once set,
         * later changes to sent sets no longer affect it.
         */
        private LinkedHashSet<DeltaTarget> targets;
        /**
         * Encodings made so far, kept across ticks while the delta waits.
         */
        private Map<EncodedKey, byte[]> encodings;

        private PendingDelta(ResourceKey<Level> dimension, long packedChunk, Packet<? super ClientGamePacketListener> packet,
                boolean visual) {
            this.dimension = dimension;
            this.packedChunk = packedChunk;
            this.packet = packet;
            this.visual = visual;
        }

        /**
         * Encodes the packet shifted to the given label for the player's connection type. Viewers
         * who share a label and connection type reuse one encoding, and null is returned if
         * encoding fails.
         */
        private byte[] encoded(long label, ServerPlayer player) {
            ConnectionType connection = player.connection.getConnectionType();
            EncodedKey key = new EncodedKey(dimension, label, connection);
            if (encodings == null) encodings = new HashMap<>(2);
            byte[] bytes = encodings.get(key);
            if (bytes != null) return bytes;
            try {
                bytes = RemoteWorldPacketPayload.encodeVanilla(relabel(packet, packedChunk, label),
                        player.registryAccess(), connection);
            } catch (RuntimeException exception) {
                LOGGER.debug("Unable to encode remote packet {} for {}", packet.type(),
                        player.getGameProfile().name(), exception);
                return null;
            }
            encodings.put(key, bytes);
            return bytes;
        }
    }

    /**
     * Carries the revision current when it was queued, not when it is sent.
     */
    private record PendingEntityPacket(ResourceKey<Level> dimension, int revision, byte[] bytes) {
    }

    /**
     * Per-viewer record of the current request and of what was sent, completed and announced
     * ready, per dimension.
     */
    private static final class ViewerState {
        /**
         * revision starts at -1 so the first subscribe with revision 0 or more is accepted.
         */
        private int revision = -1, requestedRadius, refreshCursor, refreshTicks;
        private boolean descriptorsSent;
        private final Set<Identifier> requestedPortals = new LinkedHashSet<>();
        /**
         * Labels sent for each dimension, in insertion order.
         */
        private final Map<SubscriptionLedger.ResourceKeyLike, Set<Long>> sent = new LinkedHashMap<>();
        /**
         * complete means every desired chunk was sent; ready means a ready notice was sent for the
         * current state.
         */
        private final Set<SubscriptionLedger.ResourceKeyLike> complete = new HashSet<>(), ready = new HashSet<>();
        private final Map<ChunkKey, Long> chunkFingerprints = new HashMap<>();
        private final Deque<PendingEntityPacket> entityPackets = new ArrayDeque<>();
        private final Set<SubscriptionLedger.ResourceKeyLike> entityResets = new HashSet<>();
        /**
         * Running byte total of entityPackets; every add and remove adjusts it.
         */
        private int entityPacketBytes;

        /**
         * Compares portals as sets, so order and duplicates in the payload do not matter.
         */
        private boolean accept(int next, List<Identifier> portals, int radius) {
            if (next < revision) return false;
            boolean sameRequest = requestedRadius == radius && requestedPortals.equals(new LinkedHashSet<>(portals));
            return next > revision || sameRequest;
        }
    }
}
