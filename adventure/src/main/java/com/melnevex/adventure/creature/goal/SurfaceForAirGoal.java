package com.melnevex.adventure.creature.goal;

import com.melnevex.adventure.creature.WaterDepth;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreathAirGoal;

/**
 * {@link net.minecraft.world.entity.ai.goal.BreathAirGoal} that heads for air early enough for the
 * fish to reach the surface from its current depth at the speed it can climb.
 */
public class SurfaceForAirGoal extends BreathAirGoal {

    /** The lowest air supply at which the fish surfaces, whatever its depth. */
    public static final int VANILLA = 140;

    // How far down the water depth is measured at most.
    private static final int MAX_DEPTH = 1600;

    private final PathfinderMob mob;
    private int depth;
    private int nextMeasure;

    public SurfaceForAirGoal(PathfinderMob mob) {
        super(mob);
        this.mob = mob;
    }

    /** Estimated upward speed, in blocks per tick, for a given movement speed. */
    public static double climbSpeed(double swimSpeed) {
        // Example: speed 0.5 gives 0.18 * 0.5 * 0.5 + 0.045 = 0.09 blocks per tick; above 1 the
        // growth is only linear.
        return 0.18 * swimSpeed * Math.min(swimSpeed, 1) + 0.045;
    }

    /**
     * The air supply at which a fish at {@code depth}, climbing at {@code blocksPerTick}, has to
     * start surfacing, with half again as much as the climb takes and never less than {@link #VANILLA}.
     */
    public static int airNeeded(int depth, double blocksPerTick) {
        // The 0.02 floor keeps a slow or zero speed from dividing by zero. Example: depth 30 at
        // 0.09 gives ceil(30 / 0.09 * 1.5) = 500.
        return Math.max(VANILLA, (int) Math.ceil(depth / Math.max(0.02, blocksPerTick) * 1.5));
    }

    @Override
    public boolean canUse() {
        // This scans straight down and the goal can be asked about every tick, so not every tick.
        if (--nextMeasure <= 0) {
            nextMeasure = 20;
            // Depth is taken as 0 out of water, so the threshold falls back to VANILLA.
            depth = mob.isUnderWater() ? WaterDepth.at(mob.level(), mob.blockPosition(), MAX_DEPTH) : 0;
        }
        var climb = climbSpeed(mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // Air is compared every call, but depth is refreshed only every 20 calls.
        return mob.getAirSupply() < airNeeded(depth, climb);
    }
}
