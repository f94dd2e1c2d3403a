/*
 * Maps points and directions between vessel-local space and world space. A point is offset by the
 * pivot, rotated, then moved to position. A direction is only rotated, so both offsets are
 * ignored. The yaw helpers convert between the rotation and Minecraft's yaw convention.
 */
package com.melnevex.tech.vessel;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Where a vessel sits in the world: the plot-local pivot pinned at {@link #position}, rotated by
 * {@link #rotation}. Blocks rotate about the pivot.
 */
public record VesselPose(Vec3 position, Quaterniondc rotation, Vec3 pivot) {
    public static VesselPose at(final Vec3 position, final Vec3 pivot) {
        return new VesselPose(position, new Quaterniond(), pivot);
    }

    public Vec3 toWorld(final Vec3 local) {
        // Example with no rotation, pivot (0,0,0) and position (10,64,10): local (1,0,0) becomes
        // world (11,64,10).
        final Vector3d v = new Vector3d(local.x - pivot.x, local.y - pivot.y, local.z - pivot.z);
        rotation.transform(v);
        return new Vec3(position.x + v.x, position.y + v.y, position.z + v.z);
    }

    /** Inverse of {@link #toWorld(Vec3)}. */
    public Vec3 toLocal(final Vec3 world) {
        // Undoes toWorld in reverse order: subtract the position, inverse-rotate, then add the
        // pivot back.
        final Vector3d v = new Vector3d(world.x - position.x, world.y - position.y, world.z - position.z);
        rotation.transformInverse(v);
        return new Vec3(v.x + pivot.x, v.y + pivot.y, v.z + pivot.z);
    }

    /** World direction into vessel-local space. */
    public Vec3 dirToLocal(final Vec3 world) {
        final Vector3d v = new Vector3d(world.x, world.y, world.z);
        rotation.transformInverse(v);
        return new Vec3(v.x, v.y, v.z);
    }

    /** Vessel-local direction into world space ({@link #dirToLocal} inverse). */
    public Vec3 dirToWorld(final Vec3 local) {
        final Vector3d v = new Vector3d(local.x, local.y, local.z);
        rotation.transform(v);
        return new Vec3(v.x, v.y, v.z);
    }

    /** Heading as a world yaw in degrees: where local +Z points, 0 = world +Z. */
    public float yawDegrees() {
        final Vec3 f = dirToWorld(new Vec3(0, 0, 1));
        // With no rotation, local +Z stays +Z and atan2(-0, 1) gives 0. If local +Z points to
        // world -X, the result is atan2(1, 0) = 90.
        return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    /** Ship angles (yaw, pitch, roll, in Minecraft's yaw convention) to a rotation. */
    public static Quaterniond fromYawPitchRoll(final double yawDeg, final double pitchDeg, final double rollDeg) {
        // Yaw is negated because Minecraft yaw turns opposite to a positive Y rotation: yaw 90
        // turns +Z to -X, which yawDegrees reads back as 90. The rotations compose as yaw, then
        // pitch about the yawed X axis, then roll about the resulting Z axis.
        return new Quaterniond().rotateY(Math.toRadians(-yawDeg)).rotateX(Math.toRadians(pitchDeg))
                .rotateZ(Math.toRadians(rollDeg));
    }
}
