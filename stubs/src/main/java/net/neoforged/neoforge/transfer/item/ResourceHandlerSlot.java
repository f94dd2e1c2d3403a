// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ResourceHandlerSlot
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** A menu slot showing one index of an item resource handler. */
public class ResourceHandlerSlot extends Slot {
    private final ResourceHandler<ItemResource> handler;
    private final IndexModifier<ItemResource> modifier;
    private final int index;

    public ResourceHandlerSlot(ResourceHandler<ItemResource> handler, IndexModifier<ItemResource> modifier,
                               int index, int x, int y) {
        super(new SimpleContainer(0), index, x, y);
        this.handler = handler;
        this.modifier = modifier;
        this.index = index;
    }


    @Override
    public ItemStack getItem() {
        return handler.getResource(index).toStack(handler.getAmountAsInt(index));
    }

    @Override
    public boolean hasItem() {
        return !handler.getResource(index).isEmpty() && handler.getAmountAsLong(index) > 0;
    }

    @Override
    public void set(ItemStack stack) {
        modifier.set(index, ItemResource.of(stack), stack.getCount());
        setChanged();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && handler.isValid(index, ItemResource.of(stack));
    }

    @Override
    public boolean mayPickup(Player player) {
        return true;
    }

    @Override
    public int getMaxStackSize() {
        return (int) Math.min(Integer.MAX_VALUE, handler.getCapacityAsLong(index, ItemResource.EMPTY));
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return (int) Math.min(stack.getMaxStackSize(), handler.getCapacityAsLong(index, ItemResource.of(stack)));
    }

    @Override
    public ItemStack remove(int amount) {
        ItemStack in = getItem();
        int taken = Math.min(amount, in.getCount());
        if (taken <= 0) return ItemStack.EMPTY;
        modifier.set(index, handler.getResource(index), in.getCount() - taken);
        setChanged();
        return in.copyWithCount(taken);
    }
}
