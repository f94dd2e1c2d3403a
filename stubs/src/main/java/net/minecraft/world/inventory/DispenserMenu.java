// Stand-in for Minecraft's net.minecraft.world.inventory.DispenserMenu
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A dispenser's or dropper's menu: three by three. */
public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId, Inventory inventory, Container container) {
        // An untyped MenuType here; Minecraft passes MenuType.GENERIC_3x3.
        super(new MenuType<>(), containerId);
        checkContainerSize(container, 9);
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(container, i, 0, 0));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }
}
