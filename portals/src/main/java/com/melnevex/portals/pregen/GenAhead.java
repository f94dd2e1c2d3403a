package com.melnevex.portals.pregen;

import com.melnevex.portals.portal.plane.PlaneIndex;
import com.melnevex.portals.portal.plane.PlaneTurn;
import com.melnevex.portals.portal.plane.PortalPlane;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Look-ahead generation for fast movers: chunks along the predicted path are
 * submitted to the {@link ChunkForge} before the mover arrives.
 *
 * <p>A track starts at 8 blocks/s horizontal and keeps refreshing until the
 * mover has stayed below 6 for 3 continuous seconds. While attached it owns one
 * {@link ChunkForge.Lane}. The strip is a predicted cone along the heading,
 * plus a spur in the destination frame when a known doorway lies on the path.
 *
 * <p>Tracked are gliding players, the root vehicle of any player passenger,
 * entities whose type is in {@link #TAG}, and entities added with
 * {@link #register(Entity)}. An addon vehicle may set its own lead time by
 * implementing {@link Mover#genAheadLeadSeconds()}.
 */
public final class GenAhead {

	/** Vehicle opt-in tag; packs may fill it. */
	public static final TagKey<EntityType<?>> TAG = TagKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("melnevex_portals", "gen_ahead"));

	/** Track engages at this horizontal speed, blocks/s. */
	public static final double MIN_SPEED = 8.0;
	/** A track holds while the mover stays above this. */
	public static final double SLOW_SPEED = 6.0;
	/** ...and retires after this many consecutive ticks below it (3 s). */
	public static final int SLOW_TICKS = 60;
	/** Seconds of look-ahead at the current speed. */
	public static final double LEAD_SECONDS = 25.0;
	/** Far-end clamp of the strip, chunks. */
	public static final int MAX_AHEAD_CHUNKS = 64;
	/** Ticks between strip refreshes per entity. */
	public static final int SAMPLE_TICKS = 10;
	/** A pending submission older than this is cancelled and may be submitted again. */
	public static final long REQUEST_TIMEOUT_NANOS = 30_000_000_000L;
	/** A jump this length between samples is a teleport, not motion. */
	static final double TELEPORT_BLOCKS = 160.0;

	/**
	 * An addon vehicle can advertise its own look-ahead horizon.
	 */
	public interface Mover {
		default double genAheadLeadSeconds() {
			return LEAD_SECONDS;
		}
	}

	// identity set for addon entities that cannot carry a tag
	private static final Set<Entity> REGISTERED = Collections.newSetFromMap(new WeakHashMap<>());

	private static @Nullable Service service;
	// tests only: the real shape runs off the server view distance
	private static LookAhead.@Nullable Shape testShape;

	private GenAhead() {
	}

	/** Register an addon vehicle; {@code unregister} when it despawns (weak anyway). */
	public static void register(Entity entity) {
		if (entity != null && !entity.level().isClientSide())
			REGISTERED.add(entity);
	}

	public static void unregister(Entity entity) {
		REGISTERED.remove(entity);
	}

	/** 1.0 when nothing is coming, else the generated fraction of the strip. */
	public static double readiness(ServerLevel level, Entity entity) {
		Service s = service;
		if (s == null || level == null || entity == null)
			return 1.0;
		return s.readiness(level, entity);
	}

	static void install(Service s) {
		service = s;
	}

	static @Nullable Service service() {
		return service;
	}

	static void testShape(LookAhead.@Nullable Shape shape) {
		testShape = shape;
	}

	static final class Service {

		private final ChunkForge forge;
		private final Map<UUID, Track> tracks = new LinkedHashMap<>();
		private boolean enabled = true;
		private double costMs;
		private double costMaxMs;

		Service(ChunkForge forge) {
			this.forge = forge;
		}

		void setEnabled(boolean on) {
			enabled = on;
			if (on)
				return;
			closeAll();
		}

		boolean enabled() {
			return enabled;
		}

		void tick(MinecraftServer server) {
			if (!enabled || server.getTickCount() % SAMPLE_TICKS != 0)
				return;
			long started = System.nanoTime();
			long now = server.getTickCount();

			// every entity that wants look-ahead service right now
			Map<UUID, Entity> seen = new HashMap<>();
			// An empty tag skips the per-level scan of every loaded entity, which is the expensive
			// part of this sample.
			boolean opted = BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(TAG).iterator().hasNext();
			for (ServerLevel level : server.getAllLevels()) {
				for (ServerPlayer player : level.players()) {
					if (player.isSpectator())
						continue;
					if (player.isPassenger()) {
						// a passenger's vehicle is tracked in its place
						Entity root = player.getRootVehicle();
						// putIfAbsent keeps one entry per vehicle when several passengers share
						// it; the vehicle is tracked whether or not it is moving fast.
						seen.putIfAbsent(root.getUUID(), root);
						continue;
					}
					if (player.isFallFlying() && !SpaceView.chunksOff(player))
						seen.putIfAbsent(player.getUUID(), player);
				}
				if (opted) {
					for (Entity entity : level.getAllEntities()) {
						if (entity.typeHolder().is(TAG))
							seen.putIfAbsent(entity.getUUID(), entity);
					}
				}
			}
			// Iterates a copy because removed entities are dropped from REGISTERED inside the
			// loop.
			for (Entity entity : new ArrayList<>(REGISTERED)) {
				if (entity.isRemoved())
					REGISTERED.remove(entity);
				else
					seen.putIfAbsent(entity.getUUID(), entity);
			}

			for (Map.Entry<UUID, Entity> e : seen.entrySet()) {
				if (!(e.getValue().level() instanceof ServerLevel level))
					continue;
				// A new track only records its first position here; velocity and a lane need a
				// second sample SAMPLE_TICKS later.
				tracks.computeIfAbsent(e.getKey(), k -> new Track(e.getKey()))
						.sample(forge, level, e.getValue(), now);
			}
			// gone (logout, despawn): release everything
			for (Track track : new ArrayList<>(tracks.values())) {
				if (!seen.containsKey(track.id)) {
					track.stop(forge);
					tracks.remove(track.id);
				}
			}

			double cost = (System.nanoTime() - started) / 1_000_000.0;
			// Exponential moving average with weight 0.1; costMaxMs keeps the peak until
			// resetCostPeak.
			costMs = costMs * 0.9 + cost * 0.1;
			costMaxMs = Math.max(costMaxMs, cost);
		}

		/** Generated fraction of the path ahead of {@code entity} now. */
		double readiness(ServerLevel level, Entity entity) {
			if (!enabled)
				return 1.0;
			Track track = tracks.get(entity.getUUID());
			long now = level.getServer().getTickCount();
			if (track != null && track.lane != null)
				return track.readiness(forge, now);
			// no track yet: measure the cone of the current motion directly
			Vec3 v = entity.getDeltaMovement();
			// Delta movement is blocks per tick; times 20 gives blocks per second, the unit of
			// MIN_SPEED.
			double vx = v.x * 20.0;
			double vz = v.z * 20.0;
			if (Math.hypot(vx, vz) < MIN_SPEED)
				return 1.0;
			// Without a track this walks a fresh cone each call, with no memo, so the answer
			// follows the current motion only.
			LongArrayList cone = LookAhead.cone(entity.getX(), entity.getZ(), vx, vz, shape(level, entity),
					PlanetWrap.of(level));
			return share(forge, level, cone);
		}

		void levelUnloaded(ServerLevel level) {
			for (Track track : new ArrayList<>(tracks.values())) {
				// A track is also dropped when only its doorway partner level unloads, because its
				// lane holds a spur there.
				if (track.level == level.dimension() || track.farLevel == level.dimension()) {
					track.stop(forge);
					tracks.remove(track.id);
				}
			}
		}

		void closeAll() {
			for (Track track : tracks.values())
				track.stop(forge);
			tracks.clear();
		}

		// introspection for tests and status
		List<Track> tracks() {
			return List.copyOf(tracks.values());
		}

		int fastMovers() { // tracks currently aimed at a strip
			int n = 0;
			for (Track track : tracks.values())
				if (track.lane != null) n++;
			return n;
		}

		double costMs() {
			return costMs;
		}

		double costMaxMs() {
			return costMaxMs;
		}

		void resetCostPeak() {
			costMaxMs = 0;
		}
	}

	/**
	 * The cone shape for this entity: the server view distance clamped to 4..16,
	 * lead from the addon hook for addon movers.
	 */
	static LookAhead.Shape shape(ServerLevel level, Entity entity) {
		if (testShape != null)
			return testShape;
		// Example: view distance 10 gives half-width 10 widening to 15 chunks; 32 clamps to 16 and
		// 24.
		int view = Math.clamp(level.getServer().getPlayerList().getViewDistance(), 4, 16);
		// Addon lead is clamped to 1..120 s so a bad value cannot make an empty or huge strip.
		double lead = entity instanceof Mover mover ? Math.clamp(mover.genAheadLeadSeconds(), 1.0, 120.0)
				: LEAD_SECONDS;
		return new LookAhead.Shape(lead, MAX_AHEAD_CHUNKS, view, view + view / 2);
	}

	static double share(ChunkForge forge, ServerLevel level, LongArrayList cone) {
		if (cone.isEmpty())
			return 1.0;
		int ready = 0;
		for (int i = 0; i < cone.size(); i++) {
			if (forge.isGenerated(level, cone.getLong(i)))
				ready++;
		}
		return (double) ready / cone.size();
	}

	/** One tracked mover. */
	static final class Track {

		final UUID id;
		@Nullable ResourceKey<Level> level;
		double lastX;
		double lastZ;
		long lastTick = -1;
		double vx; // blocks/s, smoothed
		double vz;
		long slowSince = -1;
		GenAhead.@Nullable Lane lane; // non-null = tracking (forging ahead)
		@Nullable ResourceKey<Level> farLevel; // doorway partner being warmed
		String name = "";

		Track(UUID id) {
			this.id = id;
		}

		double speed() {
			return Math.hypot(vx, vz);
		}

		/** Refresh velocity from the position delta, re-aim or retire the lane. */
		void sample(ChunkForge forge, ServerLevel level, Entity entity, long now) {
			name = entity.getName().getString();
			double x = entity.getX();
			double z = entity.getZ();
			// A level change or first sample resets the baseline; motion across dimensions is not
			// a velocity.
			if (this.level != level.dimension() || lastTick < 0) {
				stop(forge);
				this.level = level.dimension();
				remember(x, z, now);
				vx = vz = 0;
				return;
			}
			double dt = (now - lastTick) / 20.0;
			// Guards division by zero if sampled twice in one tick.
			if (dt <= 0)
				return;
			double dx = x - lastX;
			double dz = z - lastZ;
			// on a wrapped planet, take the shortest delta across the seam
			WrapTile tile = PlanetWrap.of(level);
			if (tile != null) {
				// Example: tile 1024 wide, raw dx -1000 rounds to -1 tile, giving +24, the short
				// way across the seam.
				dx -= tile.blocksX() * Math.round(dx / tile.blocksX());
				dz -= tile.blocksZ() * Math.round(dz / tile.blocksZ());
			}
			remember(x, z, now);
			// Checked after remember so the next sample measures from the new position.
			if (Math.hypot(dx, dz) > TELEPORT_BLOCKS) {
				vx = vz = 0;
				stop(forge); // a big jump invalidates everything aimed from the old position
				return;
			}
			double nvx = dx / dt;
			double nvz = dz / dt;
			// Weights 0.4/0.6: a sustained speed of 10 reaches 6 after one sample and 8.4 after
			// two, so engaging at 8 takes two samples from rest.
			vx = 0.4 * vx + 0.6 * nvx; // light smoothing against sample jitter
			vz = 0.4 * vz + 0.6 * nvz;

			double speed = speed();
			if (speed >= MIN_SPEED) {
				slowSince = -1;
				if (lane == null) {
					lane = new GenAhead.Lane(this);
					forge.open(lane);
				}
				lane.aim(forge, level, entity, now);
			} else if (lane != null) {
				// Between SLOW_SPEED and MIN_SPEED an existing lane holds, but no new lane is
				// opened.
				if (speed >= SLOW_SPEED) {
					slowSince = -1; // hysteresis band: hold, re-aim with the new heading
					lane.aim(forge, level, entity, now);
				} else {
					if (slowSince < 0)
						slowSince = now;
					// Retires 60 ticks after the first slow sample; any sample at SLOW_SPEED or
					// more restarts the count.
					if (now - slowSince >= SLOW_TICKS)
						stop(forge);
				}
			}
		}

		private void remember(double x, double z, long now) {
			lastX = x;
			lastZ = z;
			lastTick = now;
		}

		void stop(ChunkForge forge) {
			if (lane != null) {
				forge.close(lane);
				lane = null;
			}
			// farLevel is cleared even without a lane, so levelUnloaded cannot match a stale
			// partner.
			farLevel = null;
			slowSince = -1;
		}

		double readiness(ChunkForge forge, long now) {
			if (lane == null)
				return 1.0;
			return lane.readiness(forge, now);
		}
	}

	/**
	 * One mover's strip. The strip is a snapshot (cone ahead of the entity,
	 * doorway spur when a portal is on the path); re-aiming cancels pending
	 * submissions no longer in the strip, or pending past the timeout.
	 */
	static final class Lane implements ChunkForge.Lane {

		final Track track;
		// level → strip, near→far; iterated in insertion order, so the spur in
		// a second level comes after the main strip
		final Map<ServerLevel, LongArrayList> strip = new LinkedHashMap<>();
		final Map<ServerLevel, LongOpenHashSet> stripSet = new HashMap<>(); // membership checks
		final Map<ServerLevel, Map<Long, Long>> pending = new HashMap<>(); // chunk → nanoTime submitted
		int cursor;
		long aimedAt;
		// readiness memo: re-walk the strip against the forge only every SAMPLE_TICKS
		double readiness = 1.0;
		long readinessAt = -1;
		// every chunk this lane ever submitted to the forge
		final Set<Long> everAsked = new HashSet<>();

		Lane(Track track) {
			this.track = track;
		}

		@Override
		public boolean ahead() {
			return true;
		}

		@Override
		public TicketType ticket() {
			return Pregen.GEN_AHEAD_TICKET.get();
		}

		/** Rebuild the strip along the current velocity. */
		void aim(ChunkForge forge, ServerLevel level, Entity entity, long now) {
			// The strip is rebuilt from scratch; cursor resets so pull restarts near the mover.
			aimedAt = now;
			strip.clear();
			stripSet.clear();
			LookAhead.Shape shape = GenAhead.shape(level, entity);
			WrapTile tile = PlanetWrap.of(level);

			LongArrayList main = LookAhead.cone(entity.getX(), entity.getZ(), track.vx, track.vz, shape, tile);
			put(level, main);
			// Cleared before throughDoorway, which sets it again only if it lays a spur.
			track.farLevel = null;
			// a doorway directly on the flight path: continue the strip in the
			// destination frame if there is enough path left
			throughDoorway(level, entity, shape, tile);

			// drop pending work that is no longer in the strip or has timed out
			cursor = 0;
			for (Map.Entry<ServerLevel, Map<Long, Long>> e : pending.entrySet()) {
				LongOpenHashSet keep = stripSet.get(e.getKey());
				for (Map.Entry<Long, Long> p : new ArrayList<>(e.getValue().entrySet())) {
					// A pending chunk not in the new strip, or older than REQUEST_TIMEOUT_NANOS,
					// is cancelled and removed, so pull may submit it again.
					boolean behind = keep == null || !keep.contains(p.getKey().longValue());
					if (!behind && System.nanoTime() - p.getValue() <= REQUEST_TIMEOUT_NANOS)
						continue;
					e.getValue().remove(p.getKey());
					forge.cancel(this, e.getKey(), p.getKey());
				}
			}
			readinessAt = -1;
		}

		private void put(ServerLevel level, LongArrayList chunks) {
			strip.computeIfAbsent(level, l -> new LongArrayList()).addAll(chunks);
			LongOpenHashSet set = stripSet.computeIfAbsent(level, l -> new LongOpenHashSet());
			for (int i = 0; i < chunks.size(); i++)
				set.add(chunks.getLong(i));
		}

		/** If a known doorway lies on the flight axis ahead, add a cone in the
		 *  destination frame for the rest of the path. */
		private void throughDoorway(ServerLevel level, Entity entity, LookAhead.Shape shape,
				@Nullable WrapTile tile) {
			PlaneIndex index = PortalPlane.index(level.getServer());
			if (index.isEmpty() || index.doorways(level.dimension()).isEmpty())
				return;
			double speed = track.speed();
			if (speed < 1.0e-6)
				return;
			double ux = track.vx / speed;
			double uz = track.vz / speed;
			// Same path length as the main cone, so the spur covers only what remains of it.
			double length = Math.min(speed * shape.leadSeconds(), shape.maxAheadChunks() * 16.0);
			// the face the flight crosses: nearest horizontal direction of the heading
			Direction step = Direction.getApproximateNearest(ux, 0, uz);
			int y = entity.getBlockY();
			BlockPos previous = entity.blockPosition();
			// Steps one block at a time along the heading; repeats of the same block after
			// flooring are skipped.
			for (int s = 1; s <= (int) length; s++) {
				BlockPos at = BlockPos.containing(entity.getX() + ux * s, y, entity.getZ() + uz * s);
				if (tile != null)
					at = tile.block(at);
				if (at.equals(previous))
					continue;
				previous = at;
				int dy = 0;
				// Checks the block at flight height and the one above for a doorway.
				while (dy <= 1 && index.doorwayAt(level.dimension(), at.above(dy)) == null)
					dy++;
				if (dy > 1)
					continue;
				// the door ahead: resolve the frame the trajectory continues in,
				// rotate the flight vector through the turn, lay the spur there
				PortalPlane.Crossing crossing = PortalPlane.resolve(level, at.above(dy).relative(step.getOpposite()),
						step);
				// Only the first doorway on the path is considered; an unresolvable one stops the
				// search.
				if (crossing == null)
					return;
				PlaneTurn turn = crossing.turn();
				Direction east = turn.apply(Direction.EAST);
				Direction south = turn.apply(Direction.SOUTH);
				if (east.getAxis().isVertical() || south.getAxis().isVertical())
					return; // the turn leads into a vertical flow: no horizontal spur
				// Rotates the velocity by mapping world east and south through the turn.
				double fx = track.vx * east.getStepX() + track.vz * south.getStepX();
				double fz = track.vx * east.getStepZ() + track.vz * south.getStepZ();
				double left = length - s;
				if (left < 16.0)
					return; // less than a chunk of path left past the door
				// Lead time is the remaining distance at the current speed, so the spur ends where
				// the main path would.
				LookAhead.Shape far = new LookAhead.Shape(left / speed, shape.maxAheadChunks(), shape.halfWidth(),
						shape.maxHalfWidth());
				BlockPos p = crossing.pos();
				put(crossing.level(), LookAhead.cone(p.getX() + 0.5, p.getZ() + 0.5, fx, fz, far,
						PlanetWrap.of(crossing.level())));
				track.farLevel = crossing.level().dimension();
				return;
			}
		}

		@Override
		public int wants() {
			int left = 0;
			for (LongArrayList chunks : strip.values())
				left += chunks.size();
			// At most 64 chunks are reported wanted per call, whatever the strip holds.
			return Math.min(64, Math.max(0, left - cursor));
		}

		@Override
		public void pull(int slots, ChunkForge forge) {
			int i = 0;
			for (Map.Entry<ServerLevel, LongArrayList> e : strip.entrySet()) {
				LongArrayList chunks = e.getValue();
				// The cursor is one index across all levels' strips concatenated in insertion
				// order.
				if (cursor >= i + chunks.size()) {
					i += chunks.size(); // wholly past the cursor
					continue;
				}
				Map<Long, Long> asked = pending.computeIfAbsent(e.getKey(), l -> new HashMap<>());
				for (int k = cursor - i; k < chunks.size() && slots > 0; k++) {
					// The cursor advances past chunks already asked or KNOWN, so they are not
					// rescanned this aim.
					cursor = i + k + 1; // forward progress even when the budget dries up
					long chunk = chunks.getLong(k);
					if (asked.containsKey(chunk))
						continue;
					ChunkForge.Submitted result = forge.submit(this, e.getKey(), chunk);
					if (result == ChunkForge.Submitted.KNOWN)
						continue; // already covered: move on to the next chunk
					asked.put(chunk, System.nanoTime()); // pending until done, timed out or retired
					everAsked.add(chunk);
					// Only IN_FLIGHT spends a slot; other results are kept pending without using
					// budget.
					if (result == ChunkForge.Submitted.IN_FLIGHT)
						slots--; // fresh work spends the forge budget
				}
				if (slots <= 0)
					return;
				i += chunks.size();
			}
		}

		@Override
		public void done(ServerLevel level, long chunk, ChunkForge.Outcome outcome) {
			Map<Long, Long> asked = pending.get(level);
			if (asked != null)
				asked.remove(chunk);
			// Invalidates the memo so the next readiness call re-walks the strip.
			readinessAt = -1; // strip coverage may have moved
		}

		/** Fraction of the current strip the forge reports generated, memoized per SAMPLE_TICKS. */
		double readiness(ChunkForge forge, long now) {
			// Memo lasts SAMPLE_TICKS; aim and done force a recount.
			if (readinessAt >= 0 && now - readinessAt < GenAhead.SAMPLE_TICKS)
				return readiness;
			int total = 0;
			int ready = 0;
			for (Map.Entry<ServerLevel, LongArrayList> e : strip.entrySet()) {
				LongArrayList chunks = e.getValue();
				total += chunks.size();
				for (int i = 0; i < chunks.size(); i++) {
					if (forge.isGenerated(e.getKey(), chunks.getLong(i)))
						ready++;
				}
			}
			// An empty strip counts as fully ready.
			readiness = total == 0 ? 1.0 : (double) ready / total;
			readinessAt = now;
			return readiness;
		}

		// introspection for tests and status
		int pendingCount() {
			int n = 0;
			for (Map<Long, Long> m : pending.values())
				n += m.size();
			return n;
		}

		int stripSize() {
			int n = 0;
			for (LongArrayList chunks : strip.values())
				n += chunks.size();
			return n;
		}
	}
}
