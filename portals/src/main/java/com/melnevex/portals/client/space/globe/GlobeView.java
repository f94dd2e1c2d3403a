package com.melnevex.portals.client.space.globe;

import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;

/**
 * The values every globe pass shares, derived from the camera height and
 * computed in exactly one place.
 *
 * @param alpha       the globe over terrain weight, from
 *                    {@link SpaceBands#globe(double)}
 * @param thetaMax    how far the sphere reaches from its nadir, capped by
 *                    {@link #tileLimit}
 * @param shellTheta  the atmosphere's reach by the same measure, and zero when the
 *                    eye is already inside the shell
 * @param shellRadius the radius of the atmosphere shell
 * @param farPlane    the view distance that keeps the far side of the visible
 *                    planet and shell from being culled
 * @param depthPull   how much nearer the shell is pulled toward the eye
 * @param sphereShade the sphere's shading, scaled by {@code alpha}
 * @param glint       peak intensity of the sphere's glint, scaled by {@code alpha}
 * @param fogWeight   the far blend from {@link SpaceBands}
 */
public record GlobeView(
        double alpha,
        double relief,
        double thetaMax,
        double shellRadius,
        double shellTheta,
        double farPlane,
        double depthPull,
        double sphereShade,
        double glint,
        double fogWeight
) {
    /**
     * The atmosphere's thickness as a fraction of the radius.
     */
    public static final double AIR = 0.08;

    public static final double DEPTH_PULL = 0.01;

    public static final double SPHERE_SHADE = 0.8;
    public static final double GLINT = 0.35;
    public static final double FAR_MARGIN = 2.0;

    /**
     * Share of the tile's shorter half-extent the chart may reach.
     */
    static final double TILE_SHARE = 0.98;
    static final double SHELL_MARGIN = 0.05;

    /**
     * Alpha 0 means draws() is false; relief and fogWeight are 1 and everything else is 0.
     */
    public static final GlobeView NONE = new GlobeView(0, 1, 0, 0, 0, 0, 0, 0, 0, 1);

    /**
     * The view at the camera height, or {@link #NONE} where the globe does not
     * show.
     *
     * @param highest the terrain's highest point in block units
     */
    public static GlobeView at(PlanetFrame frame, double cameraY, double highest) {
        SpaceBands bands = new SpaceBands(frame);
        double alpha = bands.globe(cameraY);
        // At or below zero the globe is hidden and NONE is returned without any geometry being
        // computed.
        if (alpha <= 0) {
            return NONE;
        }
        return of(frame, cameraY, highest, alpha, bands.relief(cameraY), bands.far(cameraY));
    }

    /**
     * The view with the bands taken at the height where the globe is fully
     * shown, whatever the camera height.
     */
    public static GlobeView inSpace(PlanetFrame frame, double cameraY, double highest) {
        SpaceBands bands = new SpaceBands(frame);
        double top = bands.globeFull();
        // Only the bands are pinned to globeFull; geometry still uses the real camera height.
        return of(frame, cameraY, highest, bands.globe(top), bands.relief(top), bands.far(top));
    }

    private static GlobeView of(
            PlanetFrame frame, double cameraY, double highest, double alpha, double relief, double far
    ) {
        double r = frame.radius();
        double d = frame.centreDistance(cameraY);
        // Negative peaks count as 0, so the reach is never shorter than the bare horizon.
        double peak = Math.max(0, highest) * relief;

        // the horizon plus the reach of the highest peak, capped where the tile gives out
        double thetaMax = Math.min(
                frame.horizonAngle(cameraY) + Math.acos(r / (r + peak)),
                GlobeView.tileLimit(frame));
        // the shell's reach, with a margin, only while the eye is outside it
        double shell = r * (1 + GlobeView.AIR);
        // Inside the shell acos would have no meaning, so the reach is 0 and no shell is drawn;
        // outside it is capped at pi.
        double shellTheta = d > shell ? Math.min(Math.acos(shell / d) + GlobeView.SHELL_MARGIN, Math.PI) : 0;

        double horizon = Math.sqrt(Math.max(0, d * d - r * r));
        // Reaches past the horizon to the taller of the peak and the shell top, so neither gets
        // clipped by the far plane.
        double past = Math.sqrt(Math.max(0, GlobeView.sq(r + Math.max(peak, shell - r)) - r * r));
        double farPlane = GlobeView.FAR_MARGIN * (horizon + past);

        return new GlobeView(
                alpha,
                relief,
                thetaMax,
                shell,
                shellTheta,
                farPlane,
                GlobeView.DEPTH_PULL,
                GlobeView.SPHERE_SHADE * alpha,
                GlobeView.GLINT * alpha,
                far);
    }

    public boolean draws() {
        return this.alpha > 0;
    }

    /**
     * The chart's own cap: TILE_SHARE of the tile's shorter half-extent over the
     * planet's radius, an angle from the nadir.
     */
    public static double tileLimit(PlanetFrame frame) {
        // Arc length over radius gives an angle: a tile 1000 blocks across on a radius of 500
        // gives 0.98 * 1000 / 1000 = 0.98 radians.
        return GlobeView.TILE_SHARE * Math.min(frame.blocksX(), frame.blocksZ()) / (2 * frame.radius());
    }

    /**
     * A coordinate folded into [0, 1), in double so it stays exact at large
     * coordinates.
     */
    public static double wrap(double at, double size) {
        double u = at / size;
        u -= Math.floor(u);
        // Rounding in at / size can make u come out as exactly 1; it is folded back to 0 to keep
        // the result in [0, 1).
        return u >= 1 ? 0 : u;
    }

    private static double sq(double v) {
        return v * v;
    }
}
