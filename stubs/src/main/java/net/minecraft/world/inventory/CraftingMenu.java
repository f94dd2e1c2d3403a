// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu
package net.minecraft.world.inventory;

import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;

/** The crafting table's 3x3 menu. */
public class CraftingMenu extends AbstractCraftingMenu {
    private final ContainerLevelAccess access;

    /** The client's menu, with no table behind it. */
    public CraftingMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    /** Slot 0 the result, 1-9 the grid, 10-36 the main slots, 37-45 the hotbar. */
    public CraftingMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId, 3, 3);
        this.access = access;
        addResultSlot(inventory.player, 124, 35);
        addCraftingGridSlots(30, 17);
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public Slot getResultSlot() {
        return slots.get(0);
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return stillValid(access, player, net.minecraft.world.level.block.Blocks.CRAFTING_TABLE);
    }

    /** Closing gives the grid's items back to the player. */
    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, craftSlots));
    }

    /** The grid changed: on the server the result follows the recipe it matches. */
    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        // Goes by the owner's level, not the table's access, so unlike Minecraft the result also
        // updates for a server menu opened with ContainerLevelAccess.NULL.
        if (owner() != null && owner().level() instanceof net.minecraft.server.level.ServerLevel level) {
            slotChangedCraftingGrid(this, level, owner(), craftSlots, resultSlots, null);
        }
    }

    /**
     * Puts into the result slot what the grid makes, and sends it to the player's client: the hinted recipe
     * where it matches the grid, else the first that does; nothing when none does.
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
            // Keeps the assembled item as it is; Minecraft also leaves the result empty when that
            // item is not enabled by the level's feature flags.
            made = recipe.value().assemble(input);
        }
        result.setItem(0, made);
        menu.setRemoteSlot(0, made);
        // A mock or fake player of the stand-in has no connection.
        if (((net.minecraft.server.level.ServerPlayer) player).connection != null) ((net.minecraft.server.level.ServerPlayer) player).connection.send(
                new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), 0, made));
    }
}
