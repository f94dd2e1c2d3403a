/*
 * Two shared counters that many threads can add to without a lock.
 */
package com.melnevex.core.light;

import java.util.concurrent.atomic.LongAdder;

/** Counters of the emitter scan: cells met in single-state sections, and sections of mixed states. */
public final class EmitterScan {
    public static final LongAdder UNIFORM_CELLS = new LongAdder();
    public static final LongAdder MIXED_CELLS = new LongAdder();

    private EmitterScan() {
    }
}
