/*
 * Sums octaves of gradient noise whose lattice corners wrap with floorMod on X and Z only. The
 * constructor fixes each octave's cell counts, Y cell size and amplitude. at and at3 turn a block
 * position into lattice units per octave, add the weighted octaves and divide by the sum of the
 * amplitudes. Each octave salts the hash differently, so octaves draw independent gradients, while
 * the same seed and period always give the same field.
 */
package com.melnevex.portals.dim.planet;

/**
 * Fractal gradient noise that tiles exactly over one planet period: {@code wx} blocks on X and
 * {@code wz} on Z. Each octave puts a whole number of lattice cells across the period, so the
 * field at x and at x + wx is the same value. Reads run roughly from -1 to 1.
 */
final class PeriodicField {

    private final PeriodicNoise noise;
    private final int wx;
    private final int wz;
    /** Lattice cells across the period, per octave. */
    private final int[] cellsX;
    private final int[] cellsZ;
    /** Block size of one lattice cell on Y, per octave (Y does not wrap). */
    private final double[] cellY;
    /**
     * amplitude[o] is persistence raised to the power o; norm is one over the sum of those
     * amplitudes.
     */
    private final double[] amplitude;
    private final double norm;

    /**
     * @param scale       the wavelength of the first octave in blocks
     * @param octaves     how many octaves, each at twice the frequency of the last
     * @param persistence the amplitude ratio from one octave to the next
     */
    PeriodicField(long seed, int wx, int wz, double scale, int octaves, double persistence) {
        this.noise = new PeriodicNoise(seed);
        this.wx = Math.max(1, wx);
        this.wz = Math.max(1, wz);
        // At least one octave is always built, and a period below 1 is raised to 1.
        int n = Math.max(1, octaves);
        this.cellsX = new int[n];
        this.cellsZ = new int[n];
        this.cellY = new double[n];
        this.amplitude = new double[n];
        double amp = 1;
        double sum = 0;
        // scale is floored at a tiny positive value so that wx / wave never divides by zero.
        double wave = Math.max(1e-6, scale);
        for (int o = 0; o < n; o++) {
            // Rounding to a whole number of cells is what lets the lattice tile. For wx = 1000 and
            // a 300-block wave, round(3.33) gives 3 cells, an actual wavelength of about 333
            // blocks. With wx = 4096, scale 512, three octaves and persistence 0.5, the counts are
            // 8, 16 and 32, the amplitudes 1, 0.5 and 0.25, and norm is 1/1.75.
            cellsX[o] = Math.max(1, (int) Math.round(this.wx / wave));
            cellsZ[o] = Math.max(1, (int) Math.round(this.wz / wave));
            // Y keeps the unrounded wavelength, since nothing has to tile on that axis.
            cellY[o] = wave;
            amplitude[o] = amp;
            sum += amp;
            amp *= persistence;
            wave *= 0.5;
        }
        // A zero sum can only come from a negative persistence; in that case the total is left
        // unscaled.
        this.norm = sum == 0 ? 1 : 1 / sum;
    }

    /** The 2-D field at a block position. */
    double at(double x, double z) {
        double total = 0;
        for (int o = 0; o < amplitude.length; o++) {
            // One more period adds exactly cellsX[o] to u, which floorMod in gradient2 maps back
            // onto the same corner indices.
            double u = x / wx * cellsX[o];
            double v = z / wz * cellsZ[o];
            total += amplitude[o] * gradient2(u, v, cellsX[o], cellsZ[o], o);
        }
        return total * norm;
    }

    /** The 3-D field: periodic on X and Z, open on Y. */
    double at3(double x, double y, double z) {
        double total = 0;
        for (int o = 0; o < amplitude.length; o++) {
            double u = x / wx * cellsX[o];
            double v = z / wz * cellsZ[o];
            double w = y / cellY[o];
            total += amplitude[o] * gradient3(u, v, w, cellsX[o], cellsZ[o], o);
        }
        return total * norm;
    }

    private double gradient2(double u, double v, int nx, int nz, int octave) {
        int i = (int) Math.floor(u);
        int j = (int) Math.floor(v);
        double fu = u - i;
        double fv = v - j;
        // Only the corner indices wrap. fu and fv come from the unwrapped value, so interpolation
        // across the seam stays continuous.
        int i0 = Math.floorMod(i, nx);
        int i1 = Math.floorMod(i + 1, nx);
        int j0 = Math.floorMod(j, nz);
        int j1 = Math.floorMod(j + 1, nz);
        // Each corner's gradient is dotted with the offset from that corner to the point, as in
        // Perlin noise.
        double a = dot2(i0, j0, octave, fu, fv);
        double b = dot2(i1, j0, octave, fu - 1, fv);
        double c = dot2(i0, j1, octave, fu, fv - 1);
        double d = dot2(i1, j1, octave, fu - 1, fv - 1);
        // The faded weights have zero slope at cell edges, so the blend shows no grid lines.
        double su = fade(fu);
        double sv = fade(fv);
        double top = a + (b - a) * su;
        double bottom = c + (d - c) * su;
        // A 2-D gradient lattice peaks near +-0.7; scale it to about +-1.
        return (top + (bottom - top) * sv) * 1.4142135623730951;
    }

    private double dot2(int i, int j, int octave, double dx, double dz) {
        long h = noise.hash(i, j, octave * 0x3F1 + 17);
        // The top 53 bits of the hash, scaled into [0, 1), pick the gradient's angle on the unit
        // circle.
        double angle = (h >>> 11) * 0x1.0p-53 * Math.PI * 2;
        return Math.cos(angle) * dx + Math.sin(angle) * dz;
    }

    private double gradient3(double u, double v, double w, int nx, int nz, int octave) {
        int i = (int) Math.floor(u);
        int j = (int) Math.floor(v);
        // k is the raw Y lattice index; Y is never taken modulo anything.
        int k = (int) Math.floor(w);
        double fu = u - i;
        double fv = v - j;
        double fw = w - k;
        int i0 = Math.floorMod(i, nx);
        int i1 = Math.floorMod(i + 1, nx);
        int j0 = Math.floorMod(j, nz);
        int j1 = Math.floorMod(j + 1, nz);
        double su = fade(fu);
        double sv = fade(fv);
        double sw = fade(fw);
        double[] layer = new double[2];
        // Interpolates the square at the lower Y layer (dk = 0) and at the upper one, then blends
        // the two by sw.
        for (int dk = 0; dk < 2; dk++) {
            double a = dot3(i0, j0, k + dk, octave, fu, fv, fw - dk);
            double b = dot3(i1, j0, k + dk, octave, fu - 1, fv, fw - dk);
            double c = dot3(i0, j1, k + dk, octave, fu, fv - 1, fw - dk);
            double d = dot3(i1, j1, k + dk, octave, fu - 1, fv - 1, fw - dk);
            double top = a + (b - a) * su;
            double bottom = c + (d - c) * su;
            layer[dk] = top + (bottom - top) * sv;
        }
        return (layer[0] + (layer[1] - layer[0]) * sw) * 1.1547005383792515;
    }

    private double dot3(int i, int j, int k, int octave, double dx, double dz, double dy) {
        // The Y index goes into the hash's third input along with the octave, so each layer and
        // each octave gets its own gradients.
        long h = noise.hash(i, j, k * 0x9E37 + octave * 0x3F1 + 29);
        // A uniform direction on the sphere from two hashed coordinates.
        double y = ((h >>> 11) & 0x3FFFFFL) * 0x1.0p-22 * 2 - 1;
        // y takes 22 hash bits scaled to [-1, 1) and the angle takes the top 31 bits. r shrinks
        // the horizontal part so the gradient always has length 1.
        double angle = (h >>> 33) * 0x1.0p-31 * Math.PI * 2;
        double r = Math.sqrt(Math.max(0, 1 - y * y));
        // The gradient's components pair with the offsets in the order x, z, y, matching the dx,
        // dz, dy parameters.
        return r * Math.cos(angle) * dx + r * Math.sin(angle) * dz + y * dy;
    }

    private static double fade(double t) {
        // 6t^5 - 15t^4 + 10t^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1, with its first and second
        // derivatives zero at both ends.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }
}
