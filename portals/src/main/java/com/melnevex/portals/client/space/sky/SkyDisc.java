package com.melnevex.portals.client.space.sky;

import org.jspecify.annotations.Nullable;

/**
 * A sky body reduced to what its pipeline draws. {@code sunX..Z} is the direction its light comes
 * from.
 *
 * @param ring        the ring's plane normal, or null for a body without a ring.
 * @param ringOnly    only the ring is drawn, not the body.
 * @param distance    the body's distance, in the working unit.
 */
public record SkyDisc(double x, double y, double z, double angularRadius, int rgb, double sunX, double sunY,
		double sunZ, double @Nullable [] ring, boolean ringOnly, double distance) {

	/** A whole body, with its ring if it carries one. */
	public static SkyDisc of(SkyBodies.Body body) {
		// The ring normal is worked out once, here, from the body's direction; it stays null for a
		// body without a ring.
		double[] ring = null;
		if (body.ringed()) {
			ring = new double[3];
			SkyGeometry.ringNormal(body.x(), body.y(), body.z(), ring);
		}
		// ringOnly is always false for a disc built by this factory.
		return new SkyDisc(body.x(), body.y(), body.z(), body.angularRadius(), body.rgb(), body.sunX(),
				body.sunY(), body.sunZ(), ring, false, body.distance());
	}

	public boolean ringed() {
		return ring != null;
	}
}
