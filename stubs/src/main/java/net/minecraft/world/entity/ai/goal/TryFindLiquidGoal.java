// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TryFindLiquidGoal
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.material.Fluid;

/** A mob out of its liquid heads for the nearest block of it. */
public class TryFindLiquidGoal extends Goal {
    private final PathfinderMob mob;
    private final TagKey<Fluid> liquid;

    public TryFindLiquidGoal(PathfinderMob mob, TagKey<Fluid> liquid) {
        this.mob = mob;
        this.liquid = liquid;
    }

    @Override
    public boolean canUse() {
        return mob.onGround() && !mob.level().getFluidState(mob.blockPosition()).is(liquid);
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        BlockPos from = mob.blockPosition();
        for (BlockPos at : BlockPos.betweenClosed(from.offset(-2, -2, -2), from.offset(2, 2, 2))) {
            if (mob.level().getFluidState(at).is(liquid)) {
                mob.getMoveControl().setWantedPosition(at.getX(), at.getY(), at.getZ(), 1.0);
                return;
            }
        }
    }
}
