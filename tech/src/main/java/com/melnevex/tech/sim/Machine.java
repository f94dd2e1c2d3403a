/*
 * Base for the site's working machines, which hold slots and are advanced in bulk rather than
 * every tick. Each machine is its own inventory and reports the next tick at which anyone could
 * see it change.
 */
package com.melnevex.tech.sim;

import org.jspecify.annotations.Nullable;

/**
 * A working machine: a node with slots that catches up in bulk ({@link #syncTo}) and can tell when
 * the world would next see it change, so the site only wakes it then.
 */
public abstract sealed class Machine extends Node implements Inventory permits Former, Furnace, Lab {

    Machine(long key) {
        super(key);
    }

    /** The tick at which something visible next changes, or {@link Long#MAX_VALUE} for never. */
    abstract long nextVisibleChange();

    @Override
    @Nullable Inventory inventory() {
        return this;
    }
}
