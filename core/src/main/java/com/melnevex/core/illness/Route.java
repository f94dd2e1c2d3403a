package com.melnevex.core.illness;

/** How an illness without air spread is caught. */
public enum Route {
    /** From a bite or wound. */
    BITE,
    /** From something eaten. */
    FOOD,
    /** From spores loosed into the air. */
    SPORES,
    /** Only by magic or another deliberate source. */
    MAGIC
}
