// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemResource
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** An item kind without a count: what an item stack is, not how many. */
public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(Items.AIR);

    private final Item item;
    /** One of the item, with the components the resource carries. */
    private final ItemStack prototype;

    private ItemResource(Item item) {
        this.item = item;
        this.prototype = item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private ItemResource(ItemStack stack) {
        this.item = stack.getItem();
        this.prototype = stack.copyWithCount(1);
    }

    /** The kind of item the stack holds, with its components. */
    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack);
    }

    /** The components the resource's items carry. */
    public net.minecraft.core.component.DataComponentMap getComponents() {
        return prototype.getComponents();
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR;
    }

    public Item getItem() {
        return item;
    }

    public boolean is(Item other) {
        return item == other;
    }

    /** Whether {@code stack} holds this kind of item. */
    public boolean matches(ItemStack stack) {
        return isEmpty() ? stack.isEmpty() : stack.is(item) && stack.getComponents().equals(getComponents());
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : toStack().getMaxStackSize();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemResource r && Objects.equals(r.item, item) && r.getComponents().equals(getComponents());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(item);
    }

    @Override
    public String toString() {
        return "ItemResource[" + item + "]";
    }
}
