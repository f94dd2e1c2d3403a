package com.melnevex.portals.space.free;

import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.Rotation;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Gravity;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.space.system.SystemEphemeris;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Where everything in the system is at one tick, computed once for everything that asks at the same tick and
 * snapshot.
 *
 * <p>Not thread-safe.
 */
public final class SystemState {

    private final SystemEphemeris ephemeris;
    private final StarSystem system;
    private final double[] positions;
    private final double[] before;
    private final double[] after;
    private final double[] radius;
    private final double[] reach;
    private final double[] mu;
    private final @Nullable Body[] bodies;
    private final BodyGeometry primaryGeometry;
    private final @Nullable BodyGeometry[] geometry;
    /**
     * NaN compares unequal to every tick, so the first call to at always computes.
     */
    private double tick = Double.NaN;
    private @Nullable SystemSnapshot numericalSnapshot;

    public SystemState(final StarSystem system) {
        this(system, () -> null);
    }

    public SystemState(final StarSystem system, final Supplier<@Nullable SystemSnapshot> snapshots) {
        this.system = system;
        this.ephemeris = new SystemEphemeris(system, snapshots);
        this.primaryGeometry = new BodyGeometry(system.primary().massKg(), system.primary().radiusBlocks());
        final int n = ephemeris.size();
        this.positions = new double[3 * n];
        this.before = new double[3 * n];
        this.after = new double[3 * n];
        this.radius = new double[n];
        this.reach = new double[n];
        this.mu = new double[n];
        this.bodies = new Body[n];
        this.geometry = new BodyGeometry[n];
        for (int i = 0; i < n; i++) {
            final String id = ephemeris.id(i);
            final Body body = system.body(id).orElse(null);
            bodies[i] = body;
            mu[i] = system.mu(id);
            // An id with no body must be a star; orElseThrow fails for an id that is neither.
            radius[i] = body != null ? body.radiusBlocks() : system.star(id).orElseThrow().radiusBlocks();
            final double mass = body != null ? body.massKg() : system.star(id).orElseThrow().massKg();
            // Belts get no geometry.
            if ((body == null || body.kind() != BodyKind.BELT) && mass > 0 && radius[i] > 0) {
                geometry[i] = new BodyGeometry(mass, radius[i]);
            }
            final double a = body != null ? body.orbit().semiMajorAxis() : system.star(id).orElseThrow().orbit().semiMajorAxis();
            // The sphere of influence is measured against the mass this body orbits.
            reach[i] = Gravity.sphereOfInfluence(a, mu[i], system.orbitMu(id));
        }
    }

    public StarSystem system() {
        return system;
    }

    public SystemEphemeris ephemeris() {
        return ephemeris;
    }

    /** Computes everything at the tick under the current snapshot; asking again with the same pair costs nothing. */
    public SystemState at(final double tick) {
        // Captures a snapshot on every call; a new snapshot object forces a recompute even at the
        // same tick.
        return at(tick, ephemeris.captureSnapshot());
    }

    /**
     * Computes everything at the tick under the given snapshot, unless both are the ones already computed.
     */
    public SystemState at(final double tick, final @Nullable SystemSnapshot snapshot) {
        // Snapshots are compared by identity, not by content.
        if (tick == this.tick && snapshot == numericalSnapshot) return this;
        this.tick = tick;
        this.numericalSnapshot = snapshot;

        ephemeris.positions(tick, positions, snapshot);
        // Positions half a tick before and after feed the central-difference velocity in blocks
        // per tick.
        ephemeris.positions(tick - 0.5, before, snapshot);
        ephemeris.positions(tick + 0.5, after, snapshot);
        return this;
    }

    public @Nullable SystemSnapshot numericalSnapshot() {
        return numericalSnapshot;
    }

    public int size() {
        return ephemeris.size();
    }

    public String id(final int i) {
        return ephemeris.id(i);
    }

    /** The body at an index, or {@code null} for a star. */
    public @Nullable Body body(final int i) {
        return bodies[i];
    }

    public int indexOf(final String id) {
        return ephemeris.indexOf(id);
    }

    public Vec3d position(final int i) {
        return new Vec3d(positions[3 * i], positions[3 * i + 1], positions[3 * i + 2]);
    }

    /** The ephemeris's own velocity on a numerical system; otherwise the difference between the positions half a
     *  tick either side of now. */
    public Vec3d velocity(final int i) {
        // The numerical path ignores the before and after arrays.
        if (numericalSnapshot != null) return ephemeris.velocity(i, tick, numericalSnapshot);
        return new Vec3d(after[3 * i] - before[3 * i],
                after[3 * i + 1] - before[3 * i + 1],
                after[3 * i + 2] - before[3 * i + 2]);
    }

    /** The body's own acceleration: the field at its position on a scripted system, and what the ephemeris
     *  gives on a numerical one. */
    public Vec3d acceleration(final int i) {
        return numericalSnapshot == null ? gravity(position(i))
                : ephemeris.acceleration(i, tick, numericalSnapshot);
    }

    /** The body's attitude at the current tick. */
    public Rotation orientation(final int i) {
        return ephemeris.orientation(i, tick, numericalSnapshot);
    }

    /** The body's rate of turn. */
    public Vec3d angularVelocity(final int i) {
        return ephemeris.angularVelocity(i, numericalSnapshot);
    }

    public double radius(final int i) {
        return radius[i];
    }

    /**
     * The body's standard gravitational parameter as free space knows it; on a numerical system a belt has none.
     */
    public double mu(final int i) {
        // The belt rule follows the current snapshot, so the same index can answer differently
        // after at is called again.
        if (numericalSnapshot != null && bodies[i] != null
                && bodies[i].kind() == BodyKind.BELT) return 0.0;
        return mu[i];
    }

    /** Where the body's sphere of influence ends, or zero for a body free space has no field for. */
    public double reach(final int i) {
        // Bodies with no mu report zero reach, so dominant and masses skip them.
        return mu(i) == 0 ? 0.0 : reach[i];
    }

    /** Which body's sphere the point lies in, narrowest first, or -1 for deep space. */
    public int dominant(final Vec3d p) {
        int best = -1;
        double bestReach = Double.POSITIVE_INFINITY;
        for (int i = 0; i < size(); i++) {
            if (mu(i) == 0) continue;  // no field to be inside
            final double r = reach(i);
            // An infinite reach counts everywhere, so a body with one dominates whenever nothing
            // narrower contains the point.
            if (r == Double.POSITIVE_INFINITY || p.distance(position(i)) < r) {
                if (best < 0 || r < bestReach) {
                    best = i;
                    bestReach = r;
                }
            }
        }
        return best;
    }

    /** The index whose surface is nearest the point, or -1 when there are none. */
    public int nearestSurface(final Vec3d p) {
        int best = -1;
        double bestGap = Double.POSITIVE_INFINITY;
        for (int i = 0; i < size(); i++) {
            // The gap is negative inside a body, and the deepest one then wins; with size() zero
            // the result is -1.
            final double gap = p.distance(position(i)) - radius[i];
            if (gap < bestGap) {
                bestGap = gap;
                best = i;
            }
        }
        return best;
    }

    /** The gap from a point to a body's surface. */
    public double gap(final int i, final Vec3d p) {
        return p.distance(position(i)) - radius[i];
    }

    /** The field at a point, less the primary's own acceleration. */
    public Vec3d gravity(final Vec3d p) {
        // On a numerical system: the primary's and each body's geometry, scaled.
        if (numericalSnapshot != null) {
            Vec3d acceleration = primaryGeometry.accelerationAt(p);
            for (int i = 0; i < geometry.length; i++) {
                final BodyGeometry g = geometry[i];
                if (g != null) acceleration = acceleration.add(g.accelerationAt(p.subtract(position(i))));
            }
            // The summed field is scaled by 0.0025 and then taken relative to the primary, so
            // positions are read in the primary's accelerating frame.
            return acceleration.scale(0.0025)
                    .subtract(ephemeris.primaryAcceleration(numericalSnapshot));
        }
        // On a scripted system: point masses for the bodies and the primary.
        final List<Gravity.PointMass> all = masses();
        // The primary is added at the origin; the list is sized size() + 2 to leave room for it.
        all.add(new Gravity.PointMass(system.primary().mu(), Vec3d.ZERO));
        return Gravity.acceleration(p, all).subtract(ephemeris.primaryAcceleration(numericalSnapshot));
    }

    private List<Gravity.PointMass> masses() {
        final List<Gravity.PointMass> out = new ArrayList<>(size() + 2);
        for (int i = 0; i < size(); i++) {
            if (mu(i) > 0) out.add(new Gravity.PointMass(mu(i), position(i), radius[i], reach(i)));
        }
        return out;
    }
}
