package com.melnevex.portals.client.space.starmap;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Which map object is under the cursor, given where it is on screen — a pure rule, with no window
 * or Minecraft instance involved.
 *
 * <p>Picking works on screen distance. Bodies win over orbit bands, and between bodies the one
 * whose projected surface is nearest the cursor wins.
 */
public final class Picking {

    /** Default forgiveness when nothing is close enough to hit exactly, in screen pixels. */
    public static final double SLOP = 4.0;

    private Picking() {}

    /** A body's projected surface: a disc at a screen point. */
    public record Target(String id, double x, double y, double radius, boolean visible) {}

    /** An orbit: the band between two radii around the parent's screen position. */
    public record Band(String id, double x, double y, double inner, double outer) {}

    /**
     * The nearest hit within {@code slop} of the cursor, nearer things preferred.
     *
     * @return the id under the cursor, or {@code null} if none is close enough
     */
    public static @Nullable String pick(List<Target> targets, List<Band> bands, double mx, double my,
                                         double slop) {
        // A body's disc wins over an orbit band outright; bands are only tried when no body is
        // within reach.
        String best = null;
        // Starting at infinity lets the first visible target within slop win; the strict less-than
        // keeps the earlier target when two edges tie.
        double bestEdge = Double.POSITIVE_INFINITY;
        for (Target t : targets) {
            if (!t.visible()) continue;
            // Distance from the cursor to the disc's rim: negative inside the disc, so the target
            // whose surface is nearest wins, even inside a larger overlapping disc.
            double edge = Math.hypot(mx - t.x(), my - t.y()) - t.radius();
            if (edge <= slop && edge < bestEdge) {
                bestEdge = edge;
                best = t.id();
            }
        }
        if (best != null) {
            return best;
        }
        double bestOff = Double.POSITIVE_INFINITY;
        for (Band b : bands) {
            double r = Math.hypot(mx - b.x(), my - b.y());
            // Zero anywhere between the radii, otherwise the distance to the nearer edge of the
            // band; the second ternary is only reached when r is at least the inner radius.
            double off = r < b.inner() ? b.inner() - r : r > b.outer() ? r - b.outer() : 0.0;
            if (off <= slop && off < bestOff) {
                bestOff = off;
                best = b.id();
            }
        }
        return best;
    }
}
