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
    private final CraftingContainer craftSlots;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.craftSlots = craftSlots;
    }

    /** Nothing is put into the result. */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /** Taking from the result takes all of it, whatever the button. */
    @Override
    public ItemStack remove(int amount) {
        return container.removeItemNoUpdate(getContainerSlot());
    }

    /**
     * Taking the result uses one of each item in the grid and puts back what the recipe leaves; a remainder that
     * does not fit beside what is left goes to the player. Each grid change updates the menu.
     */
    @Override
    public void onTake(Player player, ItemStack stack) {
        // No crafting stats, onCraftedBy or crafting event here; Minecraft runs
        // checkTakeAchievements before this.
        NonNullList<ItemStack> remaining = getRemainingItems(craftSlots.asCraftInput(), player.level());
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            craftSlots.removeItem(i, 1);
            // Remainder i goes to grid slot i here; Minecraft maps each remainder back to its grid
            // slot through the positioned input's offsets.
            ItemStack left = remaining.get(i);
            ItemStack here = craftSlots.getItem(i);
            if (left.isEmpty()) continue;
            if (here.isEmpty()) {
                craftSlots.setItem(i, left);
            } else if (ItemStack.isSameItemSameComponents(here, left)) {
                left.grow(here.getCount());
                craftSlots.setItem(i, left);
            } else if (!player.getInventory().add(left)) {
                player.drop(left, false);
            }
        }
    }

    /** What stays in the grid after taking the result: the matching recipe's remainders, else what each item leaves. */
    protected NonNullList<ItemStack> getRemainingItems(CraftingInput input, Level level) {
        if (level.getServer() != null) {
            var recipe = level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (recipe.isPresent()) return recipe.get().value().getRemainingItems(input);
        }
        NonNullList<ItemStack> items = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) items.set(i, input.getItem(i).getItem().getCraftingRemainder(input.getItem(i)));
        return items;
    }
}
