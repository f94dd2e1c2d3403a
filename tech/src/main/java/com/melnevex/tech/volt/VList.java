/*
 * Backs Volt lists with ArrayList. add is not overridden, so the cap holds only where callers call
 * checkGrow before adding.
 */
package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.Collection;

/** A Volt list: a growable list of values with a size cap. */
public final class VList extends ArrayList<Object> {
    /** The most items one list may hold. */
    public static final int MAX_ITEMS = 65_536;

    public VList() {
    }

    public VList(Collection<?> items) {
        super(items);
    }

    /** Refuses growth by {@code more} items past {@link #MAX_ITEMS}, before anything is added. */
    public void checkGrow(int more) {
        // The sum is taken as a long so a huge more cannot wrap around and pass. For example, size
        // 65,530 with more 10 gives 65,540 and is refused.
        if ((long) size() + more > MAX_ITEMS) {
            throw new VoltException("list is too long (limit " + MAX_ITEMS + " items)", 0);
        }
    }
}
