// Stand-in for Minecraft's net.minecraft.world.item.component.Consumables
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemUseAnimation;

/** The usual ways of eating and drinking. */
public final class Consumables {
    public static final Consumable DEFAULT_FOOD = defaultFood().build();
    public static final Consumable DEFAULT_DRINK = defaultDrink().build();

    private Consumables() {
    }

    /**
     * Neither builder sets a sound here, unlike Minecraft's eat and drink sounds.
     */
    public static Consumable.Builder defaultFood() {
        return Consumable.builder().consumeSeconds(1.6F).animation(ItemUseAnimation.EAT).hasConsumeParticles(true);
    }

    public static Consumable.Builder defaultDrink() {
        return Consumable.builder().consumeSeconds(1.6F).animation(ItemUseAnimation.DRINK).hasConsumeParticles(false);
    }
}
