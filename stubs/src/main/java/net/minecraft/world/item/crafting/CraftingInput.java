// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The items of a crafting grid, row by row. */
public record CraftingInput(int width, int height, List<ItemStack> items) implements RecipeInput {

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        // The whole grid is kept as given, where Minecraft first trims empty border rows and
        // columns.
        return new CraftingInput(width, height, List.copyOf(items));
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
