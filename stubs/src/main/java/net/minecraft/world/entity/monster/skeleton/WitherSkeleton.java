// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.WitherSkeleton
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A wither skeleton. */
public class WitherSkeleton extends Monster {
    /**
     * Minecraft's wither skeleton is an AbstractSkeleton; here it extends Monster directly.
     */
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }
}
