/*
 * Stores a fixed number of item slots as parallel key and count arrays. set is the only writer and
 * normalizes empties, so an item is never held with count 0. The save writes the length and then a
 * presence flag per slot, and read tolerates a saved row of a different size.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/** A fixed row of item slots: an item key and a count each; an empty slot has no item and 0. */
final class SlotArray {
    private final String[] items;
    private final int[] counts;

    SlotArray(int size) {
        items = new String[size];
        counts = new int[size];
    }

    int size() {
        return items.length;
    }

    @Nullable String item(int slot) {
        return items[slot];
    }

    int count(int slot) {
        return counts[slot];
    }

    /**
     * A null item or a count at or below zero clears both arrays, so shrink to 0 or below also
     * empties the slot.
     */
    void set(int slot, @Nullable String item, int count) {
        if (item == null || count <= 0) {
            items[slot] = null;
            counts[slot] = 0;
        } else {
            items[slot] = item;
            counts[slot] = count;
        }
    }

    /** Takes {@code n} from a slot; at 0 the slot empties. */
    void shrink(int slot, int n) {
        set(slot, items[slot], counts[slot] - n);
    }

    /** Adds {@code n} of {@code item}; an empty slot takes the item. */
    void grow(int slot, String item, int n) {
        // A non-positive amount is ignored. An occupied slot keeps its key whatever item is
        // passed.
        if (n <= 0) {
            return;
        }
        set(slot, items[slot] == null ? item : items[slot], counts[slot] + n);
    }

    /**
     * Empty slots take a single false byte, while full ones add the UTF key and count.
     */
    void write(DataOutput out) throws IOException {
        out.writeInt(items.length);
        for (int i = 0; i < items.length; i++) {
            out.writeBoolean(items[i] != null);
            if (items[i] != null) {
                out.writeUTF(items[i]);
                out.writeInt(counts[i]);
            }
        }
    }

    /** Reads what {@link #write} wrote; slots beyond this array's size are read and dropped. */
    void read(DataInput in) throws IOException {
        // All slots are cleared first, so slots past the saved count stay empty. Extra saved
        // entries are still read so the stream stays aligned for whatever follows.
        int n = in.readInt();
        for (int i = 0; i < items.length; i++) {
            set(i, null, 0);
        }
        for (int i = 0; i < n; i++) {
            String item = null;
            int count = 0;
            if (in.readBoolean()) {
                item = in.readUTF();
                count = in.readInt();
            }
            if (i < items.length) {
                set(i, item, count);
            }
        }
    }
}
