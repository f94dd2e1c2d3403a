/*
 * Describes one device operation; of() takes the argument names as varargs, and the record keeps
 * them as an unmodifiable copy.
 */
package com.melnevex.tech.computer.bus;

import java.util.List;

/** One operation a device answers: its name, what it does, and the names of its arguments. */
public record OpSpec(String name, String doc, List<String> args) {

    public OpSpec {
        args = List.copyOf(args);
    }

    public static OpSpec of(String name, String doc, String... args) {
        return new OpSpec(name, doc, List.of(args));
    }
}
