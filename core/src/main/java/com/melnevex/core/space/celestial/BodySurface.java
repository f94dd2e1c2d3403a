/*
 * Maps heights on a body to centre distances, slopes, gravity and potential, choosing a mapping by
 * centre depth. At depth zero it delegates to BodyGeometry, whose negative heights never reach the
 * centre. At a positive depth it builds a BodyInterior on each call, where the height equal to
 * minus the depth is the centre.
 */
package com.melnevex.core.space.celestial;

import java.util.Objects;

/**
 * Height-to-radius mapping of a body: the geometry's own when the centre depth is
 * zero, otherwise an interior that reaches the centre.
 */
public record BodySurface(BodyGeometry geometry, double centreDepthMetres) {
	public BodySurface {
		Objects.requireNonNull(geometry);
		if (!Double.isFinite(centreDepthMetres) || centreDepthMetres < 0.0)
			throw new IllegalArgumentException("finite nonnegative centre depth required");
	}

	public double radiusAtHeight(double heightMetres) {
		finite(heightMetres);
		// Heights below minus the depth are clamped to the centre, giving radius 0 rather than the
		// interior's exception.
		return centreDepthMetres == 0.0 ? geometry.radiusAtHeight(heightMetres)
				: interior().radiusAtHeight(Math.max(heightMetres, -centreDepthMetres));
	}

	public double heightAtRadius(double radiusMetres) {
		return centreDepthMetres == 0.0 ? geometry.heightAtRadius(radiusMetres) : interior().heightAtRadius(radiusMetres);
	}

	public double radialSlopeAtHeight(double heightMetres) {
		finite(heightMetres);
		if (centreDepthMetres == 0.0) return geometry.radialSlopeAtHeight(heightMetres);
		// Past the centre the radius stays at zero, so the slope is zero, matching the clamp
		// above.
		return heightMetres < -centreDepthMetres ? 0.0 : interior().radialSlopeAtHeight(heightMetres);
	}

	public double gravityAtHeight(double heightMetres) {
		return geometry.gravityAtRadius(radiusAtHeight(heightMetres));
	}

	public double verticalForcePerKg(double heightMetres) {
		// Gravity along the radius times dr/dh gives the force per kilogram along the height axis.
		return gravityAtHeight(heightMetres) * radialSlopeAtHeight(heightMetres);
	}

	/** Potential difference between two heights. */
	public double potentialDifference(double fromHeightMetres, double toHeightMetres) {
		return geometry.potentialDifference(radiusAtHeight(fromHeightMetres), radiusAtHeight(toHeightMetres));
	}

	private BodyInterior interior() {
		return new BodyInterior(geometry, centreDepthMetres);
	}

	private static void finite(double value) {
		if (!Double.isFinite(value)) throw new IllegalArgumentException("finite surface height required");
	}
}
