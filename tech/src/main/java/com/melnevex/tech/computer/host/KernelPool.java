package com.melnevex.tech.computer.host;

import com.mojang.logging.LogUtils;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * The kernel pool: a small set of daemon worker threads that run computers' turns off
 * the tick thread.
 *
 * <p>Two shapes of it.  <em>Whole-tick</em>: the registry hands the pool a whole tick's
 * turns in batches and waits for all of them before it moves on.  <em>Ahead</em>: each
 * host's turn is submitted on its own, and the registry joins them one by one in its
 * own order, finishing each on the tick thread.
 */
public final class KernelPool {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Object SHARED = new Object();

    /**
     * Hand turns to the worker pool; off when the system property
     * {@code melnevex.kernelPool} is {@code false}.
     */
    public static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("melnevex.kernelPool", "true"));

    /**
     * The shared workers: one thread per available processor less two, at least one and
     * at most eight.  Created on demand by {@link #workers()}.
     */
    private static volatile ExecutorService workers;

    /** Fewest hosts for a whole-tick pool pass, and for a round of ahead turns. */
    static final int MIN_BATCH = 8;
    static final int MIN_AHEAD = 2;

    /** Set on the worker threads themselves. */
    private static final ThreadLocal<Boolean> WORKER = ThreadLocal.withInitial(() -> false);

    /** Whether the current thread is one of the pool's workers. */
    static boolean onWorker() {
        return WORKER.get();
    }

    private KernelPool() {
    }

    /**
     * Run one tick's turns, split into one batch per worker.  Returns once every batch
     * has finished.
     */
    static void run(List<Hosted> hosts, long now) {
        // Sized to match the workers() setup below.
        int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));
        // Ceiling division, so every host lands in some batch.  With 10 hosts on 4 threads the
        // chunk is 3, giving batches of 3, 3, 3 and 1; with no hosts the loop below submits
        // nothing.
        int chunk = Math.max(1, (hosts.size() + threads - 1) / threads);
        List<java.util.concurrent.Future<?>> done = new java.util.ArrayList<>();
        for (int from = 0; from < hosts.size(); from += chunk) {
            // A view onto the caller's list, so that list must stay unchanged until every batch
            // below has been joined.
            List<Hosted> part = hosts.subList(from, Math.min(hosts.size(), from + chunk));
            done.add(workers().submit(() -> {
                for (Hosted h : part) {
                    KernelRegistry.turn(h, now);
                }
            }));
        }
        // Every batch is joined before returning, so the tick thread never runs ahead of a
        // whole-tick pass.
        for (java.util.concurrent.Future<?> f : done) {
            try {
                f.get();
            } catch (Exception e) {
                // A turn's own failure is caught in KernelRegistry.turn; this is
                // anything else.  Logged, not rethrown.
                LOGGER.error("A kernel pool batch failed", e);
            }
        }
    }

    /**
     * Submit each host's ahead turn to the pool and return at once; the registry joins
     * each one later with {@link #await} and finishes it on the tick thread.
     */
    static Map<Hosted, java.util.concurrent.Future<?>> ahead(List<Hosted> hosts, long now) {
        // Keyed by identity: the registry looks each host up by the very object it submitted, not
        // by equality.
        Map<Hosted, java.util.concurrent.Future<?>> started = new IdentityHashMap<>();
        for (Hosted h : hosts) {
            // Only the ahead half of the turn runs on a worker; the finishing half is left for the
            // tick thread.
            started.put(h, workers().submit(() -> h.passAhead(now)));
        }
        return started;
    }

    /**
     * Wait for one {@link #ahead} task and hand back how it ended: null when it ran its
     * turn through, else the failure.  An interruption is kept on the waiting thread and
     * returned as the failure.
     */
    static @org.jspecify.annotations.Nullable Throwable await(java.util.concurrent.Future<?> started) {
        try {
            started.get();
            return null;
        } catch (java.util.concurrent.ExecutionException e) {
            // The cause is what the task actually threw; the wrapper is handed back only when it
            // carries no cause.
            return e.getCause() != null ? e.getCause() : e;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the waiting thread still sees it after this
            // method swallows the exception.
            Thread.currentThread().interrupt();
            return e;
        }
    }

    /**
     * The shared workers, created on demand and kept until {@link #shutdown} clears
     * them; the next call after that creates a fresh pool.
     */
    private static java.util.concurrent.ExecutorService workers() {
        // One volatile read on the fast path; the lock below is taken only while no pool exists.
        java.util.concurrent.ExecutorService w = workers;
        if (w != null) {
            return w;
        }
        synchronized (KernelPool.class) {
            // Checked again under the lock so that two racing first callers cannot build two
            // pools.
            if (workers == null) {
                // Must stay the same formula as in run(), or the batches stop matching the thread
                // count.  With 12 processors this gives 8; with 2 or fewer it gives 1.
                int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));
                java.util.concurrent.atomic.AtomicInteger n = new java.util.concurrent.atomic.AtomicInteger();
                java.util.concurrent.ThreadFactory factory = r -> {
                    Thread t = new Thread(() -> {
                        // The flag is for the thread's whole life, so nothing has
                        // to unset it.
                        WORKER.set(true);
                        r.run();
                    }, "Hard Hoof kernel pool " + n.incrementAndGet());
                    // Daemon threads, so an idle pool never keeps the JVM alive.
                    t.setDaemon(true);
                    return t;
                };
                workers = java.util.concurrent.Executors.newFixedThreadPool(threads, factory);
            }
            return workers;
        }
    }

    /**
     * Stop the workers: tasks already submitted still run, no new ones are taken.  The
     * next use of the pool creates a new one.
     */
    static void shutdown() {
        java.util.concurrent.ExecutorService w;
        synchronized (KernelPool.class) {
            // The field is cleared under the same lock workers() uses, so a later call builds a
            // fresh pool rather than reusing the one being shut down.
            w = workers;
            workers = null;
        }
        if (w != null) {
            w.shutdown();
        }
    }
}
