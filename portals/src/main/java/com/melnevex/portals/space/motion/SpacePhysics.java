package com.melnevex.portals.space.motion;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.space.Atmosphere;
import com.melnevex.core.space.SpaceUnits;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;

public final class SpacePhysics {

    /** Top vertical speed and per-tick change for jump/sneak control in the centre room. */
    public static final double CENTRE_CONTROL_SPEED = 0.25;
    public static final double CENTRE_CONTROL_ACCELERATION = 0.04;

    private SpacePhysics() {}

    /**
     * The centre room is the 16 blocks starting at centreY, and it exists only when the centre is
     * traversable.
     */
    public static boolean inCentreRoom(PlanetFrame frame, double y) {
        return frame.traversableCentre()
                && y >= frame.centreY()
                && y < frame.centreY() + 16;
    }

    /** Jumping raises and sneaking lowers the vertical velocity within the control limits; neither or both leave it unchanged. */
    public static double centreVerticalControl(double velocity, boolean jumping, boolean sneaking) {
        // With both keys held or neither held, the velocity is passed through unchanged, even if
        // it is outside the limits.
        if (jumping == sneaking) return velocity;
        return Math.clamp(velocity + (jumping ? CENTRE_CONTROL_ACCELERATION : -CENTRE_CONTROL_ACCELERATION),
                -CENTRE_CONTROL_SPEED, CENTRE_CONTROL_SPEED);
    }

    /**
     * The air-drag modifier at {@code y}: zero in and below a traversable centre's
     * room, otherwise the surface's pressure share or the atmosphere's fall-off.
     */
    public static double dragModifier(PlanetFrame frame, SpaceBands bands, double y) {
        // Drag is zero everywhere below the top of the room, so the space under the room is
        // treated as vacuum too.
        if (frame.traversableCentre()
                && y < frame.centreY() + 16) return 0;
        BodySurface surface = frame.surface();
        if (surface != null) {
            // The pressure at y is divided by the pressure at the world top, so drag is full at
            // the world top and falls to zero toward the space line.
            return pressureShare(EnvironmentProfile.LEGACY_TERRAN.pressureAtm(
                            frame.height(y), surface, frame.height(frame.worldTop()),
                            frame.height(bands.spaceLine())),
                    EnvironmentProfile.LEGACY_TERRAN.pressureAtm(frame.height(frame.worldTop()), surface));
        }
        return new Atmosphere(
                frame.worldTop(), bands.spaceLine(),
                Physics.airPressureAtm(frame.height(frame.worldTop()))).dragModifier(y);
    }

    /** Pressure as a share of the reference, clamped to [0, 1]; zero without a positive reference. */
    public static double pressureShare(double pressureAtm, double referenceAtm) {
        // Writing the test as a negation also sends a NaN reference to zero.
        if (!(referenceAtm > 0)) return 0;
        return Math.clamp(pressureAtm / referenceAtm, 0, 1);
    }

    /** Vanilla's drag factor with its shortfall from 1 scaled by the modifier. */
    public static float drag(float vanilla, double modifier) {
        // For example, vanilla 0.91 with modifier 0.5 gives 0.955, and modifier 0 gives 1, meaning
        // no drag. The check for 1 returns vanilla exactly, without a float round trip.
        return modifier == 1 ? vanilla
                : (float) (1 - (1 - vanilla) * modifier);
    }

    /** Horizontal chart scale at {@code y}; 1 up to the curve start. */
    public static double displacementScale(SpaceBands bands, double y) {
        return y <= bands.curveStart() ? 1 : bands.motionScale(y);
    }

    /** Physical speed of a chart displacement: horizontal parts unscaled, vertical as is. */
    public static double physicalSpeed(SpaceBands bands, double y, double dx, double dy, double dz) {
        double scale = displacementScale(bands, y);
        return Math.sqrt((dx * dx + dz * dz) / (scale * scale) + dy * dy);
    }

    /** Gravity at {@code y}: the physical body's field when known, else the frame's scaled surface gravity. */
    public static double gravity(PlanetFrame frame, double surfaceGravity, double y) {
        // Zero surface gravity stays zero even when the physical body has a field.
        if (surfaceGravity == 0) return 0;
        // The physical field is used only for positive surface gravity; negative values fall
        // through to plain scaling.
        if (frame.physical() != null && surfaceGravity > 0) {
            return SpaceUnits.perTickSquared(frame.physical().gravityAtRadius(frame.centreDistance(y)));
        }
        return surfaceGravity * frame.gravityScale(y);
    }

    /**
     * Above the world top, scales horizontal velocity by the change in centre
     * distance, conserving angular momentum, and adds the centripetal term
     * {@code v^2 / r} to the vertical velocity.
     */
    public static void chartTerms(PlanetFrame frame, double yBefore, double yAfter, double[] velocity) {
        // The terms apply only when the move ends above the world top, where the chart curves.
        if (yAfter <= frame.worldTop()) return;
        double after = frame.centreDistance(yAfter);
        double keep = frame.centreDistance(yBefore) / after;
        velocity[0] *= keep;
        velocity[2] *= keep;
        velocity[1] += (velocity[0] * velocity[0] + velocity[2] * velocity[2]) / after;
    }

    /**
     * Move in the chart, then apply gravity, drag and the chart terms in that order.
     */
    public static void step(PlanetFrame frame, SpaceBands bands, double surfaceGravity,
            float dragAcross, float dragUp, double[] position, double[] velocity) {
        double before = position[1];
        // Horizontal displacement uses the scale at the starting height, before the move.
        double scale = displacementScale(bands, before);
        position[0] += velocity[0] * scale;
        position[1] += velocity[1];
        position[2] += velocity[2] * scale;

        double y = position[1];
        velocity[1] -= gravity(frame, surfaceGravity, y);

        double air = dragModifier(frame, bands, y);
        float across = drag(dragAcross, air);
        float up = drag(dragUp, air);
        velocity[0] *= across;
        velocity[1] *= up;
        velocity[2] *= across;
        // These terms run last, after drag, so the centripetal push is not itself damped within
        // the same step.
        chartTerms(frame, before, y, velocity);
    }
}
