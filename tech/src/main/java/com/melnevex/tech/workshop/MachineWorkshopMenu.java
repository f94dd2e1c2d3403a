package com.melnevex.tech.workshop;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.computer.parts.Maker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Container menu for the Machine Workshop: a 3×5 input grid, one result slot and the player
 * inventory below. Taking the result crafts through the block entity, and a lucky craft
 * ({@link Workmanship}) hands one input back.
 *
 * <p>Without a {@link MachineWorkshopBlockEntity} behind it, the menu only shows the given
 * containers and never crafts.
 */
public final class MachineWorkshopMenu extends AbstractContainerMenu {

    private final Container workshop;
    private final @Nullable MachineWorkshopBlockEntity entity;
    private final Container result;
    private final int resultIndex;
    /** Result revision the result slot was last synced to, so plain broadcasts skip redundant work. */
    private int shownRevision = Integer.MIN_VALUE;

    /** Sent by the repeat button: refill the grid from the player's last crafted grid. */
    public static final int REPEAT_BUTTON = 0;

    /**
     * Client-side constructor: the grid and result are local placeholders filled by menu sync, and
     * the block position in the buffer is read only so the buffer is fully consumed.
     */
    public MachineWorkshopMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf extra) {
        this(id, playerInventory, new SimpleContainer(15), new ResultContainer(), 0, null);
        extra.readBlockPos();
    }

    /**
     * Plain-container constructor: the result slot is index 15 of the same container, so a
     * container of this kind needs at least 16 slots, and nothing is ever crafted.
     */
    public MachineWorkshopMenu(int id, Inventory playerInventory, Container workshop) {
        this(id, playerInventory, workshop, workshop, 15, null);
    }

    /**
     * Server constructor: the block entity is the grid, and the result lives in a separate
     * ResultContainer refreshed from entity.result().
     */
    MachineWorkshopMenu(int id, Inventory playerInventory, MachineWorkshopBlockEntity entity) {
        this(id, playerInventory, entity, new ResultContainer(), 0, entity);
    }

    private MachineWorkshopMenu(
            int id,
            Inventory playerInventory,
            Container workshop,
            Container result,
            int resultIndex,
            @Nullable MachineWorkshopBlockEntity entity) {
        super((MenuType<?>) MelneVexTech.WORKSHOP_MENU.get(), id);
        // All three paths rely on indices 0 to 14 existing, so a smaller container is rejected
        // here.
        checkContainerSize(workshop, 15);
        this.workshop = workshop;
        this.result = result;
        this.resultIndex = resultIndex;
        this.entity = entity;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 5; column++) {
                // Slot menu indices 0 to 14 follow the grid layout row * 5 + column, so row 1,
                // column 2 is index 7 at x 61, y 72.
                this.addSlot(new Slot(
                        workshop,
                        row * 5 + column,
                        25 + column * 18,
                        54 + row * 18));
            }
        }

        // Added right after the grid, so this slot is always menu index 15, the fixed value used
        // by quickMoveStack, canTakeItemForPickAll and the screen.
        this.addSlot(new Slot(result, resultIndex, 151, 72) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                // Pulls in a changed entity revision first, so a stale result cannot be picked up.
                refreshResult(false);
                return this.hasItem();
            }

            @Override
            public void onTake(Player player, ItemStack taken) {
                Maker.stamp(taken, player);
                if (entity != null) {
                    // The grid is captured before craft() runs, while it still holds the pattern
                    // the repeat button will restore.
                    WorkshopRepeat.remember(player, workshop);
                    // The spare is rolled and copied before craft() so it is drawn from the inputs
                    // as they were; it is only handed out when craft() reports success.
                    ItemStack spared = Workmanship.lucky(player) ? spareInput(player) : ItemStack.EMPTY;
                    if (entity.craft() && !spared.isEmpty() && !player.getInventory().add(spared)) {
                        // When the inventory is full the spare is dropped instead of lost; the
                        // cast holds because lucky() returns true only on a ServerLevel.
                        player.spawnAtLocation((ServerLevel) player.level(), spared);
                    }
                    // Forced so the slot shows the new result even if the revision happens to
                    // match the last one seen.
                    refreshResult(true);
                }
                super.onTake(player, taken);
            }
        });

        this.addStandardInventorySlots(playerInventory, 62, 148);
        this.refreshResult(true);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Without a block entity there is no grid to refill.
        if (id == REPEAT_BUTTON && entity != null) {
            // Menu slots 16 onward are the player inventory and hotbar, the only sources the
            // refill may pull from.
            boolean filled = WorkshopRepeat.refill(player, workshop, this.slots.subList(16, this.slots.size()));
            if (filled) {
                entity.setChanged();
                this.broadcastChanges();
            }
            return filled;
        }
        return false;
    }

    /** Picks one filled grid input to hand back on a lucky craft, or nothing when the grid is empty. */
    private ItemStack spareInput(Player player) {
        List<ItemStack> inputs = new ArrayList<>(15);
        for (int i = 0; i < 15; i++) {
            inputs.add(workshop.getItem(i));
        }
        // pick() returns -1 for an empty grid, which becomes EMPTY below; a picked slot yields a
        // copy of one item, so the grid stack is untouched.
        int slot = Workmanship.pick(inputs, player.getRandom().nextDouble());
        return slot < 0 ? ItemStack.EMPTY : inputs.get(slot).copyWithCount(1);
    }

    /** Copies the block entity's result into the result slot when forced or when its revision changed. */
    private void refreshResult(boolean force) {
        if (entity == null) {
            return;
        }
        // shownRevision starts at Integer.MIN_VALUE, so the first unforced call always copies.
        if (force || shownRevision != entity.revision()) {
            shownRevision = entity.revision();
            result.setItem(resultIndex, entity.result());
        }
    }

    @Override
    public void broadcastChanges() {
        refreshResult(false);
        super.broadcastChanges();
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        // Keeps double-click gathering from pulling items out of the result slot, which would skip
        // crafting.
        return slot.index != 15 && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public boolean stillValid(Player player) {
        return workshop.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot source = slots.get(index);
        if (!source.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = source.getItem();
        ItemStack original = stack.copy();
        final int resultSlot = 15;
        // Slot count, not a row count: 16 workshop slots plus 36 inventory slots, so 52.
        final int rows = slots.size();
        if (index == resultSlot) {
            // Only take the result when all of it fits into the inventory.
            if (!canMoveWholeStack(stack, resultSlot + 1, rows)) {
                return ItemStack.EMPTY;
            }
            // Stamped before the move, so the copies that land in the inventory carry the maker.
            Maker.stamp(stack, player);
            // Filled from the end, hotbar first.
            if (!moveItemStackTo(stack, resultSlot + 1, rows, true)) {
                return ItemStack.EMPTY;
            }
            source.onQuickCraft(stack, original);
        } else if (index < resultSlot + 1) {
            // Grid slots go to the player inventory.
            if (!moveItemStackTo(stack, resultSlot + 1, rows, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, resultSlot, false)) {
            if (index < rows - 9) {
                if (!moveItemStackTo(stack, rows - 9, rows, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, resultSlot + 1, rows - 9, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (stack.isEmpty()) {
            source.setByPlayer(ItemStack.EMPTY);
        } else {
            source.setChanged();
        }
        // Nothing moved, so no onTake and EMPTY ends the shift-click loop.
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        source.onTake(player, stack);
        return original;
    }

    /**
     * Checks, without changing any slot, whether the whole stack fits into the slots from
     * {@code from} up to {@code to}.
     */
    private boolean canMoveWholeStack(ItemStack stack, int from, int to) {
        // Only slots that accept the stack are counted, so locked slots do not inflate the space.
        ArrayList<ItemStack> destinations = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            Slot target = slots.get(i);
            if (target.mayPlace(stack)) {
                destinations.add(target.getItem());
            }
        }
        return WorkshopCrafting.canFitEntirely(stack, destinations);
    }
}
