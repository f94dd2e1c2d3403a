package com.melnevex.core.client.ui.window;

import java.util.ArrayList;
import java.util.List;

/**
 * Arranges a multi-section host's windows: the first section and the player
 * inventory below it form a centred pair, every further section fills a
 * column to the right or left of the pair (alternating, right first), and
 * sections that fit in neither column ladder off the first section's corner.
 */
public final class MultiLayout {

    private MultiLayout() {}

    /** Vertical gap between stacked windows. */
    static final int GAP = 13;
    /** Horizontal gap between the pair and the outer columns. */
    static final int SIDE_GAP = 6;
    /** Bottom clearance kept free below the windows. */
    static final int STRIP = 18;
    /** Ladder step X. */
    static final int CASCADE_X = 18;
    /** Ladder step Y. */
    static final int CASCADE_Y = 12;

    /** A window's measured footprint. */
    public record Size(int w, int h) {}

    /**
     * Positions in screen coordinates: the inventory first, then each section
     * in section order.
     */
    public static List<WindowMath.Rect> arrange(int sw, int sh, Size inventory, List<Size> sections) {
        List<WindowMath.Rect> out = new ArrayList<>(1 + sections.size());
        // With no sections a zero-size first section stands in, so the pair is the inventory
        // alone.
        Size first = sections.isEmpty() ? new Size(0, 0) : sections.getFirst();

        // 1. Pin the pair, centred horizontally and in the space above the strip.
        int pairH = first.h() + (sections.isEmpty() ? 0 : GAP) + inventory.h();
        // The pair is centred in the height above the strip, but never starts higher than GAP.
        int top = Math.max(GAP, (sh - STRIP - pairH) / 2);
        // If the pair is still too tall for the screen, it is pulled up, though never above y 0.
        if (top + pairH > sh) top = Math.max(0, sh - pairH);
        int cx = sw / 2;
        WindowMath.Rect firstRect = new WindowMath.Rect(cx - first.w() / 2, top, first.w(), first.h());
        int invY = sections.isEmpty() ? top : top + first.h() + GAP;
        out.add(new WindowMath.Rect(cx - inventory.w() / 2, invY, inventory.w(), inventory.h()));
        if (sections.isEmpty()) return out;
        out.add(firstRect);

        // 2. Fill the columns beside the pair, alternating, each at its next free y.
        int half = Math.max(first.w(), inventory.w()) / 2;
        int rightX = cx + half + SIDE_GAP;
        int leftEnd = cx - half - SIDE_GAP;
        // Both columns start at GAP from the top, independent of where the pair sits.
        int rightY = GAP, leftY = GAP, cascade = 0;
        for (int i = 1; i < sections.size(); i++) {
            Size s = sections.get(i);
            // Odd sections try the right column first and even ones the left, which alternates the
            // sides.
            boolean rightFirst = i % 2 == 1;
            WindowMath.Rect placed = null;
            for (int side = 0; side < 2 && placed == null; side++) {
                boolean right = rightFirst == (side == 0);
                int y = right ? rightY : leftY;
                // Column height counts against the strip; a section that does not fit tries the
                // other column.
                if (y + s.h() > sh - STRIP) continue; // no vertical room down this column
                if (right) {
                    if (rightX + s.w() <= sw) {
                        placed = new WindowMath.Rect(rightX, y, s.w(), s.h());
                        rightY = y + s.h() + GAP;
                    }
                } else if (leftEnd - s.w() >= 0) {
                    placed = new WindowMath.Rect(leftEnd - s.w(), y, s.w(), s.h());
                    leftY = y + s.h() + GAP;
                }
            }
            if (placed == null) {
                // 3. Both columns full: ladder up-left off the first section's
                //    corner, or down-right when that would leave the screen.
                cascade++;
                int maxX = Math.max(0, sw - s.w());
                int maxY = Math.max(0, sh - s.h());
                // minY falls below GAP only when the window is too tall to sit at GAP at all.
                int minY = Math.min(GAP, maxY);
                int x = firstRect.x() - CASCADE_X * cascade;
                int y = firstRect.y() - CASCADE_Y * cascade;
                // The ladder flips down-right as soon as the up-left step would cross the left
                // edge or the top margin.
                if (x < 0 || y < minY) {
                    x = firstRect.x() + CASCADE_X * cascade;
                    y = firstRect.y() + CASCADE_Y * cascade;
                }
                placed = distinct(out, Math.clamp(x, 0, maxX), Math.clamp(y, minY, maxY), s, maxX, minY, maxY);
            }
            out.add(placed);
        }
        return out;
    }

    /** Step off {@code (x, y)} in a widening walk, alternating direction, until
     *  no placed window shares the origin; falls back to {@code (x, y)} after
     *  64 tries. */
    private static WindowMath.Rect distinct(List<WindowMath.Rect> taken, int x, int y,
                                            Size s, int maxX, int minY, int maxY) {
        for (int k = 0; k < 64; k++) {
            // Offsets grow as 7, -7, 14, -14 and so on horizontally (5, -5, 10 vertically), so the
            // walk widens around the origin.
            int dx = (k % 2 == 0 ? 1 : -1) * (k + 1) / 2 * 7;
            int dy = (k % 2 == 0 ? 1 : -1) * (k + 1) / 2 * 5;
            int cx = Math.clamp(x + dx, 0, maxX);
            int cy = Math.clamp(y + dy, minY, maxY);
            boolean free = true;
            // Only an exact origin match counts as taken; overlapping windows with different
            // origins are allowed.
            for (WindowMath.Rect r : taken) if (r.x() == cx && r.y() == cy) free = false;
            if (free) return new WindowMath.Rect(cx, cy, s.w(), s.h());
        }
        // This fallback is the unclamped input, which the caller already clamped.
        return new WindowMath.Rect(x, y, s.w(), s.h());
    }
}
