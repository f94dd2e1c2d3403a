/*
 * Holds items in a fixed number of slots with no per-slot rules: every slot accepts any item from
 * outside and gives it back. Each slot's limit is the catalog's limit for that item. The node is
 * its own inventory, so routes and the site work on the same slots.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/** Plain item storage in the model (a chest): any slot takes anything and gives it back. */
public final class Buffer extends Node implements Inventory {
    static final byte TYPE = 2;

    final SlotArray slots;

    public Buffer(long key, int size) {
        super(key);
        slots = new SlotArray(size);
    }

    @Override public int size() { return slots.size(); }
    @Override public @Nullable String item(int slot) { return slots.item(slot); }
    @Override public int count(int slot) { return slots.count(slot); }
    /**
     * The limit depends only on the item, never on the slot.
     */
    @Override public int capacity(int slot, String item) { return catalog().slotCapacity(item); }
    @Override public boolean canInsert(int slot, String item) { return true; }
    @Override public boolean canExtract(int slot) { return true; }
    @Override public void set(int slot, @Nullable String item, int count) { slots.set(slot, item, count); }

    @Override @Nullable Inventory inventory() { return this; }
    @Override SlotArray slots() { return slots; }

    @Override byte type() { return TYPE; }

    /** The size goes first; the site reads it to build the buffer before {@link #readState}. */
    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeInt(slots.size());
        slots.write(out);
    }

    @Override
    void readState(DataInput in) throws IOException {
        // The site has already consumed the size, so only the slot contents are read here.
        slots.read(in);
    }
}
