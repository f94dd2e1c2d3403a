// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu
package net.minecraft.world.inventory;

/** The crafting table's 3x3 menu. */
public abstract class CraftingMenu extends AbstractCraftingMenu {
    protected CraftingMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    /** The grid changed: on the server the result follows the recipe it matches. */
    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        if (owner() != null && owner().level() instanceof net.minecraft.server.level.ServerLevel level) {
            slotChangedCraftingGrid(this, level, owner(), craftSlots, resultSlots, null);
        }
    }

    /**
     * Puts into the result slot what the grid makes: the hinted recipe where it matches the grid, else the
     * first that does; nothing when none does.
     */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.player.Player player, CraftingContainer grid, ResultContainer result,
            net.minecraft.world.item.crafting.@org.jspecify.annotations.Nullable RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe> hint) {
        net.minecraft.world.item.crafting.CraftingInput input = grid.asCraftInput();
        java.util.List<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe>> matches =
                level.getServer().getRecipeManager().recipeMap()
                        .getRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level).toList();
        net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.CraftingRecipe> recipe =
                hint != null && matches.contains(hint) ? hint : matches.isEmpty() ? null : matches.getFirst();
        net.minecraft.world.item.ItemStack made = net.minecraft.world.item.ItemStack.EMPTY;
        if (recipe != null && result.setRecipeUsed((net.minecraft.server.level.ServerPlayer) player, recipe)) {
            made = recipe.value().assemble(input);
        }
        result.setItem(0, made);
        menu.setRemoteSlot(0, made);
    }
}
