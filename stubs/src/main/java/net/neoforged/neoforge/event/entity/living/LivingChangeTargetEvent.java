// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** Fired when a living entity is about to change its target; cancelling keeps the old one. */
public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private @Nullable LivingEntity newTarget;

    /**
     * The target type and original target are not kept, unlike NeoForge's getTargetType and
     * getOriginalAboutToBeSetTarget.
     */
    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity target, ILivingTargetType targetType) {
        super(entity);
        this.newTarget = target;
    }

    public @Nullable LivingEntity getNewAboutToBeSetTarget() { return newTarget; }

    public void setNewAboutToBeSetTarget(@Nullable LivingEntity target) { this.newTarget = target; }



    /** What kind of targeting changed. */
    public interface ILivingTargetType {
    }

    /** The kinds NeoForge fires for. */
    public enum LivingTargetType implements ILivingTargetType {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }
}
