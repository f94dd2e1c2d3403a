// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu
package net.minecraft.world.inventory;

/** The player's own menu: inventory, armour and the 2x2 crafting grid. */
public abstract class InventoryMenu extends AbstractCraftingMenu {
    protected InventoryMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }
}
