// Stand-in for Minecraft's net.minecraft.world.item.crafting.BlastingRecipe
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** A blast-furnace recipe. */
public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(Predicate<ItemStack> input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeType<BlastingRecipe> getType() {
        return RecipeType.BLASTING;
    }
}
