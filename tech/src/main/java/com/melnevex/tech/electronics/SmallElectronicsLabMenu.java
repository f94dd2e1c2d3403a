/*
 * Menu for the small electronics lab, with fourteen lab slots followed by the player's inventory.
 * It exposes the lab's synced counters through typed getters. On the server it is backed by the
 * lab block entity and a live position. On the client it is rebuilt from a blank 14-slot container
 * and data block, plus the blueprint mask read from the open buffer. Button clicks go to the block
 * entity's select method. Shift-clicking moves items between the lab slots and the player's
 * inventory, placing them only into slots that accept them.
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
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SmallElectronicsLabMenu extends AbstractContainerMenu {
    public static final int WIDTH = 256, HEIGHT = 232;
    public static final int LIST_X = 8, LIST_Y = 40, ROW_H = 18, LIST_W = 94;
    public static final int INVENTORY_X = 47, INVENTORY_Y = 150;
    /**
     * Screen coordinates for each lab slot, indexed by slot number 0 to 13.
     */
    public static final int[][] POS = {
            {110, 41}, {110, 59}, {222, 50},
            {110, 107}, {128, 107}, {146, 107}, {222, 107},
            {134, 41}, {152, 41}, {170, 41},
            {134, 59}, {152, 59}, {170, 59},
            {222, 127}
    };

    /**
     * Indices into the synced ContainerData. DATA_COUNT must cover every one of them.
     */
    public static final int PROGRESS = 0, STATUS = 1, SELECTED = 2, CHEMISTRY = 3;
    public static final int DECIWATTS = 4, STORED_J = 5, CAPACITY_J = 6, SUPPLIED = 7;
    public static final int DATA_COUNT = 8;

    private final Container lab;
    private final ContainerData data;
    private final int known;
    private final ContainerLevelAccess access;

    /**
     * Client-side constructor. With no position, access falls back to NULL, so stillValid always
     * passes on the client.
     */
    public SmallElectronicsLabMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(id, inventory, new SimpleContainer(14),
                new SimpleContainerData(DATA_COUNT), readMask(buffer), null);
    }

    /**
     * Reads and discards the position so the cursor reaches the mask that was written after it.
     */
    private static int readMask(RegistryFriendlyByteBuf buffer) {
        buffer.readBlockPos();
        return buffer.readVarInt();
    }

    public SmallElectronicsLabMenu(int id, Inventory inventory, Container lab,
                                   ContainerData data, int knownMask, BlockPos pos) {
        super(ElectronicsContent.LAB_MENU.get(), id);
        this.lab = lab;
        this.data = data;
        this.access = pos != null && lab instanceof SmallElectronicsLabBlockEntity
                ? ContainerLevelAccess.create(inventory.player.level(), pos)
                : ContainerLevelAccess.NULL;
        // Throws if the supplied data block is smaller than DATA_COUNT.
        checkContainerDataCount(data, DATA_COUNT);
        for (int slot = 0; slot < 14; slot++) {
            // A per-iteration copy, because the anonymous slot captures it.
            int index = slot;
            // slots 2 and 6 are result slots
            boolean output = slot == 2 || slot == 6;
            addSlot(new Slot(lab, slot, POS[slot][0], POS[slot][1]) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return !output && SmallElectronicsLabBlockEntity.accepts(index, stack);
                }
            });
        }
        // Added after the lab slots, so menu indices 14 and above belong to the player.
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
        this.known = knownMask;
    }

    public int progress() { return data.get(PROGRESS); }
    public SmallElectronicsLabBlockEntity.Status status() {
        var values = SmallElectronicsLabBlockEntity.Status.values();
        // Clamps the synced value, so an out-of-range status shows the nearest valid status
        // instead of throwing.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }
    public int selected() { return data.get(SELECTED); }
    public int chemistry() { return data.get(CHEMISTRY); }
    /**
     * The value is synced in tenths of a watt; for example, 125 becomes 12.5.
     */
    public float watts() { return data.get(DECIWATTS) / 10f; }
    public int storedJoules() { return data.get(STORED_J); }
    public int capacityJoules() { return data.get(CAPACITY_J); }
    public boolean supplied() { return data.get(SUPPLIED) != 0; }
    public boolean knows(int blueprint) { return knows(known, blueprint); }
    /**
     * A built-in blueprint is always known. Any other needs its bit set in the mask; blueprint 3,
     * for example, needs mask & 8.
     */
    static boolean knows(int mask, int blueprint) {
        var all = Blueprint.all();
        return blueprint >= 0 && blueprint < all.size()
                && (all.get(blueprint).builtIn() || (mask & (1 << blueprint)) != 0);
    }
    public ItemStack item(int slot) { return slots.get(slot).getItem(); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client the container is a plain SimpleContainer, so clicks are rejected here and
        // never reach select.
        if (!stillValid(player) || !(lab instanceof SmallElectronicsLabBlockEntity be)) return false;
        boolean ok = be.select(player, id);
        if (ok) broadcastChanges();
        return ok;
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the lab to still be at the position and the player to be within 8 blocks of its
        // centre, since 64 is 8 squared.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos)
                instanceof SmallElectronicsLabBlockEntity
                && player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var copy = stack.copy();
        int size = 14;
        // From a lab slot, the stack goes into the player's inventory, filled from the end.
        if (index < size) {
            if (!moveItemStackTo(stack, size, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // From the inventory, the stack tries each lab slot in turn that allows it, including
            // the accepts check. Output slots refuse everything, so they are skipped.
            for (int i = 0; i < size && !stack.isEmpty(); i++)
                if (slots.get(i).mayPlace(stack))
                    moved |= moveItemStackTo(stack, i, i + 1, false);
            if (!moved) return ItemStack.EMPTY;
        }
        // Clears a slot the move emptied; otherwise marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
