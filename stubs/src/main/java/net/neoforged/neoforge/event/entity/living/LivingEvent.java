// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

public abstract class LivingEvent extends EntityEvent {
    protected LivingEvent(LivingEntity entity) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }

    /** Fired when a living entity jumps. */
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }
    }

    /** How well others can see this entity: listeners scale the modifier. */
    public static class LivingVisibilityEvent extends LivingEvent {
        private double visibilityModifier;

        /**
         * lookingEntity is ignored here; NeoForge keeps it for getLookingEntity.
         */
        public LivingVisibilityEvent(LivingEntity entity, net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity lookingEntity,
                                     double originalMultiplier) {
            super(entity);
            this.visibilityModifier = originalMultiplier;
        }

        public void modifyVisibility(double mod) { visibilityModifier *= mod; }
        public double getVisibilityModifier() { return visibilityModifier; }
    }
}
