/*
 * Static propagation counters, switched on by a system property that is read once when the class
 * loads.
 */
package com.melnevex.core.light;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counters of the light engine's propagation work, kept only with {@code -Dmelnevex.light.stats}: light
 * increases from a cell's own emission and from light leaking in, per layer (0 block, 1 sky), and
 * queued emitter steps skipped.
 */
public final class LightSolver {
    public static final boolean STATS = Boolean.getBoolean("melnevex.light.stats");

    /**
     * Each array holds one adder per light layer, index 0 for block and 1 for sky, and LongAdder
     * lets many threads add at once without contending.
     */
    public static final LongAdder[] OWN = {new LongAdder(), new LongAdder()};
    public static final LongAdder[] LEAK = {new LongAdder(), new LongAdder()};
    public static final LongAdder QUEUED_EMITTER_SKIPS = new LongAdder();

    private LightSolver() {
    }
}
