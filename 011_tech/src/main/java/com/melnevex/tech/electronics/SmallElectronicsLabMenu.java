/*
 * Serves as the container menu for a small electronics lab, showing 14 lab item slots, the player
 * inventory, eight synced integers and one blueprint bitmask. The client builds it from a network
 * buffer with a fresh 14-slot container and data array, which server sync fills. The server passes
 * the lab block entity, which enables the distance check and button selection. Shift-clicks move
 * lab items into the player inventory and player items into lab slots that accept them.
 */
package com.melnevex.tech.electronics;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** 14 synced lab slots plus the player inventory; slots 2 and 6 are output-only. */
public final class SmallElectronicsLabMenu extends AbstractContainerMenu {
    public static final int WIDTH = 256, HEIGHT = 232, LIST_X = 8, LIST_Y = 40, ROW_H = 18, LIST_W = 94;
    public static final int INVENTORY_X = 47, INVENTORY_Y = 150;
    /**
     * Indexed by lab slot number, each entry is the slot's x and y in the screen.
     */
    public static final int[][] POS = {
        {110, 41}, {110, 59}, {222, 50},       // vacuum substrate / chemical deposition / result
        {110, 107},                            // lithography substrate
        {128, 107}, {146, 107}, {222, 107},   // laser / etcher / clean
        {134, 41}, {152, 41}, {170, 41},      // silicon wafers
        {134, 59}, {152, 59}, {170, 59},      // gold wires
        {222, 127}                             // dopant
    };
    /**
     * Indices into the synced data array; DATA_COUNT is its required length.
     */
    public static final int PROGRESS = 0, STATUS = 1, SELECTED = 2, CHEMISTRY = 3, DECIWATTS = 4,
        STORED_J = 5, CAPACITY_J = 6, SUPPLIED = 7, DATA_COUNT = 8;
    private final Container lab;
    private final ContainerData data;
    private final DataSlot known;
    private final ContainerLevelAccess access;

    public SmallElectronicsLabMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(14), new SimpleContainerData(DATA_COUNT), 0, readPos(buffer));
    }

    // Consumes the position from the buffer; the client-side menu does not track it.
    private static BlockPos readPos(RegistryFriendlyByteBuf buffer) {
        BlockPos ignored = buffer.readBlockPos();
        return null;
    }

    public SmallElectronicsLabMenu(int id, Inventory inventory, Container lab, ContainerData data, int knownMask, BlockPos pos) {
        super(ElectronicsContent.LAB_MENU.get(), id);
        this.lab = lab;
        this.data = data;
        // Access is NULL on the client or for a non-lab container, and stillValid then always
        // passes.
        this.access = pos == null || !(lab instanceof SmallElectronicsLabBlockEntity) ? ContainerLevelAccess.NULL
            : ContainerLevelAccess.create(inventory.player.level(), pos);
        // Throws if the data array holds fewer than DATA_COUNT values.
        checkContainerDataCount(data, DATA_COUNT);
        for (int i = 0; i < 14; i++) {
            int index = i;
            boolean output = i == 2 || i == 6;
            addSlot(new Slot(lab, i, POS[i][0], POS[i][1]) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return !output && SmallElectronicsLabBlockEntity.accepts(index, stack);
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
        // Registered after the eight data values, so the blueprint mask syncs to the client like
        // them.
        this.known = addDataSlot(DataSlot.standalone());
        this.known.set(knownMask);
    }

    public int progress() { return data.get(PROGRESS); }
    public SmallElectronicsLabBlockEntity.Status status() {
        SmallElectronicsLabBlockEntity.Status[] values = SmallElectronicsLabBlockEntity.Status.values();
        // Clamping keeps an out-of-range synced value from throwing; with three statuses, 7 maps
        // to the last one and -1 to the first.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }
    public int selected() { return data.get(SELECTED); }
    public int chemistry() { return data.get(CHEMISTRY); }
    /**
     * Power is synced in tenths of a watt, so 125 reads as 12.5 W.
     */
    public float watts() { return data.get(DECIWATTS) / 10.0f; }
    public int storedJoules() { return data.get(STORED_J); }
    public int capacityJoules() { return data.get(CAPACITY_J); }
    public boolean supplied() { return data.get(SUPPLIED) != 0; }
    /**
     * Bit n marks blueprint n as known, so blueprint 3 tests mask bit 8.
     */
    public boolean knows(int blueprint) { return (known.get() & (1 << blueprint)) != 0; }
    public ItemStack item(int slot) { return slots.get(slot).getItem(); }

    @Override public boolean clickMenuButton(Player player, int id) {
        // On the client the lab is a plain container, so buttons fail there and only the server
        // applies a selection.
        if (!stillValid(player) || !(lab instanceof SmallElectronicsLabBlockEntity be)) return false;
        boolean ok = be.select(player, id);
        // Pushes the changed state to clients at once instead of waiting for the next tick.
        if (ok) broadcastChanges();
        return ok;
    }

    @Override public boolean stillValid(Player player) {
        // 64 is eight blocks squared, measured from the block centre.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof SmallElectronicsLabBlockEntity
            && player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64, true);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int boards = 14;
        if (index < boards) {
            // Lab items go into the player slots, filling from the last one backwards.
            if (!moveItemStackTo(stack, boards, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Tries each lab slot in turn, only where it accepts the stack, so output slots and
            // wrong items are skipped.
            for (int i = 0; i < boards && !stack.isEmpty(); i++) if (slots.get(i).mayPlace(stack)) moved |= moveItemStackTo(stack, i, i + 1, false);
            if (!moved) return ItemStack.EMPTY;
        }
        // Returning the copy tells the caller something moved, so it may repeat the shift-click.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
