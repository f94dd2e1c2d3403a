/*
 * Extends ItemStacksResourceHandler with a role and an optional filter per slot. isValid applies
 * the slot rules: an output refuses items unless produce has set the producing flag, and a
 * filtered slot tests the stack. sided wraps the same slots in a view that further limits inserts
 * to fillable roles and extractions to drainable roles, so pipes reach only what the port mode
 * allows. Every content change runs the owner's callback.
 */
package com.melnevex.tech.machine.base;

import com.melnevex.core.machine.PortMode;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * A machine's item slots, each with a {@link Role}: inputs (and fuel) are filled from outside,
 * outputs are emptied to the outside, and the machine itself fills its outputs with
 * {@link #produce}. An input may carry a filter of what it accepts. {@link #sided} gives the view a
 * port of a given {@link PortMode} exposes.
 */
public class MachineSlots extends ItemStacksResourceHandler {

    /** What a slot is for. */
    public enum Role {
        /** Filled from outside, used up by the machine. */
        INPUT,
        /** Filled by the machine, emptied from outside. */
        OUTPUT,
        /** Burnt by the machine; filled from outside like an input. */
        FUEL,
        /** A part the machine is fitted with (a core, a booster): only a player places or takes it. */
        UPGRADE,
        /** A store both ways: pipes may fill it and empty it. */
        BUFFER;

        /** Whether ports may put items into a slot of this role. */
        public boolean fillable() {
            // UPGRADE is in neither this list nor drainable's, so no port ever moves upgrades.
            return this == INPUT || this == FUEL || this == BUFFER;
        }

        /** Whether ports may take items out of a slot of this role. */
        public boolean drainable() {
            // BUFFER is the only role that is both fillable and drainable.
            return this == OUTPUT || this == BUFFER;
        }
    }

    private final Runnable changed;
    /**
     * Not final because deserialize may resize roles and filters to the loaded slot count.
     */
    private Role[] roles;
    private Predicate<ItemStack>[] filters;
    private boolean producing;

    @SuppressWarnings("unchecked")
    public MachineSlots(Runnable changed, Role... roles) {
        super(roles.length);
        this.changed = changed;
        // The varargs array is copied, so later changes to the caller's array leave the roles
        // alone.
        this.roles = roles.clone();
        // Every filter starts null, which lets the slot accept any item.
        this.filters = new Predicate[roles.length];
    }

    public Role role(int slot) {
        // An index outside the roles reads as INPUT.
        return slot >= 0 && slot < roles.length ? roles[slot] : Role.INPUT;
    }

    /** Limits what slot {@code slot} accepts from outside; returns this for chaining. */
    public MachineSlots filter(int slot, Predicate<ItemStack> accepts) {
        // slot must be below the slot count, or the array store throws.
        filters[slot] = accepts;
        return this;
    }

    public ItemStack stack(int slot) {
        return stacks.get(slot);
    }

    public void setStack(int slot, ItemStack stack) {
        set(slot, ItemResource.of(stack), stack.getCount());
    }

    /** Puts a machine's product into slot {@code slot}, whatever its role; returns how many fit. */
    public int produce(int slot, ItemStack stack, TransactionContext transaction) {
        if (stack.isEmpty()) {
            return 0;
        }
        // The flag lifts isValid's output check for just this insert. The finally block clears it
        // even if the insert throws, so outputs do not stay open afterwards.
        producing = true;
        try {
            return insert(slot, ItemResource.of(stack), stack.getCount(), transaction);
        } finally {
            producing = false;
        }
    }

    /** Only the machine ({@link #produce}) puts items into an output. */
    @Override
    public boolean isValid(int index, ItemResource resource) {
        // Outside produce, an OUTPUT slot reports every item as invalid.
        if (role(index) == Role.OUTPUT && !producing) {
            return false;
        }
        // Empty resources, slots without a filter and slots past the filter array all pass.
        if (resource.isEmpty() || index >= filters.length || filters[index] == null) {
            return true;
        }
        return filters[index].test(resource.toStack());
    }

    @Override
    protected void onContentsChanged(int index, ItemStack previousContents) {
        // Runs for any slot change, including the machine's own products.
        changed.run();
    }

    /** Reads saved slots; a handler made without roles takes the saved size, as inputs. */
    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(net.minecraft.world.level.storage.ValueInput input) {
        super.deserialize(input);
        // When the loaded size differs, the roles are copied to that size. With 3 roles and 5
        // saved slots, slots 3 and 4 become INPUT with no filter. A smaller size cuts both arrays
        // short.
        if (size() != roles.length) {
            Role[] grown = Arrays.copyOf(roles, size());
            for (int i = roles.length; i < grown.length; i++) {
                grown[i] = Role.INPUT;
            }
            roles = grown;
            filters = Arrays.copyOf(filters, size());
        }
    }

    /**
     * What a port shows the outside: an INPUT port fills inputs, fuel and buffers, an OUTPUT port
     * empties outputs and buffers, BOTH does both; an OFF port shows nothing. Upgrades are never
     * reached through a port.
     */
    public @Nullable ResourceHandler<ItemResource> sided(PortMode mode) {
        // OFF returns null instead of an empty view.
        if (mode == PortMode.OFF) {
            return null;
        }
        boolean in = mode == PortMode.INPUT || mode == PortMode.BOTH;
        boolean out = mode == PortMode.OUTPUT || mode == PortMode.BOTH;
        // Each call builds a new view over the same slots; the view holds no items of its own.
        return new Sided(in, out);
    }

    private final class Sided implements ResourceHandler<ItemResource> {
        private final boolean in;
        private final boolean out;

        Sided(boolean in, boolean out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public int size() {
            return MachineSlots.this.size();
        }

        @Override
        public ItemResource getResource(int index) {
            return MachineSlots.this.getResource(index);
        }

        @Override
        public long getAmountAsLong(int index) {
            return MachineSlots.this.getAmountAsLong(index);
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            return MachineSlots.this.getCapacityAsLong(index, resource);
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Both the port direction and the slot role must allow filling, and the base rules
            // (output lock and filter) must also pass.
            return in && role(index).fillable() && MachineSlots.this.isValid(index, resource);
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            // Refuses at once when the port or the role forbids filling; otherwise the base insert
            // decides how much fits.
            if (!in || !role(index).fillable()) {
                return 0;
            }
            return MachineSlots.this.insert(index, resource, amount, transaction);
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            // Only OUTPUT and BUFFER slots give items to a port that can output; inputs, fuel and
            // upgrades return 0.
            if (!out || !role(index).drainable()) {
                return 0;
            }
            return MachineSlots.this.extract(index, resource, amount, transaction);
        }
    }
}
