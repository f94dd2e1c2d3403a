/*
 * Reads out a machine's voltage, current, power, stored energy and capacity, plus a status word.
 */
package com.melnevex.tech.electricity;

/** A machine's power readout, for screens and programs. */
public interface MachinePowerInfo {
    int supplyMillivolts();

    int currentMilliamps();

    long powerMilliwatts();

    long storedMillijoules();

    long capacityMillijoules();

    /** A lower-case state word, e.g. "running". */
    String powerStatus();
}
