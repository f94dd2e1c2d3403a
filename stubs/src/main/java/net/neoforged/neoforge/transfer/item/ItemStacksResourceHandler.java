// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler
package net.neoforged.neoforge.transfer.item;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Item storage over a list of stacks, one resource per index; changes are transactional. */
public class ItemStacksResourceHandler implements ResourceHandler<ItemResource> {
    protected NonNullList<ItemStack> stacks;
    private final Journal journal = new Journal();

    public ItemStacksResourceHandler(int size) {
        this(NonNullList.withSize(size, ItemStack.EMPTY));
    }

    public ItemStacksResourceHandler(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    /** Puts {@code amount} of {@code resource} at {@code index}, outside any transaction. */
    public void set(int index, ItemResource resource, int amount) {
        ItemStack previous = stacks.get(index);
        stacks.set(index, resource.toStack(amount));
        onContentsChanged(index, previous);
    }

    /** Replaces every stack at once (no transaction, no change callbacks). */
    public void setStacks(NonNullList<ItemStack> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return getCapacity(index, resource);
    }

    /** How many of {@code resource} index {@code index} may hold: its max stack size. */
    protected int getCapacity(int index, ItemResource resource) {
        return resource.isEmpty() ? 64 : resource.getMaxStackSize();
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return true;
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount just gives 0 in this stub, where NeoForge's
        // handler checks them with TransferPreconditions and throws.
        if (amount <= 0 || resource.isEmpty() || !isValid(index, resource)) return 0;
        ItemStack there = stacks.get(index);
        if (!there.isEmpty() && !resource.matches(there)) return 0;
        int room = getCapacity(index, resource) - there.getCount();
        int moved = Math.min(room, amount);
        if (moved <= 0) return 0;
        journal.updateSnapshots(transaction);
        stacks.set(index, resource.toStack(there.getCount() + moved));
        onContentsChanged(index, there);
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack there = stacks.get(index);
        // A negative amount or an empty resource gives 0 here instead of the exception NeoForge's
        // handler throws for them.
        if (amount <= 0 || there.isEmpty() || !resource.matches(there)) return 0;
        int moved = Math.min(there.getCount(), amount);
        journal.updateSnapshots(transaction);
        stacks.set(index, moved == there.getCount() ? ItemStack.EMPTY : resource.toStack(there.getCount() - moved));
        onContentsChanged(index, there);
        return moved;
    }

    /** Told after every change of an index. */
    protected void onContentsChanged(int index, ItemStack previousContents) {
    }

    public void serialize(ValueOutput output) {
        output.store("Items", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(stacks));
    }

    /** Reads saved stacks; the handler takes the saved size. */
    public void deserialize(ValueInput input) {
        input.read("Items", ItemStack.OPTIONAL_CODEC.listOf()).ifPresent(saved -> {
            NonNullList<ItemStack> read = NonNullList.withSize(saved.size(), ItemStack.EMPTY);
            for (int i = 0; i < saved.size(); i++) read.set(i, saved.get(i));
            stacks = read;
        });
    }

    private final class Journal extends SnapshotJournal<NonNullList<ItemStack>> {
        @Override
        protected NonNullList<ItemStack> createSnapshot() {
            NonNullList<ItemStack> copy = NonNullList.withSize(stacks.size(), ItemStack.EMPTY);
            for (int i = 0; i < stacks.size(); i++) copy.set(i, stacks.get(i).copy());
            return copy;
        }

        @Override
        protected void revertToSnapshot(NonNullList<ItemStack> snapshot) {
            for (int i = 0; i < snapshot.size() && i < stacks.size(); i++) stacks.set(i, snapshot.get(i));
        }
    }
}
