package com.melnevex.portals.client.space.free.fly;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.client.space.free.render.CameraTurn;
import com.melnevex.portals.space.free.ViewFrame;
import com.melnevex.portals.space.free.fly.FlightFrame;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the player's physical heading and bank steady across changes of viewing frame.
 */
public final class SteadyHeading {

    /** How fast the bank settles back to level. */
    static final double ROLL_DEGREES_PER_SECOND = 45.0;

    private static @Nullable LocalPlayer lastPlayer;
    private static @Nullable Level lastLevel;

    private static @Nullable ViewFrame lastFrame;

    /** A physical bank angle, degrees — carried across every change. */
    private static double roll;

    /** The last tick's clock, or {@code 0} for none: the next tick must not pay for the gap. */
    private static long lastNanos;

    private SteadyHeading() {}

    /** @return {@code [yaw, pitch]}: the same physical look under a different exit frame. */
    public static float[] look(ViewFrame from, ViewFrame to, float yaw, float pitch) {
        // The look is turned through system coordinates, so only direction carries over, not roll.
        Vec3 l = FlightFrame.look(yaw, pitch);
        Vec3d dir = from.toSystem(l.x, l.y, l.z);
        float[] turned = FlightFrame.facing(to, dir);
        // Continue yaw in the source turn phase, then wrap the current↔destination difference to
        // its shortest representation.
        return new float[] {yaw + Mth.wrapDegrees(turned[0] - yaw), Mth.clamp(turned[1], -90f, 90f)};
    }

    /** The same velocity re-expressed in another frame. */
    public static Vec3 velocity(ViewFrame from, ViewFrame to, Vec3 v) {
        // An unchanged frame returns the same vector without a round trip through system
        // coordinates.
        if (from.equals(to)) {
            return v;
        }
        double[] c = to.fromSystem(from.toSystem(v.x, v.y, v.z));
        return new Vec3(c[0], c[1], c[2]);
    }

    public record FrameChange(ViewFrame before, ViewFrame now, double beforeRoll, double settle) {
        public CameraTurn.Angles camera(double yaw, double pitch, double eventRoll) {
            // The stored roll is added to the event roll so the rebase sees the full physical
            // bank.
            CameraTurn.Angles local = HeadingTransport.rebase(before, now, yaw, pitch, eventRoll + beforeRoll);
            // The settle delta from that frame is added after the rebase, so the event sees the
            // same settling as the player.
            return CameraTurn.angles(now, local.yaw(), local.pitch(), local.roll() + settle);
        }
    }

    /**
     * Turn the player's angles for a new viewing frame, and let the bank settle toward level.
     */
    public static FrameChange frame(LocalPlayer player, ViewFrame now, boolean paused) {
        ViewFrame before = lastFrame;
        boolean same = player == lastPlayer && player.level() == lastLevel;
        double priorRoll = roll;
        // Read before the tracking fields change; elapsed also advances the clock.
        double seconds = elapsed(paused);
        lastPlayer = player;
        lastLevel = player.level();
        lastFrame = now;
        // Rebasing a frame onto itself keeps the angles and only reads the roll out of them.
        if (!same || before == null) {
            // Nothing to continue from: no earlier frame, or another player or level.
            before = now;
        }
        CameraTurn.Angles turned = HeadingTransport.rebase(before, now, player.getYRot(), player.getXRot(), priorRoll);
        CameraTurn.Angles old =
                HeadingTransport.rebase(before, now, player.yRotO, player.xRotO, priorRoll);
        write(player, turned, old);
        double target = turned.roll();
        // The roll is relaxed after the angles are written, so the returned settle is the part
        // still to apply.
        roll = HeadingTransport.relaxRoll(target, seconds, ROLL_DEGREES_PER_SECOND);
        // The roll change applied by settling this frame.
        return new FrameChange(before, now, priorRoll, roll - target);
    }

    /** Relax the bank toward level while not in a projected frame. */
    public static double surface(LocalPlayer player, boolean paused) {
        if (lastPlayer != player || lastLevel != player.level()) {
            reset();
        }
        lastPlayer = player;
        lastLevel = player.level();
        // Clearing the frame makes the next frame call treat itself as having nothing to continue
        // from.
        lastFrame = null;
        roll = HeadingTransport.relaxRoll(roll, elapsed(paused), ROLL_DEGREES_PER_SECOND);
        return roll;
    }

    public static double roll() {
        return roll;
    }

    public static @Nullable ViewFrame currentFrame(LocalPlayer player) {
        return player == lastPlayer && player.level() == lastLevel ? lastFrame : null;
    }

    /**
     * A transition is a change of rotation centre, not a change of vessel orientation.
     * Re-express the player's angles in the next frame and carry the roll over.
     */
    public static void handoff(LocalPlayer player, @Nullable ViewFrame before, @Nullable ViewFrame now, double carriedRoll) {
        if (before != null && now != null) {
            CameraTurn.Angles turned = HeadingTransport.rebase(before, now, player.getYRot(), player.getXRot(), carriedRoll);
            CameraTurn.Angles old = HeadingTransport.rebase(before, now, player.yRotO, player.xRotO, carriedRoll);
            write(player, turned, old);
            roll = turned.roll();
        } else {
            roll = carriedRoll;
        }
        lastPlayer = player;
        lastLevel = player.level();
        lastFrame = now;
        // The clock restarts here, so the next tick measures from the handoff and not from any
        // earlier gap.
        lastNanos = System.nanoTime();
    }

    /**
     * Applies a mouse turn relative to the current bank.
     *
     * @return false when the turn was left to the default handling
     */
    public static boolean mouse(LocalPlayer player, double x, double y) {
        if (player != lastPlayer || player.level() != lastLevel) {
            return false;
        }
        // A bank near zero leaves the turn to the default handling.
        if (Math.abs(roll) < 1.0e-6) {
            return false; // No bank to account for.
        }
        CameraTurn.Angles turned = HeadingTransport.mouse(
                player.getYRot(), player.getXRot(), roll, x * 0.15, y * 0.15);
        CameraTurn.Angles old = HeadingTransport.mouse(
                player.yRotO, player.xRotO, roll, x * 0.15, y * 0.15);
        write(player, turned, old);
        roll = turned.roll();
        if (player.getVehicle() != null) {
            // Let the vehicle follow the turn.
            player.getVehicle().onPassengerTurned(player);
        }
        return true;
    }

    /** Writes the angles and their history, moving the head by the same yaw change. */
    private static void write(LocalPlayer player, CameraTurn.Angles now, CameraTurn.Angles old) {
        // History is kept unless the bank moved, so a pure turn still interpolates from the old
        // angles.
        old = history(now, old);
        float dYaw = now.yaw() - player.getYRot();
        player.setYRot(now.yaw());
        player.setXRot(now.pitch());
        player.yRotO = old.yaw();
        player.xRotO = old.pitch();
        // The head moves by the same yaw change, keeping its offset from the body.
        player.yHeadRot += dYaw;
        player.yHeadRotO += dYaw;
    }

    /**
     * The previous angles are replaced by the current ones only when the bank changed.
     */
    static CameraTurn.Angles history(CameraTurn.Angles now, CameraTurn.Angles old) {
        // Wrapped difference, so 179 against -179 counts as a 2-degree change.
        return Math.abs(Mth.wrapDegrees(now.roll() - old.roll())) > 1.0e-4 ? now : old;
    }

    /** Wall-clock dt of a frame, clamped — a hitch must not roll us all at once. {@code 0} on a pause. */
    private static double elapsed(boolean paused) {
        long nanos = System.nanoTime();
        long before = lastNanos;
        lastNanos = nanos;
        // A first tick or a pause gives 0; steps are capped at 50 ms, so one hitch moves the bank
        // at most 2.25 degrees.
        return paused || before == 0L ? 0.0 : Math.clamp((nanos - before) * 1.0e-9, 0.0, 0.05);
    }

    /** Forgets the tracked player, frame, bank and clock. */
    public static void reset() {
        lastPlayer = null;
        lastLevel = null;
        lastFrame = null;
        roll = 0.0;
        lastNanos = 0L;
    }
}
