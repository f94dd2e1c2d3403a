// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.BreathAirGoal
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

/** A mob low on air swims straight up for it. */
public class BreathAirGoal extends Goal {
    private final PathfinderMob mob;

    public BreathAirGoal(PathfinderMob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return mob.getAirSupply() < 140;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public void tick() {
        // Always heads straight up; Minecraft's goal searches nearby for an air block to reach.
        mob.getNavigation().moveTo(mob.getX(), mob.getY() + 8.0, mob.getZ(), 1.0);
    }
}
