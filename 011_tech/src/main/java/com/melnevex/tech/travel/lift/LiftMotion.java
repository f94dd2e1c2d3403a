package com.melnevex.tech.travel.lift;

/**
 * One server tick of lift motion, for hand drives and winders alike.
 * <ul>
 *   <li><b>Hands</b> crank the car either way under hand power; the rope brake only lets gravity carry it.</li>
 *   <li><b>A winder</b> drives toward its target with whatever power is available.</li>
 * </ul>
 * Stateless: the caller keeps the speed and the target.
 */
public final class LiftMotion
{

    public enum Result
    {
        /** Nothing asked. */
        IDLE,
        MOVING,
        ARRIVED,
        /** Driven, but the drive cannot move the load. */
        STALLED,
        /** A called winder without the power to answer. */
        NO_POWER,
        /** A call the brake cannot answer: gravity would not take the car there. */
        CANT_COME,
        /** The brake is released and gravity does not pick a side. */
        BALANCED,
    }

    public record Tick(double speed, double watts, double regen, Result result)
    {
        static Tick still(Result result)
        {
            return new Tick(0, 0, 0, result);
        }
    }

    private LiftMotion()
    {
    }

    /**
     * Hand crank or rope brake.
     * <p>
     * Cranking moves the car under hand power. With a target, the brake lets gravity carry the car there only when
     * gravity points that way. With no target, releasing the brake lets the car go wherever gravity pulls.
     */
    public static Tick hands(double y, double imbalanceKg, double movingKg, int direction,
                             boolean engaged, boolean brake, boolean grabbed, double target)
    {
        // Cranking takes priority over any target or brake release.
        if (direction != 0 && engaged)
        {
            double v = LiftPhysics.handSpeed(imbalanceKg, movingKg, direction);
            if (v == 0)
            {
                return Tick.still(Result.STALLED);
            }
            return new Tick(direction * v, 0, 0, Result.MOVING);
        }
        // A NaN target means no call; any real value is a call.
        if (!Double.isNaN(target))
        {
            double gap = target - y;
            if (Math.abs(gap) <= LiftPath.AT_STOP)
            {
                return Tick.still(Result.ARRIVED);
            }
            int want = gap > 0 ? 1 : -1;
            if (brake && LiftPhysics.gravityDir(imbalanceKg, movingKg) == want)
            {
                // Speed drops in the last 0.1 block so one tick's travel never overshoots the
                // target.
                return new Tick(want * Math.min(LiftPhysics.BRAKE_SPEED, Math.abs(gap) * 20), 0, 0, Result.MOVING);
            }
            return Tick.still(Result.CANT_COME);
        }
        // Without a target, the car only free-falls while the brake is released and someone holds
        // it.
        if (brake && grabbed)
        {
            int g = LiftPhysics.gravityDir(imbalanceKg, movingKg);
            return g == 0 ? Tick.still(Result.BALANCED) : new Tick(g * LiftPhysics.BRAKE_SPEED, 0, 0, Result.MOVING);
        }
        return Tick.still(Result.IDLE);
    }

    /**
     * Steam winder or electric winch.
     * <p>
     * Capped at {@link LiftPhysics#WINDER_SPEED}, accelerating at {@link LiftPhysics#WINDER_ACCEL} and slowing down to
     * arrive at the target. With no target, or while running away from it, the car slows to rest first.
     */
    public static Tick winder(boolean electric, double y, double speed, double imbalanceKg, double movingKg,
                              double target, double available)
    {
        // A fixed 0.075 m/s per tick is WINDER_ACCEL 1.5 spread over 20 ticks.
        double cap, accel = 0.075;
        int moving = (int) Math.signum(speed);
        double v = Math.abs(speed);
        // No cap from distance unless heading toward a target.
        double arrive = Double.MAX_VALUE;
        int dir;
        if (Double.isNaN(target))
        {
            // With no target the car keeps its heading but with cap 0, so it only slows to rest.
            dir = moving;
            cap = 0;
        }
        else
        {
            double gap = target - y;
            if (Math.abs(gap) <= LiftPath.AT_STOP)
            {
                return Tick.still(Result.ARRIVED);
            }
            int motor = gap > 0 ? 1 : -1;
            if (moving != 0 && moving != motor)
            {
                // Running the wrong way: slow to a stop before reversing.
                dir = moving;
                cap = 0;
            }
            else
            {
                dir = motor;
                // Speed that would cover the whole gap in a single tick, so the last step lands on
                // the target.
                arrive = Math.abs(gap) * 20;
                cap = Math.min(LiftPhysics.WINDER_SPEED, LiftPhysics.arrivalSpeed(Math.abs(gap), LiftPhysics.WINDER_ACCEL));
                // Always allow at least one step from rest toward the target.
                cap = Math.max(cap, Math.min(arrive, accel));
            }
        }
        if (dir == 0)
        {
            return Tick.still(Result.IDLE);
        }
        // When cap is 0 and v shrinks to 0, the car has come to rest and reports idle.
        v = Math.min(LiftPhysics.approach(v, cap, accel), arrive);
        if (v <= 0)
        {
            return Tick.still(Result.IDLE);
        }
        double force = LiftPhysics.force(imbalanceKg, movingKg, dir);
        if (force > 0)
        {
            // A winch pays an efficiency loss and standby draw; steam pays just force times speed.
            double need = electric ? LiftPhysics.winchWatts(force, v) : force * v;
            if (need > available)
            {
                // Short of power, the speed drops to what the supply affords rather than failing
                // outright.
                v = electric ? LiftPhysics.winchSpeed(available, force, v) : LiftPhysics.speedFrom(available, force, v);
                if (v < LiftPhysics.MIN_SPEED)
                {
                    // Under 1 W counts as no power at all; otherwise the supply is simply too weak
                    // for the load.
                    return Tick.still(available < 1 ? Result.NO_POWER : Result.STALLED);
                }
                // Never reports drawing more than is available.
                need = Math.min(available, electric ? LiftPhysics.winchWatts(force, v) : force * v);
            }
            return new Tick(dir * v, need, 0, Result.MOVING);
        }
        // Overhauling: the load drives the drum. A steam drum gives back nothing; a winch recovers power.
        double regen = electric ? Math.max(0, LiftPhysics.regenWatts(force, v) - LiftPhysics.WINCH_IDLE_WATTS) : 0;
        return new Tick(dir * v, 0, regen, Result.MOVING);
    }
}
