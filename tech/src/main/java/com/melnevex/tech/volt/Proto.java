/*
 * Holds one compiled function as plain data that the VM reads through package-private fields. Only
 * unit and index change after construction, and Unit.of fills both in once the whole chunk has
 * compiled. Nested functions sit as Proto values inside constants, which is how Unit.of finds
 * them.
 */
package com.melnevex.tech.volt;

/**
 * A compiled function: its bytecode, line table, constants and how its upvalues are captured.
 * {@link #unit} and {@link #index} place it in the compile unit it came from, so an image can
 * name it.
 */
public final class Proto {
    final String name;
    final String chunk;
    final int params;
    final int slots;
    final int[] code;
    final int[] lines;
    final Object[] constants;
    final boolean[] upvalueFromLocal;
    final int[] upvalueIndex;

    /** Set by {@link Unit#of} once the whole chunk compiled. */
    Unit unit;
    /**
     * Position of this function in unit.protos. The root is always 0 because Unit.of numbers it
     * first.
     */
    int index;

    Proto(String name, String chunk, int params, int slots, int[] code, int[] lines, Object[] constants,
          boolean[] upvalueFromLocal, int[] upvalueIndex) {
        this.name = name;
        this.chunk = chunk;
        this.params = params;
        this.slots = slots;
        this.code = code;
        this.lines = lines;
        this.constants = constants;
        this.upvalueFromLocal = upvalueFromLocal;
        this.upvalueIndex = upvalueIndex;
    }

    public String name() {
        return name;
    }

    public String chunk() {
        return chunk;
    }

    @Override
    public String toString() {
        return "<function " + name + ">";
    }
}
