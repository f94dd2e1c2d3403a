// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Random places for a mob to go: standing room within a horizontal and vertical reach. */
public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    public static @Nullable Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        for (int i = 0; i < 10; i++) {
            BlockPos at = mob.blockPosition().offset(mob.getRandom().nextInt(2 * horizontal + 1) - horizontal,
                    mob.getRandom().nextInt(2 * vertical + 1) - vertical,
                    mob.getRandom().nextInt(2 * horizontal + 1) - horizontal);
            // Takes the first fit; Minecraft scores its ten tries by the mob's walk-target value,
            // keeps the best, and checks path cost and home limits.
            if (standable(mob, at)) return Vec3.atBottomCenterOf(at);
        }
        return null;
    }

    /** A random place on the side away from {@code from}. */
    public static @Nullable Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 from) {
        Vec3 away = mob.position().subtract(from);
        for (int i = 0; i < 10; i++) {
            Vec3 pos = getPos(mob, horizontal, vertical);
            if (pos != null && pos.subtract(mob.position()).dot(away) > 0) return pos;
        }
        return null;
    }


    static boolean standable(PathfinderMob mob, BlockPos at) {
        return mob.level().getBlockState(at).isAir() && mob.level().getBlockState(at.above()).isAir()
                && !mob.level().getBlockState(at.below()).isAir();
    }
}
