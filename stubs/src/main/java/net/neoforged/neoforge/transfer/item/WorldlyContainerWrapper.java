// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** One face of a worldly container as an item handler: only the face's slots, by the face's rules. */
public final class WorldlyContainerWrapper implements ResourceHandler<ItemResource> {
    private final WorldlyContainer container;
    private final Direction side;
    private final int[] slots;
    private final ResourceHandler<ItemResource> whole;

    public WorldlyContainerWrapper(WorldlyContainer container, Direction side) {
        this.container = container;
        this.side = side;
        this.slots = container.getSlotsForFace(side);
        this.whole = VanillaContainerWrapper.of(container);
    }

    @Override
    public int size() {
        return slots.length;
    }

    @Override
    public ItemResource getResource(int index) {
        return whole.getResource(slots[index]);
    }

    @Override
    public long getAmountAsLong(int index) {
        return whole.getAmountAsLong(slots[index]);
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return whole.getCapacityAsLong(slots[index], resource);
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItemThroughFace(slots[index], resource.toStack(), side)
                && whole.isValid(slots[index], resource);
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (!container.canPlaceItemThroughFace(slots[index], resource.toStack(), side)) return 0;
        return whole.insert(slots[index], resource, amount, transaction);
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack there = container.getItem(slots[index]);
        if (!container.canTakeItemThroughFace(slots[index], there, side)) return 0;
        return whole.extract(slots[index], resource, amount, transaction);
    }
}
