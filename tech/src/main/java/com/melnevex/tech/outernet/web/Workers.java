package com.melnevex.tech.outernet.web;

import java.util.concurrent.Executor;

/**
 * Where a dish's blocking work runs, injected so the core takes no stance on threads; see
 * {@link WebWorkers} for the shared pools.
 */
public interface Workers {
    /** Run a job that may block on the network. */
    void fetch(Object lane, Runnable job);

    /** Run CPU work on untrusted bytes. */
    void decode(Object lane, Runnable job);

    /** The lane left; pools with per-lane queues may discard its jobs. A no-op by default. */
    default void drop(Object lane) {
    }

    /** One executor for both kinds of work, ignoring lanes. */
    static Workers of(Executor executor) {
        return new Workers() {
            @Override
            public void fetch(Object lane, Runnable job) {
                // The lane is ignored, so there is no per-dish rationing here and drop stays a
                // no-op.
                executor.execute(job);
            }

            @Override
            public void decode(Object lane, Runnable job) {
                executor.execute(job);
            }
        };
    }
}
