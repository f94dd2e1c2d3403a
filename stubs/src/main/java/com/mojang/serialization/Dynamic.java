// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic
package com.mojang.serialization;

/** A value together with the ops that read it. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        // A null value stays null here, unlike DataFixerUpper, which stores ops.empty() instead.
        this.value = value;
    }


    public T getValue() {
        return value;
    }

    /** The same value in another format. */
    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
