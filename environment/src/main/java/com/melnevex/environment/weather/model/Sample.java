package com.melnevex.environment.weather.model;

/**
 * The weather at one point and time.
 *
 * <p>{@code wind} is a strength clamped to 0..1; the direction is a separate unit vector. Fractions are 0..1 and {@code pressure} is a unitless value near 1.
 *
 * <p>Samples are usually built through {@link Builder}; {@link #withFog} replaces the fog channel.
 */
public record Sample(float precipitation, float thunder, float wind,
					 /* unit wind direction */
					 float windX, float windZ, float cloud, float fog, double pressure,
					 /* convective rain outweighs steady rain */
					 boolean convective,
					 /* peak gust, and the summed wind vector */
					 float gust, float meanX, float meanZ) {
	/**
	 * Precipitation above which a sample counts as wet.
	 */
	public static final float WET = 0.2f;
	/**
	 * Thunder level at or above which a wet sample is thundering.
	 */
	public static final float THUNDERING = 0.5f;

	/**
	 * Default unit wind direction (1, 0) with zero strength and pressure 1, matching Builder.build
	 * when no wind was added.
	 */
	public static final Sample FAIR = new Sample(0, 0, 0, 1, 0, 0, 0, 1, false);

	public Sample(float precipitation, float thunder, float wind, float windX, float windZ, float cloud, float fog,
			double pressure, boolean convective) {
		// Without a gust, the mean wind vector is the direction scaled by strength.
		this(precipitation, thunder, wind, windX, windZ, cloud, fog, pressure, convective, 0f, windX * wind, windZ * wind);
	}

	/**
	 * This sample with another fog value.
	 */
	public Sample withFog(float next) {
		// Returning the same instance avoids an allocation when fog is unchanged.
		if (next == fog) return this;
		return new Sample(precipitation, thunder, wind, windX, windZ, cloud, next, pressure, convective, gust, meanX, meanZ);
	}

	/**
	 * Magnitude of the mean wind vector.
	 */
	public float mean() {
		return (float) Math.hypot(meanX, meanZ);
	}

	/**
	 * Whether precipitation exceeds {@link #WET}.
	 */
	public boolean wet() {
		return precipitation > WET;
	}

	/**
	 * Whether the sample is wet and thunder reaches {@link #THUNDERING}.
	 */
	public boolean thundering() {
		return thunder >= THUNDERING && precipitation > WET;
	}

	/**
	 * A reusable fold for a single weather evaluation.
	 */
	public static final class Builder {
		/**
		 * Independent contributions combine as 1 - product(1 - p): two 0.5 showers give 0.75,
		 * never more than 1.
		 */
		private double dry; // product of (1 - intensity) over all precipitation contributions
		private double convectiveRain;
		private double steadyRain;
		private double clear;
		private double thunder;
		private double gust;
		private double pressure; // summed anomaly around 1
		private double windX, windZ; // summed wind vector

		Builder reset() {
			// dry and clear must start at 1, the empty product; a Builder used before reset would
			// report full rain and full cloud.
			dry = 1.0;
			windX = windZ = pressure = gust = thunder = steadyRain = convectiveRain = 0.0;
			clear = 1.0;
			return this;
		}

		/**
		 * Add a precipitation contribution, clamped to 1; non-positive values are ignored.
		 */
		void precipitation(double intensity, boolean convective) {
			if (intensity <= 0.0) return;
			intensity = Math.min(1.0, intensity);
			dry *= 1.0 - intensity;
			if (convective) {
				convectiveRain = Math.max(convectiveRain, intensity);
			} else {
				steadyRain = Math.max(steadyRain, intensity);
			}
		}

		void thunder(double value) {
			thunder = Math.max(thunder, value);
		}

		void gust(double value) {
			gust = Math.max(gust, value);
		}

		void cloud(double coverage) {
			// Coverage folds like rain: two 0.5 layers give 0.75 cover.
			if (coverage > 0.0) clear *= 1.0 - Math.min(1.0, coverage);
		}

		void pressure(double anomaly) {
			pressure += anomaly;
		}

		void wind(double x, double z) {
			windX += x;
			windZ += z;
		}

		/**
		 * Freeze the accumulated contributions as one sample.
		 */
		Sample build() {

			double windSpeed = Math.hypot(windX, windZ);
			// Strength is the larger of the summed vector and the peak gust, capped at 1.
			double wind = Math.min(1.0, Math.max(windSpeed, gust));
			// A near-zero sum has no direction, so it falls back to east (1, 0).
			final float vx = windSpeed > 1e-6 ? (float) (windX / windSpeed) : 1.0f;
			final float vz = windSpeed > 1e-6 ? (float) (windZ / windSpeed) : 0.0f;
			final double p=1.0 - dry;
			// Rain implies cloud: precipitation 0.4 already forces at least 0.6 cover.
			final float cloud=(float) Math.max(1.0 - clear, Math.min(1.0, p * 1.5));
			return new Sample((float) p,
					(float) Math.min(1.0, thunder),
					(float) wind,
					vx,vz,
							cloud,
							0f,
							Math.clamp(1.0 + pressure, 0.9, 1.05),
							(convectiveRain > steadyRain),
							(float) Math.min(1.0, gust),
							/* unclamped summed wind vector */
							(float) windX,
							(float) windZ);
		}
	}
}
