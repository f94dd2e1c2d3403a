// Stand-in for Minecraft's net.minecraft.world.inventory.ShulkerBoxMenu
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A shulker box's menu: three rows of nine. */
public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(new MenuType<>(), containerId);
        checkContainerSize(container, 27);
        for (int i = 0; i < 27; i++) {
            // Plain slots here take anything; Minecraft's ShulkerBoxSlot refuses shulker boxes.
            addSlot(new Slot(container, i, 0, 0));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
