/*
 * Prices magic in tuft by turning physical work into joules and dividing by what one tuft buys.
 * The helpers compute body heat, latent heat, motion and lifting. warmJ and coolJ turn a heat
 * amount into pump work at the ideal Carnot rate, after converting Celsius to kelvin. Callers add
 * up the joules and pass the total to tuft().
 */
package com.melnevex.magic.cast;

/**
 * The standard every price is set by: one tuft buys {@link #JOULES_PER_TUFT}
 * joules of work, and heat is moved like a heat pump, so work that runs
 * downhill is free and work uphill costs the ideal (Carnot) share.
 */
public final class TuftStandard {

    /** Joules of work one tuft buys. */
    public static final double JOULES_PER_TUFT = 10_000.0;
    /** Specific heat of a body, J/(kg·K). */
    public static final double BODY_J_PER_KG_K = 3_500.0;
    /** Latent heat of fusion of water, J/kg. */
    public static final double FUSION_J_PER_KG = 334_000.0;
    /** Gravity, m/s². */
    public static final double G = 9.81;
    /**
     * The Celsius-to-kelvin offset that warmJ and coolJ use.
     */
    private static final double KELVIN = 273.15;

    /** Tuft for {@code joules} of work; never below zero. */
    public static double tuft(double joules) {
        // Negative work clamps to zero. So 25,000 J gives 2.5 tuft, and -500 J gives 0.
        return Math.max(0, joules) / JOULES_PER_TUFT;
    }

    /**
     * Work to deliver {@code heatJ} at {@code needC} drawing on a source at
     * {@code sourceC}: nothing when the source is at least as hot.
     */
    public static double warmJ(double heatJ, double needC, double sourceC) {
        if (sourceC >= needC) return 0;
        // Both temperatures become kelvin with a floor of 1 K, so the ratio stays positive and
        // finite. Example: delivering heat at 37 °C from a 0 °C source costs 1 - 273.15/310.15,
        // about 0.119 of the heat.
        double need = Math.max(1, needC + KELVIN), source = Math.max(1, sourceC + KELVIN);
        return heatJ * (1 - source / need);
    }

    /**
     * Work to take {@code heatJ} out of something at {@code fromC} into a sink
     * at {@code sinkC}: nothing when the sink is at least as cold.
     */
    public static double coolJ(double heatJ, double fromC, double sinkC) {
        if (sinkC <= fromC) return 0;
        double from = Math.max(1, fromC + KELVIN), sink = Math.max(1, sinkC + KELVIN);
        // Example: pulling heat out of something at 0 °C into a 20 °C sink costs 293.15/273.15 -
        // 1, about 0.073 of the heat.
        return heatJ * (sink / from - 1);
    }

    /** Heat to move a body of {@code massKg} by {@code degrees}. */
    public static double bodyHeatJ(double massKg, double degrees) {
        // The absolute value makes warming and cooling by the same amount cost the same heat. A 70
        // kg body moved 2 degrees needs 490,000 J.
        return massKg * BODY_J_PER_KG_K * Math.abs(degrees);
    }

    /** Latent heat to melt or freeze {@code kg} of water. */
    public static double fusionJ(double kg) {
        return kg * FUSION_J_PER_KG;
    }

    /** Kinetic energy of {@code massKg} at {@code speed} m/s. */
    public static double kineticJ(double massKg, double speed) {
        return 0.5 * massKg * speed * speed;
    }

    /** Work to lift {@code massKg} by {@code metres}; nothing for a fall. */
    public static double liftJ(double massKg, double metres) {
        return massKg * G * Math.max(0, metres);
    }

    private TuftStandard() {
    }
}
