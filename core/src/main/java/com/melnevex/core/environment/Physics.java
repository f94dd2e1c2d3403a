package com.melnevex.core.environment;

/**
 * The physics of the environment, as pure functions you can test.
 *
 * <p>Everything here is a simple approximation: an exponential atmosphere, linear lapse and
 * geothermal gradients, and water pressure growing linearly with depth. Depth and altitude are in
 * metres.
 */
public final class Physics {
    /** Standard atmosphere, in kPa. */
    public static final double ATM_KPA = 101.325;

    /** Sea-level air pressure, in kPa — {@link #ATM_KPA} under another name. */
    public static final double SEA_LEVEL_PRESSURE_KPA = ATM_KPA;

    /** The default sea level y. */
    public static final int SEA_LEVEL_Y = 63;

    /** Air's scale height, in metres. */
    public static final double AIR_SCALE_HEIGHT_M = 2100;

    /** Lapse rate, degrees per kilometre climbed. */
    public static final double LAPSE_C_PER_KM = 26;

    /** The rock's thermal gradient, degrees per kilometre of depth. */
    public static final double ROCK_GRADIENT_C_PER_KM = 100;

    /** Sea water bears the weight of an atmosphere every ~10.06 m. */
    public static final double SEA_WATER_M_PER_ATM = 10.06;

    /** Metres of fresh water per atmosphere. */
    public static final double FRESH_WATER_M_PER_ATM = 10.33;

    /** Oxygen's fraction of air. */
    public static final double O2_FRACTION = 0.2095;

    /** The freezing point of sea water. */
    public static final double SEA_WATER_FREEZING_C = -1.9;

    /** The temperature of lava. */
    public static final double LAVA_C = 1100;

    /** Depth where the sunlit zone ends. */
    public static final double SUNLIT_DEPTH_M = 200;

    /** Depth where the twilight zone ends. */
    public static final double TWILIGHT_DEPTH_M = 1000;

    private static final double SEA_EQUATOR_C = 28.0;

    private static final double SEA_POLE_C = -2.0;

    /** Depth of the surface layer that keeps the surface temperature. */
    private static final double MIXED_LAYER_M = 60.0;

    /** Decay length of the thermocline below the mixed layer. */
    private static final double THERMOCLINE_M = 250.0;

    private Physics() {}

    /**
     * Pressure at altitude from the exponential atmosphere, in atm. Can exceed 1 below
     * sea level.
     */
    public static double airPressureAtm(double altitudeM) {
        // With a 2100 m scale height, 2100 m up gives e^-1, about 0.368 atm, and -2100 m gives
        // about 2.72 atm.
        return Math.exp(-altitudeM / AIR_SCALE_HEIGHT_M);
    }

    public static double airPressureKpa(double altitudeM) {
        return ATM_KPA * airPressureAtm(altitudeM);
    }

    /** The altitude a pressure occurs at: the inverse of {@link #airPressureAtm}. */
    public static double altitudeForPressureM(double pressureAtm) {
        // A pressure of zero gives positive infinity, and a negative pressure gives NaN.
        return -AIR_SCALE_HEIGHT_M * Math.log(pressureAtm);
    }

    /** Air temperature at an altitude, from a sea-level baseline and the lapse rate. */
    public static double airTemperatureC(double seaLevelC, double altitudeM) {
        // No clamp is applied: 1000 m above a 15 °C sea level reads -11 °C, and negative altitudes
        // warm the air.
        return seaLevelC - LAPSE_C_PER_KM * altitudeM / 1000.0;
    }

    /** Rock temperature at a depth under the given gradient; negative depths count as zero. */
    public static double rockTemperatureC(double surfaceC, double depthM, double gradientCPerKm) {
        return surfaceC + gradientCPerKm * Math.max(0, depthM) / 1000.0;
    }

    public static double waterPressureAtm(double surfaceAtm, double depthM, boolean sea) {
        // Sea water at 100.6 m adds 10 atm over the surface pressure; a negative depth adds
        // nothing.
        return surfaceAtm + Math.max(0, depthM) / (sea ? SEA_WATER_M_PER_ATM : FRESH_WATER_M_PER_ATM);
    }

    /** Sea water under one atmosphere at its surface. */
    public static double seaPressureAtm(double depthM) {
        return waterPressureAtm(1.0, depthM, true);
    }

    /**
     * The sea surface temperature by distance from the equator (0 at the equator, 1 at the
     * poles), never below sea water's freezing point.
     */
    public static double seaSurfaceTemperatureC(double fromEquator) {
        // Fractions outside 0–1 are clamped, so the equator reads 28 °C and the poles fall to the
        // -1.9 °C floor rather than -2.
        double latitude = Math.clamp(fromEquator, 0, 1) * Math.PI / 2;
        double c = Math.cos(latitude);
        // The floor only bites near the poles, where 30·cos² falls below 0.1.
        return Math.max(SEA_WATER_FREEZING_C, -2.0 + 30.0 * c * c);
    }

    /**
     * Water temperature at a depth: the surface temperature through the mixed layer, then
     * decaying toward the deep-water temperature.
     */
    public static double seaTemperatureC(double surfaceC, double depthM) {
        double deep = deepWaterC(surfaceC);
        // Depths at or above the mixed layer, negative ones included, keep the surface
        // temperature.
        if (depthM <= MIXED_LAYER_M) return surfaceC;
        // At 310 m under a 28 °C surface, the deep water is 3.3 °C, and the reading is about 3.3 +
        // 24.7·e^-1, or 12.4 °C.
        return deep + (surfaceC - deep) * Math.exp(-(depthM - MIXED_LAYER_M) / THERMOCLINE_M);
    }

    /** The deep-water temperature under a given surface temperature, clamped to -1.5–3.5 °C. */
    public static double deepWaterC(double surfaceC) {
        // A 28 °C surface gives 3.3 °C, and a -2 °C surface gives 0.3 °C.
        return Math.clamp(0.5 + 0.1 * surfaceC, -1.5, 3.5);
    }

    /** Oxygen's partial pressure at Earth's mixture. */
    public static double ppO2Atm(double breathedAtm) {
        return ppO2Atm(breathedAtm, O2_FRACTION);
    }

    /** Oxygen's partial pressure for a given oxygen fraction. */
    public static double ppO2Atm(double breathedAtm, double fraction) {
        return fraction * breathedAtm;
    }

    /**
     * The temperature water boils at under a pressure, from a steam-table saturation fit. The
     * pressure is clamped to 0.00604–217.7 atm.
     */
    public static double boilingPointC(double pressureAtm) {
        // The clamp keeps the pressure on the range the fit covers, roughly 0.612 kPa to 22.06
        // MPa; 1 atm gives 0.101325 MPa.
        double megapascals = Math.clamp(pressureAtm, 0.00604, 217.7) * ATM_KPA / 1000.0;
        // Beta is the pressure's fourth root, in MPa.
        double beta = Math.sqrt(Math.sqrt(megapascals));
        double e = beta * beta + N[3] * beta + N[6];
        double f = N[1] * beta * beta + N[4] * beta + N[7];
        double g = N[2] * beta * beta + N[5] * beta + N[8];
        // This quadratic root is written in the cancellation-free form 2g / (-f - sqrt(...)),
        // which avoids subtracting nearly equal numbers.
        double d = 2 * g / (-f - Math.sqrt(f * f - 4 * e * g));
        double kelvin = (N[10] + d - Math.sqrt((N[10] + d) * (N[10] + d) - 4 * (N[9] + N[10] * d))) / 2.0;
        return kelvin - 273.15;
    }

    /** The steam-table fit's constants; index 0 is unused. */
    private static final double[] N = {
        0.0,
        1167.0521452767,
        -724213.16703206,
        -17.073846940092,
        12020.82470247,
        -3.2325550322333E6,
        14.91510861353,
        -4823.2657361591,
        405113.40542057,
        -0.23855557567849,
        650.17534844798
    };

    /** Standard gravity, in m/s². */
    private static final double G0 = 9.80665;

    /** Molar mass of dry air, in kg/mol, and the gas constant, in J/(mol·K). */
    private static final double AIR_MOLAR_KG = 0.0289644;
    private static final double GAS_CONSTANT = 8.314462618;

    /** Dry-air density at a pressure and temperature, in kg/m³, from the ideal gas law. */
    public static double airDensity(double pressureAtm, double temperatureC) {
        return pressureAtm * ATM_KPA * 1000.0 * AIR_MOLAR_KG / (GAS_CONSTANT * (temperatureC + 273.15));
    }

    /** Work to lift a mass through a height under standard gravity, in joules. */
    public static double liftWorkJ(double massKg, double heightM) {
        return massKg * G0 * heightM;
    }

    /** Heat to change the temperature of a mass of specific heat {@code jPerKgK} by {@code degrees}, in joules. */
    public static double sensibleHeatJ(double massKg, double jPerKgK, double degrees) {
        return massKg * jPerKgK * degrees;
    }

    /** The work a Carnot engine delivers from {@code heatJ} taken in at {@code hotC} and given off at {@code coldC}; none without a drop. */
    public static double carnotDeliveredWorkJ(double heatJ, double coldC, double hotC) {
        if (hotC <= coldC) return 0.0;
        return heatJ * (1.0 - (coldC + 273.15) / (hotC + 273.15));
    }

    /** Isothermal work to compress gas from {@code intakeAtm} into {@code m3} at {@code atm}, in joules; none when not raised. */
    public static double compressionWorkJ(double atm, double m3, double intakeAtm) {
        if (atm <= intakeAtm || !(intakeAtm > 0)) return 0.0;
        return atm * ATM_KPA * 1000.0 * m3 * Math.log(atm / intakeAtm);
    }

    /** atm to kPa. */
    public static double atmToKpa(double atm) {
        return atm * ATM_KPA;
    }

    public static double kpaToAtm(double kpa) {
        return kpa / ATM_KPA;
    }
}
