package com.melnevex.core.space.system;

/** The shape of a generated body's surface. */
public enum TerrainHint {
    /**
     * Listed from least to most relief, with islands last.
     */
    FLAT,
    PLAINS,
    HILLS,
    MOUNTAINS,
    ISLANDS
}
