/*
 * Accumulates per-engine CPU time for light batches, split into three phases by calls that must
 * come in order on the engine's thread: begin, propagating, propagated, end. Each call closes the
 * phase timed since the previous mark and opens the next one. Request counts arrive from other
 * threads in LongAdders, while batch and phase totals are plain fields touched only by the batch
 * thread. Every 500th end logs the running totals, which are never reset.
 */
package com.melnevex.core.perf;

import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;

/**
 * CPU time of the light engine's batches while benchmarking: per engine, the time spent before, during
 * and after propagation, and the work asked of it. A summary is logged every {@link #REPORT_BATCHES}.
 */
public final class LightCpuMeter {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    static final int REPORT_BATCHES = 500;

    private LightCpuMeter() {
    }

    public static Engine engine(String name) {
        return new Engine(name);
    }

    private static long cpu() {
        // Falls back to wall-clock nanoTime when the JVM cannot measure thread CPU time, so the
        // figures then include time the thread spent waiting.
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : System.nanoTime();
    }

    /** The meter of one engine; its batch methods run on the engine's own thread, the requests on any. */
    public static final class Engine {
        private final String name;
        /**
         * LongAdders because request callbacks may come from any thread; sum() at report time
         * gives a near-current total.
         */
        private final LongAdder initializes = new LongAdder();
        private final LongAdder lights = new LongAdder();
        private final LongAdder unloads = new LongAdder();
        /**
         * Plain longs, written only by the batch methods on the engine's own thread.
         */
        private long batches;
        private long tasks;
        private long preNanos;
        private long propagateNanos;
        private long postNanos;
        /**
         * The timestamp the next phase call measures from.
         */
        private long mark;

        Engine(String name) {
            this.name = name;
        }

        public void initializeRequested() {
            initializes.increment();
        }

        public void lightRequested() {
            lights.increment();
        }

        public void unloadRequested() {
            unloads.increment();
        }

        public void begin(int size) {
            // Adds the batch size to the running task total and starts timing the pre-propagation
            // phase.
            tasks += size;
            mark = cpu();
        }

        public void propagating() {
            long now = cpu();
            // Time since begin is charged to the pre phase, and moving the mark forward means each
            // interval lands in exactly one phase.
            preNanos += now - mark;
            mark = now;
        }

        public void propagated() {
            long now = cpu();
            propagateNanos += now - mark;
            mark = now;
        }

        public void end() {
            postNanos += cpu() - mark;
            // The pre-increment counts this batch before the check, so the first report comes at
            // batch 500, not at the first batch.
            if (++batches % REPORT_BATCHES == 0) {
                // Nanosecond totals divided by 1e6 are printed as milliseconds with one decimal.
                LOGGER.info("BENCH light {}: {} batches, {} tasks ({} initialize, {} light, {} unload); cpu ms pre {} propagate {} post {}",
                        name, batches, tasks, initializes.sum(), lights.sum(), unloads.sum(), Bench.num(preNanos / 1e6, 1),
                        Bench.num(propagateNanos / 1e6, 1), Bench.num(postNanos / 1e6, 1));
            }
        }
    }
}
