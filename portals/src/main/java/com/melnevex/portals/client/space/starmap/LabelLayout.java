package com.melnevex.portals.client.space.starmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places labels beside the points they name, so that no label overlaps an obstacle or another label.
 *
 * <p>Each label tries a fixed list of spots around its point and takes the first that is free and
 * within bounds.
 */
public final class LabelLayout {

    /** Air between a label and the point it names, on top of the label's clearance. */
    static final double GAP = 2;

    /** A box in pixels; {@code y} is the top. */
    public record Rect(double x, double y, double w, double h) {

        public boolean overlaps(Rect other) {
            return x < other.x + other.w
                    && other.x < x + w
                    && y < other.y + other.h
                    && other.y < y + h;
        }

        public boolean inside(Rect bounds) {
            return x >= bounds.x
                    && y >= bounds.y
                    && x + w <= bounds.x + bounds.w
                    && y + h <= bounds.y + bounds.h;
        }

        /** A square of half-side {@code r} centred on a point. */
        public static Rect around(double cx, double cy, double r) {
            return new Rect(cx - r, cy - r, 2 * r, 2 * r);
        }
    }

    /**
     * One thing that wants labelling. {@code (x, y)} is the point it names and the box clears the
     * point by {@code clearance}; higher priority is placed first.
     */
    public record Label(String id, double x, double y, double clearance, double w, double h, int priority) {
    }

    private LabelLayout() {
    }

    /**
     * A free spot for every label that has one.
     *
     * <p>Each candidate is checked against the obstacles and against the boxes already placed. Labels
     * with a repeated id are placed once.
     *
     * @param bounds the area to place into; a label that cannot fit entirely is not placed
     * @return the box each placed label was given; a label that fits nowhere is absent
     */
    public static Map<String, Rect> place(List<Label> labels, List<Rect> obstacles, Rect bounds) {
        List<Label> order = new ArrayList<>(labels);
        // Sorting a copy leaves the caller's list untouched.
        order.sort(Comparator.comparingInt(Label::priority).reversed()); // stable: ties keep the caller's order

        Map<String, Rect> placed = new LinkedHashMap<>();
        // Placed boxes join the obstacles, so later labels avoid earlier ones.
        List<Rect> taken = new ArrayList<>(obstacles);
        for (Label label : order) {
            // The first label with an id, by priority, wins; later duplicates are skipped even if
            // the first found no spot.
            if (placed.containsKey(label.id())) {
                continue;
            }

            for (Rect candidate : candidates(label)) {
                // A label that never finds a spot stays absent from the result.
                if (!candidate.inside(bounds) || hits(candidate, taken)) {
                    continue;
                }

                placed.put(label.id(), candidate);
                taken.add(candidate);
                break;
            }
        }

        return placed;
    }

    /**
     * Where a label may sit, in order of preference: right, left, above, below, then the four corners.
     */
    static List<Rect> candidates(Label label) {
        // Clearance is usually the drawn radius of the point, so the gap is measured from its
        // edge.
        double c = label.clearance() + GAP;
        double w = label.w();
        double h = label.h();
        double x = label.x();
        double y = label.y();
        // Side spots sit one extra pixel out, past the corner spots.
        return List.of(
                new Rect(x + c + 1, y - h / 2, w, h), // right
                new Rect(x - c - 1 - w, y - h / 2, w, h), // left
                new Rect(x - w / 2, y - c - h, w, h), // above
                new Rect(x - w / 2, y + c, w, h), // below
                new Rect(x + c, y - c - h, w, h), // above, to the right
                new Rect(x + c, y + c, w, h), // below, to the right
                new Rect(x - c - w, y - c - h, w, h), // above, to the left
                new Rect(x - c - w, y + c, w, h) // below, to the left
        );
    }

    private static boolean hits(Rect label, List<Rect> avoid) {
        for (Rect obstacle : avoid) {
            if (label.overlaps(obstacle)) {
                return true;
            }
        }

        return false;
    }
}
