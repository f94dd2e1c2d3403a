/*
 * Gives primary-relative positions, velocities, accelerations, spin and orientation for each body
 * and companion star, indexed by position in ids. The constructor resolves each index's Kepler
 * orbit and parent index, then sorts indices so that parents come before children. Each query
 * takes a checkpoint, passed in or read from the supplier. A body found in the checkpoint is
 * extrapolated from its state by at most 0.1 seconds and converted to per-tick units. Any other
 * body uses its Kepler offset added to its parent's value.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.OrbitElements;
import com.melnevex.core.space.celestial.Rotation;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.KeplerOrbit;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Spin;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Where everything is in a system: from a numerical checkpoint when one is available, otherwise
 * from each body's orbital elements added onto its parent's place.
 */
public final class SystemEphemeris {
  private final StarSystem system;
  /**
   * Bodies come first, then companion stars. The primary never gets an index, and every array
   * below uses positions in this list.
   */
  private final List<String> ids = new ArrayList<>();
  private final Map<String, Integer> index = new HashMap<>();
  private final KeplerOrbit[] orbits;
  /**
   * -1 both for an orbit around the primary and for a parent id that has no index.
   */
  private final int[] parent;
  private final int[] order;
  private final Supplier<@Nullable SystemSnapshot> snapshots;

  public SystemEphemeris(StarSystem system) {
    this(system, () -> null);
  }

  public SystemEphemeris(StarSystem system, Supplier<@Nullable SystemSnapshot> snapshots) {
    this.system = system;
    this.snapshots = snapshots;
    for (Body b : system.bodies()) add(b.id());
    for (Star s : system.stars()) {
      if (s.companion()) add(s.id());
    }
    int n = ids.size();
    orbits = new KeplerOrbit[n];
    parent = new int[n];
    for (int i = 0; i < n; i++) {
      String id = ids.get(i);
      Body body = system.body(id).orElse(null);
      OrbitElements orbit;
      String parentId;
      if (body != null) {
        orbit = body.orbit();
        parentId = body.parentId();
      } else {
        Star star = system.star(id).orElseThrow();
        orbit = star.orbit();
        // Companion stars always orbit the primary.
        parentId = system.primary().id();
      }
      orbits[i] = new KeplerOrbit(orbit, system.orbitMu(id));
      Integer p = index.get(parentId);
      parent[i] = p == null ? -1 : p;
    }
    order = order(parent);
  }

  private void add(String id) {
    index.put(id, ids.size());
    ids.add(id);
  }

  /** Parents before children. */
  private static int[] order(int[] parent) {
    int n = parent.length;
    int[] out = new int[n];
    // 0 means unvisited, 1 means on the current recursion path, 2 means placed; meeting a 1 again
    // means the parents form a cycle. next is a one-element array so that recursive calls share
    // one write position.
    byte[] state = new byte[n];
    int[] next = {0};
    // Example: parent {2, -1, 1} starts at 0, recurses to 2 and then to 1, and produces the order
    // {1, 2, 0}.
    for (int i = 0; i < n; i++) visit(i, parent, state, out, next);
    return out;
  }

  private static void visit(int i, int[] parent, byte[] state, int[] out, int[] next) {
    if (state[i] == 2) return;
    if (state[i] == 1) {
      throw new IllegalArgumentException("the system's orbits loop on themselves");
    }
    state[i] = 1;
    if (parent[i] >= 0) visit(parent[i], parent, state, out, next);
    state[i] = 2;
    out[next[0]++] = i;
  }

  public StarSystem system() {
    return system;
  }

  public int size() {
    return ids.size();
  }

  public String id(int i) {
    return ids.get(i);
  }

  public int indexOf(String id) {
    Integer i = index.get(id);
    return i == null ? -1 : i;
  }

  /** The index of the body a leaf orbits, or -1 when it orbits the primary. */
  public int parent(int i) {
    return parent[i];
  }

  /** Fills {@code out} with x, y, z per body, relative to the primary. */
  public void positions(double tick, double[] out) {
    positions(tick, out, captureSnapshot());
  }

  /** The current checkpoint, if any. */
  public @Nullable SystemSnapshot captureSnapshot() {
    return snapshots.get();
  }

  public void positions(double tick, double[] out, @Nullable SystemSnapshot snapshot) {
    // out needs three slots per index; any extra room is left untouched.
    if (out.length < 3 * ids.size()) {
      throw new IllegalArgumentException("room for " + ids.size() + " places is needed");
    }
    double dt = predictionSeconds(tick, snapshot);
    // Subtracting the primary's predicted place makes numerical positions primary-relative, which
    // matches the Kepler chain rooted at zero.
    Vec3d primary =
        snapshot == null
            ? Vec3d.ZERO
            : predictedPosition(snapshot.body(system.primary().id()), dt);
    // The parent-first order ensures out already holds a parent's place when a Kepler child adds
    // its own offset to it.
    for (int i : order) {
      SystemSnapshot.BodyState numerical = numericalState(i, snapshot);
      if (numerical != null) {
        Vec3d relative = predictedPosition(numerical, dt).subtract(primary);
        out[3 * i] = relative.x();
        out[3 * i + 1] = relative.y();
        out[3 * i + 2] = relative.z();
        continue;
      }
      Vec3d own = orbits[i].position(tick);
      int p = parent[i];
      double px = p < 0 ? 0 : out[3 * p];
      double py = p < 0 ? 0 : out[3 * p + 1];
      double pz = p < 0 ? 0 : out[3 * p + 2];
      out[3 * i] = px + own.x();
      out[3 * i + 1] = py + own.y();
      out[3 * i + 2] = pz + own.z();
    }
  }

  public Vec3d velocity(int i, double tick, @Nullable SystemSnapshot snapshot) {
    // Index -1 ends the recursion up the parent chain.
    if (i < 0) return Vec3d.ZERO;
    SystemSnapshot.BodyState numerical = numericalState(i, snapshot);
    if (numerical != null) {
      // Relative to the primary, converted from per second to per tick.
      double dt = predictionSeconds(tick, snapshot);
      // snapshot cannot be null here, because numericalState returns null without one.
      return predictedVelocity(numerical, dt)
          .subtract(predictedVelocity(snapshot.body(system.primary().id()), dt))
          .scale(0.05);
    }
    // Kepler velocity is relative to the parent, so the velocities along the chain are summed up
    // to the primary.
    return orbits[i].velocity(tick).add(velocity(parent[i], tick, snapshot));
  }

  public Vec3d acceleration(int i, double tick, @Nullable SystemSnapshot snapshot) {
    if (i < 0) return Vec3d.ZERO;
    SystemSnapshot.BodyState numerical = numericalState(i, snapshot);
    if (numerical != null) {
      // 0.0025 is 1/20 squared, which turns per second squared into per tick squared.
      return numerical
          .accelerationMetresPerSecondSquared()
          .subtract(snapshot.body(system.primary().id()).accelerationMetresPerSecondSquared())
          .scale(0.0025);
    }
    Vec3d relative = orbits[i].position(tick);
    double r = relative.length();
    // Inverse-square pull of -mu r / |r|^3 toward the parent, plus the parent's own acceleration.
    return relative
        .scale(-orbits[i].mu() / (r * r * r))
        .add(acceleration(parent[i], tick, snapshot));
  }

  /** The primary's own acceleration per tick squared, zero without a checkpoint. */
  public Vec3d primaryAcceleration(@Nullable SystemSnapshot snapshot) {
    return snapshot == null
        ? Vec3d.ZERO
        : snapshot
            .body(system.primary().id())
            .accelerationMetresPerSecondSquared()
            .scale(0.0025);
  }

  public Vec3d angularVelocity(int i, @Nullable SystemSnapshot snapshot) {
    SystemSnapshot.BodyState numerical = numericalState(i, snapshot);
    if (numerical != null) {
      // Treats the body as a uniform sphere: I = 0.4 m r^2.
      Body body = system.body(id(i)).orElse(null);
      double mass = body == null ? system.star(id(i)).orElseThrow().massKg() : body.massKg();
      double radius =
          body == null
              ? system.star(id(i)).orElseThrow().radiusBlocks()
              : body.radiusBlocks();
      double inertia = 0.4 * mass * radius * radius;
      return numerical.angularMomentumKgM2PerSecond().scale(1.0 / inertia / 20.0);
    }
    // Negative indices and stars with no Body get zero spin.
    Body body = i < 0 ? null : system.body(id(i)).orElse(null);
    if (body == null) return Vec3d.ZERO;
    Spin spin = body.spin();
    // A unit axis from tilt and longitude, scaled to one turn per rotationTicks; for example,
    // 24000 ticks gives about 0.000262 radians per tick.
    return new Vec3d(
            StrictMath.sin(spin.axialTilt()) * StrictMath.cos(spin.axisLongitude()),
            StrictMath.sin(spin.axialTilt()) * StrictMath.sin(spin.axisLongitude()),
            StrictMath.cos(spin.axialTilt()))
        .scale(2.0 * Math.PI / spin.rotationTicks());
  }

  public Rotation orientation(int i, double tick, @Nullable SystemSnapshot snapshot) {
    SystemSnapshot.BodyState numerical = numericalState(i, snapshot);
    // With no checkpoint state, no orientation is tracked and identity is returned.
    if (numerical == null) return Rotation.IDENTITY;
    Vec3d angular = angularVelocity(i, snapshot).scale(20.0);
    double speed = angular.length();
    // Scaled back to radians per second, so the angle is speed times the clamped prediction
    // seconds. Zero speed keeps the checkpoint orientation unchanged.
    return speed == 0
        ? numerical.orientation()
        : Rotation.axisAngle(angular, speed * predictionSeconds(tick, snapshot))
            .multiply(numerical.orientation());
  }

  private SystemSnapshot.@Nullable BodyState numericalState(int i, @Nullable SystemSnapshot snapshot) {
    if (snapshot == null || i < 0) return null;
    String id = ids.get(i);
    for (SystemSnapshot.BodyState state : snapshot.bodies()) if (state.id().equals(id)) return state;
    // Only belts may be missing from a checkpoint.
    if (system.body(id).map(body -> body.kind() != BodyKind.BELT).orElse(true)) {
      throw new IllegalArgumentException("numerical checkpoint is missing " + id);
    }
    return null;
  }

  private static double predictionSeconds(double tick, @Nullable SystemSnapshot snapshot) {
    if (!Double.isFinite(tick)) throw new IllegalArgumentException("finite ephemeris clock required");
    // Example: epoch 50 s and tick 1003 give 50.15 - 50 = 0.15, which is clamped to 0.1. A
    // non-finite tick throws even when there is no checkpoint.
    return snapshot == null
        ? 0
        : Math.max(
            -0.1,
            Math.min(
                0.1,
                tick / 20.0 - snapshot.epochSeconds()));
  }

  private static Vec3d predictedPosition(SystemSnapshot.BodyState state, double dt) {
    // Constant-acceleration extrapolation: p + v dt + a dt²/2.
    return state
        .positionMetres()
        .addScaled(state.velocityMetresPerSecond(), dt)
        .addScaled(state.accelerationMetresPerSecondSquared(), 0.5 * dt * dt);
  }

  private static Vec3d predictedVelocity(SystemSnapshot.BodyState state, double dt) {
    return state
        .velocityMetresPerSecond()
        .addScaled(state.accelerationMetresPerSecondSquared(), dt);
  }

  /** An id's place relative to the primary; {@code null} for an unknown id. */
  public @Nullable Vec3d position(String id, double tick) {
    if (id.equals(system.primary().id())) return Vec3d.ZERO;
    int i = indexOf(id);
    if (i < 0) return null;
    // Every place is computed, because a child's place depends on its ancestors.
    double[] all = new double[3 * size()];
    positions(tick, all);
    return new Vec3d(all[3 * i], all[3 * i + 1], all[3 * i + 2]);
  }
}
