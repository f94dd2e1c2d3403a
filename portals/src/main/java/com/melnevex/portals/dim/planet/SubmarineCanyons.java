package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Canyons carved seaward from the mouths of large rivers and fjords.
 *
 * <p>Each canyon starts at a mouth and walks seaward in fixed steps, steering down the shore's
 * gradient with a slow periodic wiggle, until it is deeper than the given reach. A mouth too
 * close to the head of a bigger river's canyon starts none.
 *
 * <p>Segments are kept in a {@link SegmentIndex}, so a query only measures the nearby ones.
 */
final class SubmarineCanyons {
    /** Most steps a canyon walk takes. */
    private static final int MAX_STEPS = 70;
    /** Length of one step, before the budget scale. */
    private static final int STEP = 28;
    /** Least distance between canyon heads, before the budget scale. */
    private static final double SPACING = 300;

    private final double budget;

    private final SegmentIndex index;
    private final float[] size;
    /** Number of canyon heads started. */
    int canyons;

    interface Shore { double at(double worldX, double worldZ); }

    SubmarineCanyons(int wx, int wz, double budget, long seed, List<TallWater.Mouth> mouths,
                     Shore shore, double reach) {
        this.budget = budget;
        index = new SegmentIndex(wx, wz, 256);
        // XOR-ing the seed with a constant keeps this wiggle field out of step with other fields
        // built from the same seed.
        PeriodicField wiggle = new PeriodicField(seed ^ 0x63616e796f6eL, wx, wz, 400, 2, 0.5);
        // Biggest rivers first, so they claim the spacing elbow room.
        List<TallWater.Mouth> sorted = new ArrayList<>(mouths);
        sorted.sort(Comparator.comparingDouble(TallWater.Mouth::flow).reversed());
        List<double[]> started = new ArrayList<>();
        List<Float> sizes = new ArrayList<>();

        for (TallWater.Mouth mouth : sorted) {
            // Fjords always qualify; rivers need a flow of at least 3.
            if (!mouth.fjord() && mouth.flow() < 3) continue;   // small rivers don't build canyons
            boolean near = false;
            for (double[] s : started) {
                if (Math.hypot(ContinentModel.wrap(s[0] - mouth.x(), wx),
                               ContinentModel.wrap(s[1] - mouth.z(), wz)) < SPACING * budget) {
                    near = true; break;
                }
            }
            if (near) continue;
            started.add(new double[] { mouth.x(), mouth.z() });
            canyons++;
            // Canyon size: full for a fjord, otherwise growing with the log of the flow.
            float big = (float) (mouth.fjord() ? 1.0
                : Math.clamp(Math.log(1 + mouth.flow()) / Math.log(40), 0.3, 1.0));
            double x = mouth.x(), z = mouth.z();
            double dx = ContinentModel.wrap(mouth.seaX() - x, wx);
            double dz = ContinentModel.wrap(mouth.seaZ() - z, wz);
            double len = Math.hypot(dx, dz);
            // A mouth whose sea point coincides with it has no heading, so it is counted in
            // canyons but lays no segments.
            if (len < 1e-6) continue;
            dx /= len; dz /= len;
            for (int k = 0; k < MAX_STEPS; k++) {
                // A central difference over 32 blocks; the heading subtracts it, so the canyon
                // turns toward lower shore values, that is, deeper water.
                double gx = shore.at(x + 16, z) - shore.at(x - 16, z);
                double gz = shore.at(x, z + 16) - shore.at(x, z - 16);
                double gl = Math.hypot(gx, gz);
                if (gl > 1e-6) {
                    // Bend downhill, keeping most of the prior heading for momentum.
                    dx = 0.65 * dx - 0.35 * gx / gl;
                    dz = 0.65 * dz - 0.35 * gz / gl;
                }
                double turn = 0.35 * wiggle.at(x, z);       // the crookedness of real channels
                double cx = dx * Math.cos(turn) - dz * Math.sin(turn);
                double cz = dx * Math.sin(turn) + dz * Math.cos(turn);
                // The rotation keeps the length, so this only cleans up rounding. The bend above
                // can shorten the heading, but the rotation never makes it zero.
                double n = Math.hypot(cx, cz);
                dx = cx / n; dz = cz / n;
                double nx = x + dx * STEP * budget, nz = z + dz * STEP * budget;
                // The reach must cover the widest cut that incision can give this segment, or
                // distant points would miss it in the bin lookup.
                index.add(x, z, nx, nz, 14 + 1.05 * (70 + 180 * big) * budget);
                // sizes is filled in the same order as index.add, so the index ids match positions
                // in size.
                sizes.add(big);
                x = nx; z = nz;
                if (-shore.at(x, z) > reach) break;        // deeper than the reach
            }
        }
        index.build();
        size = new float[sizes.size()];
        for (int s = 0; s < size.length; s++) size[s] = sizes.get(s);
    }

    /**
     * Depth to incise at a submerged point: 0 outside every canyon, deepest on a canyon's line.
     * The cut is faint in shallow water, grows with depth, and fades out toward the plain.
     */
    double incision(double x, double z, double depth, double plain) {
        if (depth < 3) return 0;
        double best = 0;
        double[] measured = new double[2];
        // Along the channel: faint in shallow water, climbing from 60 to 280 blocks of depth to
        // the full cut, and fading again as the depth nears the plain.
        double along = 0.06 + 0.94 * smooth(Math.clamp((depth - 60) / 220.0, 0, 1));
        // Past about 0.97 of the plain depth, along falls to 0 and the early return skips every
        // lookup.
        along *= 1 - smooth(Math.clamp((depth - 0.72 * plain) / (0.25 * plain), 0, 1));
        if (along <= 0) return 0;
        for (int k = index.first(x, z), end = index.last(x, z); k < end; k++) {
            int s = index.id(k);
            double cut = (70 + 180 * size[s]) * budget * along;
            double half = 14 + 1.05 * cut;
            index.measure(s, x, z, measured);
            double d = measured[0];
            // A cut deeper than its half-width can allow is cut off here, so only points within 14
            // + 1.05 times cut are measured.
            if (d >= half) continue;
            // The inner 4 blocks are carved to the full cut, then it falls off to the half-width
            // with an exponent of 1.25.
            double across = Math.clamp((d - 4) / (half - 4), 0, 1);
            // Overlapping canyons take the deeper cut, not the sum.
            best = Math.max(best, cut * Math.pow(1 - across, 1.25));
        }
        return best;
    }

    private static double smooth(double t) { return t * t * (3 - 2 * t); }
}
