// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu
package net.minecraft.world.inventory;

/** The crafting table's 3x3 menu. */
public abstract class CraftingMenu extends AbstractCraftingMenu {
    protected CraftingMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }
}
