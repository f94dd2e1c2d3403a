package com.melnevex.tech.travel.lift;

/**
 * The whole lift simulation, gathered in one place.
 * <p>
 * Nothing here touches the world; the block entity walks blocks and asks questions, the answers live here.
 */
public final class LiftPhysics
{

    /** Gravity, m/s²; one block counts as a metre. */
    public static final double G = 9.81;

    /**
     * Friction as a fraction of the moving weight; 1000 kg gives about 39 N.
     */
    public static final double FRICTION = 0.004;
    /** Mass of one rider, kg. */
    public static final double RIDER_KG = 80;
    /** Below this speed, in m/s, a drive counts as stalled. */
    public static final double MIN_SPEED = 0.05;

    /** Power a hand crank delivers, W. */
    public static final double HAND_WATTS = 100;
    /**
     * Crank cap and the brake-released falling speed, m/s.
     */
    public static final double HAND_SPEED = 3.0, BRAKE_SPEED = 2.0;

    /** Top speed of a winder, m/s. */
    public static final double WINDER_SPEED = 8.0;
    /** Winder acceleration, m/s². */
    public static final double WINDER_ACCEL = 1.5;

    /** Rated draw of the electric winch, W. */
    public static final double WINCH_WATTS = 384;
    public static final double WINCH_EFFICIENCY = 0.85;
    /** Standby draw of the winch, W. */
    public static final double WINCH_IDLE_WATTS = 8;
    public static final double REGEN_EFFICIENCY = 0.70;

    /** Joules per millibucket of steam. */
    public static final double STEAM_J_PER_MB = 0.5;
    public static final int STEAM_MB_PER_TICK = 64;
    /**
     * 64 mB per tick at 0.5 J each, 20 ticks a second: 640 W.
     */
    public static final double STEAM_WATTS = STEAM_MB_PER_TICK * STEAM_J_PER_MB * 20;

    private LiftPhysics()
    {
    }

    /** Friction opposing motion, N. Proportional to the moving mass; always a loss. */
    public static double friction(double movingKg)
    {
        return FRICTION * Math.max(0, movingKg) * G;
    }

    /**
     * Force, in N, a drive must supply to move the car in a direction: gravity on the imbalance plus friction.
     *
     * @param dir            travel direction of the car, +1 up, -1 down
     * @param imbalanceKg    signed; positive pulls the car down
     * @param movingKg       everything that moves, friction's base
     */
    public static double force(double imbalanceKg, double movingKg, int dir)
    {
        // Negative when gravity pulls harder than friction resists; such a load drives the drum.
        return dir * imbalanceKg * G + friction(movingKg);
    }

    /** Speed from P = F·v, capped; a force that does not resist gives the cap. */
    public static double speedFrom(double watts, double force, double cap)
    {
        // A tiny or negative force is treated as free running, avoiding division by near zero.
        if (force <= 1e-9)
        {
            return cap;
        }
        return Math.clamp(watts / force, 0, cap);
    }

    /** Crank speed, m/s; 0 when below {@link #MIN_SPEED}. */
    public static double handSpeed(double imbalanceKg, double movingKg, int dir)
    {
        double v = speedFrom(HAND_WATTS, force(imbalanceKg, movingKg, dir), HAND_SPEED);
        return v < MIN_SPEED ? 0 : v;
    }

    /**
     * Which way gravity alone would move the car: +1, -1, or 0 when friction holds it.
     */
    public static int gravityDir(double imbalanceKg, double movingKg)
    {
        // Friction must be exceeded; an imbalance that exactly matches it still holds.
        if (Math.abs(imbalanceKg) * G <= friction(movingKg))
        {
            return 0;
        }
        return imbalanceKg > 0 ? -1 : 1;
    }

    /** Electrical draw at this speed, W: the fixed overhead plus whatever the shaft demands. */
    public static double winchWatts(double force, double speed)
    {
        // Standby draw is paid even when the load needs nothing.
        return force > 0 ? force * speed / WINCH_EFFICIENCY + WINCH_IDLE_WATTS : WINCH_IDLE_WATTS;
    }

    /** Speed affordable with this input power; 0 below {@link #MIN_SPEED}. */
    public static double winchSpeed(double inputWatts, double force, double cap)
    {
        if (force <= 1e-9)
        {
            return cap;
        }
        // 400 W input against 392 N gives (400 - 8) x 0.85 / 392, about 0.85 m/s.
        double v = Math.max(0, inputWatts - WINCH_IDLE_WATTS) * WINCH_EFFICIENCY / force;
        return v < MIN_SPEED ? 0 : Math.min(cap, v);
    }

    /** Power recovered from an overhauling load, W. */
    public static double regenWatts(double force, double speed)
    {
        // Only an overhauling, negative force returns power.
        return force < 0 ? -force * speed * REGEN_EFFICIENCY : 0;
    }

    /**
     * Steam needed per tick to deliver these watts, millibuckets.
     */
    public static double steamPerTick(double watts)
    {
        // 640 W is 32 J a tick, which is 64 mB.
        return Math.max(0, watts) / 20.0 / STEAM_J_PER_MB;
    }

    /** Move v toward target by at most step. */
    public static double approach(double v, double target, double step)
    {
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }

    /** Highest speed from which {@code accel} can still brake to 0 within the remaining distance. */
    public static double arrivalSpeed(double remaining, double accel)
    {
        // From v² = 2as; 1.5 m/s² over 3 blocks gives 3 m/s.
        return Math.sqrt(2 * accel * Math.max(0, remaining));
    }

    /**
     * Speed this drive would reach at the given power, from the same formulas that move the live lift.
     */
    public static double previewSpeed(boolean hands, boolean electric, double watts, double imbalanceKg, double movingKg, int dir)
    {
        double force = force(imbalanceKg, movingKg, dir);
        if (hands)
        {
            return handSpeed(imbalanceKg, movingKg, dir);
        }
        if (electric)
        {
            return winchSpeed(watts, force, WINDER_SPEED);
        }
        double v = speedFrom(watts, force, WINDER_SPEED);
        // Steam applies the same stall floor the winch and crank use.
        return v < MIN_SPEED ? 0 : v;
    }
}
