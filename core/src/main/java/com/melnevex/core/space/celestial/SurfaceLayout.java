package com.melnevex.core.space.celestial;

import java.util.Locale;

/** Fixed block-space allocation for one fully rendered physical surface body. */
public enum SurfaceLayout {
    COMPACT(-512, 1024),
    DEEP(-1024, 2048),
    TALL(-1536, 3072);

    private final int minY;
    private final int height;

    SurfaceLayout(final int minY, final int height) {
        this.minY = minY;
        this.height = height;
    }

    public int minY() { return minY; }
    public int height() { return height; }
    /**
     * Inclusive top block; e.g. COMPACT spans -512 to 511.
     */
    public int maxY() { return minY + height - 1; }
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** The tall layout keeps full vertical relief; smaller layouts scale it by their height. */
    public double reliefScale() { return height / (double) TALL.height; }

    /** Reference height of the layout, its lowest block. */
    public int centreY() { return minY; }

    /** Number of 16-block chunk sections in the layout. */
    public int sections() { return height / 16; }
}
