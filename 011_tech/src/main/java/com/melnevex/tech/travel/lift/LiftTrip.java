package com.melnevex.tech.travel.lift;

/**
 * A lift's motion: where the car sits, how fast it goes (signed, up-positive),
 * the cruise speed commanded, the acceleration toward it, and the height a
 * fixed-destination trip stops at, or {@link Double#NaN} while the cruise
 * command runs on its own. {@link #next} steps it one tick.
 */
public record LiftTrip(int id, double y, double speed, double cruise, double accel, double target) {

    /**
     * Every height is this value times a whole number, so it encodes to an int.
     */
    public static final double Y_STEP = 1.0 / 4096.0;

    public static LiftTrip still(int id, double y) {
        return of(id, y, 0, 0, 0, Double.NaN);
    }

    /**
     * Builds a trip with its heights quantised and its rates narrowed to float
     * precision.
     */
    public static LiftTrip of(int id, double y, double speed, double cruise, double accel, double target) {
        // Casting to float before storing keeps the rates at float precision even though the
        // record holds doubles. A NaN target passes through untouched, because rounding it would
        // still give NaN.
        return new LiftTrip(id, roundY(y), (float) speed, (float) cruise, (float) accel,
                Double.isNaN(target) ? Double.NaN : roundY(target));
    }

    /** Rounds a height to the nearest step. */
    public static double roundY(double y) {
        // For example, 1.3 becomes round(5324.8) = 5325 steps, which is 1.300048828125.
        return Math.round(y / Y_STEP) * Y_STEP;
    }

    /** The height as whole steps. */
    public static int encodeY(double y) {
        // Heights beyond about ±524,288 (Integer.MAX_VALUE / 4096) saturate at the int limits when
        // cast.
        return (int) Math.round(y / Y_STEP);
    }

    /** And back. */
    public static double decodeY(int units) {
        return units * Y_STEP;
    }

    /**
     * True when the trip has no speed, no cruise and no target.
     */
    public boolean still() {
        return speed == 0 && cruise == 0 && Double.isNaN(target);
    }

    /**
     * One tick on: where the car is and how fast it goes next.
     */
    public double[] next(double y, double v) {
        return step(y, v, cruise, accel, target);
    }

    /** The rule of motion behind {@link #next}. */
    public static double[] step(double y, double v, double cruise, double accel, double target) {
        // Acceleration is given per second and there are 20 ticks per second. A value of zero or
        // less means the speed changes instantly.
        double a = accel <= 0 ? Double.MAX_VALUE : accel / 20.0;
        if (Double.isNaN(target)) {
            double nv = LiftPhysics.approach(v, cruise, a);
            return new double[]{ y + nv / 20.0, nv };
        }
        double gap = target - y;
        // Within 0.02 of the target, the car snaps onto it and stops, so it cannot hover short of
        // it or overshoot.
        if (Math.abs(gap) <= 0.02) {
            return new double[]{ target, 0 };
        }
        int need = gap > 0 ? 1 : -1;
        int moving = (int) Math.signum(v);
        double v0 = Math.abs(v);
        // The speed that would cover the whole gap in one tick.
        double last = Math.abs(gap) * 20.0;
        double nv;
        if (moving != 0 && moving != need) {
            // Moving away from the target: slow down first.
            nv = moving * LiftPhysics.approach(v0, 0, a);
        } else if (accel <= 0) {
            // With instant acceleration, the speed is capped at `last`, so one tick never carries
            // the car past the target.
            nv = need * Math.min(Math.abs(cruise), last);
        } else {
            // Cap the speed so the car can still brake in the gap left, but
            // never below one tick's acceleration while the gap allows it.
            double cap = Math.min(Math.abs(cruise),
                    LiftPhysics.arrivalSpeed(Math.abs(gap), accel));
            // Without this floor, a small gap gives an arrival speed near zero, and the car would
            // creep toward the target without ever arriving.
            cap = Math.max(cap, Math.min(last, a));
            nv = need * Math.min(LiftPhysics.approach(v0, cap, a), last);
        }
        double ny = y + nv / 20.0;
        // The snap is checked again after the move, so that landing near the target also ends the
        // trip with zero speed.
        return Math.abs(ny - target) <= 0.02 ? new double[]{ target, 0 } : new double[]{ ny, nv };
    }
}
