// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** A recipe and the key it was loaded under. */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
