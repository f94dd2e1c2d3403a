// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.Skeleton
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A skeleton. */
public class Skeleton extends Monster {
    /**
     * Minecraft's skeleton is an AbstractSkeleton; here it extends Monster directly.
     */
    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
    }
}
