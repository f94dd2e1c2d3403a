/*
 * Pairs a Proto with the cells it captured, one per upvalue.
 */
package com.melnevex.tech.volt;

/** A function value: a {@link Proto} with the cells it captured. */
public final class Closure {
    final Proto proto;
    final Cell[] upvalues;

    Closure(Proto proto, Cell[] upvalues) {
        this.proto = proto;
        this.upvalues = upvalues;
    }

    public Proto proto() {
        return proto;
    }

    @Override
    public String toString() {
        // Prints the function using the proto's name field.
        return "<function " + proto.name + ">";
    }
}
