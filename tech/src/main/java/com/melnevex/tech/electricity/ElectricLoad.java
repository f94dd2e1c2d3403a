package com.melnevex.tech.electricity;

/** A machine that draws electrical energy from a source network. */
public interface ElectricLoad extends ElectricNode {
    /** Load resistance in milliohms. */
    int resistanceMilliohms();

    /** Current requested at the given source voltage. */
    int requestedMilliamps(int sourceMillivolts);

    /** Baseline current at the given source voltage; none by default. */
    default int baseMilliamps(int sourceMillivolts) {
        // Loads with no baseline draw nothing apart from their requested current.
        return 0;
    }

    /** Receives the supply settled for this load. */
    void acceptElectricity(ElectricSupply supply);
}
