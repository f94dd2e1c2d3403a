package com.melnevex.core.machine;

/** What one face of a machine lets through: items in, items out, both, or nothing. Saved by ordinal. */
public enum PortMode {
    INPUT,
    OUTPUT,
    BOTH,
    OFF;

    private static final PortMode[] VALUES = values();

    /** The mode with this saved ordinal; an unknown id reads as OFF. */
    public static PortMode fromId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : OFF;
    }
}
