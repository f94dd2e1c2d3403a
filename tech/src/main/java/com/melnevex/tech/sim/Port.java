/*
 * Mirrors a world container so that routes can move items into and out of the site through it. Its
 * slots work like a plain buffer's. While the port is unavailable, canInsert and canExtract are
 * both false, so routes neither take from it nor put into it. Its size is saved ahead of the rest
 * so the site can build it.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * A container of the world seen by the model: its slots stand for what is outside the site, so
 * they are not booked as the site's holdings; what a route takes from it is imported, what it
 * puts there exported. An unavailable port (its block not loaded) is left alone.
 */
public final class Port extends Node implements Inventory {
    static final byte TYPE = 1;

    final SlotArray slots;
    boolean available = true;

    public Port(long key, int size) {
        super(key);
        slots = new SlotArray(size);
    }

    public boolean available() { return available; }

    @Override public int size() { return slots.size(); }
    @Override public @Nullable String item(int slot) { return slots.item(slot); }
    @Override public int count(int slot) { return slots.count(slot); }
    @Override public int capacity(int slot, String item) { return catalog().slotCapacity(item); }
    @Override public boolean canInsert(int slot, String item) { return available; }
    @Override public boolean canExtract(int slot) { return available; }
    @Override public void set(int slot, @Nullable String item, int count) { slots.set(slot, item, count); }

    @Override @Nullable Inventory inventory() { return this; }
    @Override SlotArray slots() { return slots; }

    @Override byte type() { return TYPE; }

    /** The size goes first; the site reads it to build the port before {@link #readState}. */
    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeInt(slots.size());
        out.writeBoolean(available);
        slots.write(out);
    }

    @Override
    void readState(DataInput in) throws IOException {
        // The site has already read the size; availability comes next, then the slots, matching
        // writeState.
        available = in.readBoolean();
        slots.read(in);
    }
}
