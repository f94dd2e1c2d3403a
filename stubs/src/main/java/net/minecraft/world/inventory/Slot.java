// Stand-in for Minecraft's net.minecraft.world.inventory.Slot
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a container slot shown at (x, y). */
public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /** Whether the player may change what is in the slot. */
    public boolean allowModification(net.minecraft.world.entity.player.Player player) {
        // Always true here; Minecraft allows modification only when the slot allows both pickup
        // and placing its current item.
        return true;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        // Does not call setChanged here, unlike Minecraft's set.
        container.setItem(slot, stack);
    }

    /** Whether the slot lights up under the pointer. */
    public boolean isHighlightable() {
        return true;
    }

    public boolean isActive() {
        return true;
    }


    /** Whether the stack may go in the slot. */
    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    /** Whether the player may take from the slot. */
    public boolean mayPickup(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    public int getMaxStackSize() {
        // Fixed at 99 here; Minecraft asks the container's getMaxStackSize.
        return 99;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Sets the slot as a player's click does. */
    public void setByPlayer(ItemStack stack) {
        setByPlayer(stack, getItem());
    }

    public void setByPlayer(ItemStack stack, ItemStack old) {
        set(stack);
    }

    /** Takes up to amount from the slot. */
    public ItemStack remove(int amount) {
        ItemStack here = getItem();
        if (here.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        // Splits the live stack itself; Minecraft calls the container's removeItem, so a container
        // overriding that is bypassed here.
        ItemStack taken = here.split(amount);
        setChanged();
        return taken;
    }

    /** The slot's contents changed: its container is told. */
    public void setChanged() {
        container.setChanged();
    }

    /** The player took {@code stack} out of the slot. */
    public void onTake(net.minecraft.world.entity.player.Player player, ItemStack stack) {
        setChanged();
    }

    /** A shift-click moved {@code moved}'s worth out of a stack that was {@code original}. */
    public void onQuickCraft(ItemStack moved, ItemStack original) {
    }

    /** The sprite shown in the slot while it is empty, or null for none. */
    public net.minecraft.resources.@org.jspecify.annotations.Nullable Identifier getNoItemIcon() {
        return null;
    }
}
