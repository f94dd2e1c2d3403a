/*
 * Lets the model read and change a node's slots without knowing its kind. Callers check
 * canExtract, fillable and canInsert together with capacity, then write the new contents with set.
 */
package com.melnevex.tech.sim;

import org.jspecify.annotations.Nullable;

/** A node's item slots as the model sees them: item keys and counts, and what each slot takes. */
public interface Inventory {
    int size();

    /** The item key in a slot, or null when it is empty. */
    @Nullable String item(int slot);

    int count(int slot);

    /** How many of {@code item} the slot may hold. */
    int capacity(int slot, String item);

    /** Whether {@code item} may be put into the slot from outside. */
    boolean canInsert(int slot, String item);

    /** Whether the slot may be emptied from outside. */
    boolean canExtract(int slot);

    /** Whether the slot is one the outside fills (an input); every slot by default. */
    default boolean fillable(int slot) {
        // Controller checks this only on the receiving side of a route.
        return true;
    }

    /** Sets a slot outright; a null item or a count of 0 empties it. */
    void set(int slot, @Nullable String item, int count);
}
