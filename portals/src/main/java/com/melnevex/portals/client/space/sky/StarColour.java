package com.melnevex.portals.client.space.sky;

/**
 * Star colour from temperature: a table of colours by temperature, interpolated in log temperature and
 * scaled so the brightest channel is one.
 */
public final class StarColour {
	/** The temperature of our own star, in kelvin. */
	public static final double SUN_KELVIN = 5772;

	/** Table temperatures in kelvin; {@link #RGB} holds the colour at each. */
	private static final double[] KELVIN = {
		2400, 3000, 3500, 3900, 4500, 5300, SUN_KELVIN, 6500, 7300, 10000, 20000, 40000,
	};

	private static final int[] RGB = {
		0xFFA241, 0xFFB96E, 0xFFC88C, 0xFFD2A1, 0xFFDEBC, 0xFFEBDB,
		0xFFF1EA, 0xFFF9FE, 0xEEEFFF, 0xCDD9FF, 0xABC2FF, 0x9FB8FF,
	};

	private StarColour() {}

	/** Packed 0xRRGGBB, with the highest of the components held at one. */
	public static int rgb(double kelvin) {
		float[] c = new float[3];
		of(kelvin, c);
		return Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
	}

	/** RGB, brightest channel at one, out of a reused array. */
	public static void of(double kelvin, float[] out) {
		// Temperatures outside the table take the end colours: 1000 K draws as 2400 K, 80000 K as
		// 40000 K.
		double k = Math.clamp(kelvin, KELVIN[0], KELVIN[KELVIN.length - 1]);

		int i = 0;
		while (i < KELVIN.length - 2 && k > KELVIN[i + 1]) i++;

		// Blend between the two neighbouring entries in log temperature.
		double t = (Math.log(k) - Math.log(KELVIN[i])) / (Math.log(KELVIN[i + 1]) - Math.log(KELVIN[i]));
		// Only guards rounding, since k was already clamped between the two entries.
		t = Math.clamp(t, 0, 1);
		int a = RGB[i], b = RGB[i + 1];

		float max = 0;
		for (int c = 0; c < 3; c++) {
			int s = 16 - 8 * c;
			double from = ((a >> s) & 0xff) / 255.0;
			double to = ((b >> s) & 0xff) / 255.0;
			out[c] = (float) (from + t * (to - from));
			max = Math.max(max, out[c]);
		}
		// No table colour is black, so max is always above zero.
		for (int c = 0; c < 3; c++) out[c] /= max;
	}
}
