package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.space.SpaceBands;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Departure smoothing: between the space line and the arrive line the sky is turned by one
 * whole-sky rotation, eased from the anchor rotation to identity.
 */
public final class Departure {
    private Departure() {
    }

    /** The eased turn's weight: zero up to spaceLine, one from arriveLine, smoothstep between. */
    public static double share(SpaceBands bands, double y) {
        double from = bands.spaceLine();
        double to = bands.arriveLine();
        if (y <= from) {
            return 0.0;
        }
        if (y >= to) {
            return 1.0;
        }
        // Smoothstep gives zero slope at both lines, so the turn starts and ends without a jolt.
        double t = (y - from) / (to - from);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * The rotation carrying {@code trueSun} onto {@code vanillaSun} and {@code trueNorth} onto -z,
     * each north squared against its sun. Falls back to the shortest arc between the suns when a
     * north is parallel to its sun.
     */
    public static Quaterniond anchor(Vec3d trueSun, Vec3d trueNorth, Vec3d vanillaSun) {
        Vector3d a1 = unit(trueSun);
        Vector3d b1 = unit(vanillaSun);
        // Each north is made perpendicular to its sun before the bases are built; null means the
        // two were parallel.
        Vector3d a2 = square(unit(trueNorth), a1);
        Vector3d b2 = square(new Vector3d(0, 0, -1), b1);
        if (a2 == null || b2 == null) {
            // With no usable north only the sun is aligned, and the roll about it is left
            // unconstrained.
            return new Quaterniond().rotationTo(a1, b1);
        }
        Matrix3d a = columns(a1, a2);
        Matrix3d b = columns(b1, b2);
        // B·Aᵀ maps basis A onto basis B; both are orthonormal, so the product is a rotation.
        return new Quaterniond().setFromNormalized(b.mul(a.transpose())).normalize();
    }

    /** The sky's rotation at {@code share} into the turn: the anchor at zero, identity at one,
     *  slerped between. */
    public static Quaterniond turn(Quaterniond anchor, double share) {
        if (share <= 0.0) {
            return new Quaterniond(anchor);
        }
        if (share >= 1.0) {
            return new Quaterniond();
        }
        // Slerp from the anchor to identity; share is already eased by share().
        return new Quaterniond(anchor).slerp(new Quaterniond(), share).normalize();
    }

    public static Vec3d apply(Quaterniond q, Vec3d v) {
        Vector3d out = q.transform(new Vector3d(v.x(), v.y(), v.z()));
        return new Vec3d(out.x, out.y, out.z);
    }

    private static Vector3d unit(Vec3d v) {
        return new Vector3d(v.x(), v.y(), v.z()).normalize();
    }

    private static Vector3d square(Vector3d v, Vector3d to) {
        Vector3d out = new Vector3d(v).sub(new Vector3d(to).mul(v.dot(to)));
        // Below 1e-6 in length the projected vector counts as parallel, and null is returned.
        return out.lengthSquared() < 1.0e-12 ? null : out.normalize();
    }

    private static Matrix3d columns(Vector3d first, Vector3d second) {
        // The third column completes a right-handed orthonormal basis from two orthonormal inputs.
        Vector3d third = new Vector3d(first).cross(second);
        return new Matrix3d(first.x, first.y, first.z,
                second.x, second.y, second.z,
                third.x, third.y, third.z);
    }
}
