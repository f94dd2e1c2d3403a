// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler
package net.neoforged.neoforge.transfer.fluid;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Fluid storage over a list of stacks, each index holding up to {@code capacity}; changes are transactional. */
public class FluidStacksResourceHandler implements ResourceHandler<FluidResource> {
    protected final List<FluidStack> stacks;
    protected final int capacity;
    private final Journal journal = new Journal();

    public FluidStacksResourceHandler(int size, int capacity) {
        this.stacks = new ArrayList<>(size);
        for (int i = 0; i < size; i++) stacks.add(FluidStack.EMPTY);
        this.capacity = capacity;
    }

    /** Puts {@code amount} of {@code resource} at {@code index}, outside any transaction. */
    public void set(int index, FluidResource resource, int amount) {
        FluidStack previous = stacks.get(index);
        stacks.set(index, resource.isEmpty() || amount <= 0 ? FluidStack.EMPTY : resource.toStack(amount));
        onContentsChanged(index, previous);
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public FluidResource getResource(int index) {
        return FluidResource.of(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return stacks.get(index).getAmount();
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return capacity;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return true;
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        // In this stub an empty resource or a negative amount makes insertion return 0, while
        // NeoForge's handler rejects such arguments with an exception.
        if (amount <= 0 || resource.isEmpty() || !isValid(index, resource)) return 0;
        FluidStack there = stacks.get(index);
        if (!there.isEmpty() && !resource.isSame(there)) return 0;
        int moved = Math.min(capacity - there.getAmount(), amount);
        if (moved <= 0) return 0;
        journal.updateSnapshots(transaction);
        stacks.set(index, resource.toStack(there.getAmount() + moved));
        onContentsChanged(index, there);
        return moved;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        FluidStack there = stacks.get(index);
        // A negative amount or an empty resource returns 0 in this stub, unlike NeoForge, which
        // throws for them.
        if (amount <= 0 || there.isEmpty() || resource.isEmpty() || !resource.isSame(there)) return 0;
        int moved = Math.min(there.getAmount(), amount);
        journal.updateSnapshots(transaction);
        stacks.set(index, moved == there.getAmount() ? FluidStack.EMPTY : resource.toStack(there.getAmount() - moved));
        onContentsChanged(index, there);
        return moved;
    }

    /** Told after every change of an index. */
    protected void onContentsChanged(int index, FluidStack previousContents) {
    }

    private final class Journal extends SnapshotJournal<List<FluidStack>> {
        @Override
        protected List<FluidStack> createSnapshot() {
            return new ArrayList<>(stacks);
        }

        @Override
        protected void revertToSnapshot(List<FluidStack> snapshot) {
            for (int i = 0; i < snapshot.size() && i < stacks.size(); i++) stacks.set(i, snapshot.get(i));
        }
    }
}
