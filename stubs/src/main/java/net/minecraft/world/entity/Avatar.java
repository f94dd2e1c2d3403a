// Stand-in for Minecraft's net.minecraft.world.entity.Avatar
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A humanoid body shown with a player skin: players and mannequins. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** The body's size in a pose, before scale. */
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return getDimensions(pose);
    }
}
