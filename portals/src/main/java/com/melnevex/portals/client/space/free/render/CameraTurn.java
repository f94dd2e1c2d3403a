package com.melnevex.portals.client.space.free.render;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.ViewFrame;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Camera rotations relative to a view frame: composes vanilla's yaw/pitch/roll onto the frame's
 * level-space basis and reads angles back, with a fallback near gimbal lock.
 */
public final class CameraTurn {
    /** Below this the yaw and roll reads no longer mean anything. */
    static final double GIMBAL = 1.0e-9;

    /**
     * Static helpers only.
     */
    private CameraTurn() {
    }

    /** Level-space camera angles, directly settable as an entity rotation. */
    public record Angles(float yaw, float pitch, float roll) {
    }

    /** East, up, south columns in level space. */
    public static Matrix3d levelBasis(ViewFrame frame) {
        Vec3 e = FreeSpace.axesToLevel(frame.east());
        Vec3 u = FreeSpace.axesToLevel(frame.up());
        Vec3 s = FreeSpace.axesToLevel(frame.south());
        // JOML's constructor takes its arguments column by column, so east, up and south become
        // the basis columns.
        return new Matrix3d(e.x, e.y, e.z, u.x, u.y, u.z, s.x, s.y, s.z);
    }

    /** Vanilla's look rotation: YXZ euler with its yaw/pitch/roll signs. */
    public static Quaterniond vanilla(double yaw, double pitch, double roll) {
        // Yaw is turned by 180° and pitch and roll are negated to match vanilla's sign
        // conventions; angles() inverts exactly this.
        return new Quaterniond().rotationYXZ(
                Math.PI - Math.toRadians(yaw),
                -Math.toRadians(pitch),
                -Math.toRadians(roll));
    }

    /** A frame-relative view as a level-space rotation: the vanilla rotation composed onto the frame basis. */
    public static Quaterniond rotation(ViewFrame frame, double yaw, double pitch, double roll) {
        Quaterniond basis = new Quaterniond().setFromNormalized(levelBasis(frame));
        return basis.mul(vanilla(yaw, pitch, roll)).normalize();
    }

    /** Level-space angles of a frame-relative view, continued near {@code yaw}. */
    public static Angles angles(ViewFrame frame, double yaw, double pitch, double roll) {
        return angles(rotation(frame, yaw, pitch, roll), yaw);
    }

    /** Angle readback for a level-space rotation, yaw continued near {@code nearYaw}. */
    public static Angles angles(Quaterniond q, double nearYaw) {
        Matrix3d m = new Matrix3d().set(q);
        // Named as row-column entries of the rotation; JOML's mCR fields are column C, row R.
        double r02 = m.m20, r22 = m.m22, r10 = m.m01, r11 = m.m11,
                r12 = m.m21, r00 = m.m00, r20 = m.m02;
        // cb is the cosine of the pitch; near zero the view points straight up or down.
        double cb = Math.hypot(r10, r11);
        double b = Math.atan2(-r12, cb);
        double a;
        double c;
        if (cb > GIMBAL) {
            a = Math.atan2(r02, r22);
            c = Math.atan2(r10, r11);
        } else {
            // Gimbal lock: the roll is folded into the yaw.
            a = Math.atan2(-r20, r00);
            c = 0.0;
        }
        // yaw = 180 - a in degrees, wrapped to the branch nearest nearYaw.
        double yaw = 180.0 - Math.toDegrees(a);
        // Keeps the yaw continuous with nearYaw instead of jumping by 360°. Example: a read of 190
        // near a previous yaw of -170 stays at -170.
        yaw = nearYaw + wrapDegrees(yaw - nearYaw);
        return new Angles((float) yaw, (float) -Math.toDegrees(b), (float) -Math.toDegrees(c));
    }

    /** The vanilla look vector for level-space angles. */
    public static Vector3d look(double yaw, double pitch) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        return new Vector3d(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public static Vector3d toLevel(ViewFrame frame, Vector3d v) {
        return levelBasis(frame).transform(v, new Vector3d());
    }

    public static Vector3d toFrame(ViewFrame frame, Vector3d v) {
        return levelBasis(frame).transformTranspose(v, new Vector3d());
    }

    /**
     * Result lies in [-180, 180); Java's % keeps the sign of the dividend, hence the two fixups.
     */
    static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }
}
