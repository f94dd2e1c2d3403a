/*
 * Converts camera angles in degrees between view frames, turns mouse pans by the current bank, and
 * eases bank back toward level. rebase builds the physical rotation in the source frame, removes
 * the target frame's level basis and reads the angles back through CameraTurn. Every public method
 * rejects non-finite input first, and the private helpers wrap angles into [-180, 180).
 */
package com.melnevex.portals.client.space.free.fly;

import com.melnevex.portals.client.space.free.render.CameraTurn;
import com.melnevex.portals.space.free.ViewFrame;

import java.util.Objects;

import org.joml.Quaterniond;

/**
 * Re-expresses a continuous flight heading in a selected frame.
 *
 * <p>The caller supplies the current camera yaw/pitch/roll in degrees. Roll is retained as
 * physical camera orientation.
 */
public final class HeadingTransport {
    private HeadingTransport() {}

    /** Continue the same physical camera in another selected frame. */
    public static CameraTurn.Angles rebase(
            ViewFrame from, ViewFrame to, double yaw, double pitch, double roll) {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        finite(yaw);
        finite(pitch);
        finite(roll);
        Quaterniond physical = CameraTurn.rotation(from, yaw, pitch, roll);
        Quaterniond targetBasis = new Quaterniond().setFromNormalized(CameraTurn.levelBasis(to)).normalize();
        // The conjugate of the unit target basis is its inverse, so this leaves the orientation
        // measured in the target frame.
        Quaterniond local = targetBasis.conjugate().mul(physical).normalize();
        return CameraTurn.angles(local, representableYaw(yaw));
    }

    /** @return the angles after one mouse pan sample, turned by the physical roll. */
    public static CameraTurn.Angles mouse(
            double yaw, double pitch, double roll, double deltaYaw, double deltaPitch) {
        finite(yaw);
        finite(pitch);
        finite(roll);
        finite(deltaYaw);
        finite(deltaPitch);
        double bank = wrap(roll);
        double sine;
        double cosine;
        // Exact values for the quarter banks keep rounding noise, such as cos(90°) being about
        // 6e-17, from mixing yaw into pitch. wrap never returns +180, so -180 covers the half
        // turn.
        if (bank == 0.0) {
            sine = 0.0;
            cosine = 1.0;
        } else if (bank == -180.0) {
            sine = 0.0;
            cosine = -1.0;
        } else if (bank == 90.0) {
            sine = 1.0;
            cosine = 0.0;
        } else if (bank == -90.0) {
            sine = -1.0;
            cosine = 0.0;
        } else {
            double angle = Math.toRadians(bank);
            sine = Math.sin(angle);
            cosine = Math.cos(angle);
        }
        // Rotates the pan by the bank: at bank 90, a yaw drag of 10 becomes turnYaw 0 and
        // turnPitch 10.
        double turnYaw = cosine * deltaYaw - sine * deltaPitch;
        double turnPitch = sine * deltaYaw + cosine * deltaPitch;
        finite(turnYaw);
        finite(turnPitch);
        double nextYaw = yaw + turnYaw;
        // A huge finite yaw plus the turn can overflow to infinity; wrapping both keeps the sum
        // within [-360, 360).
        if (!Double.isFinite(nextYaw)) {
            nextYaw = wrap(yaw) + wrap(turnYaw);
        }
        double nextPitch = Math.clamp(pitch, -90.0, 90.0) + turnPitch;
        return new CameraTurn.Angles(
                (float) representableYaw(nextYaw),
                (float) Math.clamp(nextPitch, -90.0, 90.0),
                (float) bank);
    }

    /** Moves the wrapped roll toward level by at most {@code seconds * rateDegrees}. */
    public static double relaxRoll(double roll, double seconds, double rateDegrees) {
        finite(roll);
        finite(seconds);
        finite(rateDegrees);
        if (seconds < 0.0 || rateDegrees < 0.0) {
            throw new IllegalArgumentException("nonnegative roll time and rate required");
        }
        double bank = wrap(roll);
        double movement = Math.min(Math.abs(bank), seconds * rateDegrees);
        // Example: roll 30, 0.05 s at 45 degrees per second moves 2.25, giving 27.75. Once the
        // step covers the whole bank the result is exactly 0.
        return bank == 0.0 || movement == Math.abs(bank) ? 0.0 : bank - Math.copySign(movement, bank);
    }

    private static double representableYaw(double yaw) {
        // Keeps the later float cast finite.
        return Math.abs(yaw) <= Float.MAX_VALUE ? yaw : wrap(yaw);
    }

    private static double wrap(double degrees) {
        // The remainder keeps the dividend's sign, so one adjustment suffices: 540 gives 180 and
        // then -180, while -190 gives 170.
        double result = degrees % 360.0;
        if (result >= 180.0) {
            result -= 360.0;
        }
        if (result < -180.0) {
            result += 360.0;
        }
        // Adding 0.0 turns a negative zero into positive zero.
        return result + 0.0;
    }

    private static void finite(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("finite camera angles and controls required");
        }
    }
}
