package com.melnevex.core.client.ui.window;

/**
 * Pure geometry for the window shell, with no Minecraft dependencies.
 *
 * <p>Conversion between visible and logical coordinates goes through {@link #toVisible} and
 * {@link #toLogical}.
 */
public final class WindowMath {

    // ── snap geometry (pixels from the visible screen edge) ────────────────

    /** Height of the tab strip that sits above a window. */
    public static final int TAB_H = 11;
    /** A release this close to an edge counts as resting on it. */
    public static final int EDGE = 2;
    /** How wide the corner zones are, measured from each end of an edge. */
    public static final int CORNER = 40;
    /** A centre-area release within this many pixels of the true middle snaps to CENTER. */
    public static final int CENTRE_PULL = 6;
    /** Room kept between a zone's edge and the window fitted into it. */
    public static final int ZONE_MARGIN = 2;

    // ── scaling ────────────────────────────────────────────────────────────

    /** Smallest scale. */
    public static final double MIN_SCALE = 0.5;
    /** Largest scale. */
    public static final double MAX_SCALE = 4.0;
    /** The preset scales a window can step through. */
    public static final double[] STEPS = { 0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 2.5, 3.0, 4.0 };
    /** The grid a fitted scale is rounded down onto. */
    public static final double FIT_QUANTUM = 0.125;

    /**
     * Where a window sits.
     */
    public enum Place {
        /** Centred on its home position. */
        CENTER,
        /** Free-floating at a fractional position within its legal range. */
        FREE,
        /** Half and quadrant zones. */
        LEFT, RIGHT,
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,
        /** Edge-to-edge. */
        MAXIMIZED;

        /** True for the zones that share the screen and so shrink to fit it. */
        public boolean zone() {
            return this != CENTER && this != FREE;
        }
    }

    /** A rectangle in logical coordinates. */
    public record Rect(int x, int y, int w, int h) {
        public int right() {
            return x + w;
        }

        public int bottom() {
            return y + h;
        }

        public boolean contains(double px, double py) {
            return px >= x && py >= y && px < x + w && py < y + h;
        }
    }

    /**
     * What sits around a scene's own bounds — the shell furniture that has to stay on screen with
     * the window. Everything is measured at scale 1; the caller multiplies in the scale. Negative
     * values are clamped to 0.
     */
    public record Extras(int left, int top, int right, int bottom) {
        public static final Extras NONE = new Extras(0, 0, 0, 0);

        public Extras {
            left = Math.max(0, left);
            top = Math.max(0, top);
            right = Math.max(0, right);
            bottom = Math.max(0, bottom);
        }
    }

    private WindowMath() {}

    // ── snap detection ─────────────────────────────────────────────────────

    /**
     * Where a window released with the cursor at ({@code px,py}) and its centre at ({@code cx,cy})
     * rests, or {@code null} for free.
     *
     * <p>Corners cover the {@link #CORNER} closest pixels of each edge. The upper edge maximises;
     * the side edges tile half-width. A release with the window's centre near the screen's middle
     * snaps to {@link Place#CENTER}.
     */
    public static Place snapFor(double px, double py, int sw, int sh, double cx, double cy) {
        // EDGE is measured from the last pixel on each axis (sw - 1), so the right and bottom
        // bands are as wide as the left and top ones: on a 320-wide screen nearR holds from px
        // 317.
        final boolean nearL = px <= EDGE;
        final boolean nearR = px >= sw - 1 - EDGE;
        final boolean nearT = py <= EDGE;
        final boolean nearB = py >= sh - 1 - EDGE;
        final boolean cornerL = px < CORNER;
        final boolean cornerR = px >= sw - CORNER;
        final boolean cornerT = py < CORNER;
        final boolean cornerB = py >= sh - CORNER;

        // Corners are tested before plain edges, so a release near an edge but within CORNER of
        // its end tiles a quadrant instead of a half or maximising.
        if (nearT && cornerL || nearL && cornerT) {
            return Place.TOP_LEFT;
        }
        if (nearT && cornerR || nearR && cornerT) {
            return Place.TOP_RIGHT;
        }
        if (nearB && cornerL || nearL && cornerB) {
            return Place.BOTTOM_LEFT;
        }
        if (nearB && cornerR || nearR && cornerB) {
            return Place.BOTTOM_RIGHT;
        }
        // Only the top edge maximises; a plain bottom-edge release falls through to the centre
        // test below.
        if (nearT) {
            return Place.MAXIMIZED;
        }
        if (nearL) {
            return Place.LEFT;
        }
        if (nearR) {
            return Place.RIGHT;
        }

        // The centre test looks at the window's centre, not the cursor, and needs both axes within
        // CENTRE_PULL.
        if (Math.abs(cx - sw / 2.0) <= CENTRE_PULL && Math.abs(cy - sh / 2.0) <= CENTRE_PULL) {
            return Place.CENTER;
        }
        return null; // free
    }

    // ── zone geometry ──────────────────────────────────────────────────────

    /**
     * The screen area a dock zone occupies. Uses integer halves on both axes, so at an odd screen
     * size the right and bottom zones are a pixel larger. Any other place gets the full screen.
     */
    public static Rect zoneRect(Place place, int sw, int sh) {
        final int hw = sw / 2;
        final int hh = sh / 2;
        return switch (place) {
            case LEFT -> new Rect(0, 0, hw, sh);
            // The right half takes sw - hw, so at sw = 321 the left zone is 160 wide and the right
            // one 161.
            case RIGHT -> new Rect(hw, 0, sw - hw, sh);
            case TOP_LEFT -> new Rect(0, 0, hw, hh);
            case TOP_RIGHT -> new Rect(hw, 0, sw - hw, hh);
            case BOTTOM_LEFT -> new Rect(0, hh, hw, sh - hh);
            case BOTTOM_RIGHT -> new Rect(hw, hh, sw - hw, sh - hh);
            default -> new Rect(0, 0, sw, sh);
        };
    }

    // ── scale ──────────────────────────────────────────────────────────────

    /** Clamp a raw scale to [{@link #MIN_SCALE}, {@link #MAX_SCALE}]; NaN becomes 1.0. */
    public static double clampScale(double s) {
        if (Double.isNaN(s)) {
            return 1.0;
        }
        return Math.clamp(s, MIN_SCALE, MAX_SCALE);
    }

    /**
     * The largest scale on the {@link #FIT_QUANTUM} grid at which a {@code w x h} window fits
     * {@code availW x availH}, clamped by {@link #clampScale}. Returns 1.0 for an empty window.
     */
    public static double fitScale(int w, int h, int availW, int availH) {
        if (w <= 0 || h <= 0) {
            return 1.0;
        }
        final double raw = Math.min(availW / (double) w, availH / (double) h);
        // The epsilon stops a ratio that is exactly on the grid but lands a hair below it in
        // floating point from dropping a whole step: 2.0 / 0.125 stays 16, not 15.
        final double q = Math.floor(raw / FIT_QUANTUM + 1e-9) * FIT_QUANTUM;
        return clampScale(q);
    }

    /**
     * The {@link #STEPS} entry nearest {@code raw} among those not above {@code fit}, or {@code fit}
     * itself when it is nearer.
     */
    public static double nearestStep(double raw, double fit) {
        double best = fit;
        double bestDist = Math.abs(raw - fit);
        for (double step : STEPS) {
            // STEPS is ascending, so the first step above fit ends the search.
            if (step > fit + 1e-9) {
                break;
            }
            final double d = Math.abs(raw - step);
            // A step only replaces fit when strictly nearer, so on a tie fit wins, and earlier
            // steps win ties among steps.
            if (d < bestDist - 1e-9) {
                best = step;
                bestDist = d;
            }
        }
        return clampScale(best);
    }

    // ── legal travel ───────────────────────────────────────────────────────

    /** The legal {@code [lo,hi]} range for the panel's left edge at scale {@code s}. */
    public static int[] xRange(int sw, int w, double s, Extras ex) {
        return axisRange(sw, w * s, ex.left * s, ex.right * s, 0);
    }

    /**
     * The legal {@code [lo,hi]} range for the panel's top edge at scale {@code s}, keeping room for
     * the tab strip above it.
     */
    public static int[] yRange(int sh, int h, double s, Extras ex) {
        // Top furniture shorter than the tab strip is already covered by the strip's room.
        return axisRange(sh, h * s, Math.max(0, ex.top * s - TAB_H), ex.bottom * s, TAB_H);
    }

    /**
     * {@code [lo,hi]} for one axis: the scaled panel and its extras must fit. When they cannot, the
     * extras are dropped; when even the panel cannot, a fallback range around 0 is returned.
     */
    public static int[] axisRange(int screen, double size, double preceding, double following, int minStart) {
        // The epsilon keeps values that sit on an exact integer from rounding away from it.
        final int lo = (int) Math.ceil(minStart + preceding - 1e-9);
        final int hi = (int) Math.floor(screen - size - following + 1e-9);
        if (lo <= hi) {
            return new int[] {lo, hi};
        }
        // Second try: the extras are dropped and only the panel itself must fit below minStart.
        final int at = minStart;
        final int top = (int) Math.floor(screen - size + 1e-9);
        if (at <= top) {
            return new int[] {at, top};
        }
        // Neither fits: the range spans 0 and the clamped minStart, so lo may be negative and hi
        // may be below what minStart asks for.
        return new int[] { Math.min(top, 0), Math.max(0, Math.min(at, screen)) };
    }

    // ── a free window's position, as a fraction ────────────────────────────

    /** {@code pos} as a fraction of the way across its own legal range ({@code [lo,hi]}), clamped to 0..1. */
    public static double fraction(int pos, int lo, int hi) {
        if (hi <= lo) {
            // Returning 0.5 keeps a window that later gains room centred in it instead of pushed
            // to one end.
            return 0.5; // a range with no travel has no position; centre is the honest answer
        }
        return Math.clamp((double) (pos - lo) / (hi - lo), 0.0, 1.0);
    }

    /** A fraction of the way across the legal range {@code [lo,hi]}, back to a rounded pixel. */
    public static int at(double f, int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return (int) Math.round(lo + Math.clamp(f, 0.0, 1.0) * (hi - lo));
    }

    /** Clamp one axis to [lo,hi], tolerating a crossed range. */
    public static int clampTo(int pos, int[] range) {
        // With a crossed range the upper bound is raised to lo, so the result is then always lo.
        return Math.clamp(pos, range[0], Math.max(range[0], range[1]));
    }

    // ── placement ──────────────────────────────────────────────────────────

    /** Where a resolved window's top-left corner lands, and at what scale. */
    public record Placed(int x, int y, double scale) {}

    /**
     * Resolve a layout to a top-left corner and scale on a {@code sw x sh} screen.
     *
     * @param w      scene width
     * @param h      scene height
     * @param homeX  the scene's unscaled x position
     * @param homeY  the scene's unscaled y position
     * @param ex     the scene's own margins, which must stay on screen too
     */
    public static Placed resolve(WindowLayout layout, int sw, int sh, int w, int h, int homeX, int homeY, Extras ex) {
        final Place place = layout.place();
        if (place == Place.CENTER) {
            final double s = clampScale(layout.scale());
            // At scale 1 the home position is returned unclamped, even if the extras would not fit
            // there.
            if (s == 1.0) {
                return new Placed(homeX, homeY, 1.0);
            }
            // Scale about the scene's centre.
            final int x = (int) Math.round(homeX + (w - w * s) / 2.0);
            final int y = (int) Math.round(homeY + (h - h * s) / 2.0);
            return new Placed(clampTo(x, xRange(sw, w, s, ex)), clampTo(y, yRange(sh, h, s, ex)), s);
        }
        if (place == Place.FREE) {
            final double s = clampScale(layout.scale());
            final int[] xr = xRange(sw, w, s, ex);
            final int[] yr = yRange(sh, h, s, ex);
            return new Placed(at(layout.fx(), xr[0], xr[1]), at(layout.fy(), yr[0], yr[1]), s);
        }

        final Rect z = zoneRect(place, sw, sh);
        // The zone fit uses the full footprint including extras, measured at scale 1.
        final int fw = w + ex.left + ex.right;
        final int fh = h + ex.top + ex.bottom;
        // Keeps the larger of the tab strip and the edge band, so the window starts below the
        // strip.
        final int top = Math.max(TAB_H, EDGE);
        // Leave a margin on both sides, and below; the top keeps room for the tab strip.
        final double s = fitScale(fw, fh, z.w() - 2 * ZONE_MARGIN, z.h() - top - ZONE_MARGIN);
        // The footprint is centred in the zone, then shifted right by the scaled left extras so x
        // is the panel's own edge.
        final int x = (int) Math.round(z.x() + (z.w() - fw * s) / 2.0 + ex.left * s);
        final int y = (int) Math.round(z.y() + top + (z.h() - top - ZONE_MARGIN - fh * s) / 2.0 + ex.top * s);
        // Clamping to the legal ranges keeps a zone window on screen even when fitScale hit
        // MIN_SCALE and the footprint overflows the zone.
        return new Placed(clampTo(x, xRange(sw, w, s, ex)), clampTo(y, yRange(sh, h, s, ex)), s);
    }

    /**
     * A FREE layout for a window at ({@code x,y}) and scale {@code s}, stored as fractions of its
     * legal ranges.
     */
    public static WindowLayout freeAt(int x, int y, double s, int sw, int sh, int w, int h, Extras ex) {
        s = clampScale(s);
        final int[] xr = xRange(sw, w, s, ex);
        final int[] yr = yRange(sh, h, s, ex);
        // The position is clamped before conversion, so fraction never sees a point outside the
        // range.
        return new WindowLayout(Place.FREE, fraction(clampTo(x, xr), xr[0], xr[1]),
                fraction(clampTo(y, yr), yr[0], yr[1]), s, null);
    }

    /** Map a visible coordinate to logical: {@code home + (visible - origin) / s}. */
    public static double toLogical(double visible, int origin, int home, double s) {
        // This and toVisible are inverses for any nonzero s; s = 0 divides by zero here.
        return home + (visible - origin) / s;
    }

    /** Map a logical coordinate to visible: {@code origin + (logical - home) * s}. */
    public static double toVisible(double logical, int origin, int home, double s) {
        return origin + (logical - home) * s;
    }
}
