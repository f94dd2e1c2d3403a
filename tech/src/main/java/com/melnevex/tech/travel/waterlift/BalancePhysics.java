package com.melnevex.tech.travel.waterlift;

import com.melnevex.tech.travel.lift.LiftPhysics;
import com.melnevex.tech.travel.lift.LiftTrip;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

/** Water-balance physics: a falling side weighted with water pulls a rising
 *  side, with friction, motion and brake energy accounted per step. */
public final class BalancePhysics {
    public static final double G = 9.81;
    /** Extra water mass loaded above equilibrium. */
    public static final double MARGIN_KG = 50.0;
    /** Maximum acceleration, in m/s². */
    public static final double ACCEL = 1.0;
    /** Step length in seconds. */
    public static final double DT = 0.05;

    private BalancePhysics() {}

    /** Water to load under uniform gravity: the difference plus the margin,
     *  never negative. */
    public static double waterNeeded(double topDryKg, double bottomKg) {
        // Example: 300 kg below, 200 kg dry on top, gives 300 - 200 + 50 = 150 kg.
        return Math.max(0.0, bottomKg - topDryKg + MARGIN_KG);
    }

    /** Water to load from the two local force-per-mass values. Without a
     *  positive falling force, no finite mass suffices. */
    public static double waterNeeded(double topDryKg, double bottomKg,
                                     double fallingForcePerKg, double risingForcePerKg) {
        // Example: falling 9.81, rising 4.905 N/kg with 300 kg below and 100 kg dry on top gives
        // 150 - 100 + 50 = 100 kg.
        return fallingForcePerKg <= 0.0
                ? Double.POSITIVE_INFINITY
                : Math.max(0.0, bottomKg * (risingForcePerKg / fallingForcePerKg)
                        - topDryKg + MARGIN_KG);
    }

    /** Local force per kg and potential per kg (as a function of distance) for
     *  each side. */
    public record Field(
            double fallingForcePerKg,
            double risingForcePerKg,
            DoubleUnaryOperator fallingPotential,
            DoubleUnaryOperator risingPotential
    ) {
        public Field {
            // Rejects NaN, infinities and negative weights so the later divisions and friction
            // calls stay finite.
            if (!Double.isFinite(fallingForcePerKg) || fallingForcePerKg < 0.0
                    || !Double.isFinite(risingForcePerKg) || risingForcePerKg < 0.0) {
                throw new IllegalArgumentException("finite nonnegative local weights required");
            }
            Objects.requireNonNull(fallingPotential);
            Objects.requireNonNull(risingPotential);
        }
    }

    /** Acceleration under uniform gravity less friction, capped at ACCEL. */
    public static double accel(double fallingKg, double risingKg) {
        double mass = fallingKg + risingKg;
        double net = (fallingKg - risingKg) * G - LiftPhysics.friction(mass);
        // Can be zero or negative; step treats that as a stall or deceleration.
        return Math.min(ACCEL, net / mass);
    }

    /** Net local weight less each moving side's own friction, capped at ACCEL. */
    public static double accel(double fallingKg, double risingKg, Field field) {
        double friction = LiftPhysics.friction(fallingKg, field.fallingForcePerKg())
                + LiftPhysics.friction(risingKg, field.risingForcePerKg());
        return Math.min(ACCEL, (fallingKg * field.fallingForcePerKg()
                - risingKg * field.risingForcePerKg() - friction) / (fallingKg + risingKg));
    }

    /** Result of one step: new speed, distance moved and the energy split of
     *  gravity work into friction, brake and change of motion. */
    public record Move(
            double speed,
            double distance,
            double gravityJ,
            double frictionJ,
            double brakeJ,
            double motionJ,
            double accel,
            boolean arrived,
            boolean stalled,
            double fallingPotentialJPerKg,
            double risingPotentialJPerKg
    ) {
        public Move(double speed, double distance, double gravityJ, double frictionJ,
                    double brakeJ, double motionJ, double accel, boolean arrived,
                    boolean stalled) {
            // Uniform-gravity potentials: the falling side loses G*distance per kg and the rising
            // side gains it.
            this(speed, distance, gravityJ, frictionJ, brakeJ, motionJ, accel, arrived,
                    stalled, -G * distance, G * distance);
        }
    }

    /** One step under uniform gravity. */
    public static Move step(double speed, double gone, double run, double fallingKg,
                            double risingKg, double top) {
        double mass = fallingKg + risingKg;
        double friction = LiftPhysics.friction(mass);
        double pull = (fallingKg - risingKg) * G;
        double a = accel(fallingKg, risingKg);

        double v, d;
        if (a <= 0.0) {
            // Not enough pull: stall when at rest, otherwise decelerate.
            if (speed <= 0.0 && run - gone > 0.02) {
                return new Move(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, true);
            }
            // Brakes at the full ACCEL rate, not at the weaker net pull.
            a = ACCEL;
            v = Math.max(0.0, speed - a * DT);
            d = Math.min(v * DT, Math.max(0.0, run - gone));
        } else {
            double[] s = LiftTrip.step(gone, speed, top, a, run);
            v = s[1];
            d = s[0] - gone;
        }
        // Arrival needs both reaching the run end and zero speed, so a pass at speed does not
        // count.
        boolean arrived = gone + d >= run - 1e-9 && v == 0.0;
        double gravity = pull * d;
        double rub = friction * d;
        double motion = 0.5 * mass * (v * v - speed * speed);
        // Brake is whatever gravity work is neither lost to friction nor stored as motion, so the
        // ledger split sums to gravity.
        return new Move(
                v, d, gravity, rub, gravity - rub - motion, motion, a,
                arrived, false);
    }

    /** One step in a local field, never gaining more kinetic energy than the
     *  gravity work minus friction provides. */
    public static Move step(double speed, double gone, double run, double fallingKg,
                            double risingKg, double top, Field field) {
        double mass = fallingKg + risingKg;
        double remaining = Math.max(0.0, run - gone);
        if (remaining <= 1e-12) {
            // Already at the end: any remaining kinetic energy is booked as brake, and motion is
            // its negative, so they cancel.
            return new Move(0.0, 0.0, 0.0, 0.0, 0.5 * mass * speed * speed,
                    -0.5 * mass * speed * speed, ACCEL, true, false, 0.0, 0.0);
        }
        double a = accel(fallingKg, risingKg, field);
        if (a <= 0.0 && speed <= 0.0) {
            return new Move(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, true,
                    0.0, 0.0);
        }
        double v, d;
        if (a <= 0.0) {
            // Not enough pull: decelerate at ACCEL.
            a = ACCEL;
            v = Math.max(0.0, speed - a * DT);
            d = Math.min(v * DT, remaining);
        } else {
            double[] s = LiftTrip.step(gone, speed, top, a, run);
            v = s[1];
            // Clamped so a step never overshoots the run or runs backwards.
            d = Math.clamp(s[0] - gone, 0.0, remaining);
        }

        double initial = 0.5 * mass * speed * speed;
        Work work = work(field, fallingKg, risingKg, d);
        // Checks that the speed from the kinematic step does not hold more kinetic energy than the
        // start energy plus net work over d.
        if (initial + work.net() < 0.5 * mass * v * v) {
            // Bisect for the largest speed (or distance when stopping) that the
            // available work can pay for.
            double low = 0.0, high = v > 0.0 ? v : d;
            // 56 halvings shrink the interval below double precision relative to its start.
            for (int i = 0; i < 56; i++) {
                double mid = (low + high) * 0.5;
                // While moving, distance follows the trial speed; when stopping, the trial value
                // is the distance itself and the target energy is zero.
                double dd = v > 0.0 ? Math.min(mid * DT, remaining) : mid;
                Work w = work(field, fallingKg, risingKg, dd);
                double target = v > 0.0 ? 0.5 * mass * mid * mid : 0.0;
                if (initial + w.net() >= target) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            if (v > 0.0) {
                v = low;
                d = Math.min(v * DT, remaining);
            } else {
                d = low;
            }
            // Work is recomputed at the final distance so the returned energies match the returned
            // move.
            work = work(field, fallingKg, risingKg, d);
            // Effective acceleration after the speed cut, kept positive.
            a = Math.abs(v - speed) / DT;
        }

        double motion = 0.5 * mass * v * v - initial;
        double brake = work.net() - motion;
        // Lower the speed by a few ulps to absorb rounding that leaves brake negative.
        int margin = 0;
        // At most 8 steps down, each one ulp; a larger shortfall throws below.
        while (brake < 0.0 && v > 0.0 && margin < 8) {
            v = Math.nextDown(v);
            motion = 0.5 * mass * v * v - initial;
            brake = work.net() - motion;
            margin++;
        }
        if (brake < 0.0) {
            throw new ArithmeticException("water-balance move exceeded its gravitational energy");
        }
        boolean arrived = gone + d >= run - 1e-9 && v == 0.0;
        // Stalled only when the side started at rest and did not move.
        boolean stalled = !arrived && v == 0.0 && d == 0.0 && speed == 0.0;
        return new Move(v, d, work.gravity(), work.friction(), brake, motion,
                a, arrived, stalled, work.fallingPotential(), work.risingPotential());
    }

    private record Work(double gravity, double friction,
                        double fallingPotential, double risingPotential) {
        double net() { return gravity - friction; }
    }

    private static Work work(Field field, double fallingKg, double risingKg, double distance) {
        // Guards the division by distance in the friction term.
        if (distance == 0.0) {
            return new Work(0.0, 0.0, 0.0, 0.0);
        }
        double fallingPotential = field.fallingPotential().applyAsDouble(distance);
        double risingPotential = field.risingPotential().applyAsDouble(distance);
        double gravity = -fallingKg * fallingPotential - risingKg * risingPotential;
        // Each side's friction uses its mean force per kg over the distance, |potential| /
        // distance, times the distance.
        double friction = LiftPhysics.friction(fallingKg, Math.abs(fallingPotential) / distance)
                * distance + LiftPhysics.friction(risingKg, Math.abs(risingPotential) / distance)
                * distance;
        if (!Double.isFinite(gravity) || !Double.isFinite(friction)) {
            throw new ArithmeticException("finite water-balance potential work required");
        }
        return new Work(gravity, friction, fallingPotential, risingPotential);
    }
}
