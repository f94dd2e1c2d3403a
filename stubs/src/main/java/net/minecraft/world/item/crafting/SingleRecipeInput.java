// Stand-in for Minecraft's net.minecraft.world.item.crafting.SingleRecipeInput
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** One item as a recipe input, as a furnace or stonecutter holds. */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        if (index != 0) throw new IllegalArgumentException("No item for index " + index);
        return item;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return item.isEmpty();
    }
}
