package com.melnevex.tech.electricity;

/**
 * What a network delivered to one node for a cycle: voltage, current and power; {@code unsettled}
 * when the node got less than it asked for (a sagging voltage or short current).
 */
public record ElectricSupply(int millivolts, int milliamps, long milliwatts, boolean unsettled) {
    /** Nothing delivered. */
    public static final ElectricSupply OFF = new ElectricSupply(0, 0, 0L, false);
}
