// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the vanilla enchantments; the stand-in registers each with its highest level. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> LOOTING = register("looting", 3);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5);
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4);

    private Enchantments() {
    }

    /**
     * In Minecraft this makes only the key, and enchantments load from data into a dynamic
     * registry, not a built-in one.
     */
    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.forKey(Registries.ENCHANTMENT), id,
                new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }
}
