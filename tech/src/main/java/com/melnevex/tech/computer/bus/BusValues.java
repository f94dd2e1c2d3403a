/*
 * Two recursive converters, in and out, translate between Volt values and plain Java values under
 * a shared depth limit. Lists and maps are rebuilt as new structures on the way through. Anything
 * that cannot cross raises DeviceException, whose message is worded for the program.
 */
package com.melnevex.tech.computer.bus;

import com.melnevex.tech.volt.Closure;
import com.melnevex.tech.volt.NativeFn;
import com.melnevex.tech.volt.VList;
import com.melnevex.tech.volt.VMap;
import com.melnevex.tech.volt.VRange;
import com.melnevex.tech.volt.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts values crossing the bus. Programs speak Volt values; devices and networks speak plain
 * Java: {@code null}, {@link Boolean}, {@link Double}, {@link String}, {@link List} and string-keyed
 * {@link Map}. Functions never cross.
 */
public final class BusValues {

    /** How deep a value may nest to cross the bus. */
    public static final int MAX_DEPTH = 16;

    /** A Volt value as a plain Java value, for a device or the network. */
    public static Object in(Object v) {
        return in(v, 0);
    }

    private static Object in(Object v, int depth) {
        // The top value is depth 0 and each list or map level adds one, so an element seventeen
        // levels below the top is refused.
        if (depth > MAX_DEPTH) {
            throw new DeviceException("that value is nested too deeply to send (more than " + MAX_DEPTH + " levels)");
        }
        return switch (v) {
            // The null case lets the switch handle a null value instead of throwing.
            case null -> null;
            case Boolean b -> b;
            case Double d -> d;
            case String s -> s;
            case VList l -> {
                List<Object> out = new ArrayList<>(l.size());
                for (Object x : l) {
                    out.add(in(x, depth + 1));
                }
                yield out;
            }
            // A range is expanded into a list, each element copied as get returns it, with no
            // conversion or depth step.
            case VRange r -> {
                List<Object> out = new ArrayList<>(r.size());
                for (int i = 0; i < r.size(); i++) {
                    out.add(r.get(i));
                }
                yield out;
            }
            case VMap m -> {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<Object, Object> e : m.entrySet()) {
                    // Non-string keys are turned into text with Values.str, so the result is
                    // always string-keyed.
                    out.put(e.getKey() instanceof String s ? s : Values.str(e.getKey()), in(e.getValue(), depth + 1));
                }
                yield out;
            }
            case Closure c -> throw new DeviceException("a function cannot be sent");
            case NativeFn n -> throw new DeviceException("a function cannot be sent");
            // Any other Volt type is refused, and the message names the type through
            // Values.typeName.
            default -> throw new DeviceException("a " + Values.typeName(v) + " cannot be sent");
        };
    }

    /** A plain Java value from a device or the network as a Volt value; every number becomes a Double. */
    public static Object out(Object v) {
        return out(v, 0);
    }

    private static Object out(Object v, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DeviceException("the answer is nested too deeply (more than " + MAX_DEPTH + " levels)");
        }
        return switch (v) {
            case null -> null;
            case Boolean b -> b;
            // Double must come before Number so that a Double passes through unchanged; every
            // other Number becomes a Double, for example Integer 3 becomes 3.0.
            case Double d -> d;
            case Number n -> n.doubleValue();
            // String comes before CharSequence for the same reason; a StringBuilder, for example,
            // is copied into a String.
            case String s -> s;
            case CharSequence s -> s.toString();
            case Character c -> String.valueOf(c);
            // Enum constants become their lower-cased name, so RED becomes "red".
            case Enum<?> e -> e.name().toLowerCase(Locale.ROOT);
            case Map<?, ?> m -> {
                VMap out = new VMap();
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    // Keys keep their kind only for numbers, which become Doubles, and booleans;
                    // any other key, including null, becomes its String.valueOf text.
                    Object key = e.getKey() instanceof Number n ? (Object) n.doubleValue()
                            : e.getKey() instanceof Boolean b ? b : String.valueOf(e.getKey());
                    out.put(key, out(e.getValue(), depth + 1));
                }
                yield out;
            }
            case Collection<?> c -> {
                VList out = new VList();
                for (Object x : c) {
                    out.add(out(x, depth + 1));
                }
                yield out;
            }
            case Object[] a -> {
                VList out = new VList();
                for (Object x : a) {
                    out.add(out(x, depth + 1));
                }
                yield out;
            }
            // An int[] becomes a list of Doubles directly, with no depth step per element.
            case int[] a -> {
                VList out = new VList();
                for (int x : a) {
                    out.add((double) x);
                }
                yield out;
            }
            case VRange r -> r;
            // Anything not recognised becomes its String.valueOf text rather than an error.
            default -> String.valueOf(v);
        };
    }

    private BusValues() {
    }
}
