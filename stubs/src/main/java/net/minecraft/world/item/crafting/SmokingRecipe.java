// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmokingRecipe
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** A smoking recipe. */
public class SmokingRecipe extends AbstractCookingRecipe {
    /**
     * Takes a bare predicate where the game takes an Ingredient.
     */
    public SmokingRecipe(Predicate<ItemStack> input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeType<SmokingRecipe> getType() {
        return RecipeType.SMOKING;
    }
}
