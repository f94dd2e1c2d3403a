/*
 * Carries a traveller's pose from one doorway frame to its partner. A single transform between the
 * two frames maps position and velocity, and `SeamlessCrossing` gives the yaw and pitch
 * corrections to add.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.SeamlessCrossing;
import com.melnevex.portals.portal.Vec3d;

/** Where a traveller comes out of a doorway: its feet, motion and look carried through the transform. */
final class CrossingPlanner {
    private CrossingPlanner() {
    }

    /** The pose on the far side. */
    record Plan(Vec3d position, Vec3d velocity, float yaw, float pitch) {
    }

    static Plan plan(PortalEndpoint source, PortalEndpoint target, Vec3d position, Vec3d velocity, float yaw, float pitch) {
        PortalTransform transform = PortalTransform.between(source.frame(), target.frame());
        // Both deltas are computed from the incoming yaw, and the pitch delta also uses the
        // incoming pitch.
        return new Plan(
                transform.mapPosition(position),
                transform.mapVelocity(velocity),
                yaw + SeamlessCrossing.yawDelta(transform, yaw),
                pitch + SeamlessCrossing.pitchDelta(transform, yaw, pitch));
    }
}
