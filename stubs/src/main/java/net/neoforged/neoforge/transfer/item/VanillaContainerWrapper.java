// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.VanillaContainerWrapper
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** A vanilla container seen as an item handler: one index per slot, following the container's rules. */
public final class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    private final Container container;
    private final Journal journal = new Journal();

    private VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack());
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItem(index, resource.toStack());
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        if (amount <= 0 || resource.isEmpty() || !isValid(index, resource)) return 0;
        ItemStack there = container.getItem(index);
        if (!there.isEmpty() && !resource.matches(there)) return 0;
        int moved = Math.min(container.getMaxStackSize(resource.toStack()) - there.getCount(), amount);
        if (moved <= 0) return 0;
        journal.updateSnapshots(transaction);
        container.setItem(index, resource.toStack(there.getCount() + moved));
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack there = container.getItem(index);
        if (amount <= 0 || there.isEmpty() || !resource.matches(there)) return 0;
        int moved = Math.min(there.getCount(), amount);
        journal.updateSnapshots(transaction);
        container.setItem(index, moved == there.getCount() ? ItemStack.EMPTY : resource.toStack(there.getCount() - moved));
        return moved;
    }

    private final class Journal extends SnapshotJournal<ItemStack[]> {
        @Override
        protected ItemStack[] createSnapshot() {
            ItemStack[] copy = new ItemStack[container.getContainerSize()];
            for (int i = 0; i < copy.length; i++) copy[i] = container.getItem(i).copy();
            return copy;
        }

        @Override
        protected void revertToSnapshot(ItemStack[] snapshot) {
            for (int i = 0; i < snapshot.length && i < container.getContainerSize(); i++) container.setItem(i, snapshot[i]);
        }

        @Override
        protected void onRootCommit(ItemStack[] originalState) {
            container.setChanged();
        }
    }
}
