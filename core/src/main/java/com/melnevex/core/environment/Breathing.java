/*
 * Turns a gas mix into the range of ambient pressures it can be breathed at, by dividing each
 * partial-pressure limit by that gas's fraction of the mix. AIR is built this way at class load
 * from the oxygen fraction of plain air.
 */
package com.melnevex.core.environment;

/**
 * What a gas can be breathed at: the pressure band between hypoxia, nitrogen
 * narcosis and oxygen toxicity, from the gas's composition.
 */
public final class Breathing {

    /** Hypoxia floor for the oxygen partial pressure, in atm. */
    public static final double HYPOXIA_PPO2_ATM = 0.16;

    /** Oxygen partial pressure ceiling before oxygen toxicity, in atm. */
    public static final double TOXIC_PPO2_ATM = 1.4;

    /** Nitrogen partial pressure at which narcosis sets in, in atm. */
    public static final double NARCOSIS_PPN2_ATM = 3.162;

    /** The band for plain air. */
    public static final Window AIR = window(0.2095, 0.0);

    private Breathing() {
    }

    /**
     * The ambient pressure band a gas can be breathed at, in atm. The comfortable
     * ceiling is whichever of oxygen toxicity and nitrogen narcosis comes first.
     *
     * @param minAtm     shallowest the gas is breathable (oxygen hypoxia floor)
     * @param comfortAtm deepest before narcosis or oxygen toxicity sets in
     * @param maxAtm     deepest before oxygen toxicity (absolute ceiling)
     */
    public record Window(double minAtm, double comfortAtm, double maxAtm) {
        /** Whether this ambient pressure lies between the floor and the comfortable ceiling. */
        public boolean comfortable(double atm) {
            // Both ends are inclusive.
            return atm >= minAtm && atm <= comfortAtm;
        }
    }

    /** Chart the band for a gas of this composition. */
    public static Window window(double oxygen, double helium) {
        // The clamp keeps a zero oxygen fraction from dividing by zero, and negative helium counts
        // as none, with nitrogen taken as whatever remains.
        var o2 = Math.clamp(oxygen, 1e-6, 1.0);
        var n2 = Math.max(0.0, 1.0 - o2 - Math.max(0.0, helium));
        // For air: floor 0.16 / 0.2095 ≈ 0.76 atm, ceiling 1.4 / 0.2095 ≈ 6.68 atm, narcosis 3.162
        // / 0.7905 ≈ 4.0 atm, so the comfortable ceiling is 4.0.
        var min = HYPOXIA_PPO2_ATM / o2;
        var max = TOXIC_PPO2_ATM / o2;
        // With no nitrogen narcosis never sets in, and the comfortable ceiling becomes the
        // toxicity ceiling.
        var comfort = n2 > 0.0 ? NARCOSIS_PPN2_ATM / n2 : Double.POSITIVE_INFINITY;
        return new Window(min, Math.min(max, comfort), max);
    }

    /** {@link #window(double, double)} for a tank's gas. */
    public static Window window(BreathingGas gas) {
        return window(gas.oxygen(), gas.helium());
    }
}
