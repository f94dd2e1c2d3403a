/*
 * Keeps an energy ledger in joules for a water-balance lift, with one set of terms for the current
 * trip and a running set across all trips. Each simulation step feeds a BalancePhysics.Move into
 * add or addPhysical, and the same amounts go into both sets. startTrip clears only the trip set,
 * and endTrip only counts the trip. save and load persist both sets through the level's value
 * storage.
 */
package com.melnevex.tech.travel.waterlift;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Physical energy split (joules) for the current trip and all trips. */
public final class BalanceLedger {
    /**
     * Current-trip terms: startTrip clears them, and each add or addPhysical call grows them.
     */
    private double water;
    private double raised;
    private double friction;
    private double brake;
    /**
     * Kinetic term for the trip only, with no running total, because over a whole trip that starts
     * and ends at rest it adds up to roughly zero.
     */
    private double motion;
    private double totalWater;
    private double totalRaised;
    private double totalFriction;
    private double totalBrake;
    private int trips;

    /**
     * Call this before the first step of each trip, since the totals and the trip count are left
     * untouched.
     */
    public void startTrip() { motion = brake = friction = raised = water = 0.0; }
    /**
     * Trip terms are kept until the next startTrip, so the last trip's split can still be read and
     * synced.
     */
    public void endTrip() { trips++; }

    public void add(BalancePhysics.Move step, double currentNeed, double fallingDry,
                    double risingDry) {
        // Uniform-gravity form: for example, a need of 100 kg over a 0.5 m step gives 100 × 9.81 ×
        // 0.5 = 490.5 J.
        double instantWater = currentNeed * BalancePhysics.G * step.distance();
        double instantRaised =
                (risingDry - fallingDry) * BalancePhysics.G * step.distance();
        water += instantWater;
        raised += instantRaised;
        friction += step.frictionJ();
        brake += step.brakeJ();
        motion += step.motionJ();
        totalWater += instantWater;
        totalRaised += instantRaised;
        totalFriction += step.frictionJ();
        totalBrake += step.brakeJ();
    }

    /** Trip energy from the move's per-kg potentials: water uses the falling
     *  side's potential, dry work uses each moving side's own potential. Motion
     *  is kept as a separate kinetic term. */
    public void addPhysical(BalancePhysics.Move step, double fallingWater,
                            double fallingDry, double risingDry) {
        // With a Move built by the short constructor, the falling potential is -G × distance, so
        // 100 kg over 0.5 m gives -100 × -4.905 = 490.5 J.
        double instantWater = -fallingWater * step.fallingPotentialJPerKg();
        double instantRaised = fallingDry * step.fallingPotentialJPerKg()
                + risingDry * step.risingPotentialJPerKg();
        water += instantWater;
        raised += instantRaised;
        friction += step.frictionJ();
        brake += step.brakeJ();
        motion += step.motionJ();
        totalWater += instantWater;
        totalRaised += instantRaised;
        totalFriction += step.frictionJ();
        totalBrake += step.brakeJ();
    }

    public double waterJ() { return water; }
    public double raisedJ() { return raised; }
    public double frictionJ() { return friction; }
    public double brakeJ() { return brake; }
    public double motionJ() { return motion; }
    public double totalWaterJ() { return totalWater; }
    public double totalRaisedJ() { return totalRaised; }
    public double totalFrictionJ() { return totalFriction; }
    public double totalBrakeJ() { return totalBrake; }
    public int trips() { return trips; }
    /**
     * This covers the current trip only. Zero means all water energy went to lifting, friction,
     * the brake or motion; a positive value is energy left unaccounted.
     */
    public double imbalance() { return water - raised - friction - brake - motion; }

    public void save(ValueOutput out) {
        out.putDouble("water_j", totalWater);
        out.putDouble("raised_j", totalRaised);
        out.putDouble("friction_j", totalFriction);
        out.putDouble("brake_j", totalBrake);
        out.putInt("trips", trips);
        out.putDouble("trip_water_j", water);
        out.putDouble("trip_raised_j", raised);
        out.putDouble("trip_friction_j", friction);
        out.putDouble("trip_brake_j", brake);
        out.putDouble("trip_motion_j", motion);
    }

    /**
     * Any key that is not stored reads as zero, so a fresh or older save starts with an empty
     * ledger.
     */
    public void load(ValueInput in) {
        totalWater = in.getDoubleOr("water_j", 0.0);
        totalRaised = in.getDoubleOr("raised_j", 0.0);
        totalFriction = in.getDoubleOr("friction_j", 0.0);
        totalBrake = in.getDoubleOr("brake_j", 0.0);
        trips = in.getIntOr("trips", 0);
        water = in.getDoubleOr("trip_water_j", 0.0);
        raised = in.getDoubleOr("trip_raised_j", 0.0);
        friction = in.getDoubleOr("trip_friction_j", 0.0);
        brake = in.getDoubleOr("trip_brake_j", 0.0);
        motion = in.getDoubleOr("trip_motion_j", 0.0);
    }
}
