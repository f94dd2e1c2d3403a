// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that walks where its goals send it. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
