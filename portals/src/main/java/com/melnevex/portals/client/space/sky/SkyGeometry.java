package com.melnevex.portals.client.space.sky;

import org.joml.Matrix4f;

/**
 * The celestial frame every body in the sky shares, and the shading they share with it.
 *
 * <p>A body is a billboard drawn around its own direction at {@link #DISTANCE}, shaded as a lit
 * sphere from the direction its light comes from.
 */
public final class SkyGeometry {
	/** The radius of the sky dome. */
	public static final float DISTANCE = 100f;

	/** Caps a billboard's half-angle so its size stays finite. */
	public static final double MAX_REACH = Math.toRadians(75.0);

	private SkyGeometry() {
	}

	/** The unit direction of a body on the celestial circle at {@code angle}. */
	public static void celestial(double angle, double[] out) {
		out[0] = -Math.sin(angle);
		out[1] = Math.cos(angle);
		out[2] = 0;
	}

	/** Rotates a celestial direction by {@code angle} about x and remaps it into the local frame. */
	public static void toLocal(double angle, double cx, double cy, double cz, double[] out) {
		double sx = Math.sin(angle);
		double cz2 = Math.cos(angle);
		// A rotation about x by angle; the outputs then permute the axes into the local frame (x'
		// = -z, y' = y, z' = x).
		double ry = cy * cz2 - cz * sx;
		double rz = cy * sx + cz * cz2;
		out[0] = -rz;
		out[1] = ry;
		out[2] = cx;
	}

	/** The celestial rotation for an angle: a quarter turn about Y, then the angle about X. */
	public static org.joml.Matrix4f celestialRotation(float angle) {
		return new org.joml.Matrix4f()
				.rotationY(-1.5707964F)
				.rotateX(angle);
	}

	/**
	 * An orthonormal basis around a body's direction, seen along {@code -direction}: {@code u} a
	 * right and {@code v} an up.
	 */
	public static void basis(double dx, double dy, double dz, double[] u, double[] v) {
		// w = -direction: the view ray of a disc drawn around that direction.
		double wx = -dx, wy = -dy, wz = -dz;
		double ux, uy, uz;
		// Near the poles, +Y is almost parallel to w and the cross product collapses, so +Z takes
		// its place as the reference.
		if (Math.abs(dy) < 0.99) {
			// u = normalize(world +Y x w), and cross(+Y, w) = (wz, 0, -wx).
			ux = wz;
			uy = 0;
			uz = -wx;
		} else {
			// Near a pole, use +Z instead.
			// u = normalize(+Z x w), and cross(+Z, w) = (-wy, wx, 0).
			ux = -wy;
			uy = wx;
			uz = 0;
		}
		double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
		ux /= len;
		uy /= len;
		uz /= len;
		u[0] = ux;
		u[1] = uy;
		u[2] = uz;
		// v = w x u.
		v[0] = wy * uz - wz * uy;
		v[1] = wz * ux - wx * uz;
		v[2] = wx * uy - wy * ux;
	}

	/**
	 * The pose for a unit quad around a celestial direction. Columns are {@code u * h},
	 * {@code v * h}, {@code -direction}; the final column is {@code direction * DISTANCE}.
	 */
	public static org.joml.Matrix4f billboard(double dx, double dy, double dz, double angularRadius,
			double extent) {
		double[] u = new double[3];
		double[] v = new double[3];
		basis(dx, dy, dz, u, v);
		// h is the half-size on the dome at DISTANCE. The cap keeps tan away from its blow-up at
		// 90 degrees; for example, radius 1.6 degrees with extent 2 gives 100·tan(3.2°), about
		// 5.59.
		double h = DISTANCE * Math.tan(Math.min(angularRadius * extent, MAX_REACH));
		return new org.joml.Matrix4f(
				(float) (u[0] * h), (float) (u[1] * h), (float) (u[2] * h), 0,
				(float) (v[0] * h), (float) (v[1] * h), (float) (v[2] * h), 0,
				(float) -dx, (float) -dy, (float) -dz, 0,
				(float) (dx * DISTANCE), (float) (dy * DISTANCE), (float) (dz * DISTANCE), 1);
	}

	/**
	 * A world-space light direction resolved into a quad's frame: x and y along the quad's right and
	 * up, z toward the camera.
	 */
	public static void quadLight(double dx, double dy, double dz, double lx, double ly, double lz,
			double[] out) {
		double[] u = new double[3];
		double[] v = new double[3];
		basis(dx, dy, dz, u, v);
		out[0] = lx * u[0] + ly * u[1] + lz * u[2];
		out[1] = lx * v[0] + ly * v[1] + lz * v[2];
		// z is measured toward the camera, that is along -direction, which is why the dot product
		// is negated.
		out[2] = -(lx * dx + ly * dy + lz * dz);
	}

	/**
	 * The shade of a sphere at one point of its disc, for a light in the quad's frame; NaN outside
	 * the disc.
	 */
	public static double shade(double u, double v, double[] light) {
		double r2 = u * u + v * v;
		// Outside the unit disc there is no sphere surface, so the result is NaN; callers use that
		// to discard the pixel.
		if (r2 > 1) return Double.NaN;
		double nz = Math.sqrt(1 - r2);
		return Math.max(0, u * light[0] + v * light[1] + nz * light[2]);
	}

	/** The fraction of the disc seen from the camera that the light reaches. */
	public static double litFraction(double dx, double dy, double dz, double lx, double ly, double lz) {
		// A dot product of 1 means the light comes from the viewer's direction, so the fraction is
		// 0. A dot of -1 gives a fraction of 1.
		return Math.clamp((1 - (dx * lx + dy * ly + dz * lz)) / 2.0, 0, 1);
	}

	/** The phase angle of a moon phase index: 0 is full, {@link Math#PI} is new. */
	public static double phaseAngle(int index) {
		int i = Math.floorMod(index, 8);
		// Indices 0 to 4 step from 0 to π in quarter turns, and 5 to 7 step back, so index 6 gives
		// π/2.
		return Math.PI * (i <= 4 ? i : 8 - i) / 4.0;
	}

	/** Whether a moon phase index lies in the second half of the cycle. */
	public static boolean waxing(int index) {
		return Math.floorMod(index, 8) > 4;
	}

	/** The direction sunlight reaches the moon from, for its angle and phase index. */
	public static void moonLight(double moonAngle, int index, double[] out) {
		double alpha = phaseAngle(index);
		double s = Math.sin(moonAngle);
		double c = Math.cos(moonAngle);
		// Waxing phases mirror the light onto the other side of the moon.
		double side = waxing(index) ? -1 : 1;
		double ca = Math.cos(alpha);
		double sa = Math.sin(alpha);
		out[0] = s * ca + side * c * sa;
		out[1] = -c * ca + side * s * sa;
		out[2] = 0;
	}

	/**
	 * A planet at {@code orbit} times the viewer's orbital radius, seen along {@code d} with the sun
	 * along {@code s}. An inner planet on its near side takes the nearer solution, any other the
	 * farther. Returns the distance from the viewer to the planet, and writes the direction from the
	 * planet toward the sun.
	 */
	public static double planetLight(double[] s, double[] d, double orbit, boolean nearSide,
			double[] out) {
		double cosE = s[0] * d[0] + s[1] * d[1] + s[2] * d[2];
		double sin2 = Math.max(0, 1 - cosE * cosE);
		// Solves |s - d·t| = orbit along the sight line. When the line misses the orbit, the root
		// is clamped to 0.
		double root = Math.sqrt(Math.max(0, orbit * orbit - sin2));
		// !(orbit >= 1) treats a NaN orbit as an inner one.
		double distance = !(orbit >= 1) && nearSide ? cosE - root : cosE + root;
		// Keeps the distance positive so the planet never sits on the viewer or behind it.
		distance = Math.max(distance, 1e-6);

		double x = s[0] - d[0] * distance;
		double y = s[1] - d[1] * distance;
		double z = s[2] - d[2] * distance;
		double len = Math.sqrt(x * x + y * y + z * z);
		out[0] = x / len;
		out[1] = y / len;
		out[2] = z / len;
		return distance;
	}

	/**
	 * The unit normal of a body's ring, from its direction: tilted by {@link #RING_TILT} off +z
	 * toward the body's direction in the x-y plane. A body with no x-y component uses its basis'
	 * up instead.
	 */
	public static void ringNormal(double dx, double dy, double dz, double[] out) {
		double horizontal = Math.sqrt(dx * dx + dy * dy);
		double cosTilt = Math.cos(RING_TILT);
		double sinTilt = Math.sin(RING_TILT);
		// With no x-y component the body points along ±z and the tilt direction is undefined, so
		// the basis up vector stands in.
		if (horizontal < 1e-6) {
			double[] u = new double[3];
			double[] v = new double[3];
			basis(dx, dy, dz, u, v);
			out[0] = v[0] * sinTilt;
			out[1] = v[1] * sinTilt;
			out[2] = cosTilt + v[2] * sinTilt;
		} else {
			out[0] = (dx / horizontal) * sinTilt;
			out[1] = (dy / horizontal) * sinTilt;
			out[2] = cosTilt;
		}
		double len = Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
		for (int i = 0; i < 3; i++) out[i] /= len;
	}

	/** How far a ring's normal is tilted: 26.7 degrees. */
	public static final double RING_TILT = Math.toRadians(26.7);
}
