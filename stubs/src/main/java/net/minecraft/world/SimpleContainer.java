// Stand-in for Minecraft's net.minecraft.world.SimpleContainer
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A plain container of a fixed number of slots. */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return size; }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is not cut to the container's max stack size here, unlike Minecraft, so a
        // 120-item stack stays at 120 rather than 99.
        items.set(slot, stack);
        setChanged();
    }

    /** Takes up to amount from the slot. */
    public ItemStack removeItem(int slot, int amount) {
        ItemStack here = getItem(slot);
        if (here.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = here.copyWithCount(Math.min(amount, here.getCount()));
        here.shrink(taken.getCount());
        setChanged();
        return taken;
    }

    /** Empties the slot, returning what was there. */
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack here = getItem(slot);
        items.set(slot, ItemStack.EMPTY);
        return here;
    }

    public void clearContent() {
        for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY);
        setChanged();
    }

    public NonNullList<ItemStack> getItems() { return items; }

    /** Something changed; nothing listens in the stand-in. */
    public void setChanged() {
    }

    public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }

    /** Writes the non-empty stacks into a saved list. */
    public void storeAsItemList(net.minecraft.world.level.storage.ValueOutput.TypedOutputList<ItemStack> output) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) output.add(stack);
        }
    }

    /** Empties the container and refills it from a saved list, in order. */
    public void fromItemList(net.minecraft.world.level.storage.ValueInput.TypedInputList<ItemStack> input) {
        clearContent();
        int slot = 0;
        for (ItemStack stack : input) {
            if (slot >= getContainerSize()) break;
            // Each saved stack takes the next slot of its own here, while Minecraft adds them as
            // addItem does, merging into matching stacks.
            setItem(slot++, stack);
        }
    }
}
