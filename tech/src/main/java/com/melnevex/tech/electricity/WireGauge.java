package com.melnevex.tech.electricity;

public enum WireGauge {
	/** Thinnest gauge; the only one safe to touch. */
	ONE(250, 400, true),
	/**
	 * Each step up carries four times the current and has about a quarter of the resistance per
	 * block.
	 */
	TWO(1000, 100, false),
	THREE(4000, 25, false),
	FOUR(16000, 6, false);

	/** Current the wire carries. */
	public final int capacityMilliamps;

	/** Resistance added per block of wire. */
	public final int resistanceMilliohmsPerBlock;

	/** Whether the wire is safe to touch. */
	public final boolean touchSafe;

	WireGauge(int capacity, int resistance, boolean safe) {
		capacityMilliamps = capacity;
		resistanceMilliohmsPerBlock = resistance;
		touchSafe = safe;
	}

	/** The gauge for a 1..4 tier, clamped to the ends. */
	public static WireGauge fromTier(int tier) {
		// Tiers below 1 or above 4 clamp to ONE or FOUR; the enum order must stay thinnest to
		// thickest.
		return values()[Math.clamp(tier, 1, 4) - 1];
	}

	/** The 1..4 tier naming @capacityMilliamps exactly, or 0 where none does. */
	public static int tierOf(int capacityMilliamps) {
		for (WireGauge gauge : values()) {
			if (gauge.capacityMilliamps == capacityMilliamps) {
				// Tiers count from 1, so the ordinal is shifted by one.
				return gauge.ordinal() + 1;
			}
		}
		return 0;
	}
}
