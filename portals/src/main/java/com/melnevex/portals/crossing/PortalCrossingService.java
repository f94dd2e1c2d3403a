/*
 * Server-side portal travel, judged from positions the server records each tick. On every tick,
 * each level with doorways collects its players, the entities inside boxes around its doorways and
 * the entities found there the tick before. Each of these is observed, and its movement since the
 * last observation is tested against the open doorways. Non-player entities are validated and
 * teleported at once. A player's crossing is noted and replayed LEGACY_GRACE_TICKS later, and a
 * client's own seamless report is judged separately in onSeamlessCross. CrossingRuntimeState,
 * legacyDue and watched are shared by both paths, and request handlers do nothing until a server
 * is known.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.net.CrossingRequestPayload;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.net.PortalTravelBeginPayload;
import com.melnevex.portals.net.SeamlessCrossPayload;
import com.melnevex.portals.net.SeamlessHandoffPayload;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.SeamlessCrossing;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.stream.RemoteWorldStreamer;
import com.melnevex.portals.stream.SeamlessChunkHandoff;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Moves travellers through portals, judging each crossing from positions the server observed
 * itself.
 */
public final class PortalCrossingService implements PortalNetwork.CrossingSink {
    /**
     * Used only to record, at debug level, why a seamless crossing was refused.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Loads destination levels on demand through ensureLoaded, including levels needed only to
     * test a straddling box.
     */
    private final RuntimeDimensionManager dimensions;
    /**
     * Sends crossing results, travel-begin and handoff packets, and answers whether a player's
     * client has acknowledged a dimension and holds its snapshot.
     */
    private final PortalNetwork network;
    /**
     * May be null when the two-argument constructor is used; seamless crossings then skip the
     * chunk handoff.
     */
    private final RemoteWorldStreamer streamer;
    /**
     * Holds per-UUID observations, pending client requests, re-entry blocks and recent crossing
     * results; it is swept at the end of every tick.
     */
    private final CrossingRuntimeState state = new CrossingRuntimeState();
    /** Per-level entities already seen near a doorway. */
    private final java.util.Map<net.minecraft.resources.ResourceKey<Level>, CrossingScan.Watch> watched =
            new java.util.HashMap<>();
    /**
     * Null until onServerStarted or the first tick, and again after reset; onCrossingRequest,
     * onSeamlessCross, destinationOf and the reject helpers return early while it is null.
     */
    private MinecraftServer server;

    /**
     * Builds a service with no remote world streamer, so seamless crossings carry no chunk
     * handoff.
     */
    public PortalCrossingService(RuntimeDimensionManager dimensions, PortalNetwork network) {
        this(dimensions, network, null);
    }

    public PortalCrossingService(RuntimeDimensionManager dimensions, PortalNetwork network, RemoteWorldStreamer streamer) {
        this.dimensions = Objects.requireNonNull(dimensions, "dimensions");
        this.network = Objects.requireNonNull(network, "network");
        this.streamer = streamer;
        // From here on the network delivers crossing requests, seamless reports and destination
        // queries to this service.
        this.network.setCrossingSink(this);
    }

    /**
     * Clears all per-run bookkeeping so that observations and requests from an earlier run cannot
     * form segments or be answered.
     */
    public void onServerStarted(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        state.clear();
        watched.clear();
    }

    /**
     * Per-tick order: examine every level, drop watches for unloaded levels, expire stale
     * requests, then sweep the state. Expiry runs after the crossings so a crossing completed this
     * tick answers its request before the request can time out.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        this.server = server;
        // This one tick count stamps every observation, block and request made during this tick.
        long tick = server.getTickCount();
        PortalRegistry portals = server.getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE)
                .portals();
        if (portals.isEmpty()) {
            // No doorways means no traveller can be near one.
            watched.clear();
            // Pending requests still expire and the state is still swept when there are no
            // doorways.
            rejectExpiredPlayerRequests(server, tick);
            state.sweep(tick);
            return;
        }

        // A copy: a crossing may load a level while this loops.
        List<ServerLevel> levels = new ArrayList<>();
        server.getAllLevels().forEach(levels::add);

        for (ServerLevel level : levels) {
            // A level without doorways loses its watch, so stale finds from an earlier tick are
            // not rechecked once doorways appear again.
            List<PortalEndpoint> levelPortals = portals.in(level.dimension());
            if (levelPortals.isEmpty()) {
                watched.remove(level.dimension());
                continue;
            }
            // Players are always examined; other entities only when near a doorway.
            for (Entity entity : nearDoorways(level, levelPortals)) {
                observeAndCross(server, portals, levelPortals, level, entity, tick);
            }
        }
        // Watches for levels the server no longer has are discarded.
        watched.keySet().removeIf(dimension -> server.getLevel(dimension) == null);
        rejectExpiredPlayerRequests(server, tick);
        state.sweep(tick);
    }

    /** Players, plus everything in the boxes around this level's portals, plus last tick's finds. */
    private List<Entity> nearDoorways(ServerLevel level, List<PortalEndpoint> levelPortals) {
        // Keyed by UUID, so an entity that is both a player and inside one or more boxes is
        // examined only once.
        java.util.Map<java.util.UUID, Entity> found = new java.util.LinkedHashMap<>();
        for (ServerPlayer player : level.players()) {
            found.put(player.getUUID(), player);
        }
        // Only entities found inside a box are recorded here, and only these are handed on for
        // rechecking next tick.
        java.util.Set<java.util.UUID> near = new java.util.LinkedHashSet<>();
        for (net.minecraft.world.phys.AABB box : CrossingScan.boxes(levelPortals)) {
            // Each box is queried separately, so overlapping boxes can report the same entity;
            // putIfAbsent keeps the first instance found.
            level.getEntities().get(box, entity -> {
                found.putIfAbsent(entity.getUUID(), entity);
                near.add(entity.getUUID());
            });
        }
        // Entities near a doorway last tick are examined again, since one tick of motion may
        // have carried them out of the boxes.
        CrossingScan.Watch watch = watched.computeIfAbsent(level.dimension(), ignored -> new CrossingScan.Watch());
        for (java.util.UUID id : watch.previous()) {
            // An entity that has since been removed from this level is no longer returned and is
            // skipped.
            net.minecraft.world.entity.Entity entity = level.getEntity(id);
            if (entity != null) {
                found.putIfAbsent(id, entity);
            }
        }
        // The entities carried over from the previous tick are not added to near, so they are
        // examined once more only if a box finds them again.
        watch.next(near);
        List<Entity> entities = new ArrayList<>(found.values());
        // Sorting by entity id gives a fixed processing order, independent of the order of the
        // hash map and the box queries.
        entities.sort(Comparator.comparingInt(Entity::getId));
        return entities;
    }

    /**
     * Forgets everything known about the player and drops any replay still due, so nothing is
     * replayed or answered for a player who has left.
     */
    public void onPlayerLoggedOut(ServerPlayer player) {
        if (player != null) {
            state.forget(player.getUUID());
            legacyDue.remove(player.getUUID());
        }
    }

    /**
     * Seeds a fresh observation at the login position, so the first segment examined begins where
     * the player appeared. Before the server is known nothing is seeded, and the player's first
     * tick forms no segment.
     */
    public void onPlayerLoggedIn(ServerPlayer player) {
        MinecraftServer server = this.server;
        if (server != null && player != null) {
            state.replaceObservation(player.getUUID(), player.level().dimension(), Vec3d.of(player.position()), server.getTickCount());
        }
    }

    /**
     * Returns the service to its inert state; onServerStarted or the next tick supplies the server
     * again.
     */
    public void reset() {
        this.server = null;
        state.clear();
        legacyDue.clear();
        watched.clear();
    }

    /** Where a doorway leads, if it and its partner are open. */
    @Override
    public Optional<net.minecraft.resources.Identifier> destinationOf(
            net.minecraft.resources.Identifier portalId) {
        MinecraftServer server = this.server;
        if (server == null || portalId == null) {
            return Optional.empty();
        }
        PortalRegistry portals = server.getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE).portals();
        // Only the partner's dimension is returned, not a position. The result is empty if either
        // doorway is missing or closed.
        return portals.get(portalId)
                .filter(PortalEndpoint::open)
                .flatMap(source -> portals.partnerOf(source.id()))
                .filter(PortalEndpoint::open)
                .map(partner -> partner.dimension().identifier());
    }

    /**
     * Answers a client's claim to have used a doorway. A crossing already completed through that
     * doorway is answered again from memory. A doorway that is unknown or in another dimension is
     * rejected. Otherwise the request waits, to be answered by completePlayerCrossing, by
     * rejectPending or by expiry after six ticks.
     */
    @Override
    public void onCrossingRequest(ServerPlayer player, CrossingRequestPayload payload) {
        MinecraftServer server = this.server;
        if (server == null || player == null || payload == null) {
            return;
        }
        long tick = server.getTickCount();
        // A player who was moved before the request arrived receives the stored position, velocity
        // and rotation of that move instead of waiting for a new crossing.
        Optional<CrossingRuntimeState.Recent> recent = state.recent(player.getUUID(), payload.portal(), tick);
        if (recent.isPresent()) {
            CrossingRuntimeState.Recent result = recent.get();
            network.sendCrossingResult(player, CrossingResult.transferred(
                    payload.sequence(), payload.portal(), result.position(), result.velocity(), result.yaw(), result.pitch()));
            return;
        }

        PortalRegistry portals = server.getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE)
                .portals();
        Optional<PortalEndpoint> named = portals.get(payload.portal());
        // Whether the doorway is open is not checked here. A request for a closed doorway waits,
        // no crossing can answer it, and it expires.
        if (named.isEmpty() || !named.get().dimension().equals(player.level().dimension())) {
            reject(player, payload.sequence());
            return;
        }
        // The crossing itself is judged from the server's own observations; the request waits for it.
        state.request(player.getUUID(), payload.sequence(), payload.portal(), tick);
    }

    /**
     * The crossing path for a single examined entity. Players branch off to observePlayer; every
     * other entity is tested, validated and teleported in the same tick.
     */
    private void observeAndCross(
            MinecraftServer server,
            PortalRegistry portals,
            List<PortalEndpoint> levelPortals,
            ServerLevel level,
            Entity entity,
            long tick) {
        if (entity.isRemoved() || !entity.isAlive() || entity.isPassenger()) {
            return; // Riders travel with their vehicle.
        }
        java.util.UUID id = entity.getUUID();
        Vec3d current = Vec3d.of(entity.position());
        // The observation stored before this one, returned by observe, is the start of the segment
        // tested below.
        Optional<CrossingRuntimeState.Observation> previous =
                state.observe(id, level.dimension(), current, tick);
        // Players branch only after observe, so their observation stays current even when no
        // crossing follows.
        if (entity instanceof ServerPlayer player) {
            observePlayer(server, portals, levelPortals, level, player, previous, current, tick);
            return;
        }
        // Travellers a rule refuses are left where they are.
        if (PortalRules.traveller(entity).isPresent()) {
            return;
        }
        // Only a recent observation counts; otherwise the position at the start of this tick is used.
        previous = previous.filter(observation -> CrossingScan.isRecent(observation.tick(), tick));
        if (previous.isEmpty()) {
            // Falls back to the entity's position at the start of this tick. An entity that has
            // not moved gets no synthetic observation and cannot cross.
            Vec3d tickStart = Vec3d.of(entity.oldPosition());
            if (!tickStart.equals(current)) {
                previous = Optional.of(
                        new CrossingRuntimeState.Observation(level.dimension(), tickStart, tick));
            }
        }
        // An observation from another dimension, for example one made just before arriving from
        // elsewhere, does not form a segment.
        if (previous.isEmpty()
                || !previous.get().dimension().equals(level.dimension())) {
            return;
        }
        Vec3d from = previous.get().position();
        if (from.equals(current)) {
            return;
        }
        // Runs before the segment test and uses the segment start as the place to move the entity
        // back to.
        if (blockedWhileStraddling(server, portals, levelPortals, entity, from, tick)) {
            return;
        }

        // Of the open doorways not blocked for this entity, the one the segment meets earliest
        // wins. A segment that meets A at fraction 0.7 and B at 0.2 crosses through B.
        Optional<Candidate> candidate = levelPortals.stream()
                .filter(PortalEndpoint::open)
                .filter(endpoint -> !state.isBlocked(id, endpoint.id(), tick))
                .map(endpoint -> PortalCrossingDetector.detect(endpoint.frame(), from, current)
                        .map(crossing -> new Candidate(endpoint, crossing.segmentFraction())))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(Candidate::fraction));
        if (candidate.isEmpty()) {
            return;
        }

        PortalEndpoint source = candidate.get().endpoint();
        Optional<PortalEndpoint> destination = portals.partnerOf(source.id())
                .filter(PortalEndpoint::open);
        // With no open partner the entity is not moved back; only pending requests for this
        // doorway are rejected.
        if (destination.isEmpty()) {
            rejectPending(entity, source.id());
            return;
        }
        PortalEndpoint target = destination.get();
        // May load the destination level during this tick, which is why the level list was copied.
        Optional<ServerLevel> destinationLevel = dimensions.ensureLoaded(server, target.dimension().identifier());
        if (destinationLevel.isEmpty()) {
            rejectPending(entity, source.id());
            return;
        }
        ServerLevel targetLevel = destinationLevel.get();
        // A player on board whose client is not ready holds back the whole ride, and the ride is
        // put back at the segment start.
        if (hasUnreadyPlayer(entity, target.dimension().identifier())) {
            restoreBeforePortal(entity, from);
            rejectPending(entity, source.id());
            return;
        }

        Vec3d velocity = Vec3d.of(entity.getDeltaMovement());
        // The spectator flag covers the root and any player passengers.
        CrossingValidator.Attempt attempt = new CrossingValidator.Attempt(
                Optional.of(source), from, current, velocity, entity.getYRot(), entity.getXRot(), hasSpectator(entity));
        CrossingValidator.Verdict verdict = CrossingValidator.validate(
                attempt, portals, arrival -> canArrive(entity, targetLevel, arrival));
        if (!verdict.accepted()
                || PortalRules.trip(entity, level, targetLevel).isPresent()) {
            restoreBeforePortal(entity, from);
            rejectPending(entity, source.id());
            return;
        }

        // Safe only because the verdict was just found accepted.
        CrossingPlanner.Plan plan = verdict.requirePlan();
        // Clients are told before the teleport, each with its own pending request sequence, or -1
        // if none names this doorway.
        announceTravel(entity, source, target, tick);
        TeleportTransition transition = new TeleportTransition(
                targetLevel,
                plan.position().toMinecraft(),
                plan.velocity().toMinecraft(),
                plan.yaw(),
                plan.pitch(),
                TeleportTransition.PLACE_PORTAL_TICKET);
        // Every step after this works on the returned entity, not the original one.
        net.minecraft.world.entity.Entity moved = entity.teleport(transition);
        if (moved == null) {
            restoreBeforePortal(entity, from);
            rejectPending(entity, source.id());
            return;
        }
        PortalRules.arrived(moved);
        // Blocking re-entry at the far doorway keeps the arrival from being detected as a crossing
        // back. The fresh observation makes the next segment start at the arrival point in the new
        // dimension.
        state.blockReentry(moved.getUUID(), target.id(), tick);
        state.replaceObservation(moved.getUUID(), targetLevel.dimension(), plan.position(), tick);
        completePlayerCrossing(moved, source.id(), tick);
        // Passengers come after the root in getSelfAndPassengers. Each is recorded at its own
        // position after the move, not at the plan's position.
        moved.getSelfAndPassengers().skip(1).forEach(passenger -> {
            state.blockReentry(passenger.getUUID(), target.id(), tick);
            state.replaceObservation(passenger.getUUID(), targetLevel.dimension(), Vec3d.of(passenger.position()), tick);
            completePlayerCrossing(passenger, source.id(), tick);
        });
        // Crossing events fire only after every traveller's bookkeeping is done, for the root
        // first and then each passenger.
        moved.getSelfAndPassengers().forEach(traveller -> PortalCrossing.fire(traveller, source, target));
    }

    /**
     * The fraction only orders the doorways one segment crosses; the smaller fraction is met
     * first.
     */
    private record Candidate(PortalEndpoint endpoint, double fraction) {}

    /**
     * Notes a player walking through a doorway and replays the crossing once the grace period has
     * passed.
     */
    private void observePlayer(
            MinecraftServer server,
            PortalRegistry portals,
            List<PortalEndpoint> levelPortals,
            ServerLevel level,
            ServerPlayer player,
            Optional<CrossingRuntimeState.Observation> previous,
            Vec3d current,
            long tick) {
        java.util.UUID id = player.getUUID();
        // While a replay is due, no new crossing is noticed for this player, and the method
        // returns whether or not the replay runs.
        LegacyDue due = legacyDue.get(id);
        if (due != null) {
            // A dimension change cancels the replay, since its doorway belongs to the old
            // dimension.
            if (!due.dimension().equals(level.dimension())) {
                legacyDue.remove(id);
            } else if (tick >= due.tick()) {
                legacyDue.remove(id);
                portals.get(due.portal())
                        .filter(PortalEndpoint::open)
                        .ifPresent(source -> legacyCross(server, portals, player, source, current, tick));
            }
            return;
        }

        // Continuity is part of every player segment. Do not infer a crossing from a sudden gap.
        if (previous.isEmpty() || !previous.get().dimension().equals(level.dimension())
                || player.isPassenger() || player.isVehicle()
                // Nor for a player a rule refuses.
                || PortalRules.traveller(player).isPresent()) {
            return;
        }
        Vec3d from = previous.get().position();
        if (from.equals(current)) {
            return;
        }
        // Unlike the entity path, the first doorway in list order that matches is taken, not the
        // one met earliest. A crossing noticed at tick 100 is replayed on the first examination at
        // tick 110 or later.
        for (PortalEndpoint endpoint : levelPortals) {
            if (endpoint.open()
                    && !state.isBlocked(id, endpoint.id(), tick)
                    && PortalCrossingDetector.detect(endpoint.frame(), from, current).isPresent()) {
                legacyDue.put(id, new LegacyDue(endpoint.id(), level.dimension(), tick + LEGACY_GRACE_TICKS));
                return;
            }
        }
    }

    /**
     * Replays a noticed crossing if the player's eye is still in the doorway, and moves the player
     * through with mapped position, velocity and rotation.
     */
    private void legacyCross(
            MinecraftServer server,
            PortalRegistry portals,
            ServerPlayer player,
            PortalEndpoint source,
            Vec3d current,
            long tick) {
        double eyeHeight = player.getEyeHeight();
        // The eye, not the feet, is what must be in the doorway.
        Vec3d local = source.frame().localOf(current.add(new Vec3d(0.0D, eyeHeight, 0.0D)));
        // The eye must lie between the plane and 4 behind it (local z from -4 to 0), and within
        // the aperture allowing a 0.1 margin.
        if (local.z() > 0.0D || local.z() < -4.0D
                || !PortalFrame.insideAperture(local, 0.1D)) {
            // No longer at the doorway.
            return;
        }
        PortalEndpoint target = portals.partnerOf(source.id())
                .filter(PortalEndpoint::open)
                .orElse(null);
        // These refusals leave the player where they are and send nothing. The due entry is
        // already gone, so a pending request will later expire as a rejection.
        if (target == null || hasUnreadyPlayer(player, target.dimension().identifier())
                || PortalRules.traveller(player).isPresent()) {
            return;
        }
        ServerLevel targetLevel = dimensions.ensureLoaded(server, target.dimension().identifier()).orElse(null);
        if (targetLevel == null) {
            return;
        }
        Optional<PortalRules.Refusal> refused =
                PortalRules.trip(player, player.level(), targetLevel);
        if (refused.isPresent()) {
            // A refused trip or an obstructed arrival pushes the player back so the eye is in
            // front of the source doorway.
            restoreBeforePortal(player, inFrontOf(source, current, eyeHeight));
            return;
        }

        PortalTransform transform = PortalTransform.between(source.frame(), target.frame());
        Vec3d arrival = SeamlessCrossing.mapFeet(transform, current, eyeHeight);
        if (!canArrive(player, targetLevel, arrival)) {
            restoreBeforePortal(player, inFrontOf(source, current, eyeHeight));
            return;
        }
        float yaw = player.getYRot() + SeamlessCrossing.yawDelta(transform, player.getYRot());
        float pitch = player.getXRot() + SeamlessCrossing.pitchDelta(transform, player.getYRot(), player.getXRot());
        // Travel is announced only when changing worlds; a same-world move sends no travel-begin.
        boolean sameWorld = target.dimension().equals(player.level().dimension());
        net.minecraft.world.entity.Entity moved = transferPlayer(player, targetLevel, source, target, arrival,
                transform.mapVelocity(Vec3d.of(player.getDeltaMovement())), yaw, pitch, tick, !sameWorld);
        if (moved != null) {
            completePlayerCrossing(moved, source.id(), tick);
        }
    }

    /**
     * The teleport and bookkeeping both the seamless and legacy paths share. Returns null if
     * vanilla refused the transfer, in which case no bookkeeping is done.
     */
    private net.minecraft.world.entity.Entity transferPlayer(
            ServerPlayer player,
            ServerLevel targetLevel,
            PortalEndpoint source,
            PortalEndpoint target,
            Vec3d arrival,
            Vec3d velocity,
            float yaw,
            float pitch,
            long tick,
            boolean announce) {
        if (announce) {
            // Tells the client a transfer is starting.
            announceTravel(player, source, target, tick);
        }
        net.minecraft.world.entity.Entity moved = player.teleport(new TeleportTransition(
                targetLevel,
                arrival.toMinecraft(),
                velocity.toMinecraft(),
                yaw, pitch,
                TeleportTransition.PLACE_PORTAL_TICKET));
        if (moved == null) {
            return null;
        }
        // The same bookkeeping as for other entities, plus dropping any due replay so it cannot
        // run again after this move.
        PortalRules.arrived(moved);
        state.blockReentry(moved.getUUID(), target.id(), tick);
        state.replaceObservation(moved.getUUID(), targetLevel.dimension(), arrival, tick);
        legacyDue.remove(moved.getUUID());
        PortalCrossing.fire(moved, source, target);
        return moved;
    }

    /**
     * Whether the entity's box reaches through a doorway into a part of the far side that cannot
     * take it. If so the entity is moved back to the safe position and pending requests are refused.
     */
    private boolean blockedWhileStraddling(
            MinecraftServer server,
            PortalRegistry portals,
            List<PortalEndpoint> levelPortals,
            Entity entity,
            Vec3d safePosition,
            long tick) {
        // Every open, unblocked doorway with an open partner is checked, not only one the segment
        // crosses; the first blocked one ends the search.
        for (PortalEndpoint source : levelPortals) {
            if (!source.open() || state.isBlocked(entity.getUUID(), source.id(), tick)) {
                continue;
            }
            Optional<PortalEndpoint> target = portals.partnerOf(source.id()).filter(PortalEndpoint::open);
            if (target.isEmpty()) {
                continue;
            }
            // Empty when no part of the box reaches through this doorway.
            Optional<net.minecraft.world.phys.AABB> slice =
                    CrossingStraddle.destinationSlice(source.frame(), target.get().frame(), entity.getBoundingBox());
            if (slice.isEmpty()) {
                continue;
            }
            // The destination may be loaded only to test the slice.
            Optional<ServerLevel> destination =
                    dimensions.ensureLoaded(server, target.get().dimension().identifier());
            // The same border, block and entity checks as canArrive, applied to the slice that has
            // reached through.
            boolean blocked = destination.isEmpty()
                    || hasUnreadyPlayer(entity, target.get().dimension().identifier())
                    || !destination.get().getWorldBorder().isWithinBounds(slice.get())
                    || !destination.get().noBlockCollision(entity, slice.get())
                    || !destination.get().noEntityCollision(entity, slice.get());
            if (blocked) {
                restoreBeforePortal(entity, safePosition);
                rejectPending(entity, source.id());
                return true;
            }
        }
        return false;
    }

    /**
     * True if the root or any player among its passengers is not ready for this destination.
     */
    private boolean hasUnreadyPlayer(Entity root, net.minecraft.resources.Identifier destination) {
        if (root instanceof ServerPlayer player && !isReadyForCrossing(player, destination)) {
            return true;
        }
        return root.getSelfAndPassengers()
                .skip(1)
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .anyMatch(player -> !isReadyForCrossing(player, destination));
    }

    private boolean isReadyForCrossing(ServerPlayer player, net.minecraft.resources.Identifier destination) {
        // Same-world rides never wait. Other worlds wait for both the dimension handshake and the
        // remote snapshot.
        if (player.level().dimension().identifier().equals(destination)) {
            return true;
        }
        return network.isDimensionReady(player.getUUID(), destination)
                && network.isRemoteSnapshotReady(player.getUUID(), destination);
    }

    /**
     * True if the root or any player among its passengers is a spectator.
     */
    private boolean hasSpectator(Entity root) {
        if (root instanceof ServerPlayer player && player.isSpectator()) {
            return true;
        }
        return root.getSelfAndPassengers()
                .skip(1)
                .filter(ServerPlayer.class::isInstance)
                .map(ServerPlayer.class::cast)
                .anyMatch(Player::isSpectator);
    }

    /**
     * Only players keep a result. A pending request is answered only if it names this same source
     * doorway; one naming another doorway is left to expire.
     */
    private void completePlayerCrossing(Entity entity, net.minecraft.resources.Identifier source, long tick) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Read after the teleport, so the reply reports where the player really ended up.
        Vec3d position = Vec3d.of(player.position());
        Vec3d velocity = Vec3d.of(player.getDeltaMovement());
        CrossingRuntimeState.Recent recent =
                new CrossingRuntimeState.Recent(source, position, velocity, player.getYRot(), player.getXRot(), tick);
        // Remembered so a late request for this portal gets the same answer.
        state.completed(player.getUUID(), recent);
        state.pending(player.getUUID(), tick)
                .filter(pending -> pending.portal().equals(source))
                .ifPresent(pending -> {
                    network.sendCrossingResult(player, CrossingResult.transferred(
                            pending.sequence(), source, position, velocity, player.getYRot(), player.getXRot()));
                    state.clearPending(player.getUUID());
                });
    }

    /**
     * Announces to the root and then to each passenger; announceTravelFor ignores non-players.
     */
    private void announceTravel(Entity root, PortalEndpoint source, PortalEndpoint target, long tick) {
        announceTravelFor(root, source, target, tick);
        root.getSelfAndPassengers()
                .skip(1)
                .forEach(passenger -> announceTravelFor(passenger, source, target, tick));
    }

    private void announceTravelFor(Entity entity, PortalEndpoint source, PortalEndpoint target, long tick) {
        if (entity instanceof ServerPlayer player) {
            int sequence = state.pending(player.getUUID(), tick)
                    .filter(pending -> pending.portal().equals(source.id()))
                    .map(CrossingRuntimeState.Pending::sequence)
                    .orElse(-1);
            network.sendTravelBegin(player, new PortalTravelBeginPayload(
                    sequence, source.id(), target.id(), target.dimension(), network.currentSnapshotRevision(player.getUUID())));
            return;
        }
    }

    /** How many ticks old an observation may be and still join a server trail. */
    static final long TRAIL_TICKS = 3L;
    private static final double EXIT_NUDGE = 0.01D;

    /** Judges a client's report of walking through a doorway and moves the player if it holds up. */
    @Override
    public void onSeamlessCross(ServerPlayer player, SeamlessCrossPayload payload, boolean rateLimited) {
        MinecraftServer server = this.server;
        if (server == null || player == null || payload == null) {
            return;
        }
        // Each check below runs only while no problem has been found, so the first failing check
        // gives the reason that is logged.
        long tick = server.getTickCount();
        PortalRegistry portals = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        PortalEndpoint source = portals.get(payload.portal()).filter(PortalEndpoint::open).orElse(null);
        PortalEndpoint target = source == null ? null
                : portals.partnerOf(source.id()).filter(PortalEndpoint::open).orElse(null);

        java.util.Optional<String> problem = payload.problem();
        // A problem the client reported itself takes precedence over the rate limit.
        if (problem.isEmpty() && rateLimited) {
            problem = java.util.Optional.of("too many crossings this tick");
        }
        if (problem.isEmpty() && (source == null || target == null)) {
            problem = java.util.Optional.of("doorway " + payload.portal() + " is not open and linked");
        }
        // Reached only with source and target both present, because a missing one has already set
        // a problem.
        if (problem.isEmpty() && !source.dimension().equals(player.level().dimension())) {
            problem = java.util.Optional.of("doorway is in " + source.dimension().identifier()
                    + ", player is in " + player.level().dimension().identifier());
        }
        if (problem.isEmpty() && (player.isPassenger() || player.isVehicle()
                || !player.isAlive() || player.isRemoved())) {
            problem = java.util.Optional.of("player is riding, carrying, dead or removed");
        }
        // Rules about the traveller are checked before the destination is loaded.
        if (problem.isEmpty()) {
            problem = PortalRules.traveller(player)
                    .map(PortalRules.Refusal::reason);
        }
        // Only another world needs the client's acknowledgement.
        boolean sameWorld = target != null && target.dimension().equals(player.level().dimension());
        // Only the dimension handshake is required here; the remote snapshot is not checked on
        // this path.
        if (problem.isEmpty() && !sameWorld
                && !network.isDimensionReady(player.getUUID(), target.dimension().identifier())) {
            problem = java.util.Optional.of(
                    "destination " + target.dimension().identifier() + " not acknowledged");
        }
        Vec3d arrival = null;
        if (problem.isEmpty()) {
            // Where this player just was, by the server's own observations.
            java.util.List<Vec3d> trail = serverTrail(
                    state.lastObservation(player.getUUID()), player.level().dimension(),
                    Vec3d.of(player.position()), Vec3d.of(player.getKnownMovement()), tick);
            // The client's reported position is judged against the source frame and the server's
            // trail, with the trail's span as the speed bound.
            problem = SeamlessCrossing.problem(source.frame(), trail, payload.position(),
                    payload.eyeHeight(), player.getBbHeight(), serverSpeed(trail));
        }
        ServerLevel targetLevel = null;
        if (problem.isEmpty()) {
            // Loaded on demand, as in the legacy path.
            targetLevel = dimensions.ensureLoaded(server, target.dimension().identifier()).orElse(null);
            if (targetLevel == null) {
                problem = java.util.Optional.of("destination level could not be loaded");
            } else {
                problem = PortalRules.trip(
                        player, player.level(), targetLevel).map(PortalRules.Refusal::reason);
            }
        }
        // Computed only when every check so far has passed; the arrival and the later mapping
        // depend on it.
        PortalTransform transform = problem.isEmpty()
                ? PortalTransform.between(source.frame(), target.frame()) : null;
        if (problem.isEmpty()) {
            arrival = SeamlessCrossing.mapFeet(transform, payload.position(), payload.eyeHeight());
        }
        // Checked before the collision tests, so those tests only run over chunks the server has
        // loaded.
        if (problem.isEmpty() && !arrivalLoaded(player, targetLevel, arrival)) {
            problem = java.util.Optional.of("arrival " + arrival + " is in a chunk the server has not loaded");
        }

        if (problem.isEmpty() && !canArrive(player, targetLevel, arrival)) {
            problem = java.util.Optional.of("arrival " + arrival + " is obstructed");
        }
        // The eye at the arrival must be visible from inside the far doorway.
        if (problem.isEmpty() && !clearOutOfDoorway(targetLevel, target.frame(),
                arrival.add(new Vec3d(0.0D, payload.eyeHeight(), 0.0D)), player)) {
            problem = java.util.Optional.of("something solid stands between the far doorway and the arrival "
                    + arrival);
        }

        if (problem.isPresent()) {
            rejectSeamless(player, payload, source, problem.get());
            return;
        }

        Vec3d velocity = transform.mapVelocity(payload.velocity());
        float yaw = payload.yaw() + SeamlessCrossing.yawDelta(transform, payload.yaw());
        float pitch = payload.pitch() + SeamlessCrossing.pitchDelta(transform, payload.yaw(), payload.pitch());
        // The source chunks are captured before the teleport moves the player away from them.
        SeamlessChunkHandoff.Capture handoff = streamer != null && !sameWorld
                ? streamer.beginHandoff(player, target.dimension()) : null;
        // finishHandoff runs even if the transfer fails or throws, and is told whether the player
        // actually moved.
        net.minecraft.world.entity.Entity moved = null;
        try {
            moved = transferPlayer(player, targetLevel, source, target, arrival, velocity, yaw, pitch, tick, false);
        } finally {
            if (handoff != null) {
                // The registry is read again after the teleport and passed to the handoff.
                PortalRegistry current = server.getDataStorage()
                        .computeIfAbsent(PortalWorldData.TYPE).portals();
                SeamlessHandoffPayload changed = streamer.finishHandoff(handoff,
                        player, payload.sequence(), source.dimension(), target.dimension(), target.id(),
                        current, moved != null);
                if (changed != null) {
                    // Sent even for a failed move, before the verdict.
                    network.sendSeamlessHandoff(player, changed);
                }
            }
        }
        if (moved == null) {
            rejectSeamless(player, payload, source, "vanilla refused the transfer");
            return;
        }
        // Reported only after the move happened.
        network.sendCrossingResult(player, CrossingResult.transferred(
                payload.sequence(), source.id(), arrival, velocity, yaw, pitch));
    }

    /**
     * Logs the reason, answers with a safe position at rest, and then moves the player there. The
     * source counts only if it is in the player's current dimension; otherwise the current feet
     * are kept.
     */
    private void rejectSeamless(ServerPlayer player, SeamlessCrossPayload payload,
                                PortalEndpoint source, String reason) {
        LOGGER.debug("Refusing {}'s crossing through {}: {}", player.getName().getString(), payload.portal(), reason);
        // The player is put back in front of the doorway, at rest.
        Vec3d safe = inFrontOf(source != null && source.dimension().equals(player.level().dimension()) ? source : null,
                Vec3d.of(player.position()), player.getEyeHeight());
        network.sendCrossingResult(player, CrossingResult.rejected(
                payload.sequence(), safe, Vec3d.ZERO, player.getYRot(), player.getXRot()));
        restoreBeforePortal(player, safe);
    }

    /** The feet moved along the doorway's normal until the eye stands at least 0.35 in front of it. */
    private Vec3d inFrontOf(PortalEndpoint source, Vec3d feet, double eyeHeight) {
        if (source == null || source.dimension() == null) {
            return feet;
        }
        Vec3d eye = feet.add(new Vec3d(0.0D, eyeHeight, 0.0D));
        double depth = source.frame().signedDistance(eye);
        double wanted = 0.35D;
        // An eye 0.1 in front moves the feet 0.25 along the normal. An eye 0.5 behind moves them
        // 0.85. An eye 0.35 or more in front is left alone.
        return depth >= wanted ? feet : feet.add(source.frame().normal().scale(wanted - depth));
    }

    /**
     * The server's recent positions for a player: its last observation in the same dimension
     * within TRAIL_TICKS, the position before its known movement, and where it is now.
     */
    static List<Vec3d> serverTrail(
            Optional<CrossingRuntimeState.Observation> observed,
            net.minecraft.resources.ResourceKey<Level> dimension,
            Vec3d current,
            Vec3d knownMovement,
            long tick) {
        // At most three points, the current position always last. An observation at tick 97 is
        // kept at tick 100 (3 ≤ 3) but dropped at tick 101.
        List<Vec3d> trail = new ArrayList<>(3);
        observed
                .filter(seen -> seen.dimension().equals(dimension)
                        && tick - seen.tick() <= TRAIL_TICKS
                        && seen.position().isFinite())
                .ifPresent(seen -> trail.add(seen.position()));
        // Zero or non-finite known movement adds no point.
        if (knownMovement.isFinite() && knownMovement.lengthSquared() > 0.0D) {
            trail.add(current.subtract(knownMovement));
        }
        trail.add(current);
        return trail;
    }

    /** The greatest distance from any point of the trail to its last point. */
    static double serverSpeed(List<Vec3d> trail) {
        Vec3d current = trail.get(trail.size() - 1);
        double speed = 0.0D;
        for (Vec3d point : trail) {
            speed = Math.max(speed, current.subtract(point).length());
        }
        return speed;
    }

    /**
     * Shifts the entity's box by the arrival minus its current position and checks the chunk
     * columns under its X and Z extent; height is not considered.
     */
    private static boolean arrivalLoaded(Entity entity, ServerLevel destination, Vec3d arrival) {
        AABB bounds = entity.getBoundingBox().move(arrival.subtract(Vec3d.of(entity.position())).toMinecraft());
        return destination.hasChunksAt(
                net.minecraft.util.Mth.floor(bounds.minX),
                net.minecraft.util.Mth.floor(bounds.minZ),
                net.minecraft.util.Mth.floor(bounds.maxX),
                net.minecraft.util.Mth.floor(bounds.maxZ));
    }

    /**
     * Whether the entity's box, moved to the arrival, is inside the world border and free of
     * blocks and entities.
     */
    private boolean canArrive(Entity entity, ServerLevel destination, Vec3d arrival) {
        // An entity at (10, 64, 10) arriving at (0, 70, 0) has its box moved by (-10, 6, -10)
        // before the checks.
        Vec3d offset = arrival.subtract(Vec3d.of(entity.position()));
        AABB bounds = entity.getBoundingBox().move(offset.toMinecraft());
        return destination.getWorldBorder().isWithinBounds(bounds)
                && destination.noBlockCollision(entity, bounds)
                && destination.noEntityCollision(entity, bounds);
    }

    /**
     * Whether nothing solid lies on the line from inside the far doorway's aperture to the
     * arrival eye.
     */
    static boolean clearOutOfDoorway(ServerLevel destination, PortalFrame far,
                                      Vec3d arrivalEye, Entity entity) {
        Vec3d local = far.localOf(arrivalEye);
        if (!(local.z() > 0.01D)) {
            // At or behind the far threshold plane.
            return true;
        }
        // The ray starts from a point inset inside the aperture, so the frame itself is not hit.
        double insetU = Math.min(0.49D, 0.1D / far.width());
        double insetV = Math.min(0.49D, 0.1D / far.height());
        Vec3d start = far.pointOf(Math.clamp(local.x(), insetU, 1.0D - insetU),
                Math.clamp(local.y(), insetV, 1.0D - insetV), 1.0E-2D);
        // Only collision shapes of blocks stop the ray; fluids are ignored.
        net.minecraft.world.phys.BlockHitResult hit = destination.clip(new net.minecraft.world.level.ClipContext(
                start.toMinecraft(), arrivalEye.toMinecraft(),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * Velocity is cleared first. Players are moved through their connection so the client is
     * repositioned too; rotation is kept.
     */
    private void restoreBeforePortal(Entity entity, Vec3d position) {
        entity.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        if (entity instanceof ServerPlayer player) {
            player.connection.teleport(
                    position.x(), position.y(), position.z(), player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(position.x(), position.y(), position.z());
        }
    }

    /**
     * Rejects requests naming this doorway for the root and every player passenger.
     */
    private void rejectPending(Entity entity, net.minecraft.resources.Identifier portal) {
        if (server == null) {
            return;
        }
        rejectPendingPlayer(entity, portal);
        entity.getSelfAndPassengers().skip(1).forEach(passenger -> rejectPendingPlayer(passenger, portal));
    }

    private void rejectPendingPlayer(Entity entity, net.minecraft.resources.Identifier portal) {
        if (!(entity instanceof ServerPlayer player) || server == null) {
            return;
        }
        state.pending(player.getUUID(), server.getTickCount())
                .filter(pending -> pending.portal().equals(portal))
                .ifPresent(pending -> {
                    reject(player, pending.sequence());
                    state.clearPending(player.getUUID());
                });
    }

    /**
     * A request made at tick 100 is rejected at tick 106 if no replay is due then.
     */
    private void rejectExpiredPlayerRequests(MinecraftServer server, long tick) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            state.pending(player.getUUID(), tick).ifPresent(pending -> {
                // A pending request expires six ticks after it was made, unless a replay of the
                // player's crossing is still due, and is answered with a rejection at the player's
                // current position.
                if (tick - pending.tick() >= 6L && !legacyDue.containsKey(player.getUUID())) {
                    reject(player, pending.sequence());
                    state.clearPending(player.getUUID());
                }
            });
        }
    }

    /**
     * Reports the player's current position and velocity; unlike rejectSeamless, it does not move
     * the player.
     */
    private void reject(ServerPlayer player, int sequence) {
        network.sendCrossingResult(player, CrossingResult.rejected(
                sequence,
                Vec3d.of(player.position()),
                Vec3d.of(player.getDeltaMovement()),
                player.getYRot(),
                player.getXRot()));
    }

    /** Ticks between noticing a player's crossing and replaying it. */
    static final long LEGACY_GRACE_TICKS = 10L;

    /** A player's noticed crossing: the doorway, the dimension it was in and the tick it is due. */
    private record LegacyDue(net.minecraft.resources.Identifier portal, net.minecraft.resources.ResourceKey<Level> dimension, long tick) {}

    /**
     * At most one due replay per player. It is removed on logout, reset, a dimension change, when
     * it runs and after any player transfer.
     */
    private final java.util.Map<java.util.UUID, LegacyDue> legacyDue = new java.util.HashMap<>();

}
