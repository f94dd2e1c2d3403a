package com.melnevex.portals.client.space.sky;

import java.util.List;

/**
 * The demo stack's sky: one sun, one moon, three planets.
 *
 * <p>The moon follows the level's moon angle and phase. The planets are placed by their elongation
 * from the sun, and the sunlight reaching them is derived from their orbits around it.
 */
public final class DemoSkyBodies implements SkyBodies {
	public static final DemoSkyBodies INSTANCE = new DemoSkyBodies();

	/** The sun's angular radius. */
	static final double SUN_RADIUS = Math.toRadians(1.6);
	/**
	 * Angular radius in radians, like SUN_RADIUS.
	 */
	static final double MOON_RADIUS = Math.toRadians(1.5);
	/** The distance reported for the moon's body. */
	static final double MOON_DISTANCE = 0.00257;
	/**
	 * Packed 0xRRGGBB, the same format as the planet colours.
	 */
	static final int MOON_RGB = 0xE6E2D8;

	/**
	 * A planet. {@code elongation} is the signed angle from the sun along the celestial circle;
	 * {@code orbit} is its orbital radius, the viewer's being 1.
	 */
	record Planet(String name, double elongation, double orbit, boolean nearSide, double angularRadius,
			int rgb, boolean ringed) {
	}

	/**
	 * Elongations are signed angles added to the sun angle. An orbit below 1 marks an inner
	 * planet, and nearSide only matters then: it picks the nearer of the two places along the
	 * sight line.
	 */
	static final List<Planet> PLANETS = List.of(
			new Planet("evening star", Math.toRadians(-38.0), 0.72, true, Math.toRadians(0.32), 0xF1E6C8,
					false),
			new Planet("red planet", Math.toRadians(118.0), 1.52, false, Math.toRadians(0.20), 0xD9774A,
					false),
			new Planet("ringed giant", Math.toRadians(-152.0), 9.5, false, Math.toRadians(0.28), 0xE2C98F,
					true));

	private DemoSkyBodies() {
	}

	@Override
	public Star star(Sky sky) {
		return new Star(sky.sunX(), sky.sunY(), sky.sunZ(), SUN_RADIUS, StarColour.rgb(5772.0),
				1.0);
	}

	@Override
	public void bodies(Sky sky, List<Body> out) {
		// Scratch arrays reused for every body; Body copies the values out, so overwriting them on
		// the next pass is harmless.
		double[] dir = new double[3];
		double[] light = new double[3];
		double[] sun = {sky.sunX(), sky.sunY(), sky.sunZ()};

		SkyGeometry.celestial(sky.moonAngle(), dir);
		SkyGeometry.moonLight(sky.moonAngle(), sky.moonPhase(), light);
		out.add(new Body(dir[0], dir[1], dir[2], MOON_RADIUS, MOON_RGB, false, light[0], light[1], light[2],
				MOON_DISTANCE));

		for (Planet p : PLANETS) {
			// A planet keeps a fixed elongation, so it travels with the sun across the sky.
			SkyGeometry.celestial(sky.sunAngle() + p.elongation(), dir);
			// Fills light with the planet-to-sun direction and returns the viewer-to-planet
			// distance, with the viewer's orbit taken as 1.
			double distance = SkyGeometry.planetLight(sun, dir, p.orbit(), p.nearSide(), light);
			out.add(new Body(dir[0], dir[1], dir[2], p.angularRadius(), p.rgb(), p.ringed(), light[0],
					light[1], light[2], distance));
		}
	}
}
