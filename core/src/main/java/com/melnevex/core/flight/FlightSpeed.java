/*
 * Maps a requested speed multiplier onto a fixed ladder of steps, then combines it with an
 * altitude factor and a server limit into an effective scale that boosts the flight impulse. index
 * finds the highest step not above a value, so stepped and snap both land on ladder entries.
 * effective merges multiplier, altitudeFactor and cap. Its result feeds impulse and maxStep.
 */
package com.melnevex.core.flight;

public final class FlightSpeed {
	private FlightSpeed() {}

    /// Stepped and snapped speed multipliers.

	private static final int[] STEPS = {1, 2, 5, 10, 20, 50, 100, 200};
	public static final int MAX_MULTIPLIER = STEPS[STEPS.length - 1];

	/**
	 * Moves one step per call whatever the notch count. A value between steps first snaps down:
	 * current 7 with notches 3 goes to index 2 (5), then to 10. The clamp keeps the ends fixed, so
	 * 200 with a positive notch stays 200.
	 */
	public static int stepped(int current, int notches) {
		int at = index(current);
		if (notches > 0) {
			at++;
		} else if (notches < 0) {
			at--;
		}
		return STEPS[Math.clamp(at, 0, STEPS.length - 1)];
	}

	public static int snap(int requested) {
		return STEPS[index(requested)];
	}

	public static int steps() {
		return STEPS.length;
	}

	public static int step(int i) {
		return STEPS[i];
	}

	/**
	 * Scans every step and keeps the last one not above the multiplier. Values below 1, including
	 * 0 and negatives, map to index 0, values above 200 map to the top, and 37 maps to 20.
	 */
	private static int index(int multiplier) {
		int at = 0;
		for (int i = 0; i < STEPS.length; i++) {
			if (STEPS[i] <= multiplier) at = i;
		}
		return at;
	}

    /// Flight physics constants.

	public static final double BASE_FLYING_SPEED = 0.05;
	public static final double AIR_DRAG = 0.91;
	public static final double VERTICAL_DRAG = 0.6;
	public static final double VERTICAL_IMPULSE = 3.0;
	public static final double HORIZONTAL_STEP = 1.1111111111111116;
	public static final double VERTICAL_STEP = 0.37500000000000006;
	public static final double MAX_STEP = Math.hypot(HORIZONTAL_STEP, VERTICAL_STEP);

    /// Altitude allowance: grows with clearance above the ground band and with height above the top.

	public static final double GROUND_BAND = 32.0;
	public static final double EASE = 64.0;
	public static final double BLOCKS_PER_STEP_ABOVE_GROUND = 128.0;
	public static final double BLOCKS_PER_STEP_ABOVE_TOP = 256.0;

	/**
	 * Example: clearance 96 and aboveTop 0 give ease(64) = 64*64/128 = 32, and 32/128 = 0.25, so
	 * the factor is 1.25.
	 */
	public static double altitudeFactor(double clearance, double aboveTop) {
		return 1.0 + ease(clearance - GROUND_BAND) / BLOCKS_PER_STEP_ABOVE_GROUND
			+ ease(aboveTop) / BLOCKS_PER_STEP_ABOVE_TOP;
	}

	/**
	 * Zero for non-positive input, half of x at x = EASE, and close to x minus EASE for large x,
	 * so the bonus starts gently and then grows about linearly.
	 */
	static double ease(double x) {
		return x <= 0.0 ? 0.0 : x * x / (x + EASE);
	}

	/**
	 * A non-positive limit disables scaling entirely. Example: multiplier 10 and factor 1.25 give
	 * 12.5, while limit 5.0 gives cap 5.0/1.111 = 4.5, so the result is 4.5. It never falls below
	 * 1.
	 */
	public static double effective(int multiplier, double altitudeFactor, double limitBlocksPerTick) {
		if (limitBlocksPerTick <= 0.0) return 1.0;
		return Math.max(1.0, Math.min((double) multiplier * altitudeFactor, cap(limitBlocksPerTick)));
	}

    /// The largest effective scale the limit allows.

	public static double cap(double limitBlocksPerTick) {
		return limitBlocksPerTick / HORIZONTAL_STEP;
	}

    /// Scales the impulse so the ability speed behaves like the base speed times effective; never slows down.

	public static float impulse(float impulse, float abilitySpeed, double effective) {
		// Example: effective 4.5 and ability speed 0.05 give a ratio of 4.5, so the impulse grows
		// 4.5 times. With ability speed 0.25 the ratio is 0.9, and the max keeps the impulse
		// unchanged.
		if (effective <= 1.0 || abilitySpeed <= 0.0f) return impulse;
		return (float) (impulse * Math.max(1.0, BASE_FLYING_SPEED * effective / abilitySpeed));
	}

	public static double maxStep(double effective) {
		return MAX_STEP * effective;
	}

	public static double metresPerSecond(double blocksPerTick) {
		return blocksPerTick * 20.0 * 1.0;
	}

	public static double blocksPerTick(double metresPerSecond) {
		return metresPerSecond / 20.0;
	}
}
