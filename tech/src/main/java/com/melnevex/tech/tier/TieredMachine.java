package com.melnevex.tech.tier;

/** A tiered machine, with the rebuild it runs after an upgrade. */
public interface TieredMachine {

    /**
     * The rebuild that upgrades start and that blocks a further upgrade while it is active.
     */
    Rebuild rebuild();
}
