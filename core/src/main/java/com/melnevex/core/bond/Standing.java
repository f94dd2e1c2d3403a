package com.melnevex.core.bond;

/** Where one party stands with another. */
public enum Standing {
    /** On the same side. */
    ALLIED,
    /** No tie either way. */
    NEUTRAL
}
