package com.melnevex.core.space.system;

/** The envelope composition, kept for its gas absorption coefficient κ, which sets the strength
 *  of the greenhouse. */
public enum AirKind {
    /**
     * Zero opacity means the greenhouse step leaves the surface at its equilibrium temperature.
     */
    NONE(0),
    N2_O2(0.83),
    N2_CO2(1.0),
    CO2(1.2),
    N2_CH4(0.65),
    /** The hydrogen-helium envelope of a giant; no greenhouse. */
    H2_HE(0);

    /** Gas opacity, one number per composition. */
    public final double kappa;

    AirKind(double kappa) { this.kappa = kappa; }
}
