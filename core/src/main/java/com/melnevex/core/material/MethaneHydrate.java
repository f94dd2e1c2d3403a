package com.melnevex.core.material;

import com.melnevex.core.environment.GasMix;

/** The stability arithmetic for methane hydrate: the stability edge climbs by
 *  {@link #DEGREES_PER_E} per natural-log unit of pressure above {@link #P0_MPA}, lowered by
 *  {@link #SALT_SHIFT_C}. */
public final class MethaneHydrate {
    private MethaneHydrate() {}

    /** Reference pressure of the stability curve, in MPa. */
    public static final double P0_MPA = 2.63;
    /** Rise of the stability edge per natural-log unit of pressure, in degC. */
    public static final double DEGREES_PER_E = 10.0;
    /** How far salt lowers the stability edge, in degC. */
    public static final double SALT_SHIFT_C = 1.1;
    /** Gas released per block, in cubic metres at standard conditions. */
    public static final double GAS_PER_BLOCK_M3 = 160.0;

    /** Pure methane. */
    public static final GasMix GAS = GasMix.of(0.0, 1.0, 0.0);

    /** The temperature below which hydrate is stable at the given pressure. */
    public static double stableBelowC(double pressureAtm) {
        // Pressure is clamped above zero so the log stays finite in a vacuum. atm times 101.325 /
        // 1000 gives MPa, so 100 atm is about 10.13 MPa.
        double megapascals = Math.max(1e-06, pressureAtm) * 101.325 / 1000.0;
        // At 100 atm this gives 10 * ln(10.13 / 2.63) - 1.1, about 12.4 degC.
        return DEGREES_PER_E * Math.log(megapascals / P0_MPA) - SALT_SHIFT_C;
    }

    public static boolean stable(double pressureAtm, double temperatureC) {
        // The edge itself counts as unstable.
        return temperatureC < stableBelowC(pressureAtm);
    }

    /** The inverse of {@link #stableBelowC}: the pressure at which hydrate stops being stable
     *  at the given temperature. */
    public static double stablePressureAtm(double temperatureC) {
        // The same formula solved for pressure. At 0 degC this gives 2.63 * e^0.11 MPa, about 2.94
        // MPa or about 29 atm.
        return P0_MPA * Math.exp((temperatureC + SALT_SHIFT_C) / DEGREES_PER_E) * 1000.0 / 101.325;
    }
}
