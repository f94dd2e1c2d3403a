/*
 * Supplies the vector arithmetic used for orbital positions and velocities. Every operation
 * returns a new vector and leaves its operands unchanged.
 */
package com.melnevex.core.space.orbit;

/** An immutable double-precision vector for orbital positions and velocities. */
public record Vec3d(double x, double y, double z) {
    public static final Vec3d ZERO = new Vec3d(0.0, 0.0, 0.0);

    public Vec3d add(Vec3d o) {
        return new Vec3d(x + o.x, y + o.y, z + o.z);
    }

    public Vec3d subtract(Vec3d o) {
        return new Vec3d(x - o.x, y - o.y, z - o.z);
    }

    /** This plus {@code o} scaled by {@code k}. */
    public Vec3d addScaled(Vec3d o, double k) {
        return new Vec3d(x + o.x * k, y + o.y * k, z + o.z * k);
    }

    public Vec3d scale(double k) {
        return new Vec3d(x * k, y * k, z * k);
    }

    public Vec3d negate() {
        return new Vec3d(-x, -y, -z);
    }

    public double dot(Vec3d o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3d cross(Vec3d o) {
        // Right-handed: (1,0,0) × (0,1,0) gives (0,0,1).
        return new Vec3d(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double lengthSquared() {
        // Cheaper than length when only comparing sizes, as no square root is taken.
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double distance(Vec3d o) {
        return subtract(o).length();
    }

    /** The unit vector along this one; the zero vector stays zero. */
    public Vec3d normalise() {
        double len = length();
        // Only an exact zero length takes the zero branch; any other length is divided through, so
        // (3,0,4), of length 5, becomes (0.6,0,0.8).
        return len == 0.0 ? ZERO : scale(1.0 / len);
    }
}
