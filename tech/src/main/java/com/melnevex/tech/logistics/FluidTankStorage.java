/*
 * A single-slot fluid tank for the NeoForge transfer API. insert and extract register a snapshot
 * with the SnapshotJournal before changing the stack, so an aborted transaction restores the copy
 * taken first. At the root commit, the owner's callback runs only if the fluid or the amount
 * differs from before. setStack and deserialize write directly, outside any transaction and
 * without the callback.
 */
package com.melnevex.tech.logistics;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * One fluid tank's store: a single slot of one fluid, up to a fixed number
 * of millibuckets. Changes inside a transaction are undone if it is not
 * committed; the owner hears of committed changes.
 */
public final class FluidTankStorage implements ResourceHandler<FluidResource> {
    /**
     * In millibuckets, never negative because the constructor clamps it.
     */
    private final int capacity;
    private final Runnable onChange;
    /**
     * Every write path keeps the amount at most capacity.
     */
    private FluidStack stack = FluidStack.EMPTY;

    private final SnapshotJournal<FluidStack> journal = new SnapshotJournal<>() {
        @Override
        protected FluidStack createSnapshot() {
            // A copy, so later changes to stack cannot alter the snapshot.
            return stack.copy();
        }

        @Override
        protected void revertToSnapshot(FluidStack snapshot) {
            stack = snapshot;
        }

        @Override
        protected void onRootCommit(FluidStack originalState) {
            // Compares fluid and amount only: inserting 100 and then extracting 100 in one
            // transaction commits with no callback.
            if (!FluidStack.isSameFluid(originalState, stack) || originalState.getAmount() != stack.getAmount()) {
                onChange.run();
            }
        }
    };

    public FluidTankStorage(int capacity, Runnable onChange) {
        // A negative capacity becomes 0, and then every insert moves nothing.
        this.capacity = Math.max(0, capacity);
        this.onChange = onChange;
    }

    public int capacity() {
        return capacity;
    }

    public int amount() {
        return stack.getAmount();
    }

    /** The fluid held, or EMPTY. */
    public FluidResource fluid() {
        // Built from the current stack, so it is EMPTY when the tank is.
        return FluidResource.of(stack);
    }

    /** A copy of what the tank holds. */
    public FluidStack stack() {
        return stack.copy();
    }

    /** Replaces the contents outright (loading, item components), capped at the capacity. */
    public void setStack(FluidStack value) {
        stack = value == null || value.isEmpty() ? FluidStack.EMPTY
                : value.copyWithAmount(Math.min(capacity, value.getAmount()));
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        // The index is ignored, since size() is 1.
        return fluid();
    }

    @Override
    public long getAmountAsLong(int index) {
        return stack.getAmount();
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return capacity;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        // Accepts any non-empty fluid; whether it matches the current contents is decided in
        // insert.
        return !resource.isEmpty();
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (index != 0 || amount <= 0 || resource.isEmpty()) return 0;
        // A tank that holds fluid takes only the same fluid.
        if (!stack.isEmpty() && !resource.is(stack.getFluid())) return 0;
        // A tank of capacity 1000 holding 800, asked for 500, has room 200 and moves 200.
        int room = capacity - stack.getAmount();
        int moved = Math.min(room, amount);
        if (moved <= 0) return 0;
        // The snapshot must come before the change so that an abort restores the old contents.
        journal.updateSnapshots(transaction);
        // The new stack is built from the resource, which is how an empty tank takes on the fluid.
        stack = resource.toStack(stack.getAmount() + moved);
        return moved;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        // Nothing moves for another index, a non-positive amount, an empty tank or a different
        // fluid.
        if (index != 0 || amount <= 0 || stack.isEmpty() || !resource.is(stack.getFluid())) return 0;
        // Capped by what is held: asking 300 from 200 moves 200 and empties the tank.
        int moved = Math.min(stack.getAmount(), amount);
        journal.updateSnapshots(transaction);
        int left = stack.getAmount() - moved;
        stack = left <= 0 ? FluidStack.EMPTY : stack.copyWithAmount(left);
        return moved;
    }

    public void serialize(ValueOutput out) {
        if (stack.isEmpty()) {
            // The keys are removed rather than left stale, so an empty tank loads back as empty.
            out.discard("fluid");
            out.discard("amount");
            return;
        }
        Identifier id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        // String.valueOf turns a null key into the text "null".
        out.putString("fluid", String.valueOf(id));
        out.putInt("amount", stack.getAmount());
    }

    public void deserialize(ValueInput in) {
        String id = in.getStringOr("fluid", "");
        int amount = in.getIntOr("amount", 0);
        // A missing or unparsable id loads as empty, and so does a non-positive amount.
        Identifier key = id.isEmpty() ? null : Identifier.tryParse(id);
        Fluid fluid = key == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.getValue(key);
        // Going through setStack caps a saved amount above the capacity.
        setStack(fluid == null || amount <= 0 ? FluidStack.EMPTY : new FluidStack(fluid, amount));
    }
}
