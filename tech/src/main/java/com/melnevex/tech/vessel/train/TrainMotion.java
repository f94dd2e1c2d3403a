/*
 * Moves a train along rails by treating its two bogies as track cursors: the bogie in the
 * direction of travel advances first and the other follows by the same distance, which keeps their
 * spacing. Each tick, `tick` updates the throttle from the controls and then takes one of two
 * paths. Under planet or air conditions it computes per-kilogram forces and bisects the step
 * against an energy budget in `physicalTick`. Otherwise it integrates plain forces. Both paths
 * finish by turning the cursor positions into a deck pose, and `save`/`load` persist the cursors,
 * speed, throttle and load-space bogie points.
 */
package com.melnevex.tech.vessel.train;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.tech.vessel.VesselControls;
import com.melnevex.tech.vessel.VesselEntity;
import com.melnevex.tech.vessel.VesselMotion;
import com.melnevex.tech.vessel.VesselPose;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * Train locomotion as two bogie cursors moving along the rail, the leading one first and the
 * trailing one following it. Throttle becomes tractive force; on planets or in air pockets the
 * step is checked against the available energy, using `potentialDifference(fromY, toY)` where a
 * planet surface exists and a fixed `32·ΔY` model otherwise.
 */
public final class TrainMotion implements VesselMotion {

    /**
     * Adhesion coefficient: on shallow grades the tractive push is capped at GRIP times weight, so
     * with a mass of 1000 and g = 10 the cap is 3000.
     */
    static final double GRIP = 0.30;
    /**
     * Rolling resistance as a fraction of weight, applied whenever the train moves.
     */
    static final double ROLLING = 0.002;
    /**
     * Air density used in the physical path when no local air state is found at the deck.
     */
    static final double AIR_KG_M3 = 1.2;
    /**
     * Braking adds this fraction of weight to the resistance while jump is held.
     */
    static final double BRAKE_G = 0.35;

    /**
     * Clamp on signed speed in both directions, so one tick moves at most 40 × 0.05 = 2 along the
     * track.
     */
    public static final double TOP_SPEED = 40.0;

    /** How far the deck sits above the track point of a bogie. */
    static final double BOGIE_UP = 0.9375;

    /** Each bogie's own position along the track. */
    private final TrackPath.Cursor front;
    private final TrackPath.Cursor rear;

    /** Each bogie's load-space position, persisted with the motion. */
    private final Vec3 frontLocal;
    private final Vec3 rearLocal;

    /**
     * Signed; positive moves front-first, negative moves rear-first.
     */
    private double speed;
    /**
     * Kept in [-1, 1]; each tick with forward held adds 0.02, so full throttle from rest takes 50
     * ticks.
     */
    private double throttle;
    /**
     * True only when the latest tick ended because a bogie ran out of track; reset at the start of
     * each moving tick.
     */
    private boolean stopped;

    private TrainMotion(TrackPath.Cursor front, TrackPath.Cursor rear,
                        Vec3 frontLocal,
                        Vec3 rearLocal) {
        this.front = front;
        this.rear = rear;
        this.frontLocal = frontLocal;
        this.rearLocal = rearLocal;
    }

    /** Build from the two bogie blocks at their load-space positions, walking towards `forward`.
     *  Null when either is off the rail. */
    public static @Nullable TrainMotion on(Level level, BlockPos frontWorld, BlockPos rearWorld,
                                           BlockPos frontLocal, BlockPos rearLocal, Direction forward) {
        // Each cursor is placed on the block under the bogie block, and both start heading
        // `forward`.
        TrackPath.Cursor f = TrackPath.Cursor.on(level, frontWorld.below(), forward);
        TrackPath.Cursor r = TrackPath.Cursor.on(level, rearWorld.below(), forward);
        if (f == null || r == null) return null;
        // atBottomCenterOf adds 0.5 on x and z, so a bogie at block (0,0,4) sits at (0.5,0,4.5);
        // with the rear at (0,0,0) the pivot is (0.5,0,2.5).
        return new TrainMotion(f, r, Vec3.atBottomCenterOf(frontLocal),
                Vec3.atBottomCenterOf(rearLocal));
    }

    /** The load-space point the deck turns about — the midpoint of the two bogies. */
    public Vec3 pivot() {
        return frontLocal.add(rearLocal).scale(0.5);
    }

    public double speed() { return speed; }
    public double throttle() { return throttle; }

    @Override
    public VesselPose tick(VesselEntity car, VesselControls controls) {
        Level level = car.level();
        double dt = 0.05;

        // Holding both keys would add and remove 0.02 and leave the throttle unchanged; the next
        // line zeroes it instead.
        throttle = Math.clamp(throttle + (controls.forward() ? 0.02 : 0.0) - (controls.back() ? 0.02 : 0.0),
                -1.0, 1.0);
        if (controls.forward() && controls.back()) throttle = 0.0;

        double mass = Math.max(100, car.massKg());
        double g = car.gravity();
        Vec3 pf = front.point(level);
        Vec3 pr = rear.point(level);
        Vec3 along = pf.subtract(pr);
        double len = along.length();
        // Sine of the grade from the bogie-to-bogie chord; a degenerate chord counts as level.
        double sin = len < 1e-6 ? 0.0 : along.y / len;
        // Above a sine of 0.05 (about a 2.9° grade) the adhesion cap is lifted, in this path and
        // in physicalForces.
        boolean rack = Math.abs(sin) > 0.05;

        double deckY = (pf.y + pr.y) * 0.5 + BOGIE_UP;
        var air = PlanetState.of(level,
                (pf.x + pr.x) * 0.5, deckY, (pf.z + pr.z) * 0.5);
        // The energy-checked path runs for no-gravity cars, on any level with a planet surface,
        // and inside air pockets; the rest of the method handles every other case.
        if (car.isNoGravity() || PlanetFacts.surfaceOf(level) != null || air != null) {
            // Gravity per kg: zero without gravity, the car's own gravity in an air pocket with no
            // surface, otherwise the planet's vertical force at deck height.
            double slope = car.isNoGravity() ? 0.0 : (PlanetFacts.surfaceOf(level) == null
                    ? g : PlanetFacts.verticalForcePerKg(level, deckY));
            return physicalTick(car, level, deckY, physicalForces(
                    slope, sin, car.drawPower(Math.abs(throttle)) / mass, throttle, speed,
                    car.frontalAreaM2() / mass, air == null ? AIR_KG_M3 : air.densityKgM3(),
                    controls.jump()));
        }

        double force = -mass * g * sin;
        double power = car.drawPower(Math.abs(throttle));
        if (power > 0 && throttle != 0) {
            // Power over speed gives force, with speed floored at 0.5 so the push stays finite
            // from rest; for example 20000 / 0.5 = 40000 before the grip cap.
            double push = power / Math.max(Math.abs(speed), 0.5);
            // On shallow grades the push is limited by wheel adhesion; steep (rack) sections are not.
            if (!rack) push = Math.min(push, GRIP * mass * g);
            force += Math.signum(throttle) * push;
        }

        double resist = ROLLING * mass * g + 0.5 * 1.2 * car.frontalAreaM2() * speed * speed;
        if (controls.jump()) resist += BRAKE_G * mass * g;

        double v = speed + force / mass * dt;
        double slow = resist / mass * dt;
        // Resistance can slow the train to zero but never reverse it: v = 0.03 with slow = 0.05
        // gives 0, not -0.02.
        v = Math.abs(v) <= slow ? 0.0 : v - Math.signum(v) * slow;
        speed = Math.clamp(v, -TOP_SPEED, TOP_SPEED);

        double ds = speed * dt;
        stopped = false;
        if (ds != 0) {
            // The leading cursor is the one in the direction of travel, so reversing makes the
            // rear bogie lead.
            TrackPath.Cursor lead = ds > 0 ? front : rear;
            TrackPath.Cursor tail = ds > 0 ? rear : front;
            double moved = lead.advance(level, ds);
            // The follower is asked to cover exactly what the leader managed, which keeps the
            // bogie spacing.
            double followed = tail.advance(level, moved);

            // If the follower could not keep up, pull the leader back by the difference.
            if (Math.abs(followed) < Math.abs(moved) - 1e-6) {
                lead.advance(level, followed - moved);
            }
            // Moving less than requested means a bogie reached the end of the track.
            if (Math.abs(moved) < Math.abs(ds) - 1e-6 || Math.abs(followed) < Math.abs(moved) - 1e-6) {
                speed = 0;
                stopped = true;
            }
        }
        return pose(level);
    }

    /** Per-step terms per kilogram of train. */
    record Forces(double grade, double drive, double resistance, double power) {}

    /**
     * Mirrors the force terms of tick but divided by mass, with gravity passed in and air density
     * chosen by the caller.
     */
    static Forces physicalForces(double gravity, double sin, double powerPerKg, double throttle,
                                 double speed, double frontalAreaPerKg,
                                 double density, boolean brake) {
        double drive = 0;
        if (powerPerKg > 0 && throttle != 0) {
            double push = powerPerKg / Math.max(Math.abs(speed), 0.5);
            if (Math.abs(sin) <= 0.05) push = Math.min(push, GRIP * gravity);
            drive = Math.signum(throttle) * push;
        }
        double resistance = ROLLING * gravity + 0.5 * density * frontalAreaPerKg * speed * speed;
        if (brake) resistance += BRAKE_G * gravity;
        return new Forces(-gravity * sin, drive, resistance, Math.max(0, powerPerKg));
    }

    /**
     * One 0.05 step of the same integration tick uses: grade and drive accelerate, then resistance
     * is taken off toward zero.
     */
    static double proposedSpeed(double speed, Forces forces) {
        double v = speed + (forces.grade + forces.drive) * 0.05;
        double slow = forces.resistance * 0.05;
        v = Math.abs(v) <= slow ? 0.0 : v - Math.signum(v) * slow;
        return Math.clamp(v, -TOP_SPEED, TOP_SPEED);
    }

    /** Kinetic energy left after travelling an exact distance. Drive work is limited by the power
     *  available in one step. */
    static double kineticBudget(double speed, double distance, double potentialDifference, Forces forces) {
        // Drive work is the lesser of force times distance and one step of power; for example
        // drive 1 over 0.5 with power 40 gives min(0.5, 2) = 0.5.
        double driveWork = Math.min(forces.drive * distance, forces.power * 0.05);
        return 0.5 * speed * speed + driveWork
                - potentialDifference - forces.resistance * Math.abs(distance);
    }

    /** The nearest achievable speed to `proposed` that this step's energy can support. */
    static double affordableSpeed(double oldSpeed, double proposed, double distance,
                                  double potentialDifference, Forces forces) {
        double energy = kineticBudget(oldSpeed, distance, potentialDifference, forces);
        // Speed is the root of twice the energy, capped at the proposal and carrying its sign;
        // proposed 10.2 with energy 50.49 gives sqrt(100.98) ≈ 10.05.
        return Math.copySign(Math.min(Math.abs(proposed), Math.sqrt(2.0 * Math.max(0, energy))), proposed);
    }

    private VesselPose physicalTick(VesselEntity car, Level level, double fromY, Forces forces) {
        double nextSpeed = proposedSpeed(speed, forces);
        double requested = nextSpeed * 0.05;
        stopped = false;
        // A zero step needs no preview; speed is zeroed and the pose is unchanged.
        if (requested == 0) {
            speed = 0;
            return pose(level);
        }

        Travel travel = preview(level, requested);
        double potential = car.isNoGravity() ? 0.0
                : potential(level, fromY, travel.height);
        // Energy is checked on the distance the preview could really travel, which may be shorter
        // than requested at a track end.
        double energy = kineticBudget(speed, travel.distance, potential, forces);
        boolean exhausted = energy < 0;
        if (exhausted) {
            // Bisect for the largest fraction of the step the energy budget still covers.
            double lo = 0, hi = 1;
            // Forty halvings narrow the fraction to about 2^-40 of the step; lo only ever holds a
            // fraction whose budget was non-negative.
            for (int i = 0; i < 40; i++) {
                double mid = lo + (hi - lo) * 0.5;
                Travel candidate = preview(level, requested * mid);
                double cost = car.isNoGravity() ? 0.0 : potential(level, fromY, candidate.height);
                if (kineticBudget(speed, candidate.distance, cost, forces) >= 0) lo = mid; else hi = mid;
            }
            travel = preview(level, requested * lo);
            potential = car.isNoGravity() ? 0.0 : potential(level, fromY, travel.height);
        }
        // The live cursors change only here, after the final preview, so the rejected previews
        // leave no trace.
        copy(travel.front, front);
        copy(travel.rear, rear);

        // A short move counts as a track end only when energy did not shorten the step; a step cut
        // short by energy zeroes speed without raising stopped.
        boolean trackEnd = Math.abs(travel.distance) < Math.abs(requested) - 1e-6 && !exhausted;
        speed = exhausted || trackEnd ? 0
                : affordableSpeed(speed, nextSpeed, travel.distance, potential, forces);
        stopped = trackEnd;
        return pose(level);
    }

    private static double potential(Level level, double fromY, double toY) {
        // Without a planet surface the cost is 32 per block of rise per kg, so climbing 0.5 costs
        // 16 and descending returns energy.
        return PlanetFacts.surfaceOf(level) == null ? 32.0 * (toY - fromY)
                : PlanetFacts.potentialDifference(level, fromY, toY);
    }

    private record Travel(TrackPath.Cursor front, TrackPath.Cursor rear, double distance, double height) {}

    /**
     * Moves copies of both cursors the same way tick moves the real ones, and returns the distance
     * both managed and the resulting deck height.
     */
    private Travel preview(Level level, double distance) {
        TrackPath.Cursor f = front.copy();
        TrackPath.Cursor r = rear.copy();
        TrackPath.Cursor lead = distance > 0 ? f : r;
        TrackPath.Cursor tail = distance > 0 ? r : f;
        double moved = lead.advance(level, distance);
        double followed = tail.advance(level, moved);
        if (Math.abs(followed) < Math.abs(moved) - 1e-6) {
            lead.advance(level, followed - moved);
            // After pulling the leader back, the reported distance is what the follower reached.
            moved = followed;
        }
        double height = (f.point(level).y + r.point(level).y) * 0.5 + BOGIE_UP;
        return new Travel(f, r, moved, height);
    }

    private static void copy(TrackPath.Cursor from, TrackPath.Cursor to) {
        // Only position, heading and progress along the block are transferred; the target cursor
        // object itself is kept.
        to.pos = from.pos;
        to.heading = from.heading;
        to.along = from.along;
    }

    public boolean stopped() { return stopped; }

    public VesselPose pose(Level level) {
        // Deck points sit BOGIE_UP above each bogie's track point, and the pose origin is their
        // midpoint.
        Vec3 pf = front.point(level).add(0, BOGIE_UP, 0);
        Vec3 pr = rear.point(level).add(0, BOGIE_UP, 0);
        Vec3 world = pf.subtract(pr);

        // Rotate the deck onto the direction of travel, yaw first and then pitch.
        Vector3d worldHorizontal = new Vector3d(world.x, 0, world.z).normalize();
        Vec3 local = frontLocal.subtract(rearLocal);
        Vector3d localHorizontal = new Vector3d(local.x, 0, local.z).normalize();
        Quaterniond yaw = new Quaterniond().rotationTo(localHorizontal, worldHorizontal);

        Vector3d rotatedLocal = yaw.transform(new Vector3d(local.x, local.y, local.z));
        Vector3d worldDirection = new Vector3d(world.x, world.y, world.z).normalize();
        // Pitch then tilts the yawed load-space axis onto the full 3D chord between the bogies.
        Quaterniond pitch = new Quaterniond().rotationTo(rotatedLocal.normalize(), worldDirection);

        // With JOML's multiplication order, the combined rotation applies yaw first and pitch
        // second.
        Quaterniond rot = pitch.mul(yaw);
        return new VesselPose(pf.add(pr).scale(0.5), rot, pivot());
    }

    @Override
    public void save(ValueOutput out) {
        // The "kind" tag labels this motion type in the saved data.
        out.putString("kind", "train");
        cursor(out.child("front"), front);
        cursor(out.child("rear"), rear);
        out.putDouble("speed", speed);
        out.putDouble("throttle", throttle);
        vec(out.child("frontLocal"), frontLocal);
        vec(out.child("rearLocal"), rearLocal);
    }

    /**
     * Returns null when either cursor record lacks a position; speed and throttle default to zero,
     * and stopped always starts false.
     */
    public static @Nullable TrainMotion load(ValueInput in) {
        TrackPath.Cursor f = cursor(in.childOrEmpty("front"));
        TrackPath.Cursor r = cursor(in.childOrEmpty("rear"));
        if (f == null || r == null) return null;
        TrainMotion m = new TrainMotion(f, r,
                vec(in.childOrEmpty("frontLocal")), vec(in.childOrEmpty("rearLocal")));
        m.speed = in.getDoubleOr("speed", 0.0);
        m.throttle = in.getDoubleOr("throttle", 0.0);
        return m;
    }

    private static void cursor(ValueOutput out, TrackPath.Cursor c) {
        // The block position is packed into one long, and the heading is stored as its 3D data
        // value.
        out.putLong("pos", c.pos.asLong());
        out.putInt("heading", c.heading.get3DDataValue());
        out.putDouble("along", c.along);
    }

    private static TrackPath.@Nullable Cursor cursor(ValueInput in) {
        // Long.MIN_VALUE marks a missing position, which makes the whole load fail.
        long pos = in.getLongOr("pos", Long.MIN_VALUE);
        if (pos == Long.MIN_VALUE) return null;
        return new TrackPath.Cursor(
                BlockPos.of(pos),
                Direction.from3DDataValue(in.getIntOr("heading", Direction.NORTH.get3DDataValue())),
                in.getDoubleOr("along", 0.0));
    }

    private static void vec(ValueOutput out,
                            Vec3 v) {
        out.putDouble("x", v.x);
        out.putDouble("y", v.y);
        out.putDouble("z", v.z);
    }

    private static Vec3 vec(ValueInput in) {
        // Missing components read as zero.
        return new Vec3(
                in.getDoubleOr("x", 0.0), in.getDoubleOr("y", 0.0), in.getDoubleOr("z", 0.0));
    }
}
