package com.melnevex.tech.outernet;

import com.melnevex.tech.outernet.web.Fetcher;
import com.melnevex.tech.outernet.web.WebBudget;
import com.melnevex.tech.outernet.web.WebFetcher;
import com.melnevex.tech.outernet.web.WebLimits;
import com.melnevex.tech.outernet.web.WebWorkers;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * The dish's server-side services: one fetcher and one fetch budget, shared by
 * every dish, and the settings read from the live server config.
 */
public final class DishService {
    /**
     * A single fetcher shared by every dish on the server.
     */
    public static final Fetcher FETCHER = new WebFetcher();

    /** One budget for the whole server, every dish on it — see
     *  {@code OuternetConfig.PER_MINUTE_SERVER}. */
    public static final WebBudget BUDGET = new WebBudget();

    /** Settings read from the config, kept for one second. */
    private static volatile WebLimits cached;
    /**
     * A nanoTime stamp, only used as a difference. The two fields are written separately, so
     * concurrent callers may both reread the config; each read gives a complete WebLimits.
     */
    private static volatile long readAt;

    private DishService() {
    }

    /**
     * Rereads the config at most about once a second, then hands back the same object until the
     * next reread.
     */
    public static WebLimits settings() {
        long now = System.nanoTime();
        WebLimits s = cached;
        // The null check forces a read on first use and after stopped().
        if (s == null || now - readAt > 1_000_000_000L) {
            s = read();
            cached = s;
            readAt = now;
        }
        return s;
    }

    private static WebLimits read() {
        // The ports are copied into an ordered set, which drops duplicates; the host lists are
        // copied too, so the snapshot does not follow later config edits.
        List<? extends Integer> ports = OuternetConfig.get(OuternetConfig.ALLOWED_PORTS);
        return new WebLimits(
                OuternetConfig.get(OuternetConfig.WEB_ENABLED),
                OuternetConfig.get(OuternetConfig.BLOCK_PRIVATE),
                new LinkedHashSet<>(ports),
                OuternetConfig.get(OuternetConfig.MAX_PAGE_BYTES),
                OuternetConfig.get(OuternetConfig.TIMEOUT_SECONDS),
                OuternetConfig.get(OuternetConfig.MAX_REDIRECTS),
                OuternetConfig.get(OuternetConfig.MAX_ACTIVE_PER_DISH),
                OuternetConfig.get(OuternetConfig.PER_MINUTE_PER_DISH),
                OuternetConfig.get(OuternetConfig.PER_MINUTE_SERVER),
                List.copyOf(OuternetConfig.get(OuternetConfig.DENY_HOSTS)),
                List.copyOf(OuternetConfig.get(OuternetConfig.ALLOW_HOSTS)),
                OuternetConfig.get(OuternetConfig.USER_AGENT));
    }

    /** Stops the workers, clears the budget and drops the cached settings. */
    static void stopped() {
        // Order: stop the workers first so none spend budget after it is cleared. Clearing the
        // cache makes the next settings() call read the config fresh.
        WebWorkers.shutdown();
        BUDGET.clear();
        cached = null;
    }
}
