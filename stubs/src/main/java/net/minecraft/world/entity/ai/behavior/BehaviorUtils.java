// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BehaviorUtils
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Helpers for choosing where mobs go. */
public final class BehaviorUtils {
    private BehaviorUtils() {
    }

    /** A random water block within reach of a swimming mob, or null. */
    public static @Nullable Vec3 getRandomSwimmablePos(PathfinderMob mob, int horizontal, int vertical) {
        for (int i = 0; i < 10; i++) {
            BlockPos at = mob.blockPosition().offset(mob.getRandom().nextInt(2 * horizontal + 1) - horizontal,
                    mob.getRandom().nextInt(2 * vertical + 1) - vertical,
                    mob.getRandom().nextInt(2 * horizontal + 1) - horizontal);
            if (mob.level().getBlockState(at).is(Blocks.WATER)) return Vec3.atBottomCenterOf(at);
        }
        return null;
    }
}
