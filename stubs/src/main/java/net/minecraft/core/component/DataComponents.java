// Stand-in for Minecraft's net.minecraft.core.component.DataComponents
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.SuspiciousStewEffects;

/** The vanilla item data components. */
public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            DataComponentType.<Component>builder().persistent(ComponentSerialization.CODEC).build());
    /**
     * Built with no codec, so food is transient here: DataComponentPatch.CODEC leaves it out when
     * saving and fails when reading it, unlike Minecraft, which saves it.
     */
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = register("food",
            DataComponentType.<net.minecraft.world.food.FoodProperties>builder().build());
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable",
            DataComponentType.<Consumable>builder().build());
    /**
     * Transient for want of a codec, so saved patches drop potion contents, which Minecraft saves.
     */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            DataComponentType.<PotionContents>builder().build());
    public static final DataComponentType<SuspiciousStewEffects> SUSPICIOUS_STEW_EFFECTS = register("suspicious_stew_effects",
            DataComponentType.<SuspiciousStewEffects>builder().build());
    public static final DataComponentType<Integer> OMINOUS_BOTTLE_AMPLIFIER = register("ominous_bottle_amplifier",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(0, 4)).build());

    public static final DataComponentType<net.minecraft.core.Holder<BlockTransformer>> BLOCK_TRANSFORMER = register("block_transformer",
            DataComponentType.<net.minecraft.core.Holder<BlockTransformer>>builder().build());
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(1, Integer.MAX_VALUE)).build());
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            DataComponentType.<Integer>builder().persistent(Codec.intRange(0, Integer.MAX_VALUE)).build());
    /**
     * Transient for want of a codec, so saved patches drop attribute modifiers, which Minecraft
     * saves.
     */
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers",
            DataComponentType.<net.minecraft.world.item.component.ItemAttributeModifiers>builder().build());
    public static final DataComponentType<net.minecraft.world.item.component.Tool> TOOL = register("tool",
            DataComponentType.<net.minecraft.world.item.component.Tool>builder().build());

    /**
     * Transient for want of a codec, so saved patches drop custom model data, which Minecraft
     * saves.
     */
    public static final DataComponentType<net.minecraft.world.item.component.CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data",
            DataComponentType.<net.minecraft.world.item.component.CustomModelData>builder().build());
    /**
     * Transient for want of a codec, so saved patches drop the equippable data, which Minecraft
     * saves.
     */
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = register("equippable",
            DataComponentType.<net.minecraft.world.item.equipment.Equippable>builder().build());

    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = register("custom_data",
            DataComponentType.<net.minecraft.world.item.component.CustomData>builder()
                    .persistent(net.minecraft.world.item.component.CustomData.CODEC).build());
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data",
            DataComponentType.<net.minecraft.world.item.component.CustomData>builder()
                    .persistent(net.minecraft.world.item.component.CustomData.CODEC).build());

    /** Marks an item that lets its wearer glide. */
    public static final DataComponentType<net.minecraft.util.Unit> GLIDER = register("glider",
            DataComponentType.<net.minecraft.util.Unit>builder().persistent(net.minecraft.util.Unit.CODEC).build());

    /** The dye colour an item gives. */
    public static final DataComponentType<net.minecraft.world.item.DyeColor> DYE = register("dye",
            DataComponentType.<net.minecraft.world.item.DyeColor>builder().build());

    /** The items a container item carries. */
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = register("container",
            DataComponentType.<net.minecraft.world.item.component.ItemContainerContents>builder()
                    .persistent(net.minecraft.world.item.component.ItemContainerContents.CODEC).build());

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), type);
    }

    /** Extra tooltip lines. */
    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = register("lore",
            DataComponentType.<net.minecraft.world.item.component.ItemLore>builder()
                    .persistent(net.minecraft.world.item.component.ItemLore.CODEC).build());
    /** Forces the enchantment shimmer on or off. */
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            DataComponentType.<Boolean>builder().persistent(Codec.BOOL).build());
    /** Marks an item as a weapon. */
    public static final DataComponentType<net.minecraft.world.item.component.Weapon> WEAPON = register("weapon",
            DataComponentType.<net.minecraft.world.item.component.Weapon>builder().build());
    /** Marks an item as furnace fuel. */
    public static final DataComponentType<net.minecraft.world.item.component.CookingFuel> COOKING_FUEL = register("cooking_fuel",
            DataComponentType.<net.minecraft.world.item.component.CookingFuel>builder().build());

    /** Lets an item block attacks while raised. */
    public static final DataComponentType<net.minecraft.world.item.component.BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks",
            DataComponentType.<net.minecraft.world.item.component.BlocksAttacks>builder().build());

    /** The enchantments on a stack. */
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = register("enchantments",
            DataComponentType.<net.minecraft.world.item.enchantment.ItemEnchantments>builder().build());
}
