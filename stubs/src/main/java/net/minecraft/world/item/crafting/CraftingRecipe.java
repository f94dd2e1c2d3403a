// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A recipe made in a crafting grid. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    /** A recipe with its own logic rather than a fixed pattern; it is not in the recipe book. */
    default boolean isSpecial() {
        return false;
    }

    /** What stays in the grid after crafting: by default what each used item leaves behind. */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> left = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            ItemStack used = input.getItem(i);
            if (!used.isEmpty()) left.set(i, used.getItem().getCraftingRemainder(used));
        }
        return left;
    }

    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }
}
