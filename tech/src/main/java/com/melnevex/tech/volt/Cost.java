package com.melnevex.tech.volt;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Costs the natives charge for work that can grow large.
 *
 * The step budget can only count steps, and one bulk native call is a
 * single step: join(xs," ") builds a string as long as memory allows
 * for one step. These costs let a native charge the tick budget for
 * the work it just did, so bulk work runs out of ticks in proportion to
 * its size.
 */
public final class Cost {
    /** The largest number of items {@link #value} will measure. */
    public static final int MAX_COPY = 65_536;

    private Cost() { }

    /**
     * Each charge is a fixed share of the size, for example 1000 items cost 250 ticks.
     */
    public static int items(long n) {
        return clamp(n / 4);
    }

    public static int text(long chars) {
        return clamp(chars / 32);
    }

    public static int concat(long chars) {
        // Concatenation is charged the least per character: 2560 characters cost 10 ticks.
        return clamp(chars / 256);
    }

    public static int write(long bytes) {
        return clamp(bytes / 64);
    }

    public static int compile(long chars) {
        return clamp(chars);
    }

    /**
     * Measures the cost of copying a value: the items of its lists and
     * maps and the characters of its strings, walked to a depth of 16.
     */
    public static int value(Object v) {
        long items = 0;
        long chars = 0;
        Deque<Object> todo = new ArrayDeque<>();
        Deque<Integer> depths = new ArrayDeque<>();   // parallel to {@code todo}
        // Null becomes a non-container placeholder, because the deque rejects null elements; it
        // costs nothing.
        todo.push(v == null ? false : v);
        depths.push(0);
        while (!todo.isEmpty()) {
            Object o = todo.pop();
            int depth = depths.pop();
            // The root is depth 0, so containers up to 16 levels inside it are still measured.
            if (depth > 16) {
                throw new VoltException("value is nested too deeply to copy", 0);
            }
            switch (o) {
                case String s -> chars += s.length();
                case List<?> l -> {
                    items += l.size();
                    for (Object x : l) {
                        if (x instanceof List<?> || x instanceof Map<?, ?> || x instanceof String) {
                            todo.push(x);
                            depths.push(depth + 1);
                        }
                    }
                }
                case Map<?, ?> m -> {
                    items += m.size();
                    for (Map.Entry<?, ?> e : m.entrySet()) {
                        // Only string keys carry a character cost; other keys count just as map
                        // items.
                        if (e.getKey() instanceof String) {
                            todo.push(e.getKey());
                            depths.push(depth + 1);
                        }
                        Object x = e.getValue();
                        if (x instanceof List<?> || x instanceof Map<?, ?> || x instanceof String) {
                            todo.push(x);
                            depths.push(depth + 1);
                        }
                    }
                }
                default -> { }
            }
            // the walk must stay bounded as well as the values it measures:
            // shared lists are counted each time they are reached
            if (items > MAX_COPY) {
                throw new VoltException(
                        "value is too large to copy (more than 65536 items, counting shared lists each time)", 0);
            }
        }
        // For example 400 items and 640 characters cost 100 + 20 = 120 ticks.
        return clamp(items / 4 + chars / 32);
    }

    private static int clamp(long n) {
        // Sizes that overflow int saturate at Integer.MAX_VALUE, and negative inputs cost 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, n));
    }
}
