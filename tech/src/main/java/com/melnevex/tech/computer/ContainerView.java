/*
 * Presents a contiguous run of a backing container's slots as a container of its own. Every slot
 * index is shifted by start, and indices outside 0..size-1 read as empty and refuse writes. Stack
 * limits, change notification and validity pass straight through to the backing container, so the
 * view holds no items itself.
 */
package com.melnevex.tech.computer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A window onto a run of slots of another container: slot 0 here is slot {@code start} there. */
public final class ContainerView implements Container {
    private final Container container;
    private final int start;
    private final int size;

    public ContainerView(Container container, int start, int size) {
        this.container = container;
        this.start = start;
        // A negative size becomes an empty view rather than an error.
        this.size = Math.max(0, size);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < size; i++) {
            if (!getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // With start 4 and size 2, slot 1 reads backing slot 5 and slot 2 reads EMPTY. The bounds
        // check keeps the view from reaching the neighbouring slots of the backing container.
        return slot >= 0 && slot < size ? container.getItem(start + slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return slot >= 0 && slot < size ? container.removeItem(start + slot, amount) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return slot >= 0 && slot < size ? container.removeItemNoUpdate(start + slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Writes outside the window are dropped without any signal to the caller.
        if (slot >= 0 && slot < size) {
            container.setItem(start + slot, stack);
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Out-of-range slots refuse; for slots in range the backing container decides.
        return slot >= 0 && slot < size && container.canPlaceItem(start + slot, stack);
    }

    @Override
    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    @Override
    public void setChanged() {
        container.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void clearContent() {
        // Only the window's slots are cleared, one setItem each, so the rest of the backing
        // container is untouched.
        for (int i = 0; i < size; i++) {
            container.setItem(start + i, ItemStack.EMPTY);
        }
    }
}
