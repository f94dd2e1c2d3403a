// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeBookCategory
package net.minecraft.world.item.crafting;

/** A tab of the recipe book. */
public final class RecipeBookCategory {
}
