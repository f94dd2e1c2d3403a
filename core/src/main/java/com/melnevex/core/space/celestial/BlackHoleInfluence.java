/*
 * Computes a black hole's pull on a nearby point, whether a straight move between two points comes
 * within its horizon, and a dread level from 0 to 1 by distance. Every position is checked finite
 * before use. The capture test runs in doubles scaled by the largest coordinate. It hands the
 * decision to exact BigDecimal arithmetic when the scaled horizon is too small or the nearest
 * distance lies within rounding of it. The pull and the dread share the same smoothstep fade
 * toward the warning distance.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.BlackHoleProfile;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Gravity and horizon capture of one black hole. Positions are offsets relative to
 * the hole. Capture tests the swept segment and falls back to exact decimal
 * arithmetic near the horizon.
 */
public final class BlackHoleInfluence {
	/**
	 * Tolerance in scaled units, where every coordinate has magnitude at most one; nearest
	 * distances this close to the scaled horizon, and horizons smaller than it, are decided
	 * exactly.
	 */
	private static final double CAPTURE_ROUNDING = 64.0 * Math.ulp(1.0);

	private BlackHoleInfluence() {}

	/**
	 * Inverse-square pull toward the hole, capped at the profile maximum and faded out between the
	 * tidal and warning distances. Zero is returned at the centre, at or beyond the warning
	 * distance, or for a zero parameter; the first case also keeps the direction division defined.
	 */
	public static Vec3d acceleration(BlackHoleProfile profile, double gravitationalParameter, Vec3d relativePositionMetres) {
		Objects.requireNonNull(profile);
		nonnegativeFinite(gravitationalParameter, "gravitational parameter");
		finite(relativePositionMetres);
		double distance = length(relativePositionMetres.x(), relativePositionMetres.y(), relativePositionMetres.z());
		if (distance == 0.0 || distance >= profile.warningMetres() || gravitationalParameter == 0.0) return Vec3d.ZERO;
		double pull = Math.min(profile.maxPullMetresPerSecondSquared(), gravitationalParameter / distance / distance);
		// Worked fade: with warning 1000 m, tidal 600 m and distance 800 m, the share is 200/400 =
		// 0.5 and smooth gives 0.5, halving the pull; it falls to zero at the warning distance.
		if (distance > profile.tidalMetres()) pull *= smooth((profile.warningMetres() - distance)
				/ (profile.warningMetres() - profile.tidalMetres()));
		// A fully faded pull returns the shared zero vector rather than one built from zero
		// components.
		if (pull == 0.0) return Vec3d.ZERO;
		return new Vec3d(-relativePositionMetres.x() / distance * pull, -relativePositionMetres.y() / distance * pull,
				-relativePositionMetres.z() / distance * pull);
	}

	/**
	 * True when the straight segment from start to end comes within the horizon, including when
	 * either endpoint is already inside.
	 */
	public static boolean captured(BlackHoleProfile profile, Vec3d relativeStart, Vec3d relativeEnd) {
		Objects.requireNonNull(profile);
		finite(relativeStart);
		finite(relativeEnd);
		// Dividing by the largest coordinate magnitude, never less than the horizon, keeps every
		// scaled value in [-1, 1], so squares and dot products cannot overflow and the scaled
		// radius is at most one.
		double scale = Math.max(profile.horizonMetres(), Math.max(largest(relativeStart), largest(relativeEnd)));
		double radius = profile.horizonMetres() / scale;
		double ax = relativeStart.x() / scale, ay = relativeStart.y() / scale, az = relativeStart.z() / scale;
		double bx = relativeEnd.x() / scale, by = relativeEnd.y() / scale, bz = relativeEnd.z() / scale;
		double dx = bx - ax, dy = by - ay, dz = bz - az;
		double squaredStep = dot(dx, dy, dz, dx, dy, dz);
		if (radius < CAPTURE_ROUNDING || squaredStep == 0.0) {
			// A horizon too small for the scaled values, or no movement at all:
			// decide exactly from the original values.
			return capturedExactly(profile.horizonMetres(), relativeStart, relativeEnd);
		}
		// Project the origin onto the excursion segment, computing the nearest point
		// from the endpoints.
		double fraction = Math.clamp(-dot(ax, ay, az, dx, dy, dz) / squaredStep, 0.0, 1.0);
		// Example: start (3,0,0), end (-3,0,0) and horizon 1 m give scale 3, radius 1/3, step
		// (-2,0,0) and fraction 2/4 = 0.5, so the nearest point is the origin, distance 0, and the
		// move is captured. The clamp keeps the nearest point on the segment rather than on its
		// infinite line.
		double nearestDistance = length(Math.fma(fraction, dx, ax), Math.fma(fraction, dy, ay), Math.fma(fraction, dz, az));
		// This close to the horizon the double comparison could go either way, so the exact test
		// decides.
		if (Math.abs(nearestDistance - radius) <= CAPTURE_ROUNDING)
			return capturedExactly(profile.horizonMetres(), relativeStart, relativeEnd);
		return nearestDistance < radius;
	}

	/**
	 * Gives 1 at or inside the horizon, 0 at or beyond the warning distance and a smoothstep
	 * between; with horizon 100 m and warning 500 m, a distance of 300 m gives share 0.5 and dread
	 * 0.5.
	 */
	public static double dread(BlackHoleProfile profile, double distanceMetres) {
		Objects.requireNonNull(profile);
		nonnegativeFinite(distanceMetres, "distance");
		if (distanceMetres <= profile.horizonMetres()) return 1.0;
		if (distanceMetres >= profile.warningMetres()) return 0.0;
		return smooth((profile.warningMetres() - distanceMetres) / (profile.warningMetres() - profile.horizonMetres()));
	}

	/**
	 * True when either endpoint is within the horizon, or when the segment's closest point to the
	 * origin lies strictly between the endpoints and within it; the comparisons use <=, so grazing
	 * the horizon counts as capture.
	 */
	private static boolean capturedExactly(double radius, Vec3d relativeStart, Vec3d relativeEnd) {
		// Double-to-decimal conversion is exact, so this check introduces no rounding.
		BigDecimal[] start = {new BigDecimal(relativeStart.x()), new BigDecimal(relativeStart.y()),
				new BigDecimal(relativeStart.z())};
		BigDecimal[] end = {new BigDecimal(relativeEnd.x()), new BigDecimal(relativeEnd.y()),
				new BigDecimal(relativeEnd.z())};
		BigDecimal blackHoleRadius = new BigDecimal(radius);
		BigDecimal horizonSquared = blackHoleRadius.multiply(blackHoleRadius);
		BigDecimal startSquared = dot(start, start);
		BigDecimal endSquared = dot(end, end);
		if (startSquared.compareTo(horizonSquared) <= 0 || endSquared.compareTo(horizonSquared) <= 0) return true;
		BigDecimal[] step = {end[0].subtract(start[0]), end[1].subtract(start[1]), end[2].subtract(start[2])};
		BigDecimal squaredStep = dot(step, step);
		BigDecimal projection = dot(start, step).negate();
		// At or below zero the closest point is the start, and at or above the squared step it is
		// the end; both are already known to be outside. A zero step also ends here with false.
		if (projection.signum() <= 0 || projection.compareTo(squaredStep) >= 0) return false;
		// |start + step * projection / |step|^2|^2 <= radius^2, multiplied through by
		// |step|^2 to avoid division.
		return startSquared.subtract(horizonSquared).multiply(squaredStep)
				.compareTo(projection.multiply(projection)) <= 0;
	}

	private static BigDecimal dot(BigDecimal[] a, BigDecimal[] b) {
		return a[0].multiply(b[0]).add(a[1].multiply(b[1])).add(a[2].multiply(b[2]));
	}

	private static double dot(double ax, double ay, double az, double bx, double by, double bz) {
		// Each fused multiply-add rounds only once.
		return Math.fma(ax, bx, Math.fma(ay, by, az * bz));
	}

	private static double length(double x, double y, double z) {
		// Nested hypot avoids the overflow and underflow that squaring large or tiny components
		// would cause.
		return StrictMath.hypot(StrictMath.hypot(x, y), z);
	}

	private static double largest(Vec3d v) {
		return Math.max(Math.abs(v.x()), Math.max(Math.abs(v.y()), Math.abs(v.z())));
	}

	private static double smooth(double share) {
		// Smoothstep 3s^2 - 2s^3 maps 0 to 0 and 1 to 1, with zero slope at both ends.
		return share * share * (3.0 - 2.0 * share);
	}

	private static void finite(Vec3d vector) {
		Objects.requireNonNull(vector);
		if (!Double.isFinite(vector.x()) || !Double.isFinite(vector.y()) || !Double.isFinite(vector.z()))
			throw new IllegalArgumentException("finite body-relative coordinates required");
	}

	private static void nonnegativeFinite(double value, String name) {
		if (!Double.isFinite(value) || value < 0.0) throw new IllegalArgumentException("finite nonnegative " + name + " required");
	}
}
