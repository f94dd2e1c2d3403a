// Stand-in for Minecraft's net.minecraft.world.inventory.ResultSlot
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/** The slot a crafting result is taken from. */
public class ResultSlot extends Slot {
    public ResultSlot(Player player, CraftingContainer craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
    }

    /** What stays in the grid after taking the result: the matching recipe's remainders, else the grid's items. */
    protected NonNullList<ItemStack> getRemainingItems(CraftingInput input, Level level) {
        if (level.getServer() != null) {
            var recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (recipe.isPresent()) return recipe.get().value().getRemainingItems(input);
        }
        NonNullList<ItemStack> items = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) items.set(i, input.getItem(i));
        return items;
    }
}
