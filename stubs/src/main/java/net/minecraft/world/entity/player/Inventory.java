// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory
package net.minecraft.world.entity.player;

import net.minecraft.util.Prediction;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand. */
public class Inventory implements Container {
    public static final int SIZE = 41;
    /** The off-hand's index in the inventory. */
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>();

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < SIZE; i++) items.add(ItemStack.EMPTY);
    }

    private int selected;

    /** The hotbar slot in hand, 0-8. */
    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) selected = slot;
    }

    public ItemStack getSelectedItem() { return getItem(selected); }

    /**
     * Puts the stack into matching stacks, then empty main slots; what fits leaves the stack,
     * whose count is what did not fit. True if all of it went in.
     */
    /** Whether any slot holds a stack that passes the test. */
    public boolean contains(java.util.function.Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (test.test(getItem(i))) return true;
        }
        return false;
    }

    /** How many of the item the inventory holds, over all its slots. */
    public int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).is(item)) n += getItem(i).getCount();
        }
        return n;
    }

    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Minecraft tries the selected slot and the offhand first when merging; this stub walks
        // slots 0 to 35 in order and never uses the offhand.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(move));
                stack.shrink(move);
            }
        }
        // In Minecraft a player with infinite materials gets true even when not all of the stack
        // fit; this stub only reports what really went in.
        return stack.isEmpty();
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("container.inventory");
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) items.set(slot, stack);
    }

    /** Puts the stack into the inventory; false, with the rest left in {@code stack}, when not all of it fits. */
    public boolean placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        return add(stack);
    }

    /** How many hotbar slots can be selected. */
    public static int getSelectionSize() {
        return 9;
    }
}
