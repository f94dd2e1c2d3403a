package com.melnevex.adventure.species.kit;

/**
 * The pure rules behind the Rat's gnawing: the hardness a Rat can take whole at a given mining
 * level, kept apart from Minecraft so they can be checked without it.
 */
public final class RatMath {

	/** The Rat's size relative to a player. */
	public static final double SCALE = 0.27;

	/** The hardness a Rat gnaws whole with no mining at all. */
	public static final double BASE_HARDNESS = 1.5;

	/** What another level of mining adds. */
	public static final double HARDNESS_PER_LEVEL = 0.1;

	/** Mining's ceiling, and so the hardest thing the teeth can take at all. */
	public static final int MAX_LEVEL = 50;

	/** How long a scurry lasts, in ticks. */
	public static final int SCURRY_TICKS = 80;

	/** The speed amplifier during a scurry. */
	public static final int SCURRY_SPEED_AMPLIFIER = 2;

	/** The jump boost amplifier during a scurry. */
	public static final int SCURRY_JUMP_AMPLIFIER = 1;

	private RatMath() {}

	/** The hardest block a Rat at this mining level can gnaw whole. */
	public static double gnawHardness(int miningLevel) {
		// The clamp keeps the level in 0..50, so the limit ranges from 1.5 up to 6.5. For example,
		// level 15 gives 1.5 + 1.5 = 3.0.
		return BASE_HARDNESS + HARDNESS_PER_LEVEL * Math.clamp((long) miningLevel, 0, MAX_LEVEL);
	}

	/**
	 * Whether a Rat at this mining level takes such a block whole. Unbreakable blocks (negative
	 * hardness) never come whole.
	 */
	public static boolean canGnaw(float hardness, int miningLevel) {
		// The 1e-6 allowance keeps floating-point error from refusing a hardness that sits exactly
		// on the limit.
		return hardness >= 0F && hardness <= gnawHardness(miningLevel) + 1e-6;
	}

	/**
	 * The mining level a block needs before a Rat takes it whole: stone is 0 and diamond ore 15;
	 * {@code -1} when the block is unbreakable or even mining's ceiling cannot take it.
	 */
	public static int levelFor(float hardness) {
		if (hardness < 0F) {
			return -1;
		}
		// The 1e-6 keeps an exact boundary from being rounded up one level. For example, 3.0 gives
		// (3.0 - 1.5) / 0.1 = 15, and 1.5 gives 0.
		int needed = (int) Math.ceil((hardness - BASE_HARDNESS) / HARDNESS_PER_LEVEL - 1e-6);
		// A block softer than the base hardness would come out negative, so the result is raised
		// to 0.
		return needed > MAX_LEVEL ? -1 : Math.max(0, needed);
	}

	/** The Rat's height, in blocks: {@link #SCALE} of a player's 1.8, just under half a block. */
	public static double height() {
		// 0.27 * 1.8 = 0.486 blocks.
		return SCALE * 1.8;
	}
}
