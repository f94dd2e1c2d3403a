// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

/** A smelting recipe. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Predicate<ItemStack> input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }
}
