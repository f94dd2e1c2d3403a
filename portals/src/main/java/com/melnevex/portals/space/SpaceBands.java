package com.melnevex.portals.space;

/// The vertical bands above one planet, from ground to globe. With {@code R} the planet's radius:
///
/// <ul>
///   <li>{@link #curveStart() curve start} — {@link #VERTICAL_REACH} above the sea; the curvature
///       blend begins.</li>
///   <li>{@link #curveFull() curve full} — half a radius higher; the blend finishes.</li>
///   <li>{@link #chunksOff() chunks off} — where real chunks retire.</li>
///   <li>{@link #globeStart() globe start} — half a radius above the later of chunks off and
///       curve full.</li>
///   <li>{@link #globeFull() globe full} — a radius above globe start.</li>
///   <li>{@link #spaceLine() space line} — the same as globe full.</li>
///   <li>{@link #departLine() depart line} — half a radius above the space line.</li>
///   <li>{@link #arriveLine() arrive line} — 0.4 radii above the space line.</li>
/// </ul>
public record SpaceBands(PlanetFrame frame) {
    /**
     * The height in blocks above the sea where the curvature blend begins.
     */
    public static final int VERTICAL_REACH = 384;

    /**
     * How far above the build limit the real chunks retire.
     */
    public static final int CHUNKS_OFF_ABOVE_TOP = 64;

    /**
     * The hysteresis between retiring and coming back.
     */
    public static final int CHUNKS_HYSTERESIS = 64;

    /**
     * The relief factor on the full globe.
     */
    public static final double GLOBE_RELIEF = 0.20;

    /**
     * The height where the curvature blend begins.
     *
     * @return the blend's start height in blocks
     */
    public double curveStart() {
        return frame.seaLevel() + VERTICAL_REACH;
    }

    /**
     * Half a radius above the curve start, where the blend finishes.
     *
     * @return the blend's finish height in blocks
     */
    public double curveFull() {
        return curveStart() + 0.5 * frame.radius();
    }

    /**
     * {@link #CHUNKS_OFF_ABOVE_TOP} above the build limit, but no lower than 256 blocks above the
     * curve start.
     *
     * @return the height where real chunks retire, in blocks
     */
    public double chunksOff() {
        // Chunks retire at least 256 blocks above the curve start, whatever the build limit.
        return Math.max(frame.worldTop() + CHUNKS_OFF_ABOVE_TOP, frame.seaLevel() + VERTICAL_REACH + 256.0);
    }

    /**
     * Where they come back, lower: the hysteresis.
     *
     * @return the height the chunks return at, in blocks
     */
    public double chunksBack() {
        return chunksOff() - CHUNKS_HYSTERESIS;
    }

    /**
     * Half a radius above the later of chunks off and curve full.
     *
     * @return the globe's start height in blocks
     */
    public double globeStart() {
        // Taking the later of the two keeps the globe from starting before the curvature has
        // finished or while real chunks are still on.
        return Math.max(chunksOff(), curveFull()) + 0.5 * frame.radius();
    }

    /**
     * A radius above the globe start.
     *
     * @return the globe start plus a radius, in blocks
     */
    public double globeFull() {
        return globeStart() + frame.radius();
    }

    /**
     * The space line, at the globe full height.
     *
     * @return the line in blocks
     */
    public double spaceLine() {
        return globeFull();
    }

    /**
     * The departure line, half a radius past the space line and beyond the arrival line.
     *
     * @return the line in blocks
     */
    public double departLine() {
        return spaceLine() + 0.5 * frame.radius();
    }

    /**
     * The arrival line, 0.4R past the space line.
     *
     * @return the line in blocks
     */
    public double arriveLine() {
        // The arrive line sits below the depart line, 0.4 radii against 0.5, so a body that has
        // just arrived is not already past the line it leaves by.
        return spaceLine() + 0.4 * frame.radius();
    }

    /**
     * The curvature blend at a height.
     *
     * @param height the view height in blocks
     * @return the blend in {@code [0, 1]}
     */
    public double curvature(double height) {
        return smoothstep(curveStart(), curveFull(), height);
    }

    /**
     * The globe blend, 0 before the globe and 1 at full globe.
     *
     * @param height the view height in blocks
     * @return the blend in {@code [0, 1]}
     */
    public double globe(double height) {
        return smoothstep(globeStart(), globeFull(), height);
    }

    /**
     * The far weight: the complement of the globe blend.
     *
     * @param height the view height in blocks
     * @return the far-proxy weight in {@code [0, 1]}
     */
    public double far(double height) {
        return 1 - globe(height);
    }

    /**
     * The sky blend, from the curve start to the space line.
     *
     * @param height the view height in blocks
     * @return the blend in {@code [0, 1]}
     */
    public double sky(double height) {
        return smoothstep(curveStart(), spaceLine(), height);
    }

    /**
     * The relief factor: 1 before the globe, falling to {@link #GLOBE_RELIEF} at full globe.
     *
     * @param height the view height in blocks
     * @return the relief factor in {@code [0.2, 1]}
     */
    public double relief(double height) {
        return 1 + (GLOBE_RELIEF - 1) * globe(height);
    }

    /**
     * The look-flight blend, from the build limit to chunks off.
     *
     * @param height the view height in blocks
     * @return the blend in {@code [0, 1]}
     */
    public double lookFlight(double height) {
        return smoothstep(frame.worldTop(), chunksOff(), height);
    }

    /**
     * Whether real chunks are wanted.
     *
     * @param height the view height in blocks
     * @param wasOn whether chunks were already on, selecting the hysteresis return height
     * @return whether real chunks are wanted
     */
    public boolean chunks(double height, boolean wasOn) {
        // A player already on keeps chunks until chunksOff, and once off gets them back only below
        // chunksBack, 64 blocks lower, so hovering near the line does not toggle them.
        return wasOn ? height < chunksOff() : height < chunksBack();
    }

    /**
     * The motion scale: 1 up to chunks off, blending to the frame's ground scale by the globe
     * start.
     *
     * @param height the height in blocks
     * @return the motion scale factor
     */
    public double motionScale(double height) {
        // At chunksOff the blend is 0 and the scale is exactly 1; by globeStart it is the frame's
        // ground scale.
        return 1 + (frame.groundScale(height) - 1) * smoothstep(chunksOff(), globeStart(), height);
    }

    /**
     * 0 at or below {@code from}, 1 at or above {@code to}, and a smoothstep between; equal bounds
     * give a plain step.
     */
    static double smoothstep(double from, double to, double height) {
        // The bounds are tested before dividing, so from == to gives a plain step instead of
        // dividing by zero.
        if (height <= from) {
            return 0;
        }
        if (height >= to) {
            return 1;
        }
        var t = (height - from) / (to - from);
        // The curve 3t^2 - 2t^3 has zero slope at both ends: t = 0.5 gives 0.5, and t = 0.25 gives
        // about 0.156.
        return t * t * (3 - 2 * t);
    }
}
