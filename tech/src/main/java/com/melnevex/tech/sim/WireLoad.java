package com.melnevex.tech.sim;

/** Something a machine's current reaches through its terminal: what an edge asks of it, and what to do with what arrives. */
interface WireLoad {
    int resistanceMilliohms();

    int requestedMilliamps();

    /** The part of its ask it counts on as a minimum; 0 by default. */
    default int baseMilliamps() {
        return 0;
    }

    PowerIn powerIn();

    /**
     * The fixed line voltage; Turbine uses the same 24000 to turn current into output.
     */
    static final int MILLIVOLTS = 24000;
}
