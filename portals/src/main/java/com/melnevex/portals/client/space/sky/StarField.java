package com.melnevex.portals.client.space.sky;

import java.util.SplittableRandom;

/**
 * A seeded field of stars: unit directions, magnitudes, intensities, colours from {@link StarColour},
 * twinkle phases and sizes. A share of the faint stars is gathered into a band about a random pole.
 */
public final class StarField {
	public static final int COUNT = 4000;
	/** Apparent magnitude of the brightest star, drawn at full intensity. */
	public static final double BRIGHTEST = -1.5;
	/** Apparent magnitude of the faintest star. */
	public static final double FAINTEST = 6.5;
	/** Growth of star counts per magnitude, as a base-10 exponent. */
	public static final double GROWTH = 0.48;
	/** Exponent applied to the brightness ratio between magnitudes, compressing the range. */
	public static final double GAMMA = .42;
	/** The dimmest fraction of full brightness a rendered star is drawn at, whatever its nominal magnitude. */
	public static final double MIN_INTENSITY = 0.035;

	/** Stars fainter than {@code BAND_FROM} join the band with probability {@code BAND_SHARE}. */
	static final double BAND_FROM = 4;
	/**
	 * Only stars fainter than magnitude 4 can join the band, so the bright stars stay spread
	 * evenly.
	 */
	static final double BAND_SHARE = .45;
	/** Angular sigma of the band's latitude. */
	static final double BAND_WIDTH = StrictMath.toRadians(8);

	/** Angular radius of a star's quad: a base size plus a share scaled by the star's intensity. */
	public static final double SIZE = StrictMath.toRadians(.085);
	public static final double SIZE_BRIGHT = StrictMath.toRadians(.075);

	/** The two triangles of a star's square: plane coordinates in {-1, 1}, which become tangent-space
	    offsets scaled by distance. */
	public static final float[] CORNERS = {
		-1, -1,  1, -1,  1,  1,
		-1, -1,  1,  1, -1,  1,
	};

	private static final long SALT = 0x5eed_c0ffee_51a7L;

	/** Number of stars; the per-star data below are parallel arrays of this length. */
	public final int count;
	public final float[] x, y, z;
	public final float[] magnitude;
	/** Brightness in [MIN_INTENSITY, 1], from the star's magnitude. */
	public final float[] intensity;
	/** Colour with its brightest channel at one. */
	public final float[] red, green, blue;
	/** Twinkle phase, a fraction of a cycle. */
	public final float[] phase;
	/** Angular radius of each quad, see `SIZE`. */
	public final float[] size;

	/** The axis the band is drawn about. */
	public final double poleX, poleY, poleZ;

	private StarField(int count, double[] pole) {
		this.count = count;
		x = new float[count]; y = new float[count]; z = new float[count];
		magnitude = new float[count];
		intensity = new float[count]; red = new float[count]; green = new float[count]; blue = new float[count];
		phase = new float[count];
		size = new float[count];
		poleX = pole[0]; poleY = pole[1]; poleZ = pole[2];
	}

	public static StarField generate(long seed) {
		return generate(seed, COUNT);
	}

	/** A field of {@code count} stars from the given seed. */
	public static StarField generate(long seed, int count) {
		// A count of zero is allowed and gives an empty field.
		if (count < 0) throw new IllegalArgumentException("a star count below 0");
		// The seed is salted and mixed so that nearby seeds give unrelated fields.
		SplittableRandom random = new SplittableRandom(mix(seed ^ SALT));

		double[] pole = new double[3];
		uniform(random, pole);
		double[] a = new double[3], b = new double[3];
		perpendicular(pole, a, b);

		StarField field = new StarField(count, pole);
		double[] dir = new double[3];
		float[] rgb = new float[3];

		for (int i = 0; i < count; i++) {
			double m = magnitude(random.nextDouble());

			if (m > BAND_FROM && random.nextDouble() < BAND_SHARE) {
				// Latitude is clamped to within 60 degrees of the band's plane, so an outlying
				// Gaussian draw cannot land near the pole.
				double lat = Math.clamp(random.nextGaussian() * BAND_WIDTH, -Math.PI / 3, Math.PI / 3);
				double lon = random.nextDouble() * 2 * Math.PI;
				double c = StrictMath.cos(lat), s = StrictMath.sin(lat);
				double cl = StrictMath.cos(lon), sl = StrictMath.sin(lon);
				for (int k = 0; k < 3; k++) dir[k] = c * (cl * a[k] + sl * b[k]) + s * pole[k];
				// Already unit length when a and b are orthonormal to the pole; normalising
				// removes rounding drift.
				normalise(dir);
			} else {
				uniform(random, dir);
			}

			// The order of random draws decides the whole field: reordering or adding a draw
			// changes every star after it for the same seed.
			StarColour.of(kelvin(random), rgb);
			double light = intensity(m);

			field.x[i] = (float) dir[0];
			field.y[i] = (float) dir[1];
			field.z[i] = (float) dir[2];
			field.magnitude[i] = (float) m;
			field.intensity[i] = (float) light;
			field.red[i] = rgb[0];
			field.green[i] = rgb[1];
			field.blue[i] = rgb[2];
			field.phase[i] = (float) random.nextDouble();
			// Radius ranges from 0.085 degrees for the faintest to 0.16 degrees at full intensity.
			field.size[i] = (float) (SIZE + SIZE_BRIGHT * light);
		}
		return field;
	}

	/** Maps {@code u} in [0, 1] to a magnitude from BRIGHTEST to FAINTEST, with star counts growing by
	    10^GROWTH per magnitude. */
	public static double magnitude(double u) {
		// The span across eight magnitudes is 10^(8 × 0.48) − 1, about 6917.
		double span = StrictMath.pow(10, (FAINTEST - BRIGHTEST) * GROWTH) - 1;
		// Inverts a cumulative count growing by 10^GROWTH; u = 0 gives −1.5 and u = 1 gives 6.5.
		return BRIGHTEST + StrictMath.log10(1 + Math.clamp(u, 0, 1) * span) / GROWTH;
	}

	public static double intensity(double magnitude) {
		// Magnitude −1.5 gives 1; 6.5 gives 10^(−3.2 × 0.42), about 0.045, and the floor holds
		// everything at least at 0.035.
		return Math.max(MIN_INTENSITY, Math.min(1, StrictMath.pow(10, -0.4 * (magnitude - BRIGHTEST) * GAMMA)));
	}

	/** A surface temperature from a mixture of three log-normals, clamped to 2600-35000 K. */
	static double kelvin(SplittableRandom random) {
		double pick = random.nextDouble();
		double g = random.nextGaussian();
		double log;
		// 35% draw near 10000 K, 30% near 6000 K, and the remaining 35% near 4300 K.
		if (pick < .35) log = StrictMath.log10(10_000) + .15 * g;
		else if (pick < .65) log = StrictMath.log10(6_000) + .06 * g;
		else log = StrictMath.log10(4_300) + .07 * g;
		return Math.clamp(StrictMath.pow(10, log), 2_600, 35_000);
	}

	/** The position of a star's corner at the given distance. */
	public void corner(int star, int corner, float distance, float[] out) {
		double[] n = {x[star], y[star], z[star]};
		double[] u = new double[3], v = new double[3];
		tangents(n, u, v);
		// Half-width of the square at that distance, from its angular radius.
		double h = distance * StrictMath.tan(size[star]);
		double cu = CORNERS[2*corner], cv = CORNERS[2*corner + 1];
		for (int k = 0; k < 3; k++) {
			out[k] = (float) (n[k] * distance + (u[k] * cu + v[k] * cv) * h);
		}
	}

	static void uniform(SplittableRandom t, double[] out) {
		double zz = 2 * t.nextDouble() - 1;
		double phi = 2 * Math.PI * t.nextDouble();
		// Clamped at zero so rounding cannot take the root of a negative number.
		double r = StrictMath.sqrt(Math.max(0, 1 - zz * zz));
		out[0] = r * StrictMath.cos(phi);
		out[1] = r * StrictMath.sin(phi);
		out[2] = zz;
	}

	/** Two vectors spanning the plane normal to `n`, from {@link #tangents}. */
	static void perpendicular(double[] n, double[] a, double[] b) {
		tangents(n, a, b);
	}

	static void tangents(double[] n, double[] u, double[] v) {
		SkyGeometry.basis(n[0], n[1], n[2], u, v);
	}

	private static void normalise(double[] v) {
		// Assumes a nonzero vector; a zero one would give NaN components.
		double l = StrictMath.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
		for (int k = 0; k < 3; k++) v[k] /= l;
	}

	/** The SplitMix64 64-bit mix. */
	static long mix(long z) {
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >>> 31);
	}
}
