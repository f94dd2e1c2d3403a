package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.BlackHoleProfile;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.system.SystemEphemeris;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Gravity and body motion across a star system, in scaled blocks relative to the primary. Positions are
 * cached per tick and snapshot.
 */
public final class SpaceField {
	/** Number of cached position frames. */
	private static final int KEPT = 8;

	private final StarSystem system;
	private final SystemState state;
	private final SystemEphemeris ephemeris;
	private final double scale;
	private final double primaryMu;
	private final double[] mu;
	private final BodyGeometry primaryGeometry;
	private final @Nullable BodyGeometry[] geometry;
	private final double[] keptTick = new double[KEPT];
	private final double[][] kept;
	private final @Nullable SystemSnapshot[] keptSnapshot = new SystemSnapshot[KEPT];
	private int next;

	public SpaceField(StarSystem system) {
		this(system, () -> null);
	}

	public SpaceField(StarSystem system, Supplier<@Nullable SystemSnapshot> snapshots) {
		this.system = system;
		state = new SystemState(system, snapshots);
		ephemeris = state.ephemeris();
		scale = FreeSpace.scale(system);
		primaryMu = system.primary().mu();
		primaryGeometry = new BodyGeometry(system.primary().massKg(), system.primary().radiusBlocks());

		int n = state.size();
		mu = new double[n];
		geometry = new BodyGeometry[n];

		for (int i = 0; i < n; i++) {
			mu[i] = state.mu(i);

			// Entries without a body are stars; their mass comes from the system's star list.
			Body body = state.body(i);
			double mass = body != null
					? body.massKg()
					: system.star(ephemeris.id(i)).orElseThrow().massKg();

			// Belts and black holes get no extended geometry.
			if (body != null && (body.kind() == BodyKind.BELT || body.kind() == BodyKind.BLACK_HOLE)) continue;

			// Entries with zero mass or radius get no geometry; on the snapshot path they add pull
			// only if they are black holes.
			if (mass > 0.0 && state.radius(i) > 0.0) geometry[i] = new BodyGeometry(mass, state.radius(i));
		}

		kept = new double[KEPT][3 * n];
		Arrays.fill(keptTick, Double.NaN);
	}

	public StarSystem system() { return system; }

	public double scale() { return scale; }

	public int size() { return mu.length; }

	public SystemState state(double tick) {
		return state.at(tick);
	}

	/** Evaluate against one given snapshot instead of capturing a new one. */
	public SystemState state(double tick, @Nullable SystemSnapshot snapshot) {
		return state.at(tick, snapshot);
	}

	/** An entry's centre at a tick, captured against one snapshot. */
	public static final class Endpoint {
		private final SpaceField owner;
		private final int entry;
		private final double tick;
		private final Vec3d centre;
		private final @Nullable SystemSnapshot snapshot;

		private Endpoint(SpaceField owner, int entry, double tick, Vec3d centre, @Nullable SystemSnapshot snapshot) {
			this.owner = owner;
			this.entry = entry;
			this.tick = tick;
			this.centre = centre;
			this.snapshot = snapshot;
		}

		public int entry() { return entry; }

		public double tick() { return tick; }

		public Vec3d centre() { return centre; }

		public @Nullable SystemSnapshot snapshot() { return snapshot; }

		/**
		 * True when this endpoint was produced by the given field for the same entry and tick, against a
		 * captured snapshot.
		 */
		public boolean matches(SpaceField field, int entry, double tick) {
			return owner == field && this.entry == entry && this.tick == tick && snapshot != null;
		}
	}

	/**
	 * One carried step: the end endpoint, the total displacement, the correction against a previous endpoint
	 * and the motion from start to end. Further queries use the step's snapshot.
	 */
	public static final class CarryStep {
		private final SpaceField owner;
		private final Endpoint endpoint;
		private final Vec3d displacement;
		private final Vec3d correction;
		private final Vec3d motion;

		private CarryStep(SpaceField owner, Endpoint endpoint, Vec3d displacement, Vec3d correction, Vec3d motion) {
			this.owner = owner;
			this.endpoint = endpoint;
			this.displacement = displacement;
			this.correction = correction;
			this.motion = motion;
		}

		public Endpoint endpoint() { return endpoint; }

		public Vec3d displacement() { return displacement; }

		public Vec3d correction() { return correction; }

		public Vec3d motion() { return motion; }

		public @Nullable SystemSnapshot snapshot() { return endpoint.snapshot; }

		/** An endpoint for another entry at this step's tick and snapshot. */
		public Endpoint endpoint(int entry) {
			return owner.endpoint(entry, endpoint.tick, endpoint.snapshot);
		}

		/** Evaluate the system using this step's snapshot. */
		public SystemState state(double tick) {
			return owner.state.at(tick, endpoint.snapshot);
		}

		public void gravity(double x, double y, double z, double tick, double[] out) {
			owner.gravity(x, y, z, tick, out, endpoint.snapshot);
		}

		public Vec3d acceleration(int entry, double tick) {
			return owner.accelerationCaptured(entry, tick, endpoint.snapshot);
		}

		public Vec3d velocity(int entry, double tick) {
			return owner.velocityCaptured(entry, tick, endpoint.snapshot);
		}

		public int dominant(Vec3d p, double tick) {
			return state(tick).dominant(p);
		}
	}

	/** Capture an entry's centre at a tick. */
	public Endpoint endpoint(int entry, double tick) {
		return endpoint(entry, tick, ephemeris.captureSnapshot());
	}

	private Endpoint endpoint(int entry, double tick, @Nullable SystemSnapshot snapshot) {
		// Valid entries run from -1, the primary, to size() minus one.
		if (entry < -1 || entry >= size())
			throw new IllegalArgumentException("unknown carried entry " + entry);

		// A NaN tick could never match a cached tick, because NaN compares unequal to itself.
		if (!Double.isFinite(tick))
			throw new IllegalArgumentException("finite carry clock required");

		// Entry -1 is the primary, which sits at the origin.
		if (entry == -1) return new Endpoint(this, entry, tick, Vec3d.ZERO, snapshot);

		double[] p = positions(tick, snapshot);

		return new Endpoint(this, entry, tick, new Vec3d(p[3 * entry], p[3 * entry + 1], p[3 * entry + 2]), snapshot);
	}

	/** An entry's centre at a tick, in scaled blocks; the origin for the primary. */
	public Vec3d centre(int i, double tick) {
		if (i < 0) return Vec3d.ZERO;

		double[] p = positions(tick);

		return new Vec3d(p[3 * i], p[3 * i + 1], p[3 * i + 2]);
	}

	/** Scaled positions at a tick. The returned array is cached and shared, not copied. */
	double[] positions(double tick) {
		return positions(tick, ephemeris.captureSnapshot());
	}

	private double[] positions(double tick, @Nullable SystemSnapshot snapshot) {
		// Slots match on tick and on snapshot identity, so a new snapshot misses the cache even at
		// the same tick.
		for (int k = 0; k < KEPT; k++)
			if (keptTick[k] == tick && keptSnapshot[k] == snapshot) return kept[k];

		// Overwrite cache slots round-robin.
		int k = next;

		// With eight slots, a ninth distinct lookup overwrites the oldest slot, and any array
		// returned from it earlier then holds the new positions.
		next = (next + 1) % KEPT;
		ephemeris.positions(tick, kept[k], snapshot);
		keptTick[k] = tick;
		keptSnapshot[k] = snapshot;

		return kept[k];
	}

	/**
	 * How far an entry has moved between two ticks, in scaled blocks. Zero for the primary or when the ticks
	 * are equal.
	 */
	public Vec3d carry(int i, double from, double to) {
		if (i < 0 || from == to) return Vec3d.ZERO;

		return carryCaptured(i, from, to, ephemeris.captureSnapshot());
	}

	public CarryStep carry(int entry, double from, double to, @Nullable Endpoint previous) {
		SystemSnapshot snapshot = ephemeris.captureSnapshot();
		Endpoint start = endpoint(entry, from, snapshot);
		Endpoint end = endpoint(entry, to, snapshot);
		// The previous endpoint is reused only for the same field, entry and start tick, and only
		// when both it and this step hold a snapshot.
		boolean retained = snapshot != null && previous != null && previous.matches(this, entry, from);
		Vec3d before = retained ? previous.centre : start.centre;
		// The correction is how far the start centre moved between the previous capture and this
		// one; it is zero when nothing is retained.
		Vec3d correction = retained ? start.centre.subtract(before) : Vec3d.ZERO;
		Vec3d motion = end.centre.subtract(start.centre);

		// Displacement is measured from the retained centre, so it equals correction plus motion.
		return new CarryStep(this, end, end.centre.subtract(before), correction, motion);
	}

	private Vec3d carryCaptured(int i, double from, double to, @Nullable SystemSnapshot snapshot) {
		double[] a = positions(from, snapshot);
		double[] b = positions(to, snapshot);

		return new Vec3d(b[3 * i] - a[3 * i], b[3 * i + 1] - a[3 * i + 1], b[3 * i + 2] - a[3 * i + 2]);
	}

	/** An entry's velocity in the system's frame, in scaled blocks per tick. Zero for the primary. */
	public Vec3d velocity(int i, double tick) {
		if (i < 0) return Vec3d.ZERO;

		return velocityCaptured(i, tick, ephemeris.captureSnapshot());
	}

	private Vec3d velocityCaptured(int i, double tick, @Nullable SystemSnapshot snapshot) {
		if (i < 0) return Vec3d.ZERO;

		if (snapshot != null) return ephemeris.velocity(i, tick, snapshot);

		// Without a snapshot, difference the positions across one tick.
		return carryCaptured(i, tick - 0.5, tick + 0.5, null);
	}

	/** An entry's acceleration in the system's frame. Zero for the primary. */
	public Vec3d acceleration(int i, double tick) {
		if (i < 0) return Vec3d.ZERO;

		return accelerationCaptured(i, tick, ephemeris.captureSnapshot());
	}

	private Vec3d accelerationCaptured(int i, double tick, @Nullable SystemSnapshot snapshot) {
		if (i < 0) return Vec3d.ZERO;

		if (snapshot != null) return ephemeris.acceleration(i, tick, snapshot);

		// The null snapshot keeps the positions and the gravity sum on the snapshot-free path.
		double[] p = positions(tick, null);
		double[] out = new double[3];

		gravity(p[3 * i], p[3 * i + 1], p[3 * i + 2], tick, out, null);

		return new Vec3d(out[0], out[1], out[2]);
	}

	/**
	 * The system's gravitational acceleration at a point relative to the primary, at this tick, with the
	 * primary's own acceleration removed. Written into {@code out} to avoid an allocation.
	 */
	public void gravity(double x, double y, double z, double tick, double[] out) {
		gravity(x, y, z, tick, out, ephemeris.captureSnapshot());
	}

	private void gravity(double x, double y, double z, double tick, double[] out, @Nullable SystemSnapshot snapshot) {
		double[] p = positions(tick, snapshot);

		if (snapshot != null) {
			Vec3d query = new Vec3d(x, y, z);
			Vec3d acceleration = primaryGeometry.accelerationAt(query);

			for (int i = 0; i < geometry.length; i++) {
				BodyGeometry body = geometry[i];

				if (body != null) acceleration = acceleration.add(body.accelerationAt(new Vec3d(
						x - p[3 * i],
						y - p[3 * i + 1],
						z - p[3 * i + 2])));
				else if (state.body(i) != null && state.body(i).blackHole() != null)
					acceleration = acceleration.add(compactPull(state.body(i), new Vec3d(
							x - p[3 * i],
							y - p[3 * i + 1],
							z - p[3 * i + 2])));
			}

			// The summed pull is scaled by 0.0025 before the primary's acceleration is subtracted,
			// which puts the result in the frame pinned to the primary.
			Vec3d relative = acceleration.scale(0.0025).subtract(ephemeris.primaryAcceleration(snapshot));
			out[0] = relative.x();
			out[1] = relative.y();
			out[2] = relative.z();

			return;
		}

		/*
		 * Without a snapshot, sum point-mass pulls from the primary and every entry, then subtract the
		 * primary's own acceleration so the result is relative to a frame pinned to it.
		 */
		double ax = 0, ay = 0, az = 0;

		for (int i = -1; i < mu.length; i++) {
			double px = i < 0 ? 0 : p[3 * i];
			double py = i < 0 ? 0 : p[3 * i + 1];
			double pz = i < 0 ? 0 : p[3 * i + 2];
			double m = i < 0 ? primaryMu : mu[i];
			double dx = px - x, dy = py - y, dz = pz - z;

			if (i >= 0 && state.body(i) != null && state.body(i).blackHole() != null) {
				// A black hole replaces its point-mass term and is scaled here, because its pull
				// comes back from the profile unscaled.
				Vec3d compact = compactPull(state.body(i), new Vec3d(-dx, -dy, -dz)).scale(0.0025);
				ax += compact.x();
				ay += compact.y();
				az += compact.z();

				continue;
			}

			double r2 = dx * dx + dy * dy + dz * dz;

			// A query exactly at a body's centre skips that body instead of dividing by zero.
			if (r2 == 0) continue;

			// This gives mu over r cubed, so k times the offset is mu over r squared along the
			// unit direction; for example mu 8 at r 2 gives magnitude 2.
			double k = m / (r2 * StrictMath.sqrt(r2));

			ax += k * dx;
			ay += k * dy;
			az += k * dz;
		}

		Vec3d origin = ephemeris.primaryAcceleration(snapshot);

		out[0] = ax - origin.x();
		out[1] = ay - origin.y();
		out[2] = az - origin.z();
	}

	/** Which entry governs a point at this tick. */
	public int dominant(Vec3d p, double tick) {
		return state(tick).dominant(p);
	}

	/** Pull of a black hole, with the distance held at the horizon and the magnitude capped by its profile. */
	private static Vec3d compactPull(Body body, Vec3d relative) {
		BlackHoleProfile profile = Objects.requireNonNull(body.blackHole());
		double distance = StrictMath.hypot(StrictMath.hypot(relative.x(), relative.y()), relative.z());

		// A query at the centre has no direction, so it returns zero.
		if (distance == 0.0) return Vec3d.ZERO;

		// Inside the horizon the distance is held at the horizon, so the pull stops growing.
		double radius = Math.max(distance, profile.horizonMetres());
		double magnitude = Math.min(
				profile.maxPullMetresPerSecondSquared(),
				1.0626e-06 * body.massKg() / radius / radius);

		return new Vec3d(
				-relative.x() / distance * magnitude,
				-relative.y() / distance * magnitude,
				-relative.z() / distance * magnitude);
	}
}
