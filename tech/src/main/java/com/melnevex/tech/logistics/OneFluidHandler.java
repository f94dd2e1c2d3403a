/*
 * Wraps another fluid handler so that a set of tanks keeps a single fluid. Every insert first asks
 * fluid(), which scans the inner slots, and refuses any fluid other than the one found. Reads,
 * capacities and extraction go straight to the inner handler.
 */
package com.melnevex.tech.logistics;

import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A group of tanks seen as one store that holds one fluid at a time: while
 * any tank holds something, only that fluid goes in. Everything else passes
 * through to the tanks.
 */
public final class OneFluidHandler implements ResourceHandler<FluidResource> {
    private final ResourceHandler<FluidResource> inner;

    public OneFluidHandler(ResourceHandler<FluidResource> inner) {
        this.inner = inner;
    }

    /** The fluid the group holds, or EMPTY when every tank is empty. */
    public FluidResource fluid() {
        // Scans in slot order and returns the first slot with a non-empty resource and a positive
        // amount; with water only in slot 2, it returns water. Each call is a full scan.
        for (int i = 0; i < inner.size(); i++) {
            FluidResource r = inner.getResource(i);
            if (!r.isEmpty() && inner.getAmountAsLong(i) > 0) return r;
        }
        return FluidResource.EMPTY;
    }

    private boolean accepts(FluidResource resource) {
        FluidResource held = fluid();
        // An empty group takes any fluid, so the first insert decides what the group holds until
        // it is drained.
        return held.isEmpty() || held.equals(resource);
    }

    @Override
    public int size() {
        return inner.size();
    }

    @Override
    public FluidResource getResource(int index) {
        return inner.getResource(index);
    }

    @Override
    public long getAmountAsLong(int index) {
        return inner.getAmountAsLong(index);
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return inner.getCapacityAsLong(index, resource);
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return accepts(resource) && inner.isValid(index, resource);
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        // A refused fluid reports 0 inserted; with water held, inserting lava returns 0.
        return accepts(resource) ? inner.insert(index, resource, amount, transaction) : 0;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        // Extraction is not checked, since taking fluid out cannot bring in a second fluid.
        return inner.extract(index, resource, amount, transaction);
    }

    @Override
    public int insert(FluidResource resource, int amount, TransactionContext transaction) {
        return accepts(resource) ? inner.insert(resource, amount, transaction) : 0;
    }
}
