package com.melnevex.portals.client.far;

import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;

/**
 * The altitude side of the far field: how the ground curves away with height, how far the view reaches over it, and
 * how the fog and the far plane follow.
 *
 * <p>All of it is pure, so what the field shows can be asked of it without a driver standing on a planet.</p>
 */
public final class FarAltitude {
    private FarAltitude() {}

    /** What the height must clear past {@link SpaceBands#curveStart} before the view counts as high, and the smaller
     *  margin {@link #coarse} keeps once it is coarse. */
    static final int RING_HYSTERESIS = 32;
    /** How far the loaded sections must stand above the near ground before the ring goes coarse. */
    static final int COARSE_MARGIN = 64;
    /** The look-ahead past the loaded chunks, in blocks. */
    static final int LOOK_AHEAD = 256;
    /** The samples the horizon is searched over. */
    static final int HORIZON_SAMPLES = 256;
    /** How far past the farthest and deepest ground the far plane is put. */
    static final double FAR_MARGIN = 1.1;

    /**
     * How the rendered view is bent: a curvature of 0 is vanilla's flat world; {@code cullArc} is how far out the
     * ground still shows over the horizon, {@code farthest} the farthest bent point from the viewer, and
     * {@code deepest} the lowest ground that can be seen.
     */
    public record View(double curvature, double relief, double fade, double viewerHeight, double flatRadius,
                       double cullArc, double farthest, double deepest) {
        public static final View FLAT = new View(0, 1, 1, 0, 0, Double.POSITIVE_INFINITY, 0, 0);

        public boolean flat() {
            return curvature <= 0;
        }
    }

    /** What the player's view at height {@code y} is drawn as, with the highest and lowest ground in view given by
     *  {@code peakY} and {@code lowY}. */
    public static View view(PlanetFrame frame, SpaceBands bands, double y, double peakY, double lowY,
                            int viewChunks) {
        final double curvature = bands.curvature(y);
        // Zero or negative curvature means no bend at all, so nothing else is worked out.
        if (curvature <= 0) {
            return View.FLAT;
        }
        final double relief = bands.relief(y);
        final double viewer = frame.height(y);
        final double radius = frame.radius();
        final double flat = flatRadius(bands, y, viewChunks);
        // Peaks below the sea count as 0 height, so the horizon search never uses negative relief.
        final double peak = Math.max(0, relief * (peakY - frame.seaLevel()));
        final double[] horizon = horizon(radius, curvature, viewer, peak, flat, halfTile(frame));
        // The lowest ground below the sea, at the relief's scale, capped at half the radius.
        final double deepest = viewer + Math.min(relief * Math.max(0, frame.seaLevel() - lowY), radius * 0.5);
        return new View(curvature, relief, bands.far(y), viewer, flat, horizon[0], horizon[1], deepest);
    }

    public static int halfTile(PlanetFrame frame) {
        // Half the smaller side of the tile, in blocks; the horizon is searched no farther than
        // this.
        return Math.min(frame.blocksX(), frame.blocksZ()) / 2;
    }

    /** How far the ground stays flat around the player: the chunk reach, shrinking to nothing between
     *  {@link SpaceBands#chunksOff} and {@link SpaceBands#globeStart}. */
    static double flatRadius(SpaceBands bands, double y, int viewChunks) {
        // Full reach below chunksOff, 0 from globeStart up, smoothed between.
        return chunkReach(viewChunks) * (1 - smoothstep(bands.chunksOff(), bands.globeStart(), y));
    }

    /** The loaded chunks' reach in blocks, three chunks past the view distance. */
    static double chunkReach(int viewChunks) {
        // Negative view distances count as 0; e.g. 12 chunks gives (12 + 3) * 16 = 240 blocks.
        return (Math.max(viewChunks, 0) + 3) * 16.0;
    }

    /**
     * Where a point {@code x}/{@code z} blocks from the player, at height {@code y} above the sea (at the relief's
     * scale), lands once the view is bent, for a player at {@code viewer}; written to {@code out} as x, height relative
     * to the player, and z.
     */
    static void place(double radius, double x, double z, double y, double viewer, double curvature,
                      double flat, double[] out) {
        final double d = Math.hypot(x, z);
        // Bending starts only past the flat radius; theta is the arc angle past it.
        final double theta = Math.max(d - flat, 0) / radius;
        // Ground deeper than half the radius below the surface is held at half the radius, so
        // reach never drops under radius * 0.5.
        final double sunk = Math.max(0, 0.5 * radius - (radius + y));
        final double reach = radius + y + sunk;

        final double across = Math.min(d, flat) + reach * Math.sin(theta);
        final double half = Math.sin(0.5 * theta);
        final double bx = d == 0 ? 0 : across * x / d;
        final double bz = d == 0 ? 0 : across * z / d;
        final double rise = y - viewer;
        final double by = rise + sunk - 2 * reach * half * half;

        // Curvature blends linearly between the flat point and the bent one: 0 gives the point
        // unchanged, 1 the full bend.
        out[0] = x + (bx - x) * curvature;
        out[1] = rise + (by - rise) * curvature;
        out[2] = z + (bz - z) * curvature;
    }

    /** Searches the bent ground out to {@code limit}: entry 0 is how far out ground at sea level, or a peak
     *  {@code relief} high, still shows over the horizon; entry 1 is the farthest such point from the viewer. */
    static double[] horizon(double radius, double curvature, double viewer, double relief, double flat,
                            double limit) {
        final double dr = limit / HORIZON_SAMPLES;
        double dip = Double.POSITIVE_INFINITY;
        final double[] p = new double[3];
        // If no sample has a forward point, the horizon is taken to be the last sample.
        int at = HORIZON_SAMPLES;
        for (int i = 1; i <= HORIZON_SAMPLES; i++) {
            place(radius, i * dr, 0, 0, viewer, curvature, flat, p);
            // Points bent back behind the viewer have no slope to compare, so they are skipped.
            if (p[0] <= 0) {
                continue;
            }
            // The dip is the downward slope from the viewer; the smallest one marks the horizon.
            final double h = -p[1] / p[0];
            if (h < dip) {
                dip = h;
                at = i;
            }
        }
        int last = at;
        double farthest = viewer;
        for (int i = 0; i <= HORIZON_SAMPLES; i++) {
            place(radius, i * dr, 0, relief, viewer, curvature, flat, p);
            // Up to the horizon everything shows; past it a peak shows only where it rises above the horizon's dip.
            boolean shows = i <= at;
            if (!shows && p[0] > 0) {
                final double h = -p[1] / p[0];
                shows = h <= dip;
            }
            if (shows) {
                last = Math.max(last, i);
                farthest = Math.max(farthest, Math.hypot(p[0], p[1]));
                // Up to the horizon the ground at sea level counts as well.
                if (i <= at) {
                    place(radius, i * dr, 0, 0, viewer, curvature, flat, p);
                    farthest = Math.max(farthest, Math.hypot(p[0], p[1]));
                }
            }
        }
        // One sample past the last visible one, but never past the limit.
        return new double[]{Math.min(limit, (last + 1) * dr), farthest};
    }

    /** The radius the vanilla fog runs to: {@code radius} on the flat, and out toward the farthest bent ground (or
     *  4/3 of the viewer's height) as the curvature grows. */
    static float fogReach(float radius, View v) {
        if (v.flat()) {
            return radius;
        }
        // Dividing by 0.75 gives 4/3 of the viewer's height, e.g. 300 high gives 400.
        final double farthest = Math.max(Math.max(radius, v.farthest()), v.viewerHeight() / 0.75);
        return (float) (radius + (farthest - radius) * v.curvature());
    }

    /** How far the haze is lifted: the viewer's height, scaled by the curvature. */
    static float hazeLift(View v) {
        return v.flat() ? 0 : (float) (v.curvature() * Math.max(0, v.viewerHeight()));
    }

    /** The far plane: at least 1.5 times the radius, and on a bent view past the farthest and deepest ground. */
    static float farPlane(float vanilla, float radius, View v) {
        final float scaled = Math.max(vanilla, radius * 1.5F);
        if (v.flat()) {
            return scaled;
        }
        // The far plane cuts hard, so it stands past everything the bent ground can reach.
        return Math.max(scaled, (float) (Math.max(v.farthest(), v.deepest()) * FAR_MARGIN));
    }

    /** Whether the view is high enough to count, with a margin past {@link SpaceBands#curveStart} needed to enter. */
    static boolean altitude(SpaceBands bands, double y, boolean prev) {
        // E.g. curveStart 200: entering needs y above 232, but once high it stays so down to 200,
        // so a player hovering at the edge does not flicker.
        return prev ? y > bands.curveStart() : y > bands.curveStart() + RING_HYSTERESIS;
    }

    /** The ring's radius: at altitude never less than half a tile. */
    static int ringRadius(int radius, int half, boolean near) {
        return near ? Math.max(radius, half) : radius;
    }

    /** Whether the loaded sections sit far enough above the near ground to go coarse, at altitude; once coarse a
     *  smaller margin keeps it so. */
    static boolean coarse(boolean near, int ringTop, double tile, boolean coarse) {
        // Going coarse needs 64 blocks above the tile, staying coarse only 32.
        return near && ringTop > tile + (coarse ? RING_HYSTERESIS : COARSE_MARGIN);
    }

    /** How far the view may drift before the level of detail moves: 16 cells, or more where a coarse ring reaches
     *  past the cull arc of a bent view. */
    static double drift(FarLod lod, FarAltitude.View view) {
        final double quarter = 16.0 * lod.cell;
        if (lod.finest || view.flat()) {
            return quarter;
        }
        final double out = (double) lod.reach * lod.cell - view.cullArc();
        // Dividing by the square root of 2 keeps the drift inside the gap even along a diagonal.
        return Math.max(quarter, out / Math.sqrt(2));
    }

    /** The chunk reach with a look-ahead past it. */
    static double nearReach(int viewChunks) {
        // 256 is the same look-ahead as LOOK_AHEAD.
        return FarAltitude.chunkReach(viewChunks) + 256;
    }

    /** Linear rise over {@code [from, to]}, smoothed so it begins and ends gently. */
    static double smoothstep(double from, double to, double u) {
        if (u <= from) {
            return 0;
        }
        if (u >= to) {
            return 1;
        }
        // Callers must keep to greater than from; equal ends fall to the two checks above and
        // never divide by zero.
        final double t = (u - from) / (to - from);
        return t * t * (3 - 2 * t);
    }
}
