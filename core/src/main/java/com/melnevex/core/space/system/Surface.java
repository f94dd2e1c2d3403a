package com.melnevex.core.space.system;

/** What a body is like to stand on. */
public record Surface(
        AirKind air,
        /** Surface pressure in standard atmospheres. */
        double pressureAtm,
        /** Albedo, 0 to 1. */
        double albedo,
        /** Equilibrium temperature in kelvin. */
        double equilibriumK,
        /** Mean temperature at the surface in kelvin. */
        double meanSurfaceK,
        double water,
        /** Whether the body has life on it. */
        boolean life,
        /** The ground colour as 0xRRGGBB. */
        int colourRgb) {

    public Surface {
        // Written negated so NaN also fails; the albedo check does the same.
        if (!(pressureAtm >= 0)) throw new IllegalArgumentException(
                "pressure cannot be negative");
        if (!(albedo >= 0 && albedo <= 1)) throw new IllegalArgumentException(
                "albedo runs 0 to 1");
        // Turn a -0.0 into 0.0.
        pressureAtm += 0;
        water += 0;
    }

    public double meanSurfaceC() {
        return meanSurfaceK - 273.15;
    }
}
