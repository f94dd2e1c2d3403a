// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

/** Keeps a mob afloat: it rises while in water. */
public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return mob.isInWater() || mob.isInLava();
    }

    @Override
    public void tick() {
        // Pushes the mob upward directly; Minecraft's goal makes it jump.
        if (mob.getRandom().nextFloat() < 0.8F) mob.push(0.0, 0.04, 0.0);
    }
}
