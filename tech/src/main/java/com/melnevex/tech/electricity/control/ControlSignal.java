/*
 * Carries one solved control signal and can tell whether it is usable.
 */
package com.melnevex.tech.electricity.control;

/**
 * What a control input receives from its bundle: the voltage and current it
 * is fed, and whether two or more outputs are driving the bundle at once.
 */
public record ControlSignal(int millivolts, int microamps, boolean conflict) {
    /** No drive at all. */
    public static final ControlSignal OFF = new ControlSignal(0, 0, false);

    public ControlSignal {
        // Negative values are raised to zero, so live() only has to test for values above zero.
        millivolts = Math.max(0, millivolts);
        microamps = Math.max(0, microamps);
    }

    /** True when the signal carries usable drive. */
    public boolean live() {
        // A conflict signal is never live, even with voltage present.
        return millivolts > 0 && microamps > 0 && !conflict;
    }
}
