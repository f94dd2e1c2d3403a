/*
 * Describes a driving node by its voltage in millivolts, its current limit in milliamps, and its
 * on/off state.
 */
package com.melnevex.tech.electricity;

/** A node that drives a network: its voltage and the most current it can give. */
public interface ElectricSource extends ElectricNode {
    int sourceMillivolts();

    int maximumMilliamps();

    /** Whether it drives the network right now. */
    boolean sourceEnabled();
}
