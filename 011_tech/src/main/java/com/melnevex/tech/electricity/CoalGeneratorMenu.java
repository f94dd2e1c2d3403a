/*
 * Menu for the generator: one fuel slot, the 36 player inventory slots, and seven synced values
 * read from the block entity's data. The server builds it with the real container and data. The
 * client constructor builds empty placeholders of the same sizes, which the server's slot and data
 * syncing fills.
 */
package com.melnevex.tech.electricity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CoalGeneratorMenu extends AbstractContainerMenu {
    public static final int WIDTH = 224;
    public static final int HEIGHT = 196;
    public static final int FUEL_X = 28;
    public static final int FUEL_Y = 54;
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 112;

    private final Container container;
    private final ContainerData data;

    public CoalGeneratorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client side: placeholders with matching sizes pass the size checks in the main
        // constructor.
        this(id, inv, new SimpleContainer(1), new SimpleContainerData(CoalGeneratorBlockEntity.DATA_COUNT));
        // The block position is read only to consume it from the buffer; it is not used.
        buf.readBlockPos();
    }

    public CoalGeneratorMenu(
            int id,
            Inventory inv,
            Container container,
            ContainerData data
    ) {
        super(ElectricityContent.GENERATOR_MENU.get(), id);
        this.container = container;
        this.data = data;
        checkContainerSize(container, 1);
        checkContainerDataCount(data, CoalGeneratorBlockEntity.DATA_COUNT);

        // Only items with a burn time can be placed in the fuel slot.
        addSlot(new Slot(container, 0, FUEL_X, FUEL_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CoalGeneratorBlockEntity.fuelTicks(stack) > 0;
            }
        });
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    /**
     * The accessors decode the synced indices in the same order as the block entity's data.get;
     * indices 4 and 5 are whole joules.
     */
    public int fuel() {
        return data.get(0);
    }

    public int fuelTotal() {
        return data.get(1);
    }

    public int millivolts() {
        return data.get(2);
    }

    public int milliamps() {
        return data.get(3);
    }

    public int storedJoules() {
        return data.get(4);
    }

    public int capacityJoules() {
        return data.get(5);
    }

    public boolean burning() {
        return data.get(6) != 0;
    }

    public ItemStack fuelStack() {
        return slots.get(0).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // From the fuel slot, items go to player slots 1–36, filling from the end; from the
        // inventory, only fuel goes into slot 0, and anything else stays put.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, 37, true)) {
                return ItemStack.EMPTY;
            }
        } else if (CoalGeneratorBlockEntity.fuelTicks(stack) <= 0
                || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the pre-move copy signals that something moved; EMPTY ends the shift-click
        // repeat.
        return copy;
    }
}
