package com.melnevex.portals.space.free.fly;

import com.melnevex.core.space.orbit.Vec3d;

/**
 * One-tick gravity step for bodies falling freely in the space field.
 */
public final class FreeFall {
    private FreeFall() {
    }

    /** {@link #step(SpaceField, int, double, double, double[], boolean, SpaceField.CarryStep)} with the field's own carry step. */
    public static Vec3d step(
            SpaceField field, int dominant, double sendTick, double landTick, double[] state, boolean carried
    ) {
        return step(field, dominant, sendTick, landTick, state, carried,
                field.carry(dominant, sendTick, landTick, (SpaceField.Endpoint) null));
    }

    /**
     * Kick-drift-kick step of {@code state} ({@code x, y, z, vx, vy, vz}) relative to the dominant
     * body's frame acceleration. Unless {@code carried}, the rigid displacement is taken back out of
     * the position. Returns the rigid displacement.
     */
    public static Vec3d step(
            SpaceField field, int dominant, double sendTick, double landTick, double[] state,
            boolean carried, SpaceField.CarryStep carry
    ) {
        Vec3d referenceShift = carry.correction();
        // The reference correction is added before anything else, so both gravity samples are
        // taken at corrected positions.
        double x0 = state[0] + referenceShift.x();
        double y0 = state[1] + referenceShift.y();
        double z0 = state[2] + referenceShift.z();
        double[] a = new double[3];
        Vec3d ref0 = carry.acceleration(dominant, sendTick);
        carry.gravity(x0, y0, z0, sendTick, a);
        // First half kick. The velocity gains half of the gravity that is left after subtracting
        // the dominant body's own acceleration, so the motion stays relative to that body.
        double vx = state[3] + 0.5 * (a[0] - ref0.x());
        double vy = state[4] + 0.5 * (a[1] - ref0.y());
        double vz = state[5] + 0.5 * (a[2] - ref0.z());

        Vec3d rigid = carry.displacement();
        Vec3d carriedMotion = carry.motion();
        // The drift uses the half-kicked velocity plus the carried motion, with one tick as the
        // unit step.
        double x = x0 + vx + carriedMotion.x();
        double y = y0 + vy + carriedMotion.y();
        double z = z0 + vz + carriedMotion.z();

        // Second half kick, taken at the drifted position and at landTick.
        Vec3d ref1 = carry.acceleration(dominant, landTick);
        carry.gravity(x, y, z, landTick, a);
        vx += 0.5 * (a[0] - ref1.x());
        vy += 0.5 * (a[1] - ref1.y());
        vz += 0.5 * (a[2] - ref1.z());
        // When the body is not carried, the rigid displacement is taken back out so the position
        // stays in the body's frame.
        state[0] = carried ? x : x - rigid.x();
        state[1] = carried ? y : y - rigid.y();
        state[2] = carried ? z : z - rigid.z();
        state[3] = vx;
        state[4] = vy;
        state[5] = vz;
        return rigid;
    }

    /** Re-expresses a velocity relative to body {@code from} as one relative to body {@code to}. */
    public static Vec3d rebase(SpaceField field, Vec3d systemVelocity, int from, int to, double tick) {
        // Rebasing onto the same body returns the vector unchanged, skipping two velocity lookups.
        if (from == to) {
            return systemVelocity;
        }
        return systemVelocity.add(field.velocity(from, tick)).subtract(field.velocity(to, tick));
    }
}
