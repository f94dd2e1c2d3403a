/*
 * All the work happens once, in the constructor. Ground height and rain are sampled at one
 * jittered point per cell, each cell is linked to its steepest lower neighbour, and rain is
 * gathered from the highest cells down. carve only reads the resulting arrays, so one instance can
 * answer any number of column queries; x and z wrap by the period wx by wz.
 */
package com.melnevex.portals.dim.planet;

import java.util.Arrays;
import java.util.function.DoubleBinaryOperator;

/**
 * A river network over one planet period. The ground is sampled on a coarse wrapping grid, every
 * cell drains to its lowest neighbour, and rain gathers downstream; cells whose gathered rain
 * passes a threshold carry a river, which {@link #carve} cuts into the ground as a channel down to
 * just under sea level with a valley either side.
 */
final class Drainage {

    /** Gathered rain, in cell-rains, before a cell carries a river. */
    private static final double RIVER_FLOW = 48.0;

    /**
     * wx and wz are the period in blocks, nx and nz the grid size in cells, and cellX and cellZ
     * the block size of one cell, which need not be a whole number.
     */
    private final int wx;
    private final int wz;
    private final int sea;
    private final int nx;
    private final int nz;
    private final double cellX;
    private final double cellZ;
    private final float[] height;
    private final float[] flow;
    /** The cell each cell drains into, or -1 for a pit or the sea. */
    private final int[] down;
    /** A per-cell offset of the channel point, so rivers do not run on the grid lines. */
    private final float[] jitterX;
    private final float[] jitterZ;

    Drainage(int wx, int wz, int seaLevel, long seed, DoubleBinaryOperator ground, DoubleBinaryOperator rain) {
        this.wx = wx;
        this.wz = wz;
        this.sea = seaLevel;
        // At most 512 cells a side, at least 8 blocks a cell.
        int cell = Math.max(8, (int) Math.ceil(Math.max(wx, wz) / 512.0));
        // Example: a 1000-block period gives ceil(1000/512) = 2, raised to the 8-block minimum, so
        // the grid is 125 by 125. An 8192-block period gives 16-block cells and 512 a side. A
        // 20-block period still gets the minimum of 4 cells, each 5 blocks wide.
        this.nx = Math.max(4, wx / cell);
        this.nz = Math.max(4, wz / cell);
        this.cellX = (double) wx / nx;
        this.cellZ = (double) wz / nz;
        int n = nx * nz;
        this.height = new float[n];
        this.flow = new float[n];
        this.down = new int[n];
        this.jitterX = new float[n];
        this.jitterZ = new float[n];
        PeriodicNoise noise = new PeriodicNoise(seed);
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                long h = noise.hash(i, j, 0);
                // The low 16 bits of the hash give jitterX and the next 16 give jitterZ. Each maps
                // to between -0.3 and 0.3 of a cell, so the sample point stays between 0.2 and 0.8
                // of its cell.
                jitterX[c] = (float) (((h & 0xFFFF) / 65535.0 - 0.5) * 0.6);
                jitterZ[c] = (float) ((((h >>> 16) & 0xFFFF) / 65535.0 - 0.5) * 0.6);
                double x = (i + 0.5 + jitterX[c]) * cellX;
                double z = (j + 0.5 + jitterZ[c]) * cellZ;
                height[c] = (float) ground.applyAsDouble(x, z);
                // Negative rain is clamped to 0, so no cell can take flow away downstream.
                flow[c] = (float) Math.max(0, rain.applyAsDouble(x, z));
            }
        }
        // Steepest descent to one of the eight neighbours, wrapping on both axes.
        for (int j = 0; j < nz; j++) {
            // Cells below sea level keep -1 and drain nowhere.
            for (int i = 0; i < nx; i++) {
                int c = j * nx + i;
                down[c] = -1;
                if (height[c] < sea) continue;
                // best starts at 0, so only a strictly lower neighbour is taken; a cell with no
                // lower neighbour stays a pit at -1.
                double best = 0;
                for (int dj = -1; dj <= 1; dj++) {
                    for (int di = -1; di <= 1; di++) {
                        if (di == 0 && dj == 0) continue;
                        int o = Math.floorMod(j + dj, nz) * nx + Math.floorMod(i + di, nx);
                        // Dividing by the step length (1 straight, about 1.414 diagonally)
                        // compares slopes rather than drops. A diagonal neighbour 2 blocks lower
                        // (slope about 1.41) loses to a straight one 1.5 blocks lower.
                        double drop = (height[c] - height[o]) / Math.sqrt(di * di + dj * dj);
                        if (drop > best) {
                            best = drop;
                            down[c] = o;
                        }
                    }
                }
            }
        }
        // Highest first, so every cell has gathered all of its upstream rain before it passes it on.
        Integer[] order = new Integer[n];
        for (int c = 0; c < n; c++) order[c] = c;
        Arrays.sort(order, (a, b) -> Float.compare(height[b], height[a]));
        for (int c : order) {
            // A cell drains only to a strictly lower one, so the descending sort puts every
            // upstream cell before its downstream cell, even across the wrap. Pits and sea cells
            // keep whatever reaches them.
            if (down[c] >= 0) flow[down[c]] += flow[c];
        }
    }

    /** The ground at a column once the rivers have cut it; ground at or under sea is untouched. */
    double carve(int x, int z, double h) {
        if (h < sea) return h;
        // Shifting by half a cell puts cell i's unjittered sample point at u = i, the same frame
        // that ax and bx use below.
        double u = Math.floorMod(x, wx) / cellX - 0.5;
        double v = Math.floorMod(z, wz) / cellZ - 0.5;
        int i0 = (int) Math.floor(u);
        int j0 = (int) Math.floor(v);
        double best = Double.MAX_VALUE;
        double bestFlow = 0;
        // Only segments that start in the 4 by 4 cells from i0-1 to i0+2 are measured, and the
        // nearest one decides width and depth.
        for (int dj = -1; dj <= 2; dj++) {
            for (int di = -1; di <= 2; di++) {
                int i = i0 + di;
                int j = j0 + dj;
                int c = Math.floorMod(j, nz) * nx + Math.floorMod(i, nx);
                int d = down[c];
                // Pits, sea cells and cells with less than RIVER_FLOW carry no channel, so
                // bestFlow ends as either 0 or at least 48.
                if (d < 0 || flow[c] < RIVER_FLOW) continue;
                // The channel runs from this cell's point to its downstream cell's point, both in
                // the unwrapped frame around (u, v).
                double ax = i + jitterX[c];
                double az = j + jitterZ[c];
                int dx = d % nx - Math.floorMod(i, nx);
                int dz = d / nx - Math.floorMod(j, nz);
                // Undoes the wrap. On a grid 125 wide, cell 124 draining to column 0 gives dx = 0
                // - 124 = -124, which becomes +1, so the segment runs the short way across the
                // seam.
                if (dx > 1) dx -= nx;
                if (dx < -1) dx += nx;
                if (dz > 1) dz -= nz;
                if (dz < -1) dz += nz;
                double bx = i + dx + jitterX[d];
                double bz = j + dz + jitterZ[d];
                double dist = segment(u, v, ax, az, bx, bz);
                if (dist < best) {
                    best = dist;
                    bestFlow = flow[c];
                }
            }
        }
        if (bestFlow == 0) return h;
        // Converts the distance from cell units to blocks using the smaller cell side.
        double blocks = best * Math.min(cellX, cellZ);
        double strength = Math.sqrt(bestFlow / RIVER_FLOW);
        double halfWidth = 1.5 + 1.5 * strength;
        // At the threshold flow of 48 the strength is 1, the half width 3 blocks and the depth 2,
        // so the bed lies 2 below sea. Depth grows with the log of the flow and stops at 5.
        double depth = 1.0 + Math.min(4.0, Math.log(bestFlow / RIVER_FLOW) + 1.0);
        double bed = sea - depth;
        // Inside the channel the ground drops to the bed; carving never raises ground.
        if (blocks <= halfWidth) return Math.min(h, bed);
        // The valley widens with the height it has to fall, so its sides stay walkable.
        double valley = halfWidth + 4 + (h - bed) * 1.5;
        // Example: flow 48 and ground 10 above sea give h - bed = 12, so the valley reaches 3 + 4
        // + 18 = 25 blocks from the channel line.
        if (blocks >= valley) return h;
        double t = (blocks - halfWidth) / (valley - halfWidth);
        // Smoothstep keeps t values of 0, 0.5 and 1 unchanged, with zero slope at both ends, so
        // the valley meets the bed and the open ground without a kink.
        t = t * t * (3 - 2 * t);
        return Math.min(h, bed + (h - bed) * t);
    }

    /** Distance from (px, pz) to the segment a-b, in cell units. */
    private static double segment(double px, double pz, double ax, double az, double bx, double bz) {
        double ex = bx - ax;
        double ez = bz - az;
        double len = ex * ex + ez * ez;
        // The projection onto a-b is clamped to [0, 1] so the nearest point stays on the segment;
        // a segment of zero length measures to a.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * ex + (pz - az) * ez) / len));
        double qx = ax + ex * t - px;
        double qz = az + ez * t - pz;
        return Math.sqrt(qx * qx + qz * qz);
    }
}
