// Stand-in for Minecraft's net.minecraft.core.IdMapper
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Numbers values in the order they are first seen, for compact storage and sending. */
public final class IdMapper<T> {
    // Equal values share a number (block states are values here, not interned instances).
    private final Map<T, Integer> ids = new java.util.HashMap<>();
    private final List<T> values = new ArrayList<>();

    /** The value's number, numbering it now if it has none. */
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        // Numbers an unseen value, unlike Minecraft's IdMapper, which answers -1 for it.
        if (id == null) {
            id = values.size();
            ids.put(value, id);
            values.add(value);
        }
        return id;
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

}
