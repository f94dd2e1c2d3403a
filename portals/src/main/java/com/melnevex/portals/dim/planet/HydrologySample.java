package com.melnevex.portals.dim.planet;

/** One local water sample: its kind, levels, flow and discharge. */
public record HydrologySample(int kind, int waterLevel, int ground, double flowX, double flowZ,
                              double discharge, int floodLevel) {
    /**
     * Values of the kind field.
     */
    public static final int DRY = 0;
    public static final int RIVER = 1;
    public static final int LAKE = 2;
    public static final int OCEAN = 3;
}
