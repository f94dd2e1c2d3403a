package com.melnevex.adventure.creature.goal;

import com.melnevex.adventure.creature.DepthBand;
import com.melnevex.adventure.creature.SpawnConditions;
import com.melnevex.adventure.creature.WaterDepth;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jspecify.annotations.Nullable;

/**
 * Steers a fish towards its {@link DepthBand}: measures the water depth at the fish, asks the band
 * how far to move, and paths to a water block that far below.
 */
public class KeepDepthGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private int nextCheck;
    private @Nullable BlockPos target;

    public KeepDepthGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // nextCheck starts at zero, so the first call measures at once; later calls wait the 20 to
        // 39 tick delay set below.
        if (--nextCheck > 0 || !mob.isInWater()) {
            return false;
        }
        nextCheck = reducedTickDelay(20 + mob.getRandom().nextInt(20));

        var band = SpawnConditions.band(mob.getType());
        if (band == null) {
            return false;
        }
        // Measuring 12 below the band's floor is enough to tell whether the fish is under it,
        // without scanning the whole column.
        var depth = WaterDepth.at(mob.level(), mob.blockPosition(), band.max() + 12);
        // A depth of 0 gives leg 0, so no target is picked; nextLeg is never asked about it.
        var leg = depth == 0 ? 0 : band.nextLeg(depth);
        // A positive leg looks below the fish, a negative one above it, since below takes a signed
        // distance.
        target = leg == 0 ? null : water(mob.blockPosition().below(leg));
        return target != null;
    }

    /** Tries a few random water spots around {@code aim}, falling back to {@code aim} itself. */
    private @Nullable BlockPos water(BlockPos aim) {
        for (var i = 0; i < 4; i++) {
            // Offsets run from -4 to 4 on both horizontal axes, at the depth of aim.
            var pos = aim.offset(mob.getRandom().nextInt(9) - 4, 0, mob.getRandom().nextInt(9) - 4);
            if (mob.level().getFluidState(pos).is(FluidTags.WATER)) {
                return pos;
            }
        }
        return mob.level().getFluidState(aim).is(FluidTags.WATER) ? aim : null;
    }

    @Override
    public void start() {
        if (target != null) {
            // Half a block is added so the fish heads for the centre of the block, not its corner.
            mob.getNavigation().moveTo(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, speedModifier);
        }
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void stop() {
        target = null;
    }
}
