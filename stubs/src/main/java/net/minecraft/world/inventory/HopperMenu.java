// Stand-in for Minecraft's net.minecraft.world.inventory.HopperMenu
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A hopper's menu: one row of five. */
public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId, Inventory inventory, Container container) {
        // An untyped MenuType here; Minecraft passes MenuType.HOPPER.
        super(new MenuType<>(), containerId);
        checkContainerSize(container, 5);
        for (int i = 0; i < 5; i++) {
            addSlot(new Slot(container, i, 0, 0));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
