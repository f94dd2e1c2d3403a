package com.melnevex.tech.machine.leach;

/**
 * The numbers the leaching circuit is built on, and the derivations that use them.
 */
public final class LeachMath {

    /** Scale from real-world joules to the game's, applied in {@link #unitJoules}. */
    public static final double B = 1.0 / 1000.0;

    /** Kilograms in an ingot and in a block of rock. */
    public static final double INGOT_KG = 1.0;
    /**
     * A block of rock is 2,650 kg, so one 1 kg ingot in 85 blocks is 1/225,250 by mass, about 4.44
     * ppm.
     */
    public static final double BLOCK_KG = 2_650.0;

    /** Uranium content of granite, in parts per million by mass. */
    public static final double GRANITE_PPM_LOW = 4.0;
    /**
     * That falls between GRANITE_PPM_LOW and GRANITE_PPM_HIGH, which bound GRANITE_PER_YELLOWCAKE.
     */
    public static final double GRANITE_PPM_HIGH = 5.0;

    /** Blocks of granite per piece of yellowcake. */
    public static final int GRANITE_PER_YELLOWCAKE = 85;

    /** Acid a granite batch pays. */
    public static final int GRANITE_ACID = 3;

    /** Crushed uranium per batch. */
    public static final int CRUSHED_PER_BATCH = 2;

    /** Yellowcake per batch of crushed uranium. */
    public static final int CRUSHED_YELLOWCAKE = 3;

    /** Kilograms of rock a piece of crushed uranium stands for. */
    public static final double CRUSHED_KG = 1_325.0;

    /** Energy to tank-leach a tonne of ore, in kilowatt-hours. */
    public static final double TANK_KWH_PER_TONNE = 10.0;

    /** Energy to heap-leach a tonne of ore, in kilowatt-hours. */
    public static final double HEAP_KWH_PER_TONNE = 2.0;

    private LeachMath() {}

    /** Parts per million by mass of one ingot spread through {@code blocks} blocks of rock. */
    public static double ppm(int blocks) {
        // ppm(85) = 1 / (85 × 2,650) × 1e6 ≈ 4.44. Zero blocks divides by zero and gives infinity.
        return INGOT_KG / (blocks * BLOCK_KG) * 1e6;
    }

    /** Real-world joules to leach {@code kg} of rock at {@code kwhPerTonne}, at 3.6 MJ a kWh. */
    public static double realJoules(double kg, double kwhPerTonne) {
        // Tonnes of rock times kWh per tonne times 3.6e6 J per kWh. realJoules(1,325, 10) = 13.25
        // × 10 × 3.6e6 = 477,000,000 J.
        return kwhPerTonne * kg / 1_000.0 * 3.6e6;
    }

    /** Joules a piece of crushed uranium costs to tank-leach, scaled by {@link #B}. */
    public static double unitJoules() {
        // 477,000,000 J × 1/1000 = 477,000 J per crushed piece.
        return realJoules(CRUSHED_KG, TANK_KWH_PER_TONNE) * B;
    }

    /** The work of heap-leaching a block of granite, relative to tank-leaching a crushed piece. */
    public static double graniteWork() {
        // The granite cost is 2.65 × 2 × 3.6e6 = 19,080,000 J, against 477,000,000 for a crushed
        // piece, a ratio of 0.04. Scale B cancels out, so it is left off.
        return realJoules(BLOCK_KG, HEAP_KWH_PER_TONNE) / realJoules(CRUSHED_KG, TANK_KWH_PER_TONNE);
    }

    /**
     * Joules per piece of yellowcake for a batch of {@code inputs} inputs, each costing
     * {@code unitJoules} times {@code work}.
     */
    public static double joulesPerIngot(double unitJoules, int inputs, double work, int yellowcake) {
        // Crushed: 477,000 × 2 × 1 / 3 = 318,000 J. Granite: 477,000 × 85 × 0.04 / 1 = 1,621,800
        // J. A yellowcake of 0 divides by zero.
        return unitJoules * inputs * work / yellowcake;
    }
}
