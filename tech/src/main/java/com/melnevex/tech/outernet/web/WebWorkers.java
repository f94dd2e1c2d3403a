package com.melnevex.tech.outernet.web;

import java.util.concurrent.Executor;

/**
 * Where the dish's blocking work runs. Every dish shares one pair of bounded pools, one for
 * fetches and one for decodes, created lazily. {@link FairPool} rations how many jobs each
 * lane may run at once.
 */
public final class WebWorkers {
    /** Threads in the fetch pool. */
    public static final int FETCH_THREADS = 8;

    /** Threads in the decode pool. */
    public static final int DECODE_THREADS = 2;

    /** How many fetches one dish may run at once. */
    public static final int FETCHES_PER_DISH = 4;

    /** How many decodes one dish may run at once. */
    public static final int DECODES_PER_DISH = 1;

    /** What may wait for a fetch slot. */
    public static final int QUEUE = 256;

    /** What may wait for a decode slot. */
    public static final int DECODE_QUEUE = 32;

    /** The lane jobs without an owning dish ride on. */
    private static final Object SHARED = new Object();

    /**
     * Both fields are read and written only while holding the class lock.
     */
    private static FairPool fetches; // guarded by class; lazily created
    private static FairPool decodes;

    private static final Workers WORKERS = new Workers() {
        @Override
        public void fetch(Object lane, Runnable job) {
            fetches().submit(lane, job);
        }

        @Override
        public void decode(Object lane, Runnable job) {
            decodes().submit(lane, job);
        }

        @Override
        public void drop(Object lane) {
            FairPool f, d;
            // The pools are read under the lock but dropped outside it, so a slow drop never
            // blocks other pool lookups.
            synchronized (WebWorkers.class) {
                f = fetches;
                d = decodes;
            }
            if (f != null) {
                f.drop(lane);
            }
            if (d != null) {
                d.drop(lane);
            }
        }
    };

    private WebWorkers() {
    }

    /** The facade each dish uses: its traffic rides the shared, bounded pools. */
    public static Workers workers() {
        return WORKERS;
    }

    /** Runs a job on the fetch pool's shared lane. */
    public static void execute(Runnable job) {
        // Jobs with no owning dish all share one lane, so together they get only one lane's share
        // of slots.
        fetches().submit(SHARED, job);
    }

    public static Executor executor() {
        return WebWorkers::execute;
    }

    private static synchronized FairPool fetches() {
        if (fetches == null) {
            fetches = new FairPool("Grey Peak dish fetch", FETCH_THREADS,
                    FETCHES_PER_DISH, QUEUE);
        }
        return fetches;
    }

    private static synchronized FairPool decodes() {
        if (decodes == null) {
            decodes = new FairPool("Grey Peak dish decode", DECODE_THREADS,
                    DECODES_PER_DISH, DECODE_QUEUE);
        }
        return decodes;
    }

    /** Stops both pools and closes the fetchers; a later submit starts fresh pools. */
    public static void shutdown() {
        FairPool f, d;
        // The fields are cleared under the lock before shutdown, so a concurrent submit builds a
        // fresh pool instead of using one being stopped.
        synchronized (WebWorkers.class) {
            f = fetches;
            d = decodes;
            fetches = null;
            decodes = null;
        }
        if (f != null) {
            f.shutdown();
        }
        if (d != null) {
            d.shutdown();
        }
        WebFetcher.closeAll();
    }

}
