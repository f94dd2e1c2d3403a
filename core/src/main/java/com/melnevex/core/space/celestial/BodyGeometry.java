package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.Objects;

/**
 * Mass and radius of one spherical body, with its gravity inside and outside.
 * Negative heights map onto radii below the surface without reaching the centre.
 */
public record BodyGeometry(double massKg, double radiusMetres) {
	public BodyGeometry {
		if (!Double.isFinite(massKg) || massKg <= 0.0 || !Double.isFinite(radiusMetres) || radiusMetres <= 0.0)
			throw new IllegalArgumentException("finite positive physical mass and radius required");
	}

	public static BodyGeometry of(BodyDefinition definition) {
		Objects.requireNonNull(definition);
		return new BodyGeometry(definition.massKg(), definition.radiusMetres());
	}

	/** Gravitational parameter for this body mass. */
	public double muSI() {
		// Linear in mass; the result must be positive, which holds because the mass is positive
		// unless the product underflows.
		return positiveResult(1.0626e-06 * massKg);
	}

	/**
	 * Negative heights map to R / (1 + d/R), so the radius shrinks toward but never reaches zero;
	 * a depth equal to R gives R/2.
	 */
	public double radiusAtHeight(double heightMetres) {
		finiteInput(heightMetres);
		if (heightMetres >= 0.0) return positiveResult(radiusMetres + heightMetres);
		double depth = -heightMetres;
		double ratio = depth / radiusMetres;
		// When the ratio overflows, divide through by the depth instead.
		double radius = Double.isFinite(ratio) ? radiusMetres / (1.0 + ratio)
				: (radiusMetres * (radiusMetres / depth)) / (1.0 + (radiusMetres / depth));
		return positiveResult(radius);
	}

	/**
	 * Inverse of radiusAtHeight: inside the body, h = (r - R) * R / r.
	 */
	public double heightAtRadius(double centreDistanceMetres) {
		finiteInput(centreDistanceMetres);
		if (centreDistanceMetres <= 0.0) throw new IllegalArgumentException("positive centre distance required");
		if (centreDistanceMetres >= radiusMetres) return finiteResult(centreDistanceMetres - radiusMetres);
		double ratio = radiusMetres / centreDistanceMetres;
		double height = Double.isFinite(ratio) ? (centreDistanceMetres - radiusMetres) * ratio
				: ((centreDistanceMetres - radiusMetres) * radiusMetres) / centreDistanceMetres;
		return finiteResult(height);
	}

	public double radialSlopeAtHeight(double heightMetres) {
		finiteInput(heightMetres);
		if (heightMetres >= 0.0) return 1.0;
		// Derivative of R / (1 + d/R) with respect to height is (r/R)^2.
		double ratio = radiusAtHeight(heightMetres) / radiusMetres;
		// Square of a positive ratio below one; finite for every negative height.
		return positiveResult(ratio * ratio);
	}

	public double gravityAtRadius(double centreDistanceMetres) {
		finiteInput(centreDistanceMetres);
		if (centreDistanceMetres < 0.0) throw new IllegalArgumentException("nonnegative centre distance required");
		if (centreDistanceMetres == 0.0) return 0.0;
		// Outside it is mu/r^2; inside, uniform density makes gravity grow linearly with r up to
		// mu/R^2 at the surface.
		double gravity = centreDistanceMetres >= radiusMetres
				? (muSI() / centreDistanceMetres) / centreDistanceMetres
				: ((muSI() / radiusMetres) / radiusMetres) * (centreDistanceMetres / radiusMetres);
		return positiveResult(gravity);
	}

	public double gravityAtHeight(double heightMetres) {
		return gravityAtRadius(radiusAtHeight(heightMetres));
	}

	/**
	 * Specific potential energy gained moving from one centre distance to another,
	 * with uniform-density gravity inside the body.
	 */
	public double potentialDifference(double fromRadius, double toRadius) {
		finiteInput(fromRadius);
		finiteInput(toRadius);
		if (fromRadius < 0.0 || toRadius < 0.0) throw new IllegalArgumentException("nonnegative centre distances required");
		if (fromRadius == toRadius) return 0.0;
		// Swapping the arguments negates the result, so the branches below only handle from < to.
		if (toRadius < fromRadius) return -potentialDifference(toRadius, fromRadius);
		double difference;
		if (toRadius <= radiusMetres) {
			// The exact interior specific potential is linear in r^2. Integrating it
			// over a signed interval gives this exact average-radius formula.
			difference = gravityAtRadius(radiusMetres) * (toRadius - fromRadius)
					* (0.5 * ((toRadius / radiusMetres) + (fromRadius / radiusMetres)));
		} else if (fromRadius >= radiusMetres) {
			// Both endpoints are outside, where the spherical potential is GM/r.
			difference = (muSI() / fromRadius) * ((toRadius - fromRadius) / toRadius);
		} else {
			// Split the path at the surface.
			difference = potentialDifference(fromRadius, radiusMetres) + potentialDifference(radiusMetres, toRadius);
		}
		return finiteResult(difference);
	}

	/** Gravitational acceleration toward the centre at a finite displacement from it. */
	public Vec3d accelerationAt(Vec3d displacementFromCentre) {
		SystemSnapshot.requireFinite(displacementFromCentre);
		double distance = finiteResult(StrictMath.hypot(StrictMath.hypot(displacementFromCentre.x(), displacementFromCentre.y()), displacementFromCentre.z()));
		if (distance == 0.0) return Vec3d.ZERO;
		double gravity = gravityAtRadius(distance);
		return new Vec3d(-displacementFromCentre.x() / distance * gravity,
				-displacementFromCentre.y() / distance * gravity,
				-displacementFromCentre.z() / distance * gravity);
	}

	private static void finiteInput(double value) {
		if (!Double.isFinite(value)) throw new IllegalArgumentException("finite geometry input required");
	}

	private static double finiteResult(double value) {
		if (!Double.isFinite(value)) throw new ArithmeticException("geometry result cannot be represented");
		// Adding zero turns negative zero into positive zero.
		return value + 0.0;
	}

	private static double positiveResult(double value) {
		if (finiteResult(value) <= 0.0) throw new ArithmeticException("positive geometry result cannot be represented");
		return value;
	}
}
