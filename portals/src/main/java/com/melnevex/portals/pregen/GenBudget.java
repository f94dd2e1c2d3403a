package com.melnevex.portals.pregen;

/**
 * The adaptive budget: mean server tick time, vanilla chunk backlog and chunk
 * latency drive one target that grows toward a ceiling while the server has
 * headroom and halves the moment it does not. Look-ahead and pregen slots are
 * both derived from this one target.
 *
 * <p>Pure state machine: feed it one sample, read the target.
 */
public final class GenBudget {

	/** Below this mean tick time the budget grows. */
	public static final double COOL_MS = 30.0;
	/** At or above this mean tick time the budget shrinks, look-ahead drops to its floor and pregen yields. */
	public static final double HOT_MS = 40.0;
	/** At or above this mean tick time look-ahead stops outright. */
	public static final double CRITICAL_MS = 60.0;
	/** Chunk backlog above this counts as distress. */
	public static final int BACKLOG_TASKS = 400;
	/** Chunk latency above this counts as distress. */
	public static final double SLOW_CHUNK_MS = 8_000.0;

	/** Additive growth per sample. */
	public static final int STEP = 2;
	/** Look-ahead slots kept even above HOT_MS, until CRITICAL_MS. */
	public static final int AHEAD_FLOOR = 2;
	/** Upper bound on look-ahead slots. */
	public static final int AHEAD_CAP = 24;

	private final int ceiling;
	private int target;
	private double meanMs;

	public GenBudget(int ceiling, int start) {
		// Ceiling at least 1 and target kept in 1..ceiling, so halving never reaches zero.
		this.ceiling = Math.max(1, ceiling);
		this.target = Math.clamp(start, 1, this.ceiling);
	}

	/** Default ceiling: two per available processor, clamped to 8..64. */
	public static int defaultCeiling() {
		// Example: 6 processors give 12; 2 give 8; 48 give 64.
		return Math.clamp(2L * Runtime.getRuntime().availableProcessors(), 8, 64);
	}

	/**
	 * One sample. {@code backlogTasks} is the chunk-task backlog;
	 * {@code chunkLatencyMs} the chunk latency (a negative value never counts
	 * as distress).
	 */
	public void update(double meanTickMs, int backlogTasks, double chunkLatencyMs) {
		this.meanMs = meanTickMs;
		// Distress from any one signal halves the target even if tick time is cool.
		boolean distress = meanTickMs >= HOT_MS || backlogTasks > BACKLOG_TASKS
				|| chunkLatencyMs > SLOW_CHUNK_MS;
		if (distress) {
			// Example: target 32 goes 16, 8, 4, 2, 1 under sustained distress, then grows back 2
			// per cool sample.
			target = Math.max(1, target / 2); // multiplicative decrease: shed load fast
		} else if (meanTickMs < COOL_MS) {
			target = Math.min(ceiling, target + STEP); // additive increase while headroom exists
		}
		// between COOL_MS and HOT_MS: hold
	}

	public int target() {
		return target;
	}

	public int ceiling() {
		return ceiling;
	}

	public double meanMs() {
		return meanMs;
	}

	/**
	 * Look-ahead slots: none at or above {@link #CRITICAL_MS}, the
	 * {@link #AHEAD_FLOOR} at or above {@link #HOT_MS}, otherwise the target
	 * floored at {@link #AHEAD_FLOOR}; always capped at {@link #AHEAD_CAP}.
	 */
	public int aheadSlots() {
		if (meanMs >= CRITICAL_MS) {
			return 0;
		}
		// Below HOT_MS look-ahead gets at least AHEAD_FLOOR even when the target is 1, so it can
		// exceed the shared target.
		int slots = meanMs >= HOT_MS ? AHEAD_FLOOR : Math.max(AHEAD_FLOOR, target);
		return Math.min(AHEAD_CAP, slots);
	}

	/**
	 * Pregen slots left after look-ahead took its share: pregen only spends
	 * what look-ahead is not already using, and yields entirely at or above
	 * {@link #HOT_MS}.
	 */
	public int pregenSlots(int aheadInFlight) {
		if (meanMs >= HOT_MS) {
			return 0;
		}
		// Pregen gets what is left of the target; look-ahead is never reduced for it.
		return Math.max(0, target - aheadInFlight);
	}
}
