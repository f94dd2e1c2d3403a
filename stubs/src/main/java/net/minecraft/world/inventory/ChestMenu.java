// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A chest-like menu: rows of nine container slots above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    /**
     * Minecraft's chest menu also asks this container whether the player may keep it open; here
     * stillValid is inherited and always true.
     */
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> menuType, int containerId, Inventory inventory, Container container, int rows) {
        super(menuType, containerId);
        checkContainerSize(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    /** A three-row menu, as a single chest or an ender chest opens. */
    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, container, 3);
    }

    public int getRowCount() {
        return containerRows;
    }

    /** Shift-click: a chest slot's stack goes to the player's inventory, an inventory slot's into the chest's rows. */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        net.minecraft.world.item.ItemStack moved = stack.copy();
        int chest = containerRows * 9;
        // Fills the player's slots from the start; Minecraft fills them from the hotbar end
        // backwards.
        if (!(index < chest ? moveItemStackTo(stack, chest, slots.size(), false) : moveItemStackTo(stack, 0, chest, false))) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }

    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
