package com.melnevex.portals.client.space.sky;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * What the sky contains, asked of whichever star system this is.
 *
 * <p>The vocabulary below is physical - directions, angular sizes, colours and distances.
 */
public interface SkyBodies {
	/** Everything a system may read to place its sky. */
	record Sky(ResourceKey<Level> dimension, long gameTime, long clockTicks, float partialTick,
			double sunAngle, double moonAngle, double starAngle, int moonPhase, double sunX, double sunY,
			double sunZ, double cameraX, double cameraY, double cameraZ, float space, long worldSeed) {
	}

	/** The system's star: its direction, angular radius, colour and distance. */
	record Star(double x, double y, double z, double angularRadius, int rgb, double distance) {
		/**
		 * Normalises the direction, so callers may pass any finite non-zero length. Zero, NaN or
		 * infinite input throws.
		 */
		public Star {
			double l = length(x, y, z);
			x /= l;
			y /= l;
			z /= l;
			angularRadius = positive(angularRadius);
		}
	}

	/**
	 * One body of the sky.
	 *
	 * @param rgb             its colour.
	 * @param ringed          it carries a ring.
	 * @param sunX            the direction to the star that lights it; the phase follows from it.
	 * @param distance        the body's distance, in the working unit.
	 */
	record Body(double x, double y, double z, double angularRadius, int rgb, boolean ringed, double sunX,
			double sunY, double sunZ, double distance) {
		/**
		 * Both the body direction and the sun direction are normalised, and either one throws if
		 * it is zero or not finite.
		 */
		public Body {
			double l = length(x, y, z);
			x /= l;
			y /= l;
			z /= l;
			double s = length(sunX, sunY, sunZ);
			sunX /= s;
			sunY /= s;
			sunZ /= s;
			angularRadius = positive(angularRadius);
		}
	}

	/** The system's star at this moment. */
	Star star(Sky sky);

	/** Fill {@code out} with the system's bodies at this moment. */
	void bodies(Sky sky, List<Body> out);

	/** The seed the starfield is drawn from; the world seed unless a system says otherwise. */
	default long starSeed(Sky sky) {
		return sky.worldSeed();
	}

	private static double length(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		// The negated test also rejects NaN; 1e-12 is the cut-off below which a direction is
		// treated as zero.
		if (!(l > 1e-12) || !Double.isFinite(l)) {
			throw new IllegalArgumentException("a direction must be finite and not zero");
		}
		return l;
	}

	private static double positive(double radius) {
		// The negated test rejects NaN as well as zero and negative radii.
		if (!(radius > 0) || !Double.isFinite(radius)) {
			throw new IllegalArgumentException("an angular radius must be finite and above 0");
		}
		return radius;
	}
}
