package com.melnevex.environment.body;

/**
 * Leniency, in one place: the numbers that differ between the Forgiving and Realistic
 * body tunings.
 */
public record Mode(
        String id,
        double bodyClock,         // body-minutes per game minute
        double offFactor,
        double gfComputer,        // gradient factor of the planned profile
        double gfBends,           // gradient factor where decompression sickness bites
        double bubbleTauS,        // bubble halftime, in seconds
        double acclimMPerDay,     // acclimatization rate, metres per day
        int amsOnsetTicks,        // game ticks in thin air before altitude sickness sets in
        // Habitable core temperature band, °C.
        double coreMinC, double coreMaxC, double tucFactor,
        float floorHealth,
        // Excess pressure a body shrugs off.
        double harmlessExcessAtm,
        boolean bendsOnlyDiving) {

    /** Depth in metres treated as harmless. */
    public static final double NO_HARM_DEPTH_M = 40.0;

    /** The thinnest surface pressure a planet may have. */
    public static final double THINNEST_SURFACE_ATM = 0.5;

    /** The Forgiving mode's harmless excess: the alveolar pressure of this fixed reference
     *  above {@link #THINNEST_SURFACE_ATM}. */
    public static final double FORGIVING_HARMLESS_EXCESS_ATM =
            Tissues.alveolar(4.476143141153081, 0.7905) - THINNEST_SURFACE_ATM;

    /** How long after a dive it still counts, in seconds. */
    public static final double POST_DIVE_WINDOW_S = 600.0;

    /**
     * Forgiving runs the body clock at 5 against Realistic's 20, with a shorter bubble halftime,
     * faster acclimatization, a longer altitude-sickness onset and a narrower habitable core band.
     */
    public static final Mode FORGIVING = new Mode("forgiving", 5.0, 6.0, 1.3, 1.5, 30, 270, 7200,
            33.0, 39.9, 2.0, 2.0f, FORGIVING_HARMLESS_EXCESS_ATM, true);
    /**
     * Realistic gives no health floor and no harmless excess, and bends are not limited to diving.
     */
    public static final Mode REALISTIC = new Mode("realistic", 20.0, 1.0, 0.85, 1.0, 600, 135, 2400,
            15.0, 44.0, 1.0, 0.0f, 0.0, false);

    /**
     * Any mode other than Realistic counts as Forgiving.
     */
    public static Mode of(boolean realistic) { return realistic ? REALISTIC : FORGIVING; }

    /**
     * Identity comparison: only the REALISTIC constant itself counts, not an equal record built
     * separately.
     */
    public boolean realistic() { return this == REALISTIC; }

    /** Game seconds to body-minutes at this mode's clock. */
    public double bodyMinutes(double gameSeconds) { return gameSeconds * bodyClock / 60.0; }

    /** The harmless excess scaled down by the bends gradient factor. */
    public double minMarginAtm() { return harmlessExcessAtm / gfBends; }

    /** CO uptake clock: 4 in Realistic, 1 in Forgiving. */
    public double coUptakeClock() { return realistic() ? 4.0 : 1.0; }

    /** Warning time before bad air bites, in seconds: none in Realistic. */
    public double badAirWarningS() { return realistic() ? 0.0 : 10.0; }

    /** CO clearing clock: 12 in Realistic, 60 in Forgiving. */
    public double coClearClock() { return realistic() ? 12.0 : 60.0; }
}
