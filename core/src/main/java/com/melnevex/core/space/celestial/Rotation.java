/*
 * Holds orientations as unit quaternions checked on construction, built from axis and angle or by
 * composing two with the Hamilton product. Derived results are renormalized before construction,
 * so rounding drift stays within the 1e-9 norm check. The conjugate serves as the inverse, and
 * rotate applies the orientation to a vector.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;

/** Immutable unit orientation quaternion in Hamilton order {@code w+xi+yj+zk}. */
public record Rotation(double w, double x, double y, double z) {
    public static final Rotation IDENTITY = new Rotation(1.0d, 0.0d, 0.0d, 0.0d);

    public Rotation {
        double norm = StrictMath.sqrt(w * w + x * x + y * y + z * z);
        // Also rejects NaN, since the isFinite test fails for it.
        if (!Double.isFinite(norm) || StrictMath.abs(norm - 1.0d) > 1.0e-9d) {
            throw new IllegalArgumentException("orientation must be a finite unit quaternion");
        }
        // Collapse negative zero to positive zero.
        w += 0.0d;
        // Record equality compares doubles as Double.compare does, so without this a component of
        // -0.0 would make equal orientations differ.
        x += 0.0d;
        y += 0.0d;
        z += 0.0d;
    }

    public static Rotation axisAngle(Vec3d axis, double radians) {
        SystemSnapshot.requireFinite(axis);
        if (!Double.isFinite(radians)) {
            throw new IllegalArgumentException("finite angle required");
        }
        if (radians == 0.0d) {
            return IDENTITY;
        }
        double length = axis.length();
        if (!(length > 0.0d)) {
            throw new IllegalArgumentException("rotation axis required");
        }
        // Dividing by the axis length normalizes the axis inline, scaled by the sine of the half
        // angle.
        double sine = StrictMath.sin(radians * 0.5d) / length;
        return normalized(StrictMath.cos(radians * 0.5d), axis.x() * sine, axis.y() * sine, axis.z() * sine);
    }

    /** Returns the normalized Hamilton product {@code this * b}. */
    public Rotation multiply(Rotation b) {
        return normalized(w * b.w - x * b.x - y * b.y - z * b.z,
                w * b.x + x * b.w + y * b.z - z * b.y,
                w * b.y - x * b.z + y * b.w + z * b.x,
                w * b.z + x * b.y - y * b.x + z * b.w);
    }

    private static Rotation normalized(double w, double x, double y, double z) {
        // Expects a nonzero norm; the constructor rejects the result if scaling fails.
        double scale = 1.0d / StrictMath.sqrt(w * w + x * x + y * y + z * z);
        return new Rotation(w * scale, x * scale, y * scale, z * scale);
    }

    public Rotation inverse() {
        // For a unit quaternion the conjugate is the inverse.
        return new Rotation(w, -x, -y, -z);
    }

    public Vec3d rotate(Vec3d v) {
        Vec3d q = new Vec3d(x, y, z);
        Vec3d twice = q.cross(v).scale(2.0d);
        // Computes v + w*t + q×t with t = 2(q×v), the expanded form of q v q⁻¹.
        return v.addScaled(twice, w).add(q.cross(twice));
    }
}
