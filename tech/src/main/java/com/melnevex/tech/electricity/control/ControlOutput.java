/*
 * An output's drive: its voltage in millivolts, its current limit in microamps, and an on/off
 * flag.
 */
package com.melnevex.tech.electricity.control;

/** A terminal that drives its bundle. */
public interface ControlOutput extends ControlTerminal {
    int outputMillivolts();

    int maximumMicroamps();

    boolean outputEnabled();
}
