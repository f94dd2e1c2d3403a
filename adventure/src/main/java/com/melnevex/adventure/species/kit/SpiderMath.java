package com.melnevex.adventure.species.kit;

/** Spider: armour-gated climbing, timed webs, silk for hunger. */
public final class SpiderMath {

	/** The climb releases above this armour value. */
	public static final int CLIMB_ARMOR_MAX = 10;

	/** An event inside this radius on the floor is FELT. */
	public static final double TREMOR_RANGE = 16.0;
	/** Speed threshold: only locomotion carries. Squared for the hot path's fast reject. */
	public static final double TREMOR_MIN_SPEED_SQ = 0.0004;
	/** How far a web can be thrown. */
	public static final double WEB_RANGE = 12.0;

	/** How long a thrown web hangs before it is gathered. */
	public static final int WEB_TICKS = 20 * 30;
	/** Spinning costs real hunger. */
	public static final int SILK_FOOD = 2;
	/** What a spinning yields. */
	public static final int SILK_COUNT = 2;

	private SpiderMath() {
	}

	/** Climbs only in light armour — the trade is the lesson. */
	public static boolean climbs(double armor) {
		// The limit is inclusive: armour 10 still climbs, and 10.5 does not.
		return armor <= CLIMB_ARMOR_MAX;
	}

	/** Only movement on the ground, fast enough and within range, is felt. */
	public static boolean felt(double distSq, double speedSq, boolean onGround) {
		// Compares squared values to avoid a square root: range 16 gives a limit of 256. Speed
		// squared 0.0004 is a speed of 0.02.
		return onGround && speedSq >= TREMOR_MIN_SPEED_SQ
			&& distSq <= TREMOR_RANGE * TREMOR_RANGE;
	}

	/** Spinning is for the fed and able. */
	public static boolean canSpin(int food) {
		// With SILK_FOOD 2, spinning needs 3 food or more.
		return food >= SILK_FOOD + 1;
	}
}
