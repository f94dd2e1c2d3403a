package com.melnevex.adventure.species.kit;

/**
 * The pure half of the B-kin: the numbers these kits are made of, with no world
 * attached, so the tests can pin them down. Each Construct fuel point is 200 ticks
 * of burn time. Joules here are a presentation of that number (50 kJ a point),
 * never a second currency.
 */
public final class KinBMath {
	/**
	 * One coal's 1600 ticks gives 8 points.
	 */
	public static final int TICKS_PER_POINT = 200;
	/**
	 * 1500 points times 50_000 is 75_000_000 J, shown as "75 MJ".
	 */
	public static final int JOULES_PER_POINT = 50_000;
	public static final int FULL_CHARGE = 20;

	// Grade enters through the saturation, never through the ticks, so what a point
	// means does not change.
	public static final float KINDLING_GRADE = 1.0F;
	/**
	 * One redstone gives 1 point with 1.2 saturation.
	 */
	public static final float REDSTONE_GRADE = 1.2F;
	public static final float COAL_GRADE = 1.6F;
	/** A full coal or block of coal is cleaner than a stack of kindling. */
	public static final int COAL_GRADE_TICKS = 1_600;

	/** Fuel points refilled by a single redstone. */
	public static final int REDSTONE_POINTS = 1;
	/** Fuel points refilled by a nine-charge redstone block. */
	public static final int REDSTONE_BLOCK_POINTS = REDSTONE_POINTS * 9;

	/** Charge spent per discharge; the skill is refused below it. */
	public static final int ARC_COST = 3;
	/** The most links one discharge reaches. */
	public static final int ARC_TARGETS = 5;
	/** HP: the first link, and one point off each one after. */
	public static final float ARC_DAMAGE = 6.0F;
	/**
	 * Reach is in blocks.
	 */
	public static final double ARC_REACH = 8.0;

	/** Soaked. */
	public static final long WET_TICKS = 1_200;   // 1:00
	/** Drying. */
	public static final long DRYING_TICKS = 6_000; // 5:00
	/** Parched. */
	public static final long PARCHED_TICKS = 12_000; // 10:00

	/** Whole fuel points in a burn time. */
	public static int fuelPoints(int burnTicks) {
		// Negative burn times clamp to zero; 450 ticks is 2 points.
		return Math.max(0, burnTicks) / TICKS_PER_POINT;
	}

	/** The part of a point left over after the whole points. */
	public static float fuelFraction(int burnTicks) {
		// 450 ticks leaves 50 over, a fraction of 0.25.
		return Math.max(0, burnTicks) % TICKS_PER_POINT / (float) TICKS_PER_POINT;
	}

	/**
	 * Satiation from burning: the charge in points, times the coal grade for a full
	 * coal's worth or more, else the kindling grade.
	 */
	public static float fuelSaturation(int burnTicks) {
		// The whole and fractional parts add back to burnTicks / 200; 300 ticks is 1.5.
		float charge = fuelPoints(burnTicks) + fuelFraction(burnTicks);
		// The boundary is inclusive: exactly 1600 ticks gets grade 1.6, giving 12.8, and 1599
		// ticks gets kindling.
		return charge * (burnTicks >= COAL_GRADE_TICKS ? COAL_GRADE : KINDLING_GRADE);
	}

	public static float redstoneSaturation(int points) {
		return points * REDSTONE_GRADE;
	}

	/** The arc loses one point per link. */
	public static float arcDamage(int hop) {
		// Hop 0 deals 6, hop 4 deals 2, and the result never goes below zero.
		return Math.max(0.0F, ARC_DAMAGE - hop);
	}

	/** 0 fine · 1 drying · 2 parched. */
	public static int dryStage(long dryTicks) {
		// The thresholds are strict: exactly 12_000 ticks is still stage 1.
		return dryTicks > PARCHED_TICKS ? 2 : dryTicks > DRYING_TICKS ? 1 : 0;
	}

	/** Health lost at each dry stage. */
	public static double dryHealthLoss(int stage) {
		// Any stage above 2 loses the same as stage 2.
		return stage <= 0 ? 0.0 : stage == 1 ? 0.2 : 0.4;
	}

	/** 1500 fuel points display as "75 MJ". */
	public static String joules(double fuelPoints) {
		// The value is rounded to whole joules before the unit is chosen; 0.5 points is 25000 J,
		// shown as "25 kJ".
		long j = Math.round(fuelPoints * JOULES_PER_POINT);
		if (j >= 1_000_000) {
			return trim(j / 1_000_000.0) + " MJ";
		}
		if (j >= 1_000) {
			return trim(j / 1_000.0) + " kJ";
		}
		return j + " J";
	}

	private static String trim(double v) {
		String s = String.format(java.util.Locale.ROOT, "%.2f", v);
		// Strips trailing zeros, so 75.00 becomes "75." and then "75", and 1.50 becomes "1.5".
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	private KinBMath() {
	}
}
