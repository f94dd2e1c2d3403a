/*
 * A lift car that carries a ballast tank. The head sets the tank size with setTank and adds or
 * drains water with setWater. sideKg() reports the car's dry weight plus the water, counting one
 * litre as one kilogram. Both values are saved and loaded, and are clamped so water never goes
 * past the tank.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.tech.travel.lift.LiftCar;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A car of a water-balance lift: a lift car with a ballast tank. The head
 * fills the car at the top with water until it outweighs the other car, and
 * empties it at the bottom. A litre of water weighs a kilogram.
 */
public class BalanceCar extends LiftCar {
    /** The tank size in litres, set by the head from its tier. */
    private int tankL;
    /** Litres of water in the tank. */
    private double water;

    public BalanceCar(EntityType<? extends BalanceCar> type, Level level) {
        super(type, level);
    }

    public int tankL() {
        return tankL;
    }

    /** Resizes the tank; water above the new size is spilled. */
    public void setTank(int litres) {
        // A negative size is treated as zero.
        tankL = Math.max(0, litres);
        // Shrinking the tank spills the extra water. For example, a tank cut to 100 L while
        // holding 150 L is left with 100 L.
        water = Math.min(water, tankL);
    }

    public double water() {
        return water;
    }

    /** Sets the ballast, kept within the tank. */
    public void setWater(double litres) {
        // Any value is clamped to between 0 and the tank size, so for a zero-size tank the water
        // is always 0.
        water = Math.clamp(litres, 0.0, tankL);
    }

    /** The car, its cargo and its riders, without the ballast. */
    public double dryKg() {
        // This is the weight LiftCar itself reports, before any ballast is added.
        return super.sideKg();
    }

    /** Everything this side of the rope weighs, ballast included. */
    @Override
    public double sideKg() {
        // The water is added in kilograms one-for-one with litres.
        return dryKg() + water;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Tank and water are saved under their own keys, next to the LiftCar data.
        out.putInt("tank_l", tankL);
        out.putDouble("water_l", water);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // The tank is read before the water, so the water is clamped against the loaded tank size.
        // A missing tank key gives 0.
        tankL = Math.max(0, in.getIntOr("tank_l", 0));
        water = Math.clamp(in.getDoubleOr("water_l", 0.0), 0.0, tankL);
    }
}
