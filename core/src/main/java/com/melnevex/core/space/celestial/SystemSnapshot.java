/*
 * Holds the state of every simulated body at one step: the clock values, a sequence number, and
 * body states sorted by id with no duplicates and no negative zeros in their vectors. The static
 * requireFinite check is shared with StellarIllumination, which calls it on positions and normals.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** One immutable point in simulated time. */
public record SystemSnapshot(double epochSeconds, double stepSeconds, long sequence,
                             List<BodyState> bodies) {
    public SystemSnapshot {
        if (!Double.isFinite(epochSeconds) || epochSeconds < 0d
            || !Double.isFinite(stepSeconds) || stepSeconds <= 0d || sequence < 0L) {
            throw new IllegalArgumentException("invalid simulation clock");
        }
        // Normalise a negative-zero epoch to positive zero.
        epochSeconds += 0d;
        // Sorting first makes equal ids adjacent, so the loop below finds duplicates with one
        // neighbour comparison; an empty list is rejected after sorting.
        bodies = bodies.stream().sorted(Comparator.comparing(BodyState::id)).toList();
        if (bodies.isEmpty()) throw new IllegalArgumentException("a simulation needs bodies");
        for (int i = 1; i < bodies.size(); i++) {
            if (bodies.get(i - 1).id().equals(bodies.get(i).id())) {
                throw new IllegalArgumentException("duplicate body");
            }
        }
    }

    /**
     * Linear scan over the sorted list; an unknown id throws instead of returning null.
     */
    public BodyState body(final String id) {
        for (final BodyState body : bodies) if (body.id().equals(id)) return body;
        throw new IllegalArgumentException("unknown numerical body " + id);
    }

    public record BodyState(String id, Vec3d positionMetres, Vec3d velocityMetresPerSecond,
                            Vec3d accelerationMetresPerSecondSquared, Rotation orientation,
                            Vec3d angularMomentumKgM2PerSecond) {
        public BodyState {
            if (Objects.requireNonNull(id).isBlank()) throw new IllegalArgumentException("body id required");
            positionMetres = canonical(positionMetres);
            velocityMetresPerSecond = canonical(velocityMetresPerSecond);
            accelerationMetresPerSecondSquared = canonical(accelerationMetresPerSecondSquared);
            Objects.requireNonNull(orientation);
            angularMomentumKgM2PerSecond = canonical(angularMomentumKgM2PerSecond);
        }
    }

    /**
     * A null vector throws NullPointerException; NaN or either infinity in any component is
     * rejected.
     */
    static void requireFinite(final Vec3d v) {
        Objects.requireNonNull(v);
        if (!Double.isFinite(v.x()) || !Double.isFinite(v.y()) || !Double.isFinite(v.z())) {
            throw new IllegalArgumentException("finite vector required");
        }
    }

    private static Vec3d canonical(final Vec3d v) {
        requireFinite(v);
        // Raw bits equal to Long.MIN_VALUE mean -0.0, and adding 0.0 turns that into +0.0, so
        // stored vectors never carry a negative zero whatever sign the arithmetic produced.
        if (Double.doubleToRawLongBits(v.x()) == Long.MIN_VALUE
            || Double.doubleToRawLongBits(v.y()) == Long.MIN_VALUE
            || Double.doubleToRawLongBits(v.z()) == Long.MIN_VALUE) {
            return new Vec3d(v.x() + 0d, v.y() + 0d, v.z() + 0d);
        }
        return v;
    }
}
