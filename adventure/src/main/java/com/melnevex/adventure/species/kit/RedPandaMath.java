package com.melnevex.adventure.species.kit;

/** Numbers behind the Red Panda kit. */
public final class RedPandaMath {

    private RedPandaMath() {}

    // ---- overheating -------------------------------------------------
    /** Past this air temperature the Red Panda is overheating. */
    public static final double OVERHEAT_C = 25.0;
    /** ...and the band it must cool to before it stops. */
    public static final double COOL_C = 23.0;
    /** Movement lost while overheated. */
    public static final double OVERHEAT_SLOW = 0.10;
    /** Extra hunger while overheated. */
    public static final float OVERHEAT_HUNGER = 1.5F;

    /** Hysteresis: starts overheating above OVERHEAT_C and stays so until
     *  the air is no warmer than COOL_C. */
    public static boolean overheated(double airC, boolean was) {
        // Two thresholds stop flicker: at 24°C a panda that was overheated stays so, while a cool
        // one stays cool.
        return was ? airC > COOL_C : airC > OVERHEAT_C;
    }

    // ---- bamboo ------------------------------------------------------
    public static final int   BAMBOO_FOOD        = 4;
    /**
     * Saturation paired with BAMBOO_FOOD; the test checks only the food gain of 4.
     */
    public static final float BAMBOO_SATURATION  = 0.5F;

    // ---- Bamboo Step: against leaves ---------------------------------
    /** Climbing speed against leaves. */
    public static final double LEAF_SPEED        = 0.20;

    // ---- Stand Tall --------------------------------------------------
    /** Reach of Stand Tall, in blocks. */
    public static final double STAND_RANGE       = 8.0;
    /** How long Stand Tall's effects last, in ticks. */
    public static final int    STAND_TICKS       = 120;
}
