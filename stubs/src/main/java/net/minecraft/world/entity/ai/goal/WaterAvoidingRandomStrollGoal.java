// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A stroll that keeps out of water unless the mob is already in it. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 0.001F);
    }

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier, float probability) {
        // probability is ignored; Minecraft uses it, and being in water, to seek land positions
        // instead.
        super(mob, speedModifier);
    }

    @Override
    protected @Nullable Vec3 getPosition() {
        for (int i = 0; i < 5; i++) {
            Vec3 pos = super.getPosition();
            if (pos == null) return null;
            if (mob.isInWater() || !mob.level().getBlockState(net.minecraft.core.BlockPos.containing(pos))
                    .is(net.minecraft.world.level.block.Blocks.WATER)) return pos;
        }
        return null;
    }
}
