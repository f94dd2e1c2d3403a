package com.melnevex.tech.electricity;

/**
 * A store on the network: it charges as a load and, when the sources fall short, discharges into
 * the network as a source.
 */
public interface ElectricStorage extends ElectricSource, ElectricLoad {
    /** The current it can give at {@code millivolts} for one delivery cycle. */
    int dischargeMilliamps(int millivolts);

    /** Pays out what was drawn from it over {@code ticks}. */
    void discharge(ElectricSupply supply, int ticks);
}
