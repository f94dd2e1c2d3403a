// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The vanilla potions. */
public final class Potions {
    /**
     * Only two potions exist in this stub; Minecraft's class registers every vanilla potion.
     */
    public static final Holder<Potion> WATER = register("water", new Potion("water"));
    public static final Holder<Potion> SWIFTNESS = register("swiftness",
            new Potion("swiftness", new MobEffectInstance(MobEffects.SPEED, 3600)));

    private Potions() {
    }

    private static Holder<Potion> register(String name, Potion potion) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name), potion);
    }
}
