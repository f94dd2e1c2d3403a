package com.melnevex.portals.space.free.fly;

import com.melnevex.core.flight.FlightSpeed;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.portals.space.free.SystemState;

/**
 * Cruise speed in free space, derived from the gap to the nearest surface and scaled by the selected
 * multiplier.
 */
public final class Supercruise {
	private Supercruise() {}

	/** Time the cruise speed aims to take to cover the gap to a surface. */
	public static final double SECONDS_TO_SURFACE = 3.0;

	/** Lowest cruise speed, in metres per second. */
	public static final double FLOOR_METRES_PER_SECOND = 30.0;

	/** Highest cruise speed in level blocks per tick, before scaling. */
	public static final double CEILING_LEVEL_BLOCKS_PER_TICK = 8192.0;

	/** {@link #SECONDS_TO_SURFACE} in ticks. */
	static final double TICKS_TO_SURFACE = SECONDS_TO_SURFACE * 20.0;

	/** The cruise speed for a gap, clamped between the floor and the scaled ceiling. */
	public static double cruise(double gap, double scale) {
		double floor = FlightSpeed.blocksPerTick(FLOOR_METRES_PER_SECOND);
		// The ceiling never falls below the floor, so the clamp bounds stay ordered even at a
		// small scale.
		double ceiling = Math.max(floor, CEILING_LEVEL_BLOCKS_PER_TICK * scale);

		// A negative gap counts as zero. A gap of 600 is covered in sixty ticks, giving 10 before
		// clamping.
		return Math.clamp(Math.max(0, gap) / TICKS_TO_SURFACE, floor, ceiling);
	}

	/** The fraction of cruise speed a multiplier selects, never below one step or above the full speed. */
	public static double share(int multiplier) {
		// A zero or negative multiplier still yields one step; one above the maximum yields the
		// full speed.
		return Math.clamp(
				(double) multiplier / FlightSpeed.MAX_MULTIPLIER,
				1.0 / FlightSpeed.MAX_MULTIPLIER,
				1.0);
	}

	/** The cruise speed scaled by the multiplier's share. */
	public static double top(double gap, double scale, int multiplier) {
		return share(multiplier) * cruise(gap, scale);
	}

	/** The top speed converted back to unscaled units, at least one. */
	public static double effective(double gap, double scale, int multiplier) {
		// Dividing by scale returns to level units, and the result is at least one.
		return Math.max(1, top(gap, scale, multiplier) / scale / 1.1111111111111116);
	}

	/** The maximum step for the effective speed. */
	public static double levelStep(double gap, double scale, int multiplier) {
		return FlightSpeed.maxStep(effective(gap, scale, multiplier));
	}

	/**
	 * The entry with the smallest surface gap to a point, and that gap. Belts are skipped; an index of -1
	 * means the primary is nearest.
	 */
	public record Nearest(int index, double gap) {}

	public static Nearest nearest(SystemState state, Vec3d p) {
		int best = -1;
		// The primary's gap is the distance from the origin less its radius. An entry replaces the
		// current best only when its gap is strictly smaller, so on a tie the primary or the
		// earlier entry is kept.
		double gap = p.length() - state.system().primary().radiusBlocks();

		for (int i = 0; i < state.size(); i++) {
			Body b = state.body(i);

			if (b != null && b.kind() == BodyKind.BELT) continue;

			double g = state.gap(i, p);

			if (g < gap) {
				gap = g;
				best = i;
			}
		}

		return new Nearest(best, gap);
	}
}
