package com.melnevex.adventure.creature.goal;

import com.melnevex.adventure.creature.DepthBand;
import com.melnevex.adventure.creature.SpawnConditions;
import com.melnevex.adventure.creature.WaterDepth;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Wandering as usual from {@link RandomSwimmingGoal}, but kept inside the fish's {@link DepthBand}. */
public class SwimGoal extends RandomSwimmingGoal {
    private final @Nullable School school;

    public SwimGoal(PathfinderMob mob, double speedModifier, int interval, @Nullable School school) {
        super(mob, speedModifier, interval);
        this.school = school;
    }

    @Override
    public boolean canUse() {
        // Followers are steered by SchoolGoal, so wandering would pull them away from the leader.
        return (school == null || !school.following()) && super.canUse();
    }

    private static final int TRIES = 5;

    @Override
    protected @Nullable Vec3 getPosition() {
        var band = SpawnConditions.band(mob.getType());
        if (band == null) {
            return super.getPosition();
        }
        // 12 beyond the band's floor, as in KeepDepthGoal, to tell whether the fish is below it.
        var here = WaterDepth.at(mob.level(), mob.blockPosition(), band.max() + 12);
        // Outside the band, KeepDepthGoal brings the fish back; limiting wandering here could
        // strand it.
        if (!band.contains(here)) {
            // Outside the band: wander as usual.
            return super.getPosition();
        }

        for (var i = 0; i < TRIES; i++) {
            var there = super.getPosition();
            // If the base goal finds nothing, further tries are skipped.
            if (there == null) {
                return null;
            }
            // Depth at the candidate, estimated from the depth here and the change in height.
            if (band.contains(here + mob.getBlockY() - Mth.floor(there.y))) {
                return there;
            }
        }
        // No candidate stayed inside the band.
        return null;
    }
}
