package com.melnevex.core.environment;

/**
 * Bad-air model: carboxyhaemoglobin uptake and washout by Haldane's
 * relation, plus the stage thresholds for CO, H2S and CO2. Pure math.
 */
public final class BadAir {

    /** Haldane constant: COHb/O2Hb = M · pCO / pO2. */
    public static final double HALDANE_M = 240.0;

    /** CO washout time constant in fresh air, minutes. */
    public static final double CO_TAU_AIR_MIN = 380.0;

    // ── THRESHOLDS ───────────────────────────────────────────────────────

    /** %COHb stage thresholds. */
    public static final double[] COHB_PCT = {5, 10, 20, 40};

    /** H2S stage thresholds, ppm. */
    public static final double[] H2S_PPM = {10, 100, 500, 700};
    /** Threshold of smell — "rotten egg" begins here. */
    public static final double H2S_SMELL_PPM = 0.5;

    /** CO2 stage thresholds, percent. */
    public static final double[] CO2_PCT = {2, 4, 7, 10};

    /** H2S knockdown time, seconds. */
    public static final double H2S_KNOCKDOWN_S = 300;
    /** CO2 blackout time, seconds. */
    public static final double CO2_BLACKOUT_S = 90;

    /** Water vapour pressure in the lungs, atm. */
    private static final double WATER_ATM = 0.0619;
    /** Alveolar CO2 term of the alveolar gas equation, atm. */
    private static final double CO2_TERM_ATM = 0.0658;
    /** CO release rate constant, per atm of alveolar O2. */
    private static final double CO_OFF = 0.02012957771507593;
    /** CO uptake rate constant, per atm of CO. */
    private static final double CO_ON = 4.831098651618223;

    private BadAir() {}

    /** Alveolar O₂ tension: inspired pO₂ after the water-vapour share,
        minus the CO₂ term; never below 0.02 atm. */
    public static double alveolarO2Atm(double oxygen, double ambientAtm) {
        // The 0.02 atm floor keeps later divisions by alveolar O2 finite and positive even in
        // near-vacuum or low-oxygen air.
        return Math.max(0.02, oxygen * (ambientAtm - WATER_ATM) - CO2_TERM_ATM);
    }

    /** Equilibrium %COHb for the given CO and alveolar O2 tensions. */
    public static double cohbEquilibriumPct(double ppCoAtm, double alveolarO2Atm) {
        if (ppCoAtm <= 0) return 0;
        // Example: 100 ppm CO (1e-4 atm) against 0.13 atm alveolar O2 gives ratio 240·1e-4/0.13 ≈
        // 0.185, so about 15.6 %COHb.
        double ratio = HALDANE_M * ppCoAtm / Math.max(0.02, alveolarO2Atm);
        return 100.0 * ratio / (1.0 + ratio);
    }

    /** Relaxation time constant (min): uptake scales with pCO, release
        with alveolar O2, both with ventilation. */
    public static double cohbTauMin(double ppCoAtm, double alveolarO2Atm, double ventilation) {
        // The floors on O2 and ventilation keep k above zero, so tau stays finite even with no CO.
        double k = (Math.max(0, ppCoAtm) * CO_ON + Math.max(0.02, alveolarO2Atm) * CO_OFF)
                * Math.max(0.1, ventilation);
        return 1.0 / k;
    }

    /** Advance %COHb: relax toward equilibrium over dtUp minutes when
        rising and dtDown minutes when falling. */
    public static double cohbStep(double currentPct, double ppCoAtm, double alveolarO2Atm,
                                  double ventilation, double dtUp, double dtDown) {
        double eq = cohbEquilibriumPct(ppCoAtm, alveolarO2Atm);
        double tau = cohbTauMin(ppCoAtm, alveolarO2Atm, ventilation);
        // The equilibrium decides which step applies: rising toward it uses dtUp, falling uses
        // dtDown.
        double dt = eq > currentPct ? dtUp : dtDown;
        // Exact exponential relaxation, so a large dt lands on eq and never overshoots; a negative
        // dt is treated as zero.
        return eq + (currentPct - eq) * Math.exp(-Math.max(0, dt) / tau);
    }

    /** Highest stage index whose threshold ≤ value; -1 = below all. */
    public static int stage(double value, double[] thresholds) {
        int s = -1;
        // Counts every threshold reached, so the result is a stage index only while the thresholds
        // stay in ascending order.
        for (double t : thresholds) if (value >= t) s++;
        return s;
    }

    /** Partial pressure of a trace gas, in ppm of one atmosphere. */
    public static double ppmAtOneAtm(double volFrac, double ambientAtm) {
        // Dividing by 1e-6 turns a volume fraction into ppm, scaled by ambient pressure, so 0.01 %
        // at 2 atm reads 200 ppm.
        return volFrac * Math.max(0, ambientAtm) / 1e-6;
    }

    /** True from the H2S smell threshold up to the stage-1 concentration. */
    public static boolean smellsOfSulfide(double h2sPpm) {
        // Above H2S_PPM[1] (100 ppm) the smell is no longer reported.
        return h2sPpm >= H2S_SMELL_PPM && h2sPpm < H2S_PPM[1];
    }
}
