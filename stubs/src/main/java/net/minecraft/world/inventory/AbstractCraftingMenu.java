// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractCraftingMenu
package net.minecraft.world.inventory;

/** A menu with a crafting grid and its result slot. */
public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    protected AbstractCraftingMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    public abstract Slot getResultSlot();
}
