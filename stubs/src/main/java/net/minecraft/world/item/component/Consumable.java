// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/** How an item is eaten or drunk: how long, how it looks, and what it does. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles,
                         List<ConsumeEffect> onConsumeEffects) {

    public static Builder builder() {
        return new Builder();
    }

    /** Ticks of use before it is consumed. */
    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }

    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private boolean hasConsumeParticles = true;
        private final List<ConsumeEffect> onConsumeEffects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder hasConsumeParticles(boolean particles) {
            this.hasConsumeParticles = particles;
            return this;
        }

        /** The sound played while it is used; the stand-in does not play it. */
        public Builder sound(net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound) {
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            this.onConsumeEffects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, hasConsumeParticles, List.copyOf(onConsumeEffects));
        }
    }
}
