/*
 * Menu for a hull controller: two machine slots, the standard player inventory, and DATA_COUNT
 * synced integers that the accessors rescale into watts, atmospheres and other units. On the
 * server the caller passes the block entity's own MachineSlots, data and position. On the client
 * the buffer constructor builds placeholder slots and a fresh SimpleContainerData that data-slot
 * syncing fills in. Menu slot order is fixed (gas slot, second slot, then 36 player slots), and
 * gasStack and quickMoveStack index into that order directly.
 */
package com.melnevex.tech.pressure;

import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/**
 * Synced fields by data index: status, deciwatts (W·10), stored J,
 * capacity J, supplied flag, volume, rated atm·10, outside atm·100,
 * inside atm·100, gas litres, then the extra values.
 */
public final class HullControllerMenu extends AbstractContainerMenu {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 206;
    /**
     * With HEIGHT 206 this is 122, the top edge of the player inventory grid.
     */
    public static final int INVENTORY_Y = HEIGHT - 84;
    // Position of the gas slot.
    public static final int GAS_X = 210;
    public static final int GAS_Y = 40;
    // Y of the second slot, below the gas slot.
    public static final int EMPTY_Y = 70;

    // ── synced data slot indices ──
    public static final int STATUS = 0;
    public static final int DECIWATTS = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    public static final int SUPPLIED = 4;
    public static final int VOLUME = 5;
    public static final int RATED_DATM = 6;
    public static final int OUTSIDE_CATM = 7;
    public static final int INSIDE_CATM = 8;
    public static final int GAS_L = 9;
    public static final int EXTRA = 10; // + extra value index
    // Four extra values follow EXTRA.
    public static final int DATA_COUNT = EXTRA + 4;

    private final HullControllerBlock.Kind kind;
    private final MachineSlots handler;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client constructor — reads the kind from the buffer. */
    public HullControllerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // No handler and no position on the client, so the main constructor creates placeholder
        // slots and stillValid always passes.
        this(id, inv, read(buf), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static HullControllerBlock.Kind read(RegistryFriendlyByteBuf buf) {
        // The position is read only to advance the buffer past it; the value is discarded.
        buf.readBlockPos();
        // The kind ordinal is clamped, so with three kinds a read of 7 selects index 2.
        return HullControllerBlock.Kind.values()[Math.clamp(
                buf.readVarInt(), 0, HullControllerBlock.Kind.values().length - 1)];
    }

    public HullControllerMenu(int id, Inventory inv, HullControllerBlock.Kind kind,
                              @Nullable MachineSlots slots, ContainerData data,
                              @Nullable BlockPos pos) {
        super(PressureContent.CONTROLLER_MENU.get(), id);
        this.kind = kind;
        this.data = data;
        // Without a position, the NULL access makes stillValid fall back to its default of true.
        this.access = pos == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inv.player.level(), pos);
        checkContainerDataCount(data, DATA_COUNT);

        if (slots == null) {
            // The placeholder has a no-op change callback, and slot 0 gets the same holdsGas
            // filter so mayPlace works on the client as well.
            slots = new MachineSlots(() -> {}, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
            slots.filter(0, GasItems::holdsGas);
        }
        handler = slots;
        // Slot 0 is the gas slot, slot 1 sits below it; the player
        // inventory follows from slot 2.
        addSlot(new ResourceHandlerSlot(slots, slots::set, 0, GAS_X, GAS_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, 1, GAS_X, EMPTY_Y));
        // Centres the nine-column grid, so x is (256 - 162) / 2 = 47.
        addStandardInventorySlots(inv, (WIDTH - 18 * 9) / 2, INVENTORY_Y);
        addDataSlots(data);
    }

    public HullControllerBlock.Kind kind() {
        return kind;
    }

    /** Raw synced value at the given index. */
    public int get(int index) {
        return data.get(index);
    }

    public HullControllerBlockEntity.Status status() {
        var all = HullControllerBlockEntity.Status.values();
        // Out-of-range synced values fall to the first or last status instead of throwing.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    public float watts() {
        // A synced 125 reads as 12.5 W.
        return data.get(DECIWATTS) / 10f;
    }

    public int storedJoules() {
        return data.get(STORED_J);
    }

    public int capacityJoules() {
        return data.get(CAPACITY_J);
    }

    public boolean supplied() {
        return data.get(SUPPLIED) != 0;
    }

    public int volume() {
        return data.get(VOLUME);
    }

    public double ratedAtm() {
        // A synced 305 reads as 30.5 atm.
        return data.get(RATED_DATM) / 10.0;
    }

    public double outsideAtm() {
        // A synced 101 reads as 1.01 atm; INSIDE_CATM uses the same scale.
        return data.get(OUTSIDE_CATM) / 100.0;
    }

    public double insideAtm() {
        return data.get(INSIDE_CATM) / 100.0;
    }

    public int gasLitres() {
        return data.get(GAS_L);
    }

    public int extra(int i) {
        return data.get(EXTRA + i);
    }

    /** The stack in the gas slot. */
    public ItemStack gasStack() {
        // Reads the menu's slot list rather than the handler, and menu slot 0 is the gas slot.
        return slots.get(0).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server the menu stays open only while the same handler is still at the position
        // and the player's squared distance to the block centre is at most 64, which is 8 blocks.
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof HullControllerBlockEntity be
                        && be.slots() == handler
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Both machine slots move into the player inventory, indices 2 to 37, filling from the
        // end.
        if (index < 2) {
            if (!moveItemStackTo(stack, 2, 38, true)) return ItemStack.EMPTY;
        } else if (!slots.get(0).mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; a partly moved stack is only
        // marked changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
