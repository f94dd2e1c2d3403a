package com.melnevex.portals.space.free.handoff;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides, from a point in free space, which nearby bodies to warm up, which landable body to arrive on, and which
 * non-landable body to keep the player out of.
 */
public final class Approach {

    private Approach() {}

    /** What the eye should do next for one body. */
    public enum Kind { NONE, ARRIVE, KEEP_OUT }

    /** One body as the eye sees it: where, how big, and whether you may land on it. */
    public record Near(String id, Vec3d centre, double radius, boolean landable) {}

    /**
     * The decision: the body to arrive on or keep out of (null for {@code NONE}), and the landable bodies to warm,
     * nearest first by distance over radius.
     */
    public record Decision(Kind kind, Near body, List<Near> warm) {

    }

    /** {@link #decide(Vec3d, List, double, double)} with no eye height. */
    public static Decision decide(Vec3d eye, List<Near> bodies, double warmBlocks) {
        return decide(eye, bodies, warmBlocks, 0.0);
    }

    /**
     * Ranks bodies by distance from {@code eye} over their radius. Landable bodies within {@code warmBlocks} of that
     * ratio are warmed; the landable body with the smallest distance over (radius plus {@code eyeHeight}), if that is
     * at most one, is arrived on. Otherwise the non-landable body the eye is deepest inside is kept out of.
     */
    public static Decision decide(Vec3d eye, List<Near> bodies, double warmBlocks, double eyeHeight) {
        Near arrive = null;
        Near keepOut = null;
        double arriveScore = Double.POSITIVE_INFINITY;
        double keepOutScore = Double.POSITIVE_INFINITY;
        // Parallel lists: the warmed bodies and their scores, kept in the same order.
        List<Near> warmBodies = new ArrayList<>();
        List<Double> warmScores = new ArrayList<>();

        for (Near body : bodies) {
            // Skips zero, negative and NaN radii, since the comparison is false for NaN; this
            // keeps the division below finite and the score meaningful.
            if (!(body.radius() > 0.0)) continue;
            double distance = eye.distance(body.centre());
            // Distance over radius: 1.0 is on the surface, below 1.0 is inside. For example, 3000
            // blocks from a body of radius 1000 scores 3.0.
            double score = distance / body.radius();
            if (body.landable()) {
                if (score <= warmBlocks) {
                    // Insert sorted ascending by score.
                    int at = 0;
                    while (at < warmScores.size() && warmScores.get(at) <= score) at++;
                    warmBodies.add(at, body);
                    warmScores.add(at, score);
                }
                // Arrival is measured against the radius grown by the eye height, so the feet reach the surface.
                double reach = distance / (body.radius() + eyeHeight);
                // Only a body reached counts, and the closest relative reach wins. A later body
                // with an equal reach does not replace the first.
                if (reach <= 1.0 && reach < arriveScore) { arriveScore = reach; arrive = body; }
            } else if (score < 1.0 && score < keepOutScore) {
                keepOutScore = score;
                keepOut = body;
            }
        }

        // Arrival takes precedence over keep-out, even when the eye is also inside a non-landable
        // body.
        if (arrive != null) {
            return new Decision(Kind.ARRIVE, arrive, List.copyOf(warmBodies));
        } else if (keepOut != null) {
            return new Decision(Kind.KEEP_OUT, keepOut, List.copyOf(warmBodies));
        }
        return new Decision(Kind.NONE, null, List.copyOf(warmBodies));
    }

    /**
     * Pushes the eye out to {@code bodyEyeRadius + margin} from the body's centre, and removes the part of its
     * velocity, relative to the body, that points into the body.
     */
    public static HandoffMath.SystemMotion keepOut(Vec3d eye, Vec3d velocity, Vec3d bodyCentre, Vec3d bodyVelocity,
                                                    double bodyEyeRadius, double margin) {
        // Depends on Vec3d.normalise returning zero length for a zero vector, which the check
        // below relies on.
        Vec3d away = eye.subtract(bodyCentre).normalise();
        // Degenerate only if the eye sits exactly on the body centre; fall back to straight up.
        if (away.lengthSquared() == 0.0) away = new Vec3d(0.0, 0.0, 1.0);
        Vec3d along = velocity.subtract(bodyVelocity);
        double closing = along.dot(away);
        // Only an inward relative velocity is removed; outward and tangential motion is kept. For
        // example, a closing speed of -3 along away adds 3 back.
        if (closing < 0.0) along = along.subtract(away.scale(closing));
        return new HandoffMath.SystemMotion(
                bodyCentre.add(away.scale(bodyEyeRadius + margin)), along.add(bodyVelocity));
    }
}
