/*
 * Decides whether a move seen by the server is a real crossing. The checks run in order, and the
 * first failure becomes the refusal reason: an open source doorway, no spectator, finite vectors,
 * an open partner doorway, the path actually crossing the source frame, and room at the mapped
 * position. An accepted move carries the plan from CrossingPlanner, and `requirePlan` throws on a
 * refused one.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;
import java.util.function.Predicate;

/** Judges a move seen by the server: did it really go through an open, linked doorway, and is there room on the far side. */
final class CrossingValidator {
    private CrossingValidator() {
    }

    /** A move from {@code from} to {@code to}, with the traveller's motion and look and whether a spectator rides in it. */
    record Attempt(Optional<PortalEndpoint> source, Vec3d from, Vec3d to, Vec3d velocity, float yaw, float pitch,
            boolean spectator) {
    }

    /** Accepted with a plan, or refused with a reason. */
    record Verdict(Optional<CrossingPlanner.Plan> plan, Optional<String> refusal) {
        static Verdict accept(CrossingPlanner.Plan plan) {
            return new Verdict(Optional.of(plan), Optional.empty());
        }

        static Verdict refuse(String reason) {
            return new Verdict(Optional.empty(), Optional.of(reason));
        }

        boolean accepted() {
            return plan.isPresent();
        }

        CrossingPlanner.Plan requirePlan() {
            // The exception message carries the refusal reason, or "?" when none was given.
            return plan.orElseThrow(() -> new IllegalStateException("refused crossing: " + refusal.orElse("?")));
        }
    }

    static Verdict validate(Attempt attempt, PortalRegistry portals, Predicate<Vec3d> canArrive) {
        if (attempt.source().isEmpty() || !attempt.source().get().open()) {
            return Verdict.refuse("no open doorway");
        }
        if (attempt.spectator()) {
            return Verdict.refuse("a spectator rides along");
        }
        // Non-finite values are refused before any geometry is done with them.
        if (!attempt.from().isFinite() || !attempt.to().isFinite() || !attempt.velocity().isFinite()) {
            return Verdict.refuse("non-finite move");
        }
        PortalEndpoint source = attempt.source().get();
        // A partner that exists but is closed is treated the same as no partner.
        Optional<PortalEndpoint> target = portals.partnerOf(source.id()).filter(PortalEndpoint::open);
        if (target.isEmpty()) {
            return Verdict.refuse("the doorway leads nowhere open");
        }
        // The segment from `from` to `to` must pass through the source frame itself, not just come
        // near it.
        if (PortalCrossingDetector.detect(source.frame(), attempt.from(), attempt.to()).isEmpty()) {
            return Verdict.refuse("the move does not go through the doorway");
        }
        // The plan maps the move's end point, the position after the step.
        CrossingPlanner.Plan plan = CrossingPlanner.plan(source, target.get(), attempt.to(), attempt.velocity(),
                attempt.yaw(), attempt.pitch());
        // The caller supplies the arrival test, and it is applied to the mapped position on the
        // far side.
        if (!canArrive.test(plan.position())) {
            return Verdict.refuse("no room on the far side");
        }
        return Verdict.accept(plan);
    }
}
