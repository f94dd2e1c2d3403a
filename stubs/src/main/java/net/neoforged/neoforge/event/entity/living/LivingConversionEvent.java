// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingConversionEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Fired when one living entity becomes another, as a zombie villager cured. */
public abstract class LivingConversionEvent extends LivingEvent {
    protected LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    /** Before the conversion: cancelled, the entity stays as it is and tries again after the timer set. */
    public static class Pre extends LivingConversionEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final net.minecraft.world.entity.EntityType<? extends LivingEntity> outcome;
        private final java.util.function.IntConsumer timer;

        public Pre(LivingEntity entity, net.minecraft.world.entity.EntityType<? extends LivingEntity> outcome,
                java.util.function.IntConsumer timer) {
            super(entity);
            this.outcome = outcome;
            this.timer = timer;
        }

        public net.minecraft.world.entity.EntityType<? extends LivingEntity> getOutcome() { return outcome; }

        public void setConversionTimer(int ticks) { timer.accept(ticks); }
    }

    /** After the conversion: the entity that was, and what it became. */
    public static class Post extends LivingConversionEvent {
        private final LivingEntity outcome;

        public Post(LivingEntity entity, LivingEntity outcome) {
            super(entity);
            this.outcome = outcome;
        }

        public LivingEntity getOutcome() { return outcome; }
    }
}
