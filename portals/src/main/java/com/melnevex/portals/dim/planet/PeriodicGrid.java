package com.melnevex.portals.dim.planet;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * A grid defined over one planet period, queried with plain modular indexing so that it wraps on
 * both axes and columns near the +X edge interpolate against columns at the -X one.
 */
final class PeriodicGrid {
	/**
	 * Row-major layout: cell (i, j) lives at values[j * nx + i], so rows run along X.
	 */
	final int nx;
	final int nz;
	private final double cellX;
	private final double cellZ;
	final float[] values;

	PeriodicGrid(int nx, int nz, int wx, int wz, float[] values) {
		// The array is kept, not copied, so blur writes through to whatever the caller still
		// holds.
		if (values.length != nx * nz) throw new IllegalArgumentException("a grid needs one value a cell");
		this.nx = nx;
		this.nz = nz;
		// Cell size in blocks; a period of 4096 blocks over 256 cells gives 16 blocks a cell.
		this.cellX = (double) wx / nx;
		this.cellZ = (double) wz / nz;
		this.values = values;
	}

	float get(int i, int j) {
		return values[Math.floorMod(j, nz) * nx + Math.floorMod(i, nx)];
	}

	/**
	 * Bilinear read at a block position, with each value standing at the centre of its cell.
	 */
	double at(double x, double z) {
		// The half-cell shift puts each sample at its cell centre: with 16-block cells, x = 8
		// gives u = 0 and reads cell 0 exactly.
		double u = x / cellX - .5;
		double v = z / cellZ - .5;
		int i = (int) Math.floor(u);
		int j = (int) Math.floor(v);
		double fu = u - i;
		double fv = v - j;
		int i0 = Math.floorMod(i, nx);
		// Explicit wrap instead of floorMod since i0 is already in range; the last column
		// interpolates against column 0.
		int i1 = i0 + 1 == nx ? 0 : i0 + 1;
		int j0 = Math.floorMod(j, nz) * nx;
		// Same wrap on Z, pre-multiplied by nx to give the row offset.
		int j1 = (Math.floorMod(j, nz) + 1 == nz ? 0 : Math.floorMod(j, nz) + 1) * nx;
		double top = values[j0 + i0] + (values[j0 + i1] - values[j0 + i0]) * fu;
		double bottom = values[j1 + i0] + (values[j1 + i1] - values[j1 + i0]) * fu;
		return top + (bottom - top) * fv;
	}

	/**
	 * Same grid read as {@link #at}, but cubic Catmull-Rom rather than bilinear. Control points
	 * wrap around the period like the rest.
	 */
	double smoothAt(double x, double z) {
		double u = x / cellX - .5;
		double v = z / cellZ - .5;
		int i = (int) Math.floor(u);
		int j = (int) Math.floor(v);
		double fu = u - i;
		double fv = v - j;
		double sum = 0;
		for (int dj = -1; dj <= 2; dj++) {
			// Weight for row j + dj; the four weights sum to 1 for any t, so a constant grid reads
			// back unchanged.
			double wv = catmullRom(fv, dj);
			int row = Math.floorMod(j + dj, nz) * nx;
			double line = 0;
			for (int di = -1; di <= 2; di++) {
				line += catmullRom(fu, di) * this.values[row + Math.floorMod(i + di, nx)];
			}
			sum += wv * line;
		}
		return sum;
	}

	/**
	 * Catmull-Rom basis weight for control point k in -1..2, with t the fraction in [0, 1) between
	 * points 0 and 1.
	 */
	private static double catmullRom(double t, int k) {
		double t2 = t * t;
		double t3 = t2 * t;
		return switch (k) {
			case -1 -> .5 * (-t3 + 2 * t2 - t);
			case 0 -> .5 * (3 * t3 - 5 * t2 + 2);
			case 1 -> .5 * (-3 * t3 + 4 * t2 + t);
			// Covers k = 2; any other k also lands here.
			default -> .5 * (t3 - t2);
		};
	}

	float nearest(double x, double z) {
		// No half-cell shift here: the whole cell from its -X/-Z edge maps to its own value.
		return get((int) Math.floor(x / cellX), (int) Math.floor(z / cellZ));
	}

	/**
	 * Smooths the grid in place with a periodic separable Gaussian.
	 */
	void blur(double sigma) {
		if (sigma <= 0) return;
		// Three sigmas covers nearly all the Gaussian weight; sigma 1.2 gives radius 4 and a 9-tap
		// kernel.
		int radius = (int) Math.ceil(3 * sigma);
		double[] kernel = new double[2 * radius + 1];
		double sum = 0;
		for (int k = -radius; k <= radius; k++) {
			double w = Math.exp(-.5 * k * k / (sigma * sigma));
			kernel[k + radius] = w;
			sum += w;
		}
		// Normalised so the blur keeps the grid's mean.
		for (int k = 0; k < kernel.length; k++) kernel[k] /= sum;

		// The X pass must not overwrite values it still reads, hence the temporary; the Z pass
		// then reads only tmp and may write into values.
		float[] tmp = new float[values.length];
		for (int j = 0; j < nz; j++) {
			for (int i = 0; i < nx; i++) {
				double acc = 0;
				for (int k = -radius; k <= radius; k++) {
					acc += kernel[k + radius] * values[j * nx + Math.floorMod(i + k, nx)];
				}
				tmp[j * nx + i] = (float) acc;
			}
		}
		for (int j = 0; j < nz; j++) {
			for (int i = 0; i < nx; i++) {
				double acc = 0;
				for (int k = -radius; k <= radius; k++) {
					acc += kernel[k + radius] * tmp[Math.floorMod(j + k, nz) * nx + i];
				}
				values[j * nx + i] = (float) acc;
			}
		}
	}

	/**
	 * Euclidean distance, in cells, from every cell to the nearest {@code site} cell, wrapping
	 * around the period: the exact separable 2D transform of Felzenszwalb and Huttenlocher.
	 */
	static float[] distance(boolean[] site, int nx, int nz) {
		float[] squared = new float[nx * nz];
		int longest = Math.max(nx, nz);
		float[] line = new float[longest];
		float[] out = new float[longest];
		// Three copies of a line can give up to 3 * longest parabolas; bound needs one slot more
		// for the closing +infinity.
		float[] envelopeValue = new float[3 * longest + 1];
		double[] envelopeAt = new double[3 * longest + 1];
		double[] bound = new double[3 * longest + 2];

		for (int i = 0; i < nx; i++) {
			// Column pass first: squared distance along Z to the nearest site in the same column,
			// infinity when the column has none.
			for (int j = 0; j < nz; j++) line[j] = site[j * nx + i] ? 0 : Float.POSITIVE_INFINITY;
			lowerEnvelope(line, nz, out, envelopeAt, envelopeValue, bound);
			for (int j = 0; j < nz; j++) squared[j * nx + i] = out[j];
		}
		for (int j = 0; j < nz; j++) {
			System.arraycopy(squared, j * nx, line, 0, nx);
			lowerEnvelope(line, nx, out, envelopeAt, envelopeValue, bound);
			// Only the final row pass takes the square root; the column pass must stay squared for
			// the sum of squares to be exact.
			for (int i = 0; i < nx; i++) squared[j * nx + i] = (float) Math.sqrt(out[i]);
		}
		return squared;
	}

	/**
	 * The cell index of the nearest {@code site} cell for every cell, or -1 where there is none,
	 * by the same separable pass as {@link #distance}: the column pass records each cell's nearest
	 * row and the row pass reads it back at the nearest column.
	 */
	static int[] nearestSite(boolean[] site, int nx, int nz) {
		float[] squared = new float[nx * nz];
		int[] row = new int[nx * nz];
		int[] out = new int[nx * nz];
		int longest = Math.max(nx, nz);
		float[] line = new float[longest];
		float[] dist = new float[longest];
		float[] envelopeValue = new float[3 * longest + 1];
		double[] envelopeAt = new double[3 * longest + 1];
		double[] bound = new double[3 * longest + 2];
		int[] from = new int[longest];

		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < nz; j++) line[j] = site[j * nx + i] ? 0 : Float.POSITIVE_INFINITY;
			lowerEnvelope(line, nz, dist, envelopeAt, envelopeValue, bound, from);
			for (int j = 0; j < nz; j++) {
				squared[j * nx + i] = dist[j];
				row[j * nx + i] = from[j];
			}
		}
		for (int j = 0; j < nz; j++) {
			System.arraycopy(squared, j * nx, line, 0, nx);
			lowerEnvelope(line, nx, dist, envelopeAt, envelopeValue, bound, from);
			for (int i = 0; i < nx; i++) {
				// Nearest column for this cell; its recorded row, read in this same row j,
				// completes the site index.
				int column = from[i];
				out[j * nx + i] = column < 0 || row[j * nx + column] < 0
					? -1
					: row[j * nx + column] * nx + column;
			}
		}
		return out;
	}

	private static void lowerEnvelope(float[] f, int n, float[] out, double[] at, float[] value, double[] bound) {
		lowerEnvelope(f, n, out, at, value, bound, null);
	}

	/**
	 * Lower envelope of parabolas (p - q)^2 + f[q], written squared into out; from, when given,
	 * gets the source index wrapped back into 0..n-1.
	 */
	private static void lowerEnvelope(float[] f, int n, float[] out, double[] at, float[] value, double[] bound, int @Nullable [] from) {
		int k = -1;
		// The line is traced three times over, shifted by one period each way, so that sites
		// across the seam count too.
		for (int copy = -1; copy <= 1; copy++) {
			for (int q = 0; q < n; q++) {
				float fq = f[q];
				// Cells with no site add no parabola.
				if (fq == Float.POSITIVE_INFINITY) continue;
				double position = q + (double) copy * n;
				double s = Double.NEGATIVE_INFINITY;
				while (k >= 0) {
					// Where the new parabola crosses the top one; parabolas it overtakes from
					// their start are dropped.
					s = (fq + position * position - (value[k] + at[k] * at[k])) / (2 * position - 2 * at[k]);
					if (s > bound[k]) break;
					k--;
				}
				k++;
				at[k] = position;
				value[k] = fq;
				// The first parabola reaches to -infinity, and the last always to +infinity.
				bound[k] = k == 0 ? Double.NEGATIVE_INFINITY : s;
				bound[k + 1] = Double.POSITIVE_INFINITY;
			}
		}
		if (k < 0) {
			Arrays.fill(out, 0, n, Float.POSITIVE_INFINITY); // a row or column with no site at all
			if (from != null) Arrays.fill(from, 0, n, -1);
			return;
		}
		int j = 0;
		for (int p = 0; p < n; p++) {
			while (bound[j + 1] < p) j++;
			double d = p - at[j];
			out[p] = (float) (d * d + value[j]);
			// position spans three periods, so floorMod maps a copy's index back into the line.
			if (from != null) from[p] = Math.floorMod((int) Math.round(at[j]), n);
		}
	}
}
