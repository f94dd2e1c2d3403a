/*
 * Collects static, thread-safe counters from the doorway renderer and formats them as one line of
 * text. The counters are atomics and the flag and last reason are volatile, so the renderer can
 * update them while a readout thread reads them.
 */
package com.melnevex.portals.client;

import java.util.concurrent.atomic.AtomicLong;

/** Counters the doorway renderer keeps, for the diagnostics readout. */
public final class PortalRenderDiagnostics {
    private static volatile boolean skyMixin;
    private static final AtomicLong viewsPrepared = new AtomicLong();
    private static final AtomicLong viewsSkipped = new AtomicLong();
    private static final AtomicLong composites = new AtomicLong();
    /**
     * Holds only the most recent skip reason; an empty string means none has been recorded since
     * the last reset.
     */
    private static volatile String lastSkip = "";

    private PortalRenderDiagnostics() {}

    /** Called by the sky fix once it runs, proving it was woven in. */
    public static void markSkyMixin() {
        skyMixin = true;
    }

    public static boolean skyMixinApplied() {
        return skyMixin;
    }

    public static void prepared() {
        viewsPrepared.incrementAndGet();
    }

    /**
     * Each call overwrites the stored reason, so a frame that skips for several reasons reports
     * only the last one.
     */
    public static void skipped(String reason) {
        viewsSkipped.incrementAndGet();
        lastSkip = reason;
    }

    public static void composited() {
        composites.incrementAndGet();
    }

    public static String summary() {
        // The "(last: …)" part is left out while no skip reason is held.
        return "Views prepared=" + viewsPrepared.get() + " skipped=" + viewsSkipped.get()
                + (lastSkip.isEmpty() ? "" : " (last: " + lastSkip + ")")
                + " composites=" + composites.get();
    }

    /**
     * Clears the counters and the reason, but not the sky-fix flag, which stays set once any call
     * has marked it.
     */
    public static void reset() {
        viewsPrepared.set(0);
        viewsSkipped.set(0);
        composites.set(0);
        lastSkip = "";
    }
}
