package com.melnevex.core.space.system;

/** The thermal band a catalogued body lands in, with its representative mean temperature and
 *  insolation. */
public enum ClimateHint {
    PLANET(15),
    FROZEN(-12),
    COLD(-2),
    TEMPERATE(12),
    WARM(19),
    HOT(25);

    public final double meanC;

    ClimateHint(double meanC) { this.meanC = meanC; }

    public double meanK() { return meanC + 273.15; }

    /** The band a mean surface temperature (°C) lands in; within 6 °C of 15 °C it is
     *  {@link #PLANET}. */
    public static ClimateHint forMeanC(double c) {
        // The PLANET band (9 to 21 °C) is tested first and overlaps the TEMPERATE and WARM ranges,
        // so those only catch values just outside it.
        if (StrictMath.abs(c - 15) <= 6) return PLANET;
        if (c <= -8) return FROZEN;
        if (c <= 5) return COLD;
        if (c <= 15) return TEMPERATE;
        if (c <= 22) return WARM;
        return HOT;
    }

    /** This band's insolation in Earth-relative income, fixed per band. */
    public double insolation() {
        return switch (this) {
            case PLANET, TEMPERATE -> 1.0;
            case FROZEN -> 0.45;
            case COLD -> 0.70;
            case WARM -> 1.10;
            case HOT -> 1.25;
        };
    }
}
