package com.melnevex.portals.dim.planet.flora;

/**
 * The lie of the land around an anchor, read off the ground columns around it.
 *
 * <p>A least-squares plane gives how steep it is and which way is down, a
 * ring further out gives the relief, compass rays find drops and walls, and a
 * scan finds the nearest standing water.</p>
 */
public record Land(
        /** Degrees off level of the fitted plane. */
        double slopeDeg,
        /** Unit vector of the fall, horizontal; (1, 0) on level ground. */
        double downX, double downZ,
        /** Anchor height against the surrounding ring, scaled and clamped to
         *  -1..1.  Negative is a hollow, positive a rise. */
        double relief,
        /** Deepest drop seen along the compass rays, in blocks. */
        int cliffDrop,
        /** Unit vector toward that drop. */
        double cliffX, double cliffZ,
        /** Highest rise seen along the compass rays, in blocks. */
        int wall,
        /** Horizontal distance to the nearest standing water, or infinity if
         *  none is in reach. */
        double waterDist,
        /** Unit vector toward it. */
        double waterX, double waterZ) {

    /** Radius of the disc the plane is fitted over. */
    static final int PLANE = 5;

    /** Smallest drop that counts as an edge. */
    public static final int CLIFF = 5;

    /** Reads the land around the ground's anchor. */
    public static Land read(Ground g) {
        double sxx = 0;
        double szz = 0;
        double sxh = 0;
        double szh = 0;
        // Fitted over a disc of radius 5, 81 columns; the disc is symmetric, so the mean terms
        // cancel and sxx equals szz, 250.
        for (int dz = -PLANE; dz <= PLANE; dz++) {
            for (int dx = -PLANE; dx <= PLANE; dx++) {
                if (dx * dx + dz * dz > PLANE * PLANE) {
                    continue;
                }
                int h = g.top(dx, dz);
                sxx += dx * dx;
                szz += dz * dz;
                sxh += dx * h;
                szh += dz * h;
            }
        }
        // Each slope is a per-axis least-squares fit of height against offset; a 1-in-1 incline
        // gives slope 1 and 45°.
        double slopeX = sxh / sxx;
        double slopeZ = szh / szz;
        double grad = Math.hypot(slopeX, slopeZ);
        double slope = Math.toDegrees(Math.atan(grad));
        // On near-level ground the fall defaults to +x, so the vector is always of unit length.
        double downX = grad > 1e-6 ? -slopeX / grad : 1;
        double downZ = grad > 1e-6 ? -slopeZ / grad : 0;

        // Mean ground height on a ring from 3 to 8 blocks out.
        double ring = 0;
        int n = 0;
        for (int dz = -8; dz <= 8; dz++) {
            for (int dx = -8; dx <= 8; dx++) {
                int d2 = dx * dx + dz * dz;
                // The ring from 3 to 8 blocks out keeps the anchor's own bump out of the mean; n
                // is always positive.
                if (d2 < 9 || d2 > 64) {
                    continue;
                }
                ring += g.top(dx, dz);
                n++;
            }
        }
        int base = g.top(0, 0);
        // A 4-block difference saturates; an anchor 2 above the ring mean gives relief 0.5.
        double relief = Math.clamp((base - ring / n) / 4.0, -1, 1);

        // Sixteen compass rays, three blocks long: deepest drop and highest wall.
        int drop = 0;
        int wall = 0;
        // With no drop found, the cliff direction falls back to the plane's downhill vector.
        double cx = downX;
        double cz = downZ;
        for (int k = 0; k < 16; k++) {
            // Rays every 22.5°; rounding the offsets can sample some columns on more than one ray.
            double ang = k * Math.PI / 8;
            double ux = Math.cos(ang);
            double uz = Math.sin(ang);
            for (int r = 1; r <= 3; r++) {
                int h = g.top((int) Math.round(ux * r), (int) Math.round(uz * r));
                // Strictly greater, so for equal drops the earliest ray in angle order wins.
                if (base - h > drop) {
                    drop = base - h;
                    cx = ux;
                    cz = uz;
                }
                wall = Math.max(wall, h - base);
            }
        }
        // Nearest standing water within 8 blocks.
        double wd = Double.POSITIVE_INFINITY;
        double wx = 0;
        double wz = 0;
        for (int dz = -8; dz <= 8; dz++) {
            for (int dx = -8; dx <= 8; dx++) {
                double d = Math.hypot(dx, dz);
                // Skips columns no closer than the best so far, so the scan keeps the first
                // nearest column; the anchor column is never counted.
                if (d > 8 || d >= wd || d == 0) {
                    continue;
                }
                // Water must stand above the column's own surface.
                if (g.waterTop(dx, dz) != Ground.NO_WATER && g.waterTop(dx, dz) > g.top(dx, dz)) {
                    wd = d;
                    wx = dx / d;
                    wz = dz / d;
                }
            }
        }

        return new Land(slope, downX, downZ, relief, drop, cx, cz, wall, wd, wx, wz);
    }

    /** Whether the drop is deep enough to count as an edge rather than a
     *  small step. */
    public boolean lip() {
        return cliffDrop >= CLIFF;
    }

    /** An edge with a wall of at least 4 blocks rising on the rays as well. */
    public boolean ledge() {
        return lip() && wall >= 4;
    }

    /** How strongly the slope counts: nothing under 15°, fully past 45°. */
    public double sweep() {
        // Smoothstep over 15° to 45°: at 30°, t is 0.5 and the result is 0.5.
        return smooth((slopeDeg - 15.0) / 30.0);
    }

    static double smooth(double t) {
        // Clamped first so the cubic stays within 0 to 1 outside the ramp.
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }
}
