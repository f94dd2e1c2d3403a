// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A mob that is peaceful until provoked, then holds a grudge for a while. */
public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setTimeToRemainAngry(long ticks);

    @Nullable EntityReference<LivingEntity> getPersistentAngerTarget();

    /** Starts the grudge timer afresh. */
    void startPersistentAngerTimer();

    boolean isAngryAt(LivingEntity entity, Level level);

    void stopBeingAngry();
}
