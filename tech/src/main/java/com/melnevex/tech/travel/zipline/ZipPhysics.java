package com.melnevex.tech.travel.zipline;

import com.melnevex.core.space.celestial.BodySurface;

import org.jspecify.annotations.Nullable;

/**
 * Pure zip physics: speed along one run from gravity, friction and air drag,
 * either under a uniform gravity stand-in or under a field that supplies gravity
 * and air density along the line.
 */
public final class ZipPhysics {

    /** Gravity stand-in, m/s^2. */
    public static final double G = 9.81;

    /** Seconds per tick the rider is stepped at. */
    public static final double DT = 0.05;

    /** Rider mass, kg. */
    public static final double RIDER_KG = 80.0;
    /** The trolley, kg. */
    public static final double TROLLEY_KG = 5.0;
    /** Total mass sliding the line, kg. */
    public static final double MASS = RIDER_KG + TROLLEY_KG;

    // quadratic drag coefficient for the uniform case: a = DRAG / MASS * v^2
    public static final double DRAG = 0.36;

    /** Deceleration added while braking, m/s^2. */
    public static final double BRAKE = 3.0;
    /** Deceleration the speed cap assumes can still stop the rider before the end, m/s^2. */
    public static final double ARREST = 6.0;
    /** Maximum grade. */
    public static final double MAX_GRADE = 1.0;

    private ZipPhysics() {}

    /** Gap at the start of a run, m. */
    public static final double START_GAP = 1.5;

    /** Gap at the end of a run, m. */
    public static final double END_GAP = 1.5;

    /** Distance the rider hangs below the cable, m. */
    public static final double HANG = 2.2;

    /** Tie height above the anchors. */
    public static final double TIE_ABOVE = 0.25;

    /** Gravity and air density as functions of the position along the line. */
    public interface Field {
        double verticalForcePerKg(double at);

        double potentialDifference(double from, double to);

        double densityKgM3(double at);
    }

    /**
     * A field for a straight line: height above sea level is {@code originY + directionY * at - seaY}.
     * Without a surface, gravity falls back to {@link #G}; density is constant.
     */
    public record LocalField(@Nullable BodySurface surface, double seaY, double originY, double directionY,
                             double density) implements Field {

        private double height(double at) {
            return originY + directionY * at - seaY;
        }

        @Override
        public double verticalForcePerKg(double at) {
            return surface == null ? G : surface.verticalForcePerKg(height(at));
        }

        @Override
        public double potentialDifference(double from, double to) {
            // Without a surface the potential is linear in height, and height changes by
            // directionY per metre along the line.
            return surface == null ? G * directionY * (to - from)
                    : surface.potentialDifference(height(from), height(to));
        }

        @Override
        public double densityKgM3(double at) {
            return density;
        }
    }

    /**
     * Direction of the line as the sine and cosine of its angle below horizontal.
     *
     * @param sin component along the line
     * @param cos component into the cable
     */
    public record Slope(double sin, double cos) {

        /** Builds from a horizontal run and vertical drop; a zero-length run counts as flat. */
        public static Slope of(double run, double drop) {
            double length = Math.sqrt(run * run + drop * drop);
            // A degenerate run is treated as flat rather than dividing by zero.
            if (length < 1e-9) return new Slope(0.0, 1.0);
            return new Slope(drop / length, run / length);
        }

        /** Steepness of the line, infinite when it is vertical. */
        public double grade() {
            // Guards the division when the line is vertical or nearly so.
            return cos < 1e-9 ? Double.POSITIVE_INFINITY : sin / cos;
        }
    }

    /**
     * Along-line acceleration from gravity, friction and quadratic drag, less the
     * brake deceleration while braking.
     */
    public static double accel(Slope slope, double friction, double v, boolean brake) {
        double a = G * (slope.sin - friction * slope.cos) - (DRAG / MASS) * v * v;
        return brake ? a - BRAKE : a;
    }

    /** Whether this run moves at all: the pull along the line overcomes the friction. */
    public static boolean rolls(Slope slope, double friction) {
        return slope.sin - friction * slope.cos > 1e-9;
    }

    /** The speed at which drag balances the net pull, or 0 if it will not roll. */
    public static double terminal(Slope slope, double friction) {
        // Worked example: sin 0.5, cos 0.866 and friction 0.1 give a pull of about 4.06 m/s², so
        // the terminal speed is sqrt(4.06·85/0.36) ≈ 30.9 m/s.
        double pull = G * (slope.sin - friction * slope.cos);
        if (pull <= 0.0) return 0.0;
        return Math.sqrt(pull * MASS / DRAG);
    }

    /** The top speed, capped at the terminal speed of this line. */
    public static double cruise(Slope slope, double friction, double top) {
        return Math.min(top, terminal(slope, friction));
    }

    /** Smallest grade that rolls: equal to the friction coefficient. */
    public static double minGrade(double friction) {
        // The grade is sin/cos, and the pull sin − friction·cos is positive exactly when that
        // ratio exceeds friction.
        return friction;
    }

    // Field variants: gravity and air density are taken from the field at the
    // position along the line; a null field falls back to the uniform case.

    /** Whether this run rolls under the field's gravity at the given position. */
    public static boolean rolls(Slope slope, double friction, @Nullable Field field, double at) {
        if (field == null) return rolls(slope, friction);
        // Gravity multiplies the whole pull here, so a zero or negative field value means the run
        // does not roll.
        return field.verticalForcePerKg(at) * (slope.sin - friction * slope.cos) > 1e-9;
    }

    /** Along-line acceleration at the given position, using the field's gravity and air density. */
    public static double accel(Slope slope, double friction, double v, boolean brake, Field field, double at) {
        // 0.5·ρ·0.6 matches the uniform DRAG: for ρ = 1.2 it gives 0.36.
        double drag = 0.5 * field.densityKgM3(at) * 0.6;
        double a = field.verticalForcePerKg(at) * (slope.sin - friction * slope.cos) - (drag / MASS) * v * v;
        return brake ? a - BRAKE : a;
    }

    /** Terminal speed at the given position; infinite without air, 0 if it will not roll. */
    public static double terminal(Slope slope, double friction, @Nullable Field field, double at) {
        if (field == null) return terminal(slope, friction);
        double pull = field.verticalForcePerKg(at) * (slope.sin - friction * slope.cos);
        if (pull <= 0.0) return 0.0;
        // With zero air density nothing balances the pull, so the speed is bounded only by top and
        // arrestSpeed.
        double drag = 0.5 * field.densityKgM3(at) * 0.6;
        return drag == 0.0 ? Double.POSITIVE_INFINITY : Math.sqrt(pull * MASS / drag);
    }

    /** The top speed, capped at the terminal speed at the given position. */
    public static double cruise(Slope slope, double friction, double top, @Nullable Field field, double at) {
        return Math.min(top, terminal(slope, friction, field, at));
    }

    /**
     * State advanced over one tick: {@code [s, v]}. Reaching the end, or stopping
     * right before it, snaps to the end at zero speed.
     */
    public static double[] step(double s, double v, double end, Slope slope,
                                double friction, double top, boolean brake) {
        double left = end - s;
        // A rider already at or past the end stays there at rest, and nothing else is computed.
        if (left <= 1e-9) return new double[] {end, 0.0};
        // Remaining run always lets a brake still stop you by ARREST.
        double vNew = v + accel(slope, friction, v, brake) * DT;
        // Speed never goes negative, so the rider never rolls backwards, and it never exceeds top.
        vNew = Math.clamp(vNew, 0.0, top);
        vNew = Math.min(vNew, arrestSpeed(left));
        double sNew = s + vNew * DT;
        // Dock if you crossed it, or if you rolled in close and simply stopped.
        if (sNew >= end - 1e-6 || (left < 0.001 && vNew < STOPPED)) {
            return new double[] {end, 0.0};
        }
        return new double[] {sNew, vNew};
    }

    /**
     * The same one-tick move under a field. The move is also limited by an energy
     * budget: the starting kinetic energy less the potential difference and the
     * losses over the distance. If the budget runs out, the position is bisected
     * to where it is exhausted and the rider stops there.
     */
    public static double[] step(double s, double v, double end, Slope slope, double friction,
                                double top, boolean brake, @Nullable Field field) {
        if (field == null) return step(s, v, end, slope, friction, top, brake);
        double left = end - s;
        if (left <= 1e-9) return new double[] {end, 0.0};
        double vNew = Math.clamp(v + accel(slope, friction, v, brake, field, s) * DT, 0.0, top);
        vNew = Math.min(vNew, arrestSpeed(left));
        double sNew = Math.min(end, s + vNew * DT);
        // Losses per metre at the start of the tick: friction, air drag and the brake.
        double loss = Math.max(0.0, friction * field.verticalForcePerKg(s) * slope.cos)
                + (0.5 * field.densityKgM3(s) * 0.6 / MASS) * v * v
                + (brake ? BRAKE : 0.0);
        double ke = kineticBudget(s, sNew, v, loss, field);
        if (ke < 0.0) {
            // Bisect the furthest sNew the kinetic energy can afford.
            double lo = s, hi = sNew;
            // Forty halvings shrink the gap to about 1e-12 of one tick's travel. lo always stays
            // affordable, because the budget at s itself is 0.5·v² ≥ 0.
            for (int i = 0; i < 40; i++) {
                double mid = lo + (hi - lo) * 0.5;
                if (kineticBudget(s, mid, v, loss, field) >= 0.0) lo = mid; else hi = mid;
            }
            sNew = lo;
            vNew = 0.0;
        } else {
            // Speed may not exceed what the remaining kinetic energy allows, since ke = v²/2 per
            // kg.
            vNew = Math.min(vNew, Math.sqrt(2.0 * ke));
        }
        // Docking under a field also needs the energy budget to reach the end itself, so a rider
        // who runs out of energy short of the end is not moved onto it.
        if (sNew >= end - 1e-6 || (left < 0.001 && vNew < STOPPED)) {
            if (kineticBudget(s, end, v, loss, field) >= 0.0) return new double[] {end, 0.0};
        }
        return new double[] {sNew, vNew};
    }

    /** Kinetic energy per kg left after moving from s to sNew (negative = cannot get there). */
    private static double kineticBudget(double s, double sNew, double v, double loss, Field field) {
        return 0.5 * v * v - field.potentialDifference(s, sNew) - loss * (sNew - s);
    }

    // Fastest speed from which the rider can still stop by ARREST with this much
    // runway left.
    public static double arrestSpeed(double left) {
        // With h = DT/2 this solves v²/(2·ARREST) + v·h = left, the braking distance plus half a
        // tick of lag. For example, left = 3 gives sqrt(0.0225 + 36) − 0.15 ≈ 5.85 m/s, and left =
        // 0 gives 0.
        double h = DT * 0.5;
        // A negative runway is clamped to zero, so the cap never becomes NaN.
        double dt = Math.sqrt(ARREST * ARREST * h * h + 2.0 * ARREST * Math.max(0.0, left));
        return Math.max(0.0, dt - ARREST * h);
    }

    // Speed below which coasting onto the end block is a dock rather than a stall.
    public static final double STOPPED = 0.02;

    /** Seconds to ride a full unbraked run from rest, or infinity if it stalls. */
    public static double rideSeconds(double length, Slope slope, double friction, double top) {
        double s = 0.0, v = 0.0;
        // 72000 ticks at DT = 0.05 caps a ride at 3600 simulated seconds.
        for (int t = 0; t < 72000; t++) {
            double[] n = step(s, v, length, slope, friction, top, false);
            // The count includes the tick that reached the end, hence t + 1.
            if (n[0] >= length) return (t + 1) * DT;
            // Zero speed with no movement means every later step would return the same state, so
            // the run counts as stalled.
            if (n[1] == 0.0 && n[0] == s) return Double.POSITIVE_INFINITY;
            s = n[0]; v = n[1];
        }
        return Double.POSITIVE_INFINITY;
    }

    /** Seconds the same run takes under a field, from start to end, or infinity if it stalls. */
    public static double rideSeconds(double start, double end, Slope slope, double friction,
                                     double top, @Nullable Field field) {
        if (field == null) return rideSeconds(end - start, slope, friction, top);
        double s = start, v = 0.0;
        for (int t = 0; t < 72000; t++) {
            double[] n = step(s, v, end, slope, friction, top, false, field);
            if (n[0] >= end) return (t + 1) * DT;
            // Same stall test as the uniform case. A bisected stop lands here one tick later, once
            // the rider is at rest at that position.
            if (n[1] == 0.0 && n[0] == s) return Double.POSITIVE_INFINITY;
            s = n[0]; v = n[1];
        }
        return Double.POSITIVE_INFINITY;
    }
}
