// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDamageEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Fired as damage is applied to an entity. */
public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    /** Before health is taken: the amount may still change. */
    public static class Pre extends LivingDamageEvent {
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.newDamage = damage;
        }

        public float getNewDamage() { return newDamage; }

        public void setNewDamage(float damage) { this.newDamage = damage; }
    }

    /** After health was taken: how much was actually dealt. */
    public static class Post extends LivingDamageEvent {
        private final float newDamage;

        public Post(LivingEntity entity, DamageSource source, float newDamage) {
            super(entity, source);
            this.newDamage = newDamage;
        }

        /** The damage that reached the entity's health. */
        public float getInflictedDamage() { return newDamage; }

        /** The damage taken off health, after absorption. */
        public float getHealthDamage() { return newDamage; }
    }
}
