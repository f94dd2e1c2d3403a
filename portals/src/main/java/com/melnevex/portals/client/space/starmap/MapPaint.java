/*
 * Draws every star-map shape as one-pixel-tall horizontal fills through `span`, which clips each
 * row to the map rectangle. Discs, annuli, night sides and tilted rings scan rows or pixels and
 * test each pixel centre. Lines are stamped as squares along their length, and dashes, arrows,
 * diamonds and brackets are built from those lines. The clip edges are fixed at construction, so
 * one instance serves one map rectangle.
 */
package com.melnevex.portals.client.space.starmap;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The star map's shapes drawn as rows of fills, clipped to the map's rectangle: discs, rings,
 * circles, lines, dashes, markers and the night side of a body.
 */
final class MapPaint {
    /**
     * left and top are inclusive and right and bottom exclusive, as `span` and `dot` apply them.
     */
    private final GuiGraphicsExtractor g;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    MapPaint(GuiGraphicsExtractor g, int left, int top, int right, int bottom) {
        this.g = g;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Whether a point lies within {@code margin} of the map. */
    boolean onMap(double x, double y, double margin) {
        // The margin widens the test on every side, so with margin 5 the point x = left - 5 still
        // counts.
        return x >= left - margin && x <= right + margin && y >= top - margin && y <= bottom + margin;
    }

    /** Whether a box reaches into the map. */
    boolean touches(double x0, double y0, double x1, double y1) {
        // The comparisons are inclusive, so a box that only meets an edge counts as touching.
        return x1 >= left && x0 <= right && y1 >= top && y0 <= bottom;
    }

    /**
     * All filled shapes come through here, so clipping happens in one place. When x0 = 3.4 and x1
     * = 3.6, both round to 3 and nothing is drawn.
     */
    private void span(int y, double x0, double x1, int argb) {
        if (y < top || y >= bottom) return;
        int a = Math.max(left, (int) Math.round(x0));
        int b = Math.min(right, (int) Math.round(x1));
        if (b > a) g.fill(a, y, b, y + 1, argb);
    }

    /** A one-pixel dot. */
    void dot(double x, double y, int argb) {
        // Flooring picks the pixel that contains the point, including for negative coordinates.
        int px = (int) Math.floor(x);
        int py = (int) Math.floor(y);
        if (px >= left && px < right && py >= top && py < bottom) g.fill(px, py, px + 1, py + 1, argb);
    }

    /** A filled disc. */
    void disc(double cx, double cy, double r, int argb) {
        // An inner radius of -1 makes every row take the solid branch of `circle`.
        circle(cx, cy, -1, r, argb);
    }

    /** The annulus between radii {@code inner} and {@code outer}; an inner radius below zero fills the disc. */
    void circle(double cx, double cy, double inner, double outer, int argb) {
        if (outer <= 0) return;
        // Rows from floor(cy - outer) to ceil(cy + outer) are scanned, and the dy test drops the
        // ones that end up outside.
        for (int y = (int) Math.floor(cy - outer); y <= (int) Math.ceil(cy + outer); y++) {
            // Each row is measured at its pixel centre: with cy = 10, outer = 3 and y = 12, dy is
            // 2.5, wo is about 1.66, and the span runs cx ± 1.66.
            double dy = y + 0.5 - cy;
            if (Math.abs(dy) > outer) continue;
            double wo = Math.sqrt(outer * outer - dy * dy);
            // Rows wholly outside the hole are solid, while rows that cross it split into a left
            // span and a right span.
            if (inner <= 0 || Math.abs(dy) >= inner) {
                span(y, cx - wo, cx + wo, argb);
            } else {
                double wi = Math.sqrt(inner * inner - dy * dy);
                span(y, cx - wo, cx - wi, argb);
                span(y, cx + wi, cx + wo, argb);
            }
        }
    }

    /** A line one pixel wide. */
    void line(double x0, double y0, double x1, double y1, int argb) {
        line(x0, y0, x1, y1, 1, argb);
    }

    /** A line {@code width} pixels wide, stamped along its length. */
    void line(double x0, double y0, double x1, double y1, double width, int argb) {
        double length = Math.hypot(x1 - x0, y1 - y0);
        // There is one stamp per pixel of length, and always at least one, so a zero-length line
        // still stamps its start; with i <= steps both ends are drawn.
        int steps = Math.max(1, (int) Math.ceil(length));
        // A width of 3 gives half 1 and size 3, covering offsets -1 to +1; a width of 2 gives half
        // 1 and size 2, covering -1 to 0.
        int half = (int) Math.floor(width / 2);
        // Widths below one pixel still stamp a single pixel.
        int size = Math.max(1, (int) Math.round(width));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.floor(x0 + (x1 - x0) * t) - half;
            int y = (int) Math.floor(y0 + (y1 - y0) * t) - half;
            for (int row = 0; row < size; row++) {
                span(y + row, x, x + size, argb);
            }
        }
    }

    /** A dashed line: {@code on} pixels drawn, {@code off} left out, {@code width} wide. */
    void dashed(double x0, double y0, double x1, double y1, double on, double off, double width, int argb) {
        double length = Math.hypot(x1 - x0, y1 - y0);
        // Zero length returns here, before the division by length below.
        if (length < 1e-9) return;
        double ux = (x1 - x0) / length;
        double uy = (y1 - y0) / length;
        for (double d = 0; d < length; d += on + off) {
            // The last dash is cut at the line's end.
            double e = Math.min(length, d + on);
            line(x0 + ux * d, y0 + uy * d, x0 + ux * e, y0 + uy * e, width, argb);
        }
    }

    /** An arrowhead at a point, pointing along the unit direction (dx, dy). */
    void arrow(double x, double y, double dx, double dy, int argb) {
        if (dx == 0 && dy == 0) return;
        double size = 6;
        // With direction (1, 0) at (0, 0), the tip is at (9, 0) and the base at (3, 0), so the
        // back corners land at (3, 3) and (3, -3).
        double tipX = x + dx * (size + 3);
        double tipY = y + dy * (size + 3);
        double baseX = tipX - dx * size;
        double baseY = tipY - dy * size;
        // The two back corners lie a half-size either side of the base, across the direction.
        line(tipX, tipY, baseX - dy * size / 2, baseY + dx * size / 2, argb);
        line(tipX, tipY, baseX + dy * size / 2, baseY - dx * size / 2, argb);
    }

    /** A diamond marker around a body of radius {@code r}. */
    void diamond(double x, double y, double r, int argb) {
        // The diamond's points lie 4 pixels beyond the body's radius on each axis.
        double d = r + 4;
        line(x, y - d, x + d, y, argb);
        line(x + d, y, x, y + d, argb);
        line(x, y + d, x - d, y, argb);
        line(x - d, y, x, y - d, argb);
    }

    /** Corner brackets around a body of radius {@code r}. */
    void brackets(double x, double y, double r, int argb) {
        double d = r + 4;
        // When r = 4, d is 8 and arm is 4, so the bottom-right bracket joins (x+4, y+8), (x+8,
        // y+8) and (x+8, y+4).
        double arm = Math.max(2, d / 2);
        // sx and sy each take -1 and 1, giving the four corners; subtracting the sign turns each
        // arm back toward the centre.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                double cx = x + sx * d;
                double cy = y + sy * d;
                line(cx, cy, cx - sx * arm, cy, argb);
                line(cx, cy, cx, cy - sy * arm, argb);
            }
        }
    }

    /** A black hole: a dark disc in a thin bright ring of light bent round it. */
    void blackHole(double x, double y, double r) {
        // The ring covers radii r to r + 1.5 and sits just outside the black disc.
        circle(x, y, r, r + 1.5, 0xffd8c8a8);
        disc(x, y, r, 0xff000000);
    }

    /**
     * The half of a disc turned from the star, darkened: {@code towardStar} is the screen angle
     * from the body to its star.
     */
    void nightSide(double cx, double cy, double r, double towardStar, int argb) {
        // A pixel is on the night side when its offset has a negative dot product with this unit
        // vector toward the star.
        double ux = Math.cos(towardStar);
        double uy = Math.sin(towardStar);
        for (int y = (int) Math.floor(cy - r); y <= (int) Math.ceil(cy + r); y++) {
            double dy = y + 0.5 - cy;
            if (Math.abs(dy) > r) continue;
            double w = Math.sqrt(r * r - dy * dy);
            // MIN_VALUE marks a row with no open run.
            int start = Integer.MIN_VALUE;
            for (int x = (int) Math.floor(cx - w); x <= (int) Math.ceil(cx + w); x++) {
                double dx = x + 0.5 - cx;
                boolean night = dx * dx + dy * dy <= r * r && dx * ux + dy * uy < 0;
                if (night && start == Integer.MIN_VALUE) start = x;
                if (!night && start != Integer.MIN_VALUE) {
                    span(y, start, x, argb);
                    start = Integer.MIN_VALUE;
                }
            }
            // A run still open at the row's end is closed at the disc's right edge.
            if (start != Integer.MIN_VALUE) span(y, start, cx + w, argb);
        }
    }

    /**
     * A planet's ring seen tilted: the band between the two radii squashed vertically by
     * {@code squash} and turned by {@code away}. Only the near half ({@code front}) or the far half
     * is drawn, so the body can go between them.
     */
    void ring(double cx, double cy, double inner, double outer, double squash, double away, int argb, boolean front) {
        double cos = Math.cos(away);
        double sin = Math.sin(away);
        // When squash is at most 1, the whole band fits in the square of half-side `outer` that
        // the loops scan.
        double reach = outer;
        for (int y = (int) Math.floor(cy - reach); y <= (int) Math.ceil(cy + reach); y++) {
            int start = Integer.MIN_VALUE;
            // The extra column lies outside `outer` when squash is at most 1, so any open run is
            // closed inside the loop; there is no flush after it.
            for (int x = (int) Math.floor(cx - reach); x <= (int) Math.ceil(cx + reach) + 1; x++) {
                double dx = x + 0.5 - cx;
                double dy = y + 0.5 - cy;
                // Into the ring's own plane: unturn, then unsquash.
                double u = dx * cos + dy * sin;
                double v = -dx * sin + dy * cos;
                // A near-zero squash is an edge-on ring: only pixels within half a pixel of its
                // line count, and MAX_VALUE squared turns every other pixel into infinity, which
                // fails the radius test.
                double vv = squash < 1e-6 ? (Math.abs(v) < 0.5 ? 0 : Double.MAX_VALUE) : v / squash;
                double d2 = u * u + vv * vv;
                // The near half has v >= 0 and the far half v < 0, so drawing one call with front
                // true and one with false covers the band once.
                boolean in = d2 >= inner * inner && d2 <= outer * outer && (v >= 0) == front;
                if (in && start == Integer.MIN_VALUE) start = x;
                if (!in && start != Integer.MIN_VALUE) {
                    span(y, start, x, argb);
                    start = Integer.MIN_VALUE;
                }
            }
        }
    }
}
