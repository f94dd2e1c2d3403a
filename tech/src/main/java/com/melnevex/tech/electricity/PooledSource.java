/*
 * Adds to ElectricSource a milliamp reading and a help call taking milliwatts.
 */
package com.melnevex.tech.electricity;

public interface PooledSource extends ElectricSource {
    int helpMilliamps();
    void help(long milliwatts, SourceNetwork.Delivered delivered);
}
