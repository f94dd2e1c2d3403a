package com.melnevex.tech.steam;

import java.util.function.Predicate;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

// A single-slot fluid tank that only accepts fluids passing its filter. Outside filling and
// draining can each be switched off; the owner changes the contents directly with
// add(), take() and show().
public final class SteamTank extends FluidStacksResourceHandler {
    private final Predicate<Fluid> accepts;
    private final boolean fill;
    private final boolean drain;
    private final Runnable onChange;

    public SteamTank(int capacity, Predicate<Fluid> accepts, boolean fill, boolean drain, Runnable onChange) {
        super(1, capacity);
        this.accepts = accepts;
        this.fill = fill;
        this.drain = drain;
        this.onChange = onChange;
    }

    public int amount() {
        return getAmountAsInt(0);
    }

    public int capacity() {
        return capacity;
    }

    public int room() {
        return capacity - amount();
    }

    /** Current contents as a typed fluid; empty when the tank is dry. */
    public FluidResource fluid() {
        return getResource(0);
    }

    @Override
    public boolean isValid(int slot, FluidResource resource) {
        // An empty resource always passes, so clearing the slot is never refused by the filter.
        return resource.isEmpty() || accepts.test(resource.getFluid());
    }

    /** Intent-gated insert: only the tank's own fill mode; honours the slot validity above. */
    @Override
    public int insert(int slot, FluidResource resource, int amount, TransactionContext transaction) {
        // With fill off, outside inserts always get 0 even for accepted fluids; add() and show()
        // bypass this gate.
        return fill && isValid(slot, resource) ? super.insert(slot, resource, amount, transaction) : 0;
    }

    /** Outside draining only when the tank's drain mode allows it. */
    @Override
    public int extract(int slot, FluidResource resource, int amount, TransactionContext transaction) {
        // With drain off, outside extraction always gets 0; the owner spends fluid through take()
        // instead.
        return drain ? super.extract(slot, resource, amount, transaction) : 0;
    }

    /** Direct fill outside any transaction. Returns the amount added. */
    public int add(Fluid fluid, int amount) {
        // The amount is clamped to free room, so a full tank adds 0. A zero or negative request
        // never touches the slot.
        int n = Math.min(amount, room());
        // This always overwrites the slot's fluid type with the given one, so the caller must pass
        // the fluid already held.
        if (n > 0) set(0, FluidResource.of(fluid), amount() + n);
        return n;
    }

    /** Direct spend outside any transaction. Returns the amount removed. */
    public int take(int amount) {
        int n = Math.min(amount, amount());
        if (n > 0) {
            // Draining to exactly zero stores EMPTY rather than a zero-amount fluid, keeping
            // fluid().isEmpty() in step with amount() == 0.
            int left = amount() - n;
            set(0, left == 0 ? FluidResource.EMPTY : fluid(), left);
        }
        return n;
    }

    /** Sets the contents to a mirrored amount, clamped to the capacity; does nothing if already there. */
    public void show(Fluid fluid, int amount) {
        // Negative mirrors become 0 and oversize ones become the capacity.
        int n = Math.clamp(amount, 0, capacity);
        // An unchanged amount is left alone so no change notification fires. A nonzero amount with
        // an empty fluid is still rewritten to fix the type.
        if (n == amount() && (n == 0 || !fluid().isEmpty())) return;
        set(0, n == 0 ? FluidResource.EMPTY : FluidResource.of(fluid), n);
    }

    @Override
    protected void onContentsChanged(int slot, FluidStack previousContents) {
        onChange.run();
    }

    public void save(ValueOutput out, String key) {
        out.store(key, FluidStack.OPTIONAL_CODEC, fluid().isEmpty() ? FluidStack.EMPTY : fluid().toStack(amount()));
    }

    /** Reads the saved contents, keeping only what fits in the capacity. */
    public void load(ValueInput in, String key) {
        FluidStack s = in.read(key, FluidStack.OPTIONAL_CODEC).orElse(FluidStack.EMPTY);
        // A saved amount above a smaller capacity is cut down to fit. Zero or negative amounts
        // load as an empty tank.
        int n = Math.min(s.getAmount(), capacity);
        set(0, s.isEmpty() || n <= 0 ? FluidResource.EMPTY : FluidResource.of(s), Math.max(0, n));
    }
}
