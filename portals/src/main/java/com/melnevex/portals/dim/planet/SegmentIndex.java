package com.melnevex.portals.dim.planet;

import java.util.Arrays;

/**
 * A uniform spatial hash over segments in a periodic domain.
 *
 * <p>Each segment is listed under every bin its reach could touch, so a query only measures the
 * segments listed in the point's own bin.
 */
final class SegmentIndex {
    private final int wx, wz;
    private final int bx, bz;
    private final double binX, binZ;
    private float[] ax = new float[64], az = new float[64];
    private float[] dx = new float[64], dz = new float[64]; // deltas to the next point, wrap-aware
    private float[] reach = new float[64];                  // search radius around the segment
    private int count;
    private int[] start; private int[] ids;

    SegmentIndex(int wx, int wz, double bin) {
        this.wx = wx; this.wz = wz;
        // The bin counts are rounded from the requested bin size and then the bins are stretched
        // to tile the domain exactly. A width of 1000 with bin 256 gives 4 bins of 250.
        bx = Math.max(1, (int) Math.round(wx / bin));
        bz = Math.max(1, (int) Math.round(wz / bin));
        binX = wx / (double) bx;
        binZ = wz / (double) bz;
    }

    /**
     * Adds the step from one position to the next; the start is wrapped into the domain and the
     * delta taken the short way around.
     */
    int add(double x0, double z0, double x1, double z1, double reach) {
        // Every array grows together, so index s means the same segment in all of them.
        if (count == ax.length) {
            int n = count * 2;
            ax = Arrays.copyOf(ax, n); az = Arrays.copyOf(az, n);
            dx = Arrays.copyOf(dx, n); dz = Arrays.copyOf(dz, n);
            this.reach = Arrays.copyOf(this.reach, n);
        }
        // The floor is wrapped as a long, so the fraction is kept and negative starts land in [0,
        // wx). For example, -0.5 with wx 1000 becomes 999.5.
        double sx = Math.floorMod((long) Math.floor(x0), wx) + (x0 - Math.floor(x0));
        double sz = Math.floorMod((long) Math.floor(z0), wz) + (z0 - Math.floor(z0));
        ax[count] = (float) sx; az[count] = (float) sz;
        dx[count] = (float) ContinentModel.wrap(x1 - x0, wx);
        dz[count] = (float) ContinentModel.wrap(z1 - z0, wz);
        this.reach[count] = (float) reach;
        return count++;
    }

    int size() { return count; }

    /** Buckets every segment under every bin its reach could touch. An empty index stays empty. */
    void build() {
        // counts is shifted by one so the prefix sum below turns it straight into start offsets,
        // with start[bin + 1] being the end of that bin's run.
        int[] counts = new int[bx * bz + 1];
        for (int pass = 0; pass < 2; pass++) {
            // The second pass fills from a copy of start, so start itself still marks each bin's
            // first slot afterwards.
            int[] fill = pass == 1 ? start.clone() : null;
            for (int s = 0; s < count; s++) {
                double r = reach[s];
                double minX = Math.min(ax[s], ax[s] + dx[s]) - r, maxX = Math.max(ax[s], ax[s] + dx[s]) + r;
                double minZ = Math.min(az[s], az[s] + dz[s]) - r, maxZ = Math.max(az[s], az[s] + dz[s]) + r;
                int i0 = (int) Math.floor(minX / binX), i1 = (int) Math.floor(maxX / binX);
                int j0 = (int) Math.floor(minZ / binZ), j1 = (int) Math.floor(maxZ / binZ);
                // A box wider than the whole domain would list a bin twice after wrapping, so it
                // is clamped to cover each bin exactly once.
                if (i1 - i0 >= bx) { i0 = 0; i1 = bx - 1; }
                if (j1 - j0 >= bz) { j0 = 0; j1 = bz - 1; }
                for (int j = j0; j <= j1; j++) {
                    int row = Math.floorMod(j, bz) * bx;
                    for (int i = i0; i <= i1; i++) {
                        int bin = row + Math.floorMod(i, bx);
                        // Both passes must walk exactly the same bins, or the fill overruns or
                        // leaves gaps in ids.
                        if (pass == 0) counts[bin + 1]++; else ids[fill[bin]++] = s;
                    }
                }
            }
            if (pass == 0) {
                for (int k = 0; k < bx * bz; k++) counts[k + 1] += counts[k];
                start = counts; ids = new int[counts[bx * bz]];
            }
        }
    }

    /** Candidate segments for a point: the run {@code id(index)} for index in [first, last). */
    int first(double x, double z) { return start[bin(x, z)]; }

    int last(double x, double z) { return start[bin(x, z) + 1]; }

    private int bin(double x, double z) {
        int i = Math.floorMod((int) Math.floor(x / binX), bx);
        int j = Math.floorMod((int) Math.floor(z / binZ), bz);
        return j * bx + i;
    }

    int id(int k) { return ids[k]; }

    /** Measures one candidate segment against a point: nearest distance, fraction along, raw t. */
    void measure(int s, double x, double z, double[] out) {
        double px = ContinentModel.wrap(x - ax[s], wx), pz = ContinentModel.wrap(z - az[s], wz);
        double sx = dx[s], sz = dz[s];
        double len = sx * sx + sz * sz;
        // A zero-length segment measures as its start point.
        double raw = len == 0 ? 0 : (px * sx + pz * sz) / len;
        double t = Math.clamp(raw, 0, 1);
        double ex = px - t * sx, ez = pz - t * sz;
        out[0] = Math.sqrt(ex * ex + ez * ez);
        out[1] = t;
        // raw is unclamped; it is below 0 or above 1 when the point projects beyond an end of the
        // segment.
        if (out.length > 2) out[2] = raw;
    }
}
