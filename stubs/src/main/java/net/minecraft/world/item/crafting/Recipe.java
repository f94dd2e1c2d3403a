// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe: whether an input matches, and what it makes. */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeType<? extends Recipe<T>> getType();

    /** How the recipe is read and sent; a recipe made only in code has none. */
    default RecipeSerializer<? extends Recipe<T>> getSerializer() {
        // Null by default here; Minecraft's Recipe leaves this abstract.
        return null;
    }

    /** How the recipe book lays the recipe into a grid. */
    default PlacementInfo placementInfo() {
        // Also abstract in Minecraft.
        return PlacementInfo.NOT_PLACEABLE;
    }

    /** The recipe-book tab the recipe shows under. */
    default RecipeBookCategory recipeBookCategory() {
        // Likewise abstract in Minecraft.
        return RecipeBookCategories.CRAFTING_MISC;
    }


    /** Whether unlocking the recipe shows a toast. */
    default boolean showNotification() {
        return true;
    }

    /** The recipe-book group the recipe shares with similar ones; empty for none. */
    default String group() {
        return "";
    }

    /** Whether the recipe is made in code, not from data, so the recipe book skips it. */
    default boolean isSpecial() {
        return false;
    }
}
