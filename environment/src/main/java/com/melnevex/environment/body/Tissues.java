package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;

import java.util.Arrays;

/**
 * <p>
 * Four-compartment Bühlmann-style inert gas loading for nitrogen and helium.
 *</p>
 */
public final class Tissues {

    public static final int COUNT = 4;

    /** Half-times per compartment, fast to slow, in the unit of breathe's seconds. */
    public static final double[] HALF_N2 = {15, 60, 240, 960};
    public static final double[] HALF_HE = {5.7, 22.6, 90.6, 362};

    /** Bühlmann a and b coefficients per compartment, for nitrogen and helium. */
    static final double[] A_N2 = {1.1696, 0.7562, 0.4, 0.2835};
    static final double[] B_N2 = {0.5578, 0.7825, 0.891, 0.9477};
    static final double[] A_HE = {1.6189, 1.0458, 0.6502, 0.5181};
    static final double[] B_HE = {0.477, 0.7223, 0.8553, 0.9122};

    /**
     * Nitrogen fraction used for surface saturation, counting the remaining inert gas with
     * nitrogen.
     */
    public static final double AIR_N2 = 0.7905;

    /**
     * Nitrogen and helium tensions per compartment in atm, indexed fast to slow like the
     * half-times.
     */
    final double[] n2 = new double[COUNT];
    final double[] he = new double[COUNT];

    /** Saturated with air at 1 atm. */
    public Tissues() { equilibrate(1); }

    /**
     * Copies exactly COUNT entries, so both arrays must hold at least four values.
     */
    Tissues(double[] n2, double[] he) {
        System.arraycopy(n2, 0, this.n2, 0, COUNT);
        System.arraycopy(he, 0, this.he, 0, COUNT);
    }

    /**
     * Every compartment is set to air nitrogen at this pressure and helium is cleared, as after a
     * long stay.
     */
    public void equilibrate(double ambientAtm) {
        Arrays.fill(n2, alveolar(ambientAtm, AIR_N2));
        Arrays.fill(he, 0);
    }

    /** Alveolar partial pressure of a gas fraction after water vapour, never negative. */
    public static double alveolar(double ambientAtm, double fraction) {
        // Ambient pressure below the water vapour value gives zero rather than a negative
        // pressure.
        return Math.max(0, ambientAtm - Physiology.WATER_VAPOUR_ATM)
                * Math.max(0, fraction);
    }

    /**
     * Advances every compartment by the given seconds of breathing the given
     * nitrogen and helium fractions; off-gassing half-times are divided by offgasMul.
     */
    public void breathe(double seconds, double ambientAtm,
                        double fN2, double fHe, double offgasMul) {
        double pn2 = alveolar(ambientAtm, fN2);
        double phe = alveolar(ambientAtm, fHe);
        for (int i = 0; i < COUNT; i++) {
            n2[i] = haldane(n2[i], pn2, seconds, HALF_N2[i], offgasMul);
            he[i] = haldane(he[i], phe, seconds, HALF_HE[i], offgasMul);
        }
    }

    static double haldane(double tissue, double alveolar, double seconds,
                          double half, double offgasMul) {
        // Only off-gassing uses the shortened half-time; a multiplier below 1 is raised to 1 so it
        // never slows release.
        double h = alveolar >= tissue ? half : half / Math.max(1, offgasMul);
        // Each call closes the gap by 2^(-seconds/half); one half-time halves the gap toward the
        // alveolar value.
        return alveolar + (tissue - alveolar) * Math.pow(2.0, -seconds / h);
    }

    public double nitrogen(int i) { return n2[i]; }

    public double helium(int i) { return he[i]; }

    public double tension(int i) { return n2[i] + he[i]; }

    /** Tension-weighted mix of the nitrogen and helium coefficients; the nitrogen value for an empty tissue. */
    public double a(int i) {
        double t = tension(i);
        if (t <= 0) return A_N2[i];
        // The mix is weighted by each gas's tension; with no helium this is just the nitrogen
        // coefficient.
        return (A_N2[i] * n2[i] + A_HE[i] * he[i]) / t;
    }

    public double b(int i) {
        double t = tension(i);
        if (t <= 0) return B_N2[i];
        return (B_N2[i] * n2[i] + B_HE[i] * he[i]) / t;
    }

    /** 
     * Tissue overpressure as a fraction of the M-value margin at this pressure
     * @param i Bühlmann tissue compartment index
     * @param ambientAtm total atmospheric pressure in atm
     * @return supersaturation; infinite when the margin is not positive
     */
    public double supersaturation(int i, double ambientAtm) {
        return supersaturation(i, ambientAtm, 0);
    }

    /**
     * Supersaturation with the margin kept at least minMargin.
     *
     * @param minMargin lower bound for the M-value margin, in atm
     */
    public double supersaturation(int i, double ambientAtm, double minMargin) {
        // M-value: highest tolerated tension at this ambient pressure
        double m = a(i) + ambientAtm / b(i);
        // A positive minMargin keeps the divisor from collapsing near zero at very low pressures.
        double margin = Math.max(m - ambientAtm, minMargin);
        if (margin <= 0) return Double.POSITIVE_INFINITY;
        // 0 means tension equals ambient, 1 means it sits at the M-value, and negative means
        // under-saturated.
        return (tension(i) - ambientAtm) / margin;
    }

    /** Highest supersaturation over all compartments. */
    public double maxSupersaturation(double ambientAtm) {
        return maxSupersaturation(ambientAtm, 0);
    }

    public double maxSupersaturation(double ambientAtm, double minMargin) {
        // Starts at negative infinity so fully under-saturated tissues still return their real,
        // negative value.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < COUNT; i++)
            max = Math.max(max, supersaturation(i, ambientAtm, minMargin));
        return max;
    }

    /** Lowest ambient pressure a compartment tolerates at gradient factor gf. */
    public double tolerated(int i, double gf) {
        return tolerated(i, gf, 0);
    }

    public double tolerated(int i, double gf, double minMargin) {
        double a = a(i), b = b(i);
        // Bühlmann tolerated pressure with gradient factor; gf 1 gives (tension - a) * b.
        double buhlmann = (tension(i) - a * gf) / (gf / b - gf + 1);
        // With a margin, the lower of the two pressures is kept.
        return minMargin > 0
                ? Math.min(buhlmann, tension(i) - gf * minMargin)
                : buhlmann;
    }

    /**
     * Highest tolerated ambient pressure over all compartments, at least 0.
     */
    public double ceilingAtm(double gf) {
        return ceilingAtm(gf, 0);
    }

    public double ceilingAtm(double gf, double minMargin) {
        // Starts at 0, so a result of 0 means no compartment needs a ceiling.
        double max = 0;
        for (int i = 0; i < COUNT; i++)
            max = Math.max(max, tolerated(i, gf, minMargin));
        return max;
    }

    /** The ceiling as a depth below the given surface pressure. */
    public double ceilingDepthM(double gf, double seaAtm, double metresPerAtm) {
        return ceilingDepthM(gf, 0, seaAtm, metresPerAtm);
    }

    public double ceilingDepthM(double gf, double minMargin,
                                double seaAtm, double metresPerAtm) {
        // Negative when the ceiling lies above the given surface pressure.
        return (ceilingAtm(gf, minMargin) - seaAtm) * metresPerAtm;
    }

    /**
     * Altitude whose air pressure equals the ceiling; infinite when there is no ceiling.
     */
    public double safeAltitudeM(double gf) {
        return safeAltitudeM(gf, 0);
    }

    public double safeAltitudeM(double gf, double minMargin) {
        double c = ceilingAtm(gf, minMargin);
        // A ceiling of zero means any altitude is tolerated.
        return c <= 0 ? Double.POSITIVE_INFINITY : Physics.altitudeForPressureM(c);
    }

    /** Independent copy of the current tensions. */
    public Tissues copy() {
        return new Tissues(n2, he);
    }
}
