package com.melnevex.core.space.system;

/** Ground palette of a landing profile. */
public enum SurfacePalette {
    /**
     * Stored by the lowercase name, so renaming a constant breaks saved data.
     */
    TERRAN, BARREN, ICE, VOLCANIC
}
