package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

/**
 * The shared storage engine of the Item Tank.
 *
 * <p>The whole inventory is one capacity pool: the room for any deposit into a slot is that
 * slot's current count plus whatever the tank as a whole still has free. Slots remain the
 * storage and persistence mechanism.</p>
 *
 * <p>Stacking honours each item's own stack size, capped at 99 per slot.</p>
 */
public final class TankStorage extends ItemStacksResourceHandler {

    /**
     * Size of the one shared pool; also the minimum slot count, since the constructor and padded()
     * allocate at least this many slots.
     */
    private final int capacity;
    private final Runnable onChange;

    public TankStorage(int capacity, Runnable onChange) {
        super(capacity);
        this.capacity = capacity;
        this.onChange = onChange;
    }

    public int capacity() {
        return capacity;
    }

    /** Total items stored across every slot. */
    public int total() {
        int n = 0;
        for (var s : stacks) {
            n += s.getCount();
        }
        return n;
    }

    // A slot may grow by whatever the shared pool still has free.
    @Override
    protected int getCapacity(int index, ItemResource resource) {
        // Free may be negative after loading more than capacity; clamping keeps room at the slot's
        // own count, so a full tank accepts nothing new. Example: capacity 100, total 90, slot
        // holds 5, so room is 15.
        int free = capacity - total();
        int room = stacks.get(index).getCount() + Math.max(0, free);
        // Cap by the slot's stack limit too.
        return resource.isEmpty() ? room : Math.min(room, super.getCapacity(index, resource));
    }

    /** Every slot shares one capacity, so any slot change is reported. */
    @Override
    protected void onContentsChanged(int index, ItemStack previousContents) {
        onChange.run();
    }

    @Override
    public void deserialize(ValueInput input) {
        super.deserialize(input);
        // Saved stacks larger than the per-slot limit are split back down.
        boolean oversized = false;
        for (var stack : stacks) {
            // Uses the 99-capped limit, so a count of 120 of a 64-size item is flagged and later
            // split into 64 and 56.
            oversized |= stack.getCount() > maxCount(stack);
        }
        // Storage saved with fewer slots than the capacity is padded out.
        if (oversized || stacks.size() < capacity) {
            // Re-splitting can yield more stacks than capacity; padded() then grows the slot list
            // rather than dropping items.
            setStacks(padded(contents()));
        }
    }

    /** Everything stored as a flat, split-to-stack-size list. */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : stacks) {
            ItemStack rest = stack.copy();
            while (!rest.isEmpty()) {
                // split() shrinks rest by the returned amount, so the loop ends once the copy is
                // drained; maxCount is never zero, so it always progresses.
                out.add(rest.split(maxCount(rest)));
            }
        }
        return out;
    }

    /** Replaces the whole inventory with copies of the given list. */
    public void replaceAll(List<ItemStack> items) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : items) {
            copies.add(stack.copy());
        }
        // Stacks are installed first so contents() below reads the new items, not the old ones.
        setStacks(padded(copies));
        // Any stack over the per-slot limit forces a re-split of the whole inventory.
        if (copies.stream().anyMatch(stack -> stack.getCount() > maxCount(stack))) {
            setStacks(padded(contents()));
        }
        // Reported once for the whole replacement rather than per slot.
        onChange.run();
    }

    /** The items in slots sized for the list -- a list can be longer than the capacity. */
    private NonNullList<ItemStack> padded(List<ItemStack> items) {
        // Example: capacity 27 and 30 items gives 30 slots; 5 items gives 27 with 22 empty.
        var list = NonNullList.withSize(Math.max(capacity, items.size()), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) {
            list.set(i, items.get(i));
        }
        return list;
    }

    private static int maxCount(ItemStack stack) {
        // At least one, so splitting never produces an empty stack.
        return Math.max(1, Math.min(stack.getMaxStackSize(), 99));
    }

    public ItemStack stack(int index) {
        return stacks.get(index);
    }
}
