// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobEffectEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** Fired as effects come onto and off an entity. */
public abstract class MobEffectEvent extends LivingEvent {
    protected final @Nullable MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, @Nullable MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public @Nullable MobEffectInstance getEffectInstance() { return effectInstance; }

    /** An effect is being removed (milk, a command); cancelling keeps it. */
    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        private final Holder<MobEffect> effect;

        public Remove(LivingEntity entity, Holder<MobEffect> effect, @Nullable MobEffectInstance instance) {
            super(entity, instance);
            this.effect = effect;
        }

        public Holder<MobEffect> getEffect() { return effect; }
    }

    /** Whether an effect may be applied at all. */
    public static class Applicable extends MobEffectEvent {
        public enum Result { APPLY, DEFAULT, DO_NOT_APPLY }

        /**
         * Kept but never returned in this stub; NeoForge's Applicable gives it back with
         * getEffectSource.
         */
        private final @Nullable Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance instance, @Nullable Entity source) {
            super(entity, instance);
            this.source = source;
        }

        @Override
        public MobEffectInstance getEffectInstance() { return super.getEffectInstance(); }

        /**
         * Only DO_NOT_APPLY makes getApplicationResult false here; for DEFAULT, NeoForge also asks
         * whether the entity can take the effect.
         */
        public void setResult(Result result) { this.result = result; }

        /** Whether the effect goes on: by default, when the entity could take it. */
        public boolean getApplicationResult() { return result != Result.DO_NOT_APPLY; }
    }

    /** An effect was added (or replaced a weaker one). */
    public static class Added extends MobEffectEvent {
        private final @Nullable MobEffectInstance old;
        private final @Nullable Entity source;

        public Added(LivingEntity entity, @Nullable MobEffectInstance old, MobEffectInstance added, @Nullable Entity source) {
            super(entity, added);
            this.old = old;
            this.source = source;
        }

        @Override
        public MobEffectInstance getEffectInstance() { return super.getEffectInstance(); }

        public @Nullable MobEffectInstance getOldEffectInstance() { return old; }

        public @Nullable Entity getEffectSource() { return source; }
    }

    /** An effect ran out. */
    public static class Expired extends MobEffectEvent implements ICancellableEvent {
        public Expired(LivingEntity entity, MobEffectInstance instance) {
            super(entity, instance);
        }
    }
}
