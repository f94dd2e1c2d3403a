package com.melnevex.portals.map;

/**
 * Marching-squares isolines over a scalar field, stepped {@code stride} samples at a time.
 *
 * <p>The field is sampled at integer lattice coordinates and may answer {@code NaN}. Cells carrying a
 * {@code NaN} corner are skipped outright. The saddle cases (5 and 10) are resolved by the average of
 * the four corners.
 */
public final class Contours {
    private Contours() {}

    /** Where segments go. */
    @FunctionalInterface
    public interface Sink {
        void segment(double x0, double z0, double x1, double z1, int level);
    }

    /** Isolines of {@code field} at {@code levels} over the lattice box from {@code (i0,j0)} towards
     *  {@code (i1,j1)}, sampled every {@code stride} lattice units, handed to {@code sink}. Works in
     *  lattice units. Returns the segment count. */
    public static int trace(Field field, double[] levels, int i0, int j0, int i1, int j1, int stride, Sink sink) {
        // A stride below 1 is treated as 1, so the loop always advances.
        int s = Math.max(1, stride);
        int made = 0;
        // Cell counts round down, so a box not a whole number of strides wide loses its last
        // partial band; a reversed box gives zero cells.
        int ni = Math.max(0, (i1 - i0) / s);
        int nj = Math.max(0, (j1 - j0) / s);
        // A two-row window: the bottom row of one band of cells is the top row of the next, so each
        // sample costs one call no matter how many levels are asked for.
        double[] row = new double[ni + 1];
        double[] next = new double[ni + 1];
        for (int a = 0; a <= ni; a++) row[a] = field.at(i0 + a * s, j0);
        for (int b = 0; b < nj; b++) {
            int j = j0 + b * s;
            for (int a = 0; a <= ni; a++) next[a] = field.at(i0 + a * s, j + s);
            for (int a = 0; a < ni; a++) {
                double v00 = row[a], v10 = row[a + 1], v01 = next[a], v11 = next[a + 1];
                if (Double.isNaN(v00) || Double.isNaN(v10) || Double.isNaN(v01) || Double.isNaN(v11)) continue;
                double lo = Math.min(Math.min(v00, v10), Math.min(v01, v11));
                double hi = Math.max(Math.max(v00, v10), Math.max(v01, v11));
                // Segments sit half a unit off the lattice, placing each sample at the centre of
                // its unit.
                double x = i0 + a * s + 0.5, z = j + 0.5;
                for (int l = 0; l < levels.length; l++) {
                    double level = levels[l];
                    // A level outside the cell's range cannot cross it, which skips the corner
                    // coding for most levels.
                    if (level < lo || level > hi) continue;
                    made += square(v00, v10, v01, v11, level, x, z, s, l, sink);
                }
            }
            // Swapping reuses both arrays; next is overwritten in full before it is read again.
            double[] swap = row; row = next; next = swap;
        }
        return made;
    }

    /** One cell, one level. Corner order 00=top-left 10=top-right 01=bottom-left 11=bottom-right;
     *  a corner counts as inside when {@code >= level}, so a uniform cell produces nothing. */
    private static int square(double v00, double v10, double v01, double v11, double level,
                              double x, double z, int s, int l, Sink sink) {
        // Bits run clockwise from top-left (00, 10, 11, 01), so the bits of each case name which
        // corners are inside.
        int code = (v00 >= level ? 1 : 0) | (v10 >= level ? 2 : 0)
                | (v11 >= level ? 4 : 0) | (v01 >= level ? 8 : 0);
        if (code == 0 || code == 15) return 0;

        // The four edge crossings, each the linear root between its two corners.
        double tx = x + s * t(v00, v10, level), ty = z;          // top    00–10
        double rx = x + s, ry = z + s * t(v10, v11, level);      // right  10–11
        double bx = x + s * t(v01, v11, level), by = z + s;      // bottom 01–11
        double lx = x, ly = z + s * t(v00, v01, level);          // left   00–01

        switch (code) {
            // A code and its complement (e.g. 1 and 14) cut the same two edges, so they share a
            // segment.
            case 1, 14 -> sink.segment(lx, ly, tx, ty, l);   // left–top
            case 2, 13 -> sink.segment(tx, ty, rx, ry, l);   // top–right
            case 3, 12 -> sink.segment(lx, ly, rx, ry, l);   // left–right
            case 4, 11 -> sink.segment(rx, ry, bx, by, l);   // right–bottom
            case 6, 9 -> sink.segment(tx, ty, bx, by, l);    // top–bottom
            case 7, 8 -> sink.segment(lx, ly, bx, by, l);    // left–bottom
            case 5, 10 -> {
                // The ambiguous saddle: decide by the centre, taken as the average of the corners.
                boolean middleIn = (v00 + v10 + v01 + v11) / 4.0 >= level;
                // For code 5 (00 and 11 inside), an inside centre joins those corners, so the
                // contour cuts off the other two corners; code 10 is the mirror.
                if ((code == 5) == middleIn) {
                    sink.segment(lx, ly, bx, by, l);
                    sink.segment(tx, ty, rx, ry, l);
                } else {
                    sink.segment(lx, ly, tx, ty, l);
                    sink.segment(rx, ry, bx, by, l);
                }
                return 2;
            }
            default -> { return 0; }
        }
        return 1;
    }

    /** Where {@code level} lies on the edge from {@code a} to {@code b}, as a fraction of it. */
    private static double t(double a, double b, double level) {
        double d = b - a;
        // A flat edge answers its midpoint instead of dividing by almost zero; the clamp keeps the
        // root on the edge.
        return Math.abs(d) < 1e-12 ? 0.5 : Math.clamp((level - a) / d, 0.0, 1.0);
    }

    /** The multiples of {@code step} within {@code [lo, hi]}, at most 401 of them. Empty when
     *  {@code step} is not positive or {@code hi < lo}. */
    public static double[] levels(double lo, double hi, double step) {
        if (!(step > 0) || hi < lo) return new double[0];
        // Whole multiples only, e.g. lo 3, hi 17, step 5 gives first 1 and last 3, so levels 5, 10
        // and 15.
        int first = (int) Math.ceil(lo / step);
        int last = (int) Math.floor(hi / step);
        // Capping the index span keeps a tiny step over a wide range from allocating a huge array.
        if (last - first > 400) last = first + 400;
        double[] out = new double[Math.max(0, last - first + 1)];
        for (int k = 0; k < out.length; k++) out[k] = (first + k) * step;
        return out;
    }

    /** The field the traversal samples. {@code NaN} means "no value here". */
    @FunctionalInterface
    public interface Field {
        double at(int i, int j);
    }
}
