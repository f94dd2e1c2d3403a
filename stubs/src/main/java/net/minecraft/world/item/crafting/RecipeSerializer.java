// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How a recipe type is read from data packs and sent to clients. */
public record RecipeSerializer<T extends Recipe<?>>(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
    /** The furnace's recipes, read as {@code minecraft:smelting}. */
    public static final RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.forKey(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER),
            net.minecraft.resources.Identifier.withDefaultNamespace("smelting"),
            new RecipeSerializer<>(SmeltingRecipe.CODEC, SmeltingRecipe.STREAM_CODEC));
    /** The crafting grid's recipes of ingredients in any place, read as {@code minecraft:crafting_shapeless}. */
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.forKey(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER),
            net.minecraft.resources.Identifier.withDefaultNamespace("crafting_shapeless"),
            new RecipeSerializer<>(ShapelessRecipe.CODEC, ShapelessRecipe.STREAM_CODEC));
}
