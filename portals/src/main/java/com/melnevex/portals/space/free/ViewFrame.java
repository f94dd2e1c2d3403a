package com.melnevex.portals.space.free;

import com.melnevex.core.space.orbit.Vec3d;

import org.joml.Matrix3d;
import org.joml.Quaterniond;

/**
 * A ship's view axes, and how they turn toward a planet's local frame near it.
 */
public record ViewFrame(Vec3d east, Vec3d up, Vec3d south) {

    /** The reference axes, used away from any planet. */
    public static final ViewFrame FIXED = new ViewFrame(
            new Vec3d(1, 0, 0), new Vec3d(0, 0, 1), new Vec3d(0, -1, 0));

    /** Within this many departure radii the frame is wholly the planet's local one. */
    public static final double FULL_WITHIN = 3.0;

    /** Beyond this many departure radii the frame is {@link #FIXED}. */
    public static final double NONE_BEYOND = 8.0;

    /** The frame near a planet: the local east, up and south below the point, blended with {@link #FIXED} by
     *  distance. */
    public static ViewFrame near(final PlanetPose pose, final Vec3d p, final double departRadius) {
        final double r = p.distance(pose.centre());
        // The distance is measured in departure radii, so departRadius must be positive.
        final double t = weight(r / departRadius);
        if (t <= 0.0) return FIXED;

        final double[] xz = pose.tilePoint(p.subtract(pose.centre()));
        final Vec3d[] axes = pose.local(xz[0], xz[1]);
        final ViewFrame local = new ViewFrame(axes[0], axes[1], axes[2]);
        // Blending is skipped at the ends: t = 1 gives the local frame exactly, and t = 0 gives
        // FIXED before tilePoint runs.
        return t >= 1.0 ? local : blend(FIXED, local, t);
    }

    /** A Hermite smoothstep from 1 within {@link #FULL_WITHIN} to 0 beyond {@link #NONE_BEYOND}. */
    public static double weight(final double radii) {
        if (radii <= FULL_WITHIN) return 1.0;
        if (radii >= NONE_BEYOND) return 0.0;
        final double s = (NONE_BEYOND - radii) / (NONE_BEYOND - FULL_WITHIN);
        // Smoothstep: 5.5 radii gives s = 0.5 and weight 0.5; the slope is zero at 3 and at 8
        // radii.
        return s * s * (3.0 - 2.0 * s);
    }

    /** Slerp between frames, carried by the quaternions the frames reduce to. */
    public static ViewFrame blend(final ViewFrame a, final ViewFrame b, final double t) {
        final Quaterniond qa = a.quaternion(), qb = b.quaternion();
        final Quaterniond q = qa.slerp(qb, t, new Quaterniond()).normalize();
        final Matrix3d m = new Matrix3d().set(q);
        // Matrix rows give the axes back, matching the row layout in quaternion.
        return new ViewFrame(new Vec3d(m.m00, m.m01, m.m02), new Vec3d(m.m10, m.m11, m.m12), new Vec3d(m.m20, m.m21, m.m22));
    }

    /** The frame as the quaternion of the rotation built from east, up and south. */
    public Quaterniond quaternion() {
        final Matrix3d m = new Matrix3d(
                east.x(), east.y(), east.z(),
                up.x(), up.y(), up.z(),
                south.x(), south.y(), south.z());
        // setFromNormalized assumes orthonormal rows; a frame whose axes are not orthonormal gives
        // a meaningless rotation.
        return new Quaterniond().setFromNormalized(m).normalize();
    }

    /** A direction in the frame's axes, carried to system axes. */
    public Vec3d toSystem(final double x, final double y, final double z) {
        return east.scale(x).add(up.scale(y)).add(south.scale(z));
    }

    /**
     * Inverse of toSystem for an orthonormal frame.
     */
    public double[] fromSystem(final Vec3d v) {
        return new double[] {v.dot(east), v.dot(up), v.dot(south)};
    }

}
