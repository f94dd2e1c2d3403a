/*
 * Menu for the forming machine, holding three machine slots, the player inventory and the twelve
 * synced data values. Its getters decode that data into recipe, progress, fuel, facing, ports and
 * status for the screen. Button clicks reach the machine only when the menu wraps the real block
 * entity, and the side panel flag hides the machine slots and removes them from shift-click
 * routing.
 */
package com.melnevex.tech.machine;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.MelneVexTech;

import net.minecraft.core.Direction;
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

/**
 * Menu for the forming machine. Container data layout: recipe, progress, remaining
 * fuel, total fuel, facing, the six port modes, then status. Button ids: recipes from 0,
 * port settings from 10 (face * 4 + mode), 40/41 close/open the side panel.
 */
public final class CoalMetalFormerMenu extends AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;

    /** Set by the panel buttons; hides the machine slots and changes shift-click routing. */
    public boolean sidePanelOpen;

    /**
     * Client-side constructor: a local three-slot container and twelve-value data holder are
     * filled by slot and data sync from the server, and the block position is read only to consume
     * it from the buffer.
     */
    public CoalMetalFormerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, new SimpleContainer(CoalMetalFormerBlockEntity.OUTPUT + 1),
                new SimpleContainerData(CoalMetalFormerBlockEntity.DATA_COUNT));
        buffer.readBlockPos();
    }

    public CoalMetalFormerMenu(int containerId, Inventory playerInventory, Container container, ContainerData data) {
        super(MelneVexTech.FORMER_MENU.get(), containerId);
        // Both sizes are checked so the slot indices and data ids used below exist.
        checkContainerSize(container, CoalMetalFormerBlockEntity.OUTPUT + 1);
        checkContainerDataCount(data, CoalMetalFormerBlockEntity.DATA_COUNT);
        this.container = container;
        this.data = data;

        addSlot(machineSlot(CoalMetalFormerBlockEntity.INPUT, 147, 79));
        addSlot(machineSlot(CoalMetalFormerBlockEntity.FUEL, 147, 111));
        addSlot(machineSlot(CoalMetalFormerBlockEntity.OUTPUT, 259, 79));
        addStandardInventorySlots(playerInventory, 71, 153);
        // Registers each of the twelve data values for syncing to the client, where the getters
        // read them.
        addDataSlots(data);
    }

    /**
     * Placement rules match canPlaceItem on the block entity, but the input check reads the recipe
     * from synced data so it also works on the client.
     */
    private Slot machineSlot(int index, int x, int y) {
        return new Slot(container, index, x, y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                if (index == CoalMetalFormerBlockEntity.INPUT) return recipe().accepts(stack);
                if (index == CoalMetalFormerBlockEntity.FUEL) return CoalMetalFormerBlockEntity.fuelTicks(stack) > 0;
                return false;
            }

            @Override
            public boolean isActive() {
                return !sidePanelOpen; // slots hide while the side panel is open
            }
        };
    }

    public FormingRecipe recipe() {
        return FormingRecipe.fromId(data.get(0));
    }

    public int progress() {
        return data.get(1);
    }

    public int fuelRemaining() {
        return data.get(2);
    }

    public int fuelTotal() {
        return data.get(3);
    }

    public int status() {
        return data.get(11);
    }

    public PortMode port(MachineFace face) {
        // Port modes sit at data ids 5 to 10, indexed by face ordinal.
        return PortMode.fromId(data.get(5 + face.ordinal()));
    }

    public Direction facing() {
        int ordinal = data.get(4);
        // Out-of-range ordinals are clamped and vertical directions fall back to NORTH, so the
        // screen always gets a horizontal facing.
        Direction direction = Direction.values()[Math.clamp(ordinal, 0, Direction.values().length - 1)];
        return direction.getAxis().isHorizontal() ? direction : Direction.NORTH;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client the container is a SimpleContainer, so buttons change the machine only
        // through the server-side menu.
        if (!stillValid(player) || !(container instanceof CoalMetalFormerBlockEntity machine)) return false;
        if (id >= 0 && id < FormingRecipe.values().length) {
            machine.selectRecipe(id);
        } else if (id >= 10 && id < 34) {
            int code = id - 10;
            machine.setPort(code / 4, code % 4);
        } else if (id == 40 || id == 41) {
            sidePanelOpen = id == 41;
        } else {
            return false;
        }
        // Sends the changed data values to the client right away.
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Hidden machine slots cannot be shift-clicked while the side panel is open.
        if (!slot.hasItem() || !slot.isActive()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Slots 0 to 2 are the machine, 3 to 29 the main inventory and 30 to 38 the hotbar.
        // Machine stacks go to the player inventory filling from the end; player stacks go to
        // input if the recipe accepts them, else to fuel, else between main inventory and hotbar.
        int playerStart = 3;
        int hotbarEnd = 39;
        if (index < playerStart) {
            if (!moveItemStackTo(stack, playerStart, hotbarEnd, true)) return ItemStack.EMPTY;
        } else if (!sidePanelOpen && recipe().accepts(stack)) {
            if (!moveItemStackTo(stack, CoalMetalFormerBlockEntity.INPUT, CoalMetalFormerBlockEntity.INPUT + 1, false)) return ItemStack.EMPTY;
        } else if (!sidePanelOpen && CoalMetalFormerBlockEntity.fuelTicks(stack) > 0) {
            if (!moveItemStackTo(stack, CoalMetalFormerBlockEntity.FUEL, CoalMetalFormerBlockEntity.FUEL + 1, false)) return ItemStack.EMPTY;
        } else if (index < hotbarEnd - 9) {
            if (!moveItemStackTo(stack, hotbarEnd - 9, hotbarEnd, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, playerStart, hotbarEnd - 9, false)) return ItemStack.EMPTY;

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning empty when nothing moved stops the caller from trying the same slot again.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }
}
