/*
 * Watches every entity after its tick. When a root entity with no vehicle drops below the centre
 * height of a planet frame whose centre is traversable, it and its passengers are parked at a hold
 * point just above the centre. Meanwhile chunk tickets load the area around the hold and around
 * the computed far-side crossing. Each server tick re-checks every pending crossing, and only when
 * all leased chunks have loaded successfully with ticking entities and the destination is free is
 * the group teleported with the crossing's velocity and rotation. Leases are reference counted in
 * shared static maps, and an arrival keeps its leases for a few more ticks. Refusals bounce the
 * group upward and start a cooldown, while logout, level unload and server stop release held
 * state.
 */
package com.melnevex.portals.space.motion;

import com.melnevex.core.mixin.flight.FlightListenerAccess;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.space.PlanetCentre;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundPlayerRotationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Carries an entity and its passengers through a planet's centre, holding chunk tickets until the far side is ready. */
public final class PlanetCentreTravel {
	/**
	 * MAX_PENDING caps pending crossings plus arrivals together, MAX_RIDERS caps the group size,
	 * MAX_CHUNKS caps one crossing's footprint, and MAX_LEASES caps distinct leased chunks across
	 * all crossings. RETRY_TICKS is the cooldown after a refusal, and ARRIVAL_TICKS is both how
	 * long an arrival keeps its leases and its short cooldown.
	 */
	private static final int MAX_PENDING = 32, MAX_LEASES = 256, MAX_CHUNKS = 16, MAX_RIDERS = MAX_PENDING,
			LOAD_RADIUS = 2, RETRY_TICKS = 40, ARRIVAL_TICKS = 2;
	/**
	 * Thirty seconds of wall-clock time measured with System.nanoTime rather than ticks, so a
	 * pending crossing still expires when the server is running slowly.
	 */
	private static final long PREPARE_NANOS = 30_000_000_000L;
	/**
	 * The hold sits a quarter block above centreY, so the check hold.y - HOLD_CLEARANCE in
	 * afterServer recovers exactly centreY.
	 */
	private static final double HOLD_CLEARANCE = 0.25;
	private static final DeferredRegister<TicketType> TICKETS = DeferredRegister.create(Registries.TICKET_TYPE,
			"melnevex_portals");
	/**
	 * CENTRE.get() only resolves after install has registered TICKETS on the mod bus.
	 */
	private static final DeferredHolder<TicketType, TicketType> CENTRE = TICKETS.register("planet_centre",
			() -> new TicketType(0L, LOAD_RADIUS + 12));
	/**
	 * Keyed by the root entity's UUID, so passengers never start crossings of their own.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	private static final List<Arrival> ARRIVALS = new ArrayList<>();
	/**
	 * One entry per canonical chunk, shared by every crossing that needs it, with Lease.users
	 * counting the sharers.
	 */
	private static final Map<LeaseKey, Lease> LEASES = new HashMap<>();
	/**
	 * Maps an entity UUID to the server tick before which consider refuses to start a crossing for
	 * it.
	 */
	private static final Map<UUID, Long> RETRY = new HashMap<>();

	private PlanetCentreTravel() {}

	public static void install(IEventBus modBus) {
		TICKETS.register(modBus);
		modBus.addListener(PlanetCentreTravelGameTests::registerFunctions);
		modBus.addListener(PlanetCentreTravelGameTests::registerTests);
		NeoForge.EVENT_BUS.addListener(PlanetCentreTravel::afterEntity);
		NeoForge.EVENT_BUS.addListener(PlanetCentreTravel::afterServer);
		NeoForge.EVENT_BUS.addListener(PlanetCentreTravel::logout);
		NeoForge.EVENT_BUS.addListener(PlanetCentreTravel::unload);
		NeoForge.EVENT_BUS.addListener(PlanetCentreTravel::stop);
	}

	private record LeaseKey(ServerLevel level, long chunk) {
		/**
		 * Canonicalises the packed chunk through the level's wrap tile when it has one, so two
		 * coordinates on the same wrapped tile compare equal and share one lease and one ticket.
		 */
		LeaseKey { WrapTile tile = Wrapped.of(level); if (tile != null) chunk = tile.chunk(chunk); }
	}

	/**
	 * users starts at 1 for the crossing that created the ticket, and release removes the ticket
	 * when it falls back to 0.
	 */
	private static final class Lease { final CompletableFuture<?> ready; int users = 1; Lease(CompletableFuture<?> ready) { this.ready = ready; } }
	private record Look(float yaw, float pitch) {}
	/**
	 * beforeVelocity is the motion at capture, reused when bouncing. riders records the exact
	 * self-and-passenger order that afterServer compares against, and looks stores each rider's
	 * yaw and pitch for restoring after arrival.
	 */
	private record Pending(Entity root, ServerLevel level, PlanetCentre.Crossing crossing, Vec3 hold,
			Vec3 beforeVelocity, List<UUID> riders, Map<UUID, Look> looks, List<LeaseKey> leases, long expires) {}
	private record Arrival(Entity root, ServerLevel level, List<UUID> riders, List<LeaseKey> leases, long releaseTick) {}

	private static void afterEntity(EntityTickEvent.Post event) { consider(event.getEntity()); }

	/**
	 * Checks run from cheapest to costliest, and no ticket is taken until every budget and
	 * placement check has passed. The crossing is computed before the cooldown check because a
	 * refusal still needs the hold position.
	 */
	static void consider(Entity root) {
		if (!(root.level() instanceof ServerLevel level) || root.isRemoved() || root.isPassenger()
				|| PENDING.containsKey(root.getUUID())) return;
		PlanetFrame frame = SpaceMotion.frame(level);
		if (frame == null || !frame.traversableCentre() || root.getY() >= frame.centreY()) return;
		if (root instanceof ServerPlayer player && awaiting(player)) return;
		long tick = level.getServer().getTickCount();
		Vec3 velocity = root.getDeltaMovement();
		PlanetCentre.Crossing crossing = PlanetCentre.cross(frame.blocksX(), frame.blocksZ(), frame.centreY(),
				numerical(root.position()), numerical(velocity), root.getYRot(), root.getXRot());
		Vec3 hold = new Vec3(root.getX(), frame.centreY() + HOLD_CLEARANCE, root.getZ());
		// During a cooldown the entity is bounced without restarting the cooldown, so repeated
		// falls do not keep extending it.
		if (RETRY.getOrDefault(root.getUUID(), Long.MIN_VALUE) > tick) { reject(root, level, hold, velocity, false); return; }
		// Taking one more than MAX_RIDERS is enough to detect an oversized group without streaming
		// every passenger.
		List<Entity> group = root.getSelfAndPassengers().limit(MAX_RIDERS + 1).toList();
		if (PENDING.size() + ARRIVALS.size() >= MAX_PENDING || group.size() > MAX_RIDERS || !canPlace(root, level, hold)) {
			reject(root, level, hold, velocity); return;
		}
		Set<LeaseKey> requested = chunks(group, level, root.position(), hold, minecraft(crossing.position()));
		// An empty set is how chunks reports an oversized footprint. Only keys not already leased
		// count against MAX_LEASES: with 250 leases held and 7 new keys requested, 257 exceeds 256
		// and the crossing is refused.
		if (requested.isEmpty() || requested.size() > MAX_CHUNKS || LEASES.size()
				+ requested.stream().filter(leaseKey -> !LEASES.containsKey(leaseKey)).count() > MAX_LEASES) {
			reject(root, level, hold, velocity); return;
		}
		List<LeaseKey> held = new ArrayList<>();
		try {
			for (LeaseKey key : requested) {
				Lease lease = LEASES.get(key);
				if (lease == null) {
					CompletableFuture<?> ready;
					try {
						// If taking the ticket throws, the ticket for that chunk is removed and
						// the failure is rethrown to the outer catch, which then releases the keys
						// already added to held.
						ready = level.getChunkSource().addTicketAndLoadWithRadius(CENTRE.get(), ChunkPos.unpack(key.chunk()), LOAD_RADIUS);
					} catch (RuntimeException failure) {
						level.getChunkSource().removeTicketWithRadius(CENTRE.get(), ChunkPos.unpack(key.chunk()), LOAD_RADIUS);
						throw failure;
					}
					LEASES.put(key, new Lease(ready));
				}
				else lease.users++;
				held.add(key);
			}
			Map<UUID, Look> looks = new HashMap<>();
			for (Entity rider : group) looks.put(rider.getUUID(), new Look(rider.getYRot(), rider.getXRot()));
			Pending pending = new Pending(root, level, crossing, hold, velocity, group.stream().map(Entity::getUUID).toList(),
					Map.copyOf(looks), List.copyOf(held), System.nanoTime() + PREPARE_NANOS);
			PENDING.put(root.getUUID(), pending);
			// The pending entry is registered before the first teleport. If that teleport fails,
			// finish undoes the registration and releases the leases before the bounce.
			if (!place(root, level, hold, Vec3.ZERO, root.getYRot(), root.getXRot())) { finish(pending); reject(root, level, hold, velocity); }
		} catch (RuntimeException failure) { release(held); PENDING.remove(root.getUUID()); reject(root, level, hold, velocity); }
	}

	/**
	 * Returns the chunks covered by each group member's box, shifted as the root moves from
	 * oldRoot to the hold and then to the arrival. For example, a box with maxX exactly 16.0
	 * becomes nextDown 15.999…, which floors to 15 and shifts to chunk 0, so an edge lying on a
	 * boundary does not pull in the next chunk.
	 */
	private static Set<LeaseKey> chunks(List<Entity> group, ServerLevel level, Vec3 oldRoot, Vec3 hold, Vec3 arrival) {
		Set<LeaseKey> result = new LinkedHashSet<>();
		for (Entity entity : group) for (Vec3 destination : List.of(hold, arrival)) {
			AABB bounds = entity.getBoundingBox().move(destination.subtract(oldRoot));
			int minX = (int) Math.floor(bounds.minX) >> 4, maxX = (int) Math.floor(Math.nextDown(bounds.maxX)) >> 4,
					minZ = (int) Math.floor(bounds.minZ) >> 4, maxZ = (int) Math.floor(Math.nextDown(bounds.maxZ)) >> 4;
			// Multiplying as a long keeps a very wide box from overflowing the area check.
			if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > MAX_CHUNKS) return Set.of();
			for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
				result.add(new LeaseKey(level, ChunkPos.pack(x, z)));
				if (result.size() > MAX_CHUNKS) return Set.of();
			}
		}
		return result;
	}

	private static void afterServer(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Only entries belonging to this server are handled. An arrival's leases are dropped once
		// its release tick is reached, or earlier if the root was removed or changed level.
		for (Arrival arrival : List.copyOf(ARRIVALS)) if (arrival.level().getServer() == server
				&& (arrival.root().isRemoved() || arrival.root().level() != arrival.level()
				|| server.getTickCount() >= arrival.releaseTick())) finish(arrival);
		for (Pending pending : List.copyOf(PENDING.values())) {
			if (pending.level().getServer() != server) continue;
			Entity root = pending.root();
			if (root.isRemoved() || root.level() != pending.level() || root.isPassenger()
					|| !root.getSelfAndPassengers().map(Entity::getUUID).toList().equals(pending.riders())) { finish(pending); continue; }
			// Drifting more than 0.1 block from the hold (0.01 squared) either means the entity
			// climbed back to centreY, which ends the crossing quietly, or it is pulled back to
			// the hold.
			if (root.position().distanceToSqr(pending.hold()) > 0.01) {
				if (root.getY() >= pending.hold().y - HOLD_CLEARANCE) { finish(pending); continue; }
				if (!canPlace(root, pending.level(), pending.hold()) || !place(root, pending.level(), pending.hold(),
						Vec3.ZERO, root.getYRot(), root.getXRot())) { reject(root, pending.level(), pending.hold(), pending.beforeVelocity()); finish(pending); continue; }
			}
			if (!canPlace(root, pending.level(), pending.hold())) { reject(root, pending.level(), pending.hold(), pending.beforeVelocity()); finish(pending); continue; }
			// The group is frozen at the hold every tick while chunks load, so it neither falls
			// nor gathers fall damage.
			root.setDeltaMovement(Vec3.ZERO);
			root.fallDistance = 0.0;
			// ready requires every lease future to be done, while failed trips on any future that
			// completed exceptionally.
			boolean ready = pending.leases().stream().allMatch(leaseKey -> LEASES.get(leaseKey).ready.isDone());
			boolean failed = pending.leases().stream().anyMatch(leaseKey -> LEASES.get(leaseKey).ready.isCompletedExceptionally());
			if (failed || System.nanoTime() >= pending.expires()) { reject(root, pending.level(), pending.hold(), pending.beforeVelocity()); finish(pending); continue; }
			if (!ready) continue;
			for (LeaseKey key : pending.leases()) {
				// Every future is already done here, so getNow returns the actual result, and a
				// ChunkResult that reports failure also counts as failed.
				Object result = LEASES.get(key).ready.getNow(null);
				if (result instanceof ChunkResult<?> chunk && !chunk.isSuccess()) failed = true;
			}
			if (failed) { reject(root, pending.level(), pending.hold(), pending.beforeVelocity()); finish(pending); continue; }
			// Wait until entities in every held chunk are ticking.
			if (!pending.leases().stream().allMatch(leaseKey -> leaseKey.level().areEntitiesActuallyLoadedAndTicking(ChunkPos.unpack(leaseKey.chunk())))) continue;
			if (!clear(pending)) { reject(root, pending.level(), pending.hold(), pending.beforeVelocity()); finish(pending); continue; }
			// Waits while any player in the group still has a position awaiting acknowledgement,
			// so a new teleport is not sent over an unconfirmed one.
			if (root.getSelfAndPassengers().anyMatch(entity -> entity instanceof ServerPlayer player && awaiting(player))) continue;
			PlanetCentre.Crossing crossing = pending.crossing();
			if (!place(root, pending.level(), minecraft(crossing.position()), minecraft(crossing.velocity()), crossing.yaw(), crossing.pitch())) {
				reject(root, pending.level(), pending.hold(), pending.beforeVelocity()); finish(pending); continue;
			}
			// skip(1) leaves out the root, which already received the crossing's yaw and pitch.
			// Riders get the negation of their stored look, so a rider captured at yaw 30, pitch
			// 10 arrives at yaw -30, pitch -10.
			for (Entity rider : root.getSelfAndPassengers().skip(1).toList()) {
				Look look = pending.looks().get(rider.getUUID());
				rider.forceSetRotation(-look.yaw(), false, -look.pitch(), false);
				if (rider instanceof ServerPlayer player && player.connection != null)
					player.connection.send(new ClientboundPlayerRotationPacket(-look.yaw(), false, -look.pitch(), false));
			}
			// The short cooldown stops consider from starting a new crossing straight after
			// arrival.
			RETRY.put(root.getUUID(), server.getTickCount() + (long) ARRIVAL_TICKS);
			// Refreshes each player's chunk tracking at the new position right away.
			root.getSelfAndPassengers().forEach(entity -> { if (entity instanceof ServerPlayer player) pending.level().getChunkSource().move(player); });
			PENDING.remove(root.getUUID());
			ARRIVALS.add(new Arrival(root, pending.level(), pending.riders(), pending.leases(),
					server.getTickCount() + (long) ARRIVAL_TICKS));
		}
		// Drops cooldowns more than RETRY_TICKS past their end, so an entry ending at tick 100 is
		// removed once the tick passes 140.
		RETRY.entrySet().removeIf(entry -> entry.getValue() < server.getTickCount() - RETRY_TICKS);
	}

	private static boolean clear(Pending pending) {
		return canPlace(pending.root(), pending.level(), minecraft(pending.crossing().position()));
	}

	/**
	 * Tests the whole group as if the root moved to position. Every shifted box must lie within
	 * the level's height range and the world border, touch only chunks that are already loaded,
	 * and collide with no block or entity.
	 */
	private static boolean canPlace(Entity root, ServerLevel level, Vec3 position) {
		Vec3 shift = position.subtract(root.position());
		for (Entity entity : root.getSelfAndPassengers().limit(MAX_RIDERS + 1).toList()) {
			AABB bounds = entity.getBoundingBox().move(shift);
			if (bounds.minY < level.getMinY() || bounds.maxY > level.getMaxY() + 1
					|| !level.getWorldBorder().isWithinBounds(bounds)) return false;
			int minX = (int) Math.floor(bounds.minX) >> 4, maxX = (int) Math.floor(Math.nextDown(bounds.maxX)) >> 4,
					minZ = (int) Math.floor(bounds.minZ) >> 4, maxZ = (int) Math.floor(Math.nextDown(bounds.maxZ)) >> 4;
			for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) if (level.getChunkSource().getChunkNow(x, z) == null) return false;
			if (!level.noBlockCollision(entity, bounds) || !level.noEntityCollision(entity, bounds)) return false;
		}
		return true;
	}

	/**
	 * Reads the flight mixin's accessor, and a non-null value means the client has not yet
	 * confirmed a teleport.
	 */
	private static boolean awaiting(ServerPlayer player) {
		return player.connection != null && ((FlightListenerAccess) player.connection).melnevex$awaitingPosition() != null;
	}

	/**
	 * Players move through their connection so the client is told of the new position. Other
	 * entities use a same-level teleport, which must return the same instance. Success means the
	 * root ended in level within 0.0001 block of position.
	 */
	private static boolean place(Entity root, ServerLevel level, Vec3 position, Vec3 velocity, float yaw, float pitch) {
		if (root instanceof ServerPlayer player && player.connection != null) {
			player.connection.teleport(new PositionMoveRotation(position, velocity, yaw, pitch), Set.of());
			player.connection.resetPosition();
			player.setKnownMovement(velocity);
		} else if (root.teleport(new TeleportTransition(level, position, velocity, yaw, pitch, Set.of(), TeleportTransition.DO_NOTHING)) != root) return false;
		root.getSelfAndPassengers().forEach(entity -> {
			entity.fallDistance = 0;
			entity.setOldPosAndRot();
			if (entity instanceof ServerPlayer player) player.setKnownMovement(velocity);
		});
		return root.level() == level && root.position().distanceToSqr(position) < 1.0E-8;
	}

	private static void reject(Entity root, ServerLevel level, Vec3 hold, Vec3 velocity) { reject(root, level, hold, velocity, true); }
	private static void reject(Entity root, ServerLevel level, Vec3 hold, Vec3 velocity, boolean startRetry) {
		// Keeps horizontal motion and makes vertical motion non-negative, so a falling entity is
		// sent back upward.
		Vec3 bounce = new Vec3(velocity.x, Math.abs(velocity.y), velocity.z);
		// The hold is used only if the group fits there, otherwise the entity stays where it is.
		// If even that placement fails, the bounce motion is still applied in place.
		Vec3 position = canPlace(root, level, hold) ? hold : root.position();
		if (!place(root, level, position, bounce, root.getYRot(), root.getXRot())) {
			root.setDeltaMovement(bounce);
			root.fallDistance = 0.0;
		}
		if (startRetry) RETRY.put(root.getUUID(), level.getServer().getTickCount() + (long) RETRY_TICKS);
	}

	private static void finish(Pending pending) { PENDING.remove(pending.root().getUUID()); release(pending.leases()); }
	private static void finish(Arrival arrival) { ARRIVALS.remove(arrival); release(arrival.leases()); }
	/**
	 * Keys with no lease are skipped, and a ticket is removed only when the last user lets go.
	 */
	private static void release(List<LeaseKey> keys) {
		for (LeaseKey key : keys) {
			Lease lease = LEASES.get(key);
			if (lease != null && --lease.users == 0) {
				LEASES.remove(key);
				key.level().getChunkSource().removeTicketWithRadius(CENTRE.get(), ChunkPos.unpack(key.chunk()), LOAD_RADIUS);
			}
		}
	}

	private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Ends every crossing and arrival in which the leaving player is any rider, not only the
		// root, and clears that player's cooldown.
		for (Pending pending : List.copyOf(PENDING.values())) if (pending.riders().contains(event.getEntity().getUUID())) finish(pending);
		for (Arrival arrival : List.copyOf(ARRIVALS)) if (arrival.riders().contains(event.getEntity().getUUID())) finish(arrival);
		RETRY.remove(event.getEntity().getUUID());
	}

	/**
	 * Releases tickets for crossings in a level being unloaded.
	 */
	private static void unload(LevelEvent.Unload event) {
		for (Pending pending : List.copyOf(PENDING.values())) if (pending.level() == event.getLevel()) finish(pending);
		for (Arrival arrival : List.copyOf(ARRIVALS)) if (arrival.level() == event.getLevel()) finish(arrival);
	}

	/**
	 * Pending entities still in their level are bounced out of the hold before their leases are
	 * released.
	 */
	private static void stop(ServerStoppingEvent event) {
		for (Pending pending : List.copyOf(PENDING.values())) {
			if (pending.level().getServer() != event.getServer()) continue;
			if (!pending.root().isRemoved() && pending.root().level() == pending.level())
				reject(pending.root(), pending.level(), pending.hold(), pending.beforeVelocity());
			finish(pending);
		}
		for (Arrival arrival : List.copyOf(ARRIVALS)) if (arrival.level().getServer() == event.getServer()) finish(arrival);
		RETRY.clear();
	}

	static boolean pending(Entity entity) { return PENDING.containsKey(entity.getUUID()); }
	/**
	 * Counts only distinct canonical keys, not the users sharing each one.
	 */
	static long leases(ServerLevel level) { return LEASES.keySet().stream().filter(key -> key.level() == level).count(); }
	/**
	 * Converts between the game's vectors and the orbit library's vectors used by
	 * PlanetCentre.cross.
	 */
	private static Vec3d numerical(Vec3 value) { return new Vec3d(value.x, value.y, value.z); }
	private static Vec3 minecraft(Vec3d value) { return new Vec3(value.x(), value.y(), value.z()); }
}
