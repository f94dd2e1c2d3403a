/*
 * Wraps a Java function as a Volt value. It holds a name used in messages and toString, a Kind the
 * host checks before letting the function reach the world, and an Impl the VM calls with itself
 * and the argument array. Nothing changes after construction.
 */
package com.melnevex.tech.volt;

/** A function written in Java, callable from Volt. */
public final class NativeFn {

    /** What a native may touch; the host fences world access by this. */
    public enum Kind { PURE, EFFECT, WORLD_READ, WORLD_WRITE }

    /**
     * The body of a native. It returns the call's value, or a {@link Vm.Suspend} or
     * {@link Vm.CallRequest} for the VM to act on.
     */
    @FunctionalInterface
    public interface Impl {
        Object call(Vm vm, Object[] args);
    }

    final String name;
    final Kind kind;
    final Impl impl;

    public NativeFn(String name, Kind kind, Impl impl) {
        this.name = name;
        this.kind = kind;
        this.impl = impl;
    }

    public String name() {
        return name;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public String toString() {
        return "<function " + name + ">";
    }
}
