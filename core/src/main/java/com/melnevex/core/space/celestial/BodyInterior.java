package com.melnevex.core.space.celestial;

import java.util.Objects;

/**
 * Interior of a body, where height falls from the surface at zero to the centre at
 * {@code -centreDepthMetres}.
 */
public record BodyInterior(BodyGeometry geometry, double centreDepthMetres) {
	public BodyInterior {
		Objects.requireNonNull(geometry);
		if (!Double.isFinite(centreDepthMetres) || centreDepthMetres <= 0.0)
			throw new IllegalArgumentException("finite positive centre depth required");
	}

	public double radiusAtHeight(double heightMetres) {
		finite(heightMetres);
		if (heightMetres >= 0.0) return geometry.radiusAtHeight(heightMetres);
		double depth = -heightMetres;
		if (depth > centreDepthMetres)
			throw new IllegalArgumentException("cross the centre into the antipodal chart");
		// Exactly at the centre depth the radius is zero.
		if (depth == centreDepthMetres) return 0.0;
		double centreFraction = depth / centreDepthMetres;
		// (1 - t)(1 + t) is 1 - t^2 with less rounding near the centre.
		return geometry.radiusAtHeight(heightMetres)
				* ((1.0 - centreFraction) * (1.0 + centreFraction));
	}

	public double heightAtRadius(double radiusMetres) {
		finite(radiusMetres);
		if (radiusMetres < 0.0) throw new IllegalArgumentException("nonnegative radius required");
		double maximumRadius = geometry.radiusMetres();
		if (radiusMetres >= maximumRadius) return geometry.heightAtRadius(radiusMetres);
		if (radiusMetres == 0.0) return -centreDepthMetres;
		// Solve the quadratic for the depth fraction. The conjugate denominator
		// below avoids cancelling two near-equal numbers.
		double radiusFraction = radiusMetres / maximumRadius;
		double ratio = centreDepthMetres * radiusFraction / maximumRadius;
		double vertical = 2.0 * (1.0 - radiusFraction)
				/ (StrictMath.hypot(ratio, 2.0 * StrictMath.sqrt(1.0 - radiusFraction)) + ratio);
		double height = -centreDepthMetres * vertical;
		finite(height);
		return height;
	}

	/**
	 * Derivative of the radius with respect to height.
	 */
	public double radialSlopeAtHeight(double heightMetres) {
		finite(heightMetres);
		if (heightMetres >= 0.0) return 1.0;
		double depth = -heightMetres;
		if (depth > centreDepthMetres)
			throw new IllegalArgumentException("height past centre");
		double centreFraction = depth / centreDepthMetres;
		double radialRatio = geometry.radiusMetres() / (geometry.radiusMetres() + depth);
		// Product rule applied to the geometry radius times (1 - t^2).
		return radialRatio * radialRatio * ((1.0 - centreFraction) * (1.0 + centreFraction))
				+ 2.0 * centreFraction * radialRatio * (geometry.radiusMetres() / centreDepthMetres);
	}

	public double gravityAtHeight(double heightMetres) {
		return geometry.gravityAtRadius(radiusAtHeight(heightMetres));
	}

	private static void finite(double value) {
		if (!Double.isFinite(value)) throw new IllegalArgumentException("finite interior coordinate required");
	}
}
