/*
 * Lazily creates a shared fixed-size pool of daemon threads for water tasks.
 */
package com.melnevex.portals.water;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

final class WaterPool {
    /**
     * True unless the system property is set to "false", in any letter case.
     */
    static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("melnevex.waterPool", "true"));
    /**
     * Uses available processors minus two, clamped to 1..4; 8 cores give 4, 2 cores give 1.
     */
    static final int THREADS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
    private static volatile ExecutorService workers;

    private WaterPool() {}

    static <T> Future<T> submit(Callable<T> task) { return workers().submit(task); }

    /**
     * Double-checked creation on the volatile field, so the pool is built once. Daemon threads do
     * not keep the JVM running.
     */
    private static ExecutorService workers() {
        var w = workers;
        if (w != null) return w;
        synchronized (WaterPool.class) {
            if (workers == null) {
                var n = new AtomicInteger();
                workers = Executors.newFixedThreadPool(THREADS, r -> {
                    Thread t = new Thread(r, "Hard Hoof water " + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
            }
            return workers;
        }
    }
}
