package com.melnevex.environment.weather.model;

/**
 * How terrain relief changes weather: windward ascent grows cloud, leeside descent dries it, rain drains the reservoir, and dry leeside air lets fronts decay. Pure functions of their inputs.
 */
final class TerrainWeather {

	private TerrainWeather() {}

	/**
	 * Signed lift from a slope: positive ascends, negative subsides, clamped to [-1, 1]. Non-finite slopes are neutral.
	 */
	static double lift(double slope) {
		// Slope 0.4 saturates the lift at 1; NaN or infinite slopes give 0.
		return Double.isFinite(slope) ? Math.clamp(slope * 2.5, -1.0, 1.0) : 0.0;
	}

	/**
	 * Cloud target: windward lift adds moisture-weighted cloud, leeside descent removes it.
	 */
	static double cloudTarget(double orographic, double moisture, double slope) {
		final double lift = lift(slope);
		return Periodic.unit(orographic + 0.35 * Math.max(0.0, lift) * moisture - 0.45 * Math.max(0.0, -lift));
	}

	/**
	 * Storm peak: instability grown by windward lift and cut by leeside descent, capped by moisture.
	 */
	static double peak(double instability, double moisture, double slope) {
		final double lift = lift(slope);
		final double humidity = Periodic.unit(moisture);
		final double windward = 0.25 * Math.max(0.0, lift) * humidity;
		final double leeside = 0.5 * Math.max(0.0, -lift);
		// The moisture cap keeps dry air at most 0.25 plus the windward boost, whatever the
		// instability.
		return Periodic.unit(Math.min(instability * (1.0 + windward - leeside), 0.25 + 0.9 * humidity + windward));
	}

	/**
	 * One-step reservoir loss proportional to both rain intensity and covered area, up to 75% faster when air is forced upslope.
	 */
	static double rainLoss(double reservoir, double cover, double slope) {
		// A full reservoir under full cover loses 0.004 per step on level ground and 0.007 on a
		// saturated upslope.
		return Periodic.unit(reservoir) * Periodic.unit(cover) * 0.004 * (1.0 + 0.75 * Math.max(0.0, lift(slope)));
	}

	/**
	 * Ticks of decay from dry leeside air; zero on windward or level ground.
	 */
	static int decayTicks(double moisture, double slope) {
		// Saturated lee descent with bone-dry air gives 10 ticks; full moisture gives none.
		return (int) Math.round(10.0 * Math.max(0.0, -lift(slope)) * (1.0 - Periodic.unit(moisture)));
	}
}
