package com.melnevex.core.client.dev.probe;

import java.util.Locale;

/**
 * What the client was launched under.
 */
public final class ProbeMode {
    public static final boolean HIDDEN = Boolean.getBoolean("melnevex.probe.hidden");
    public static final String RUN_ID = System.getProperty("melnevex.probe.run", "").trim();
    /** Run limit in seconds; 0 is no limit. */
    public static final long LIMIT_SEC = limitSeconds(System.getProperty("melnevex.probe.limitSec", "0"));

    /**
     * True when a run id was given.
     */
    public static boolean runnerStarted() {
        // An id made only of whitespace counts as none, since it is trimmed when read.
        return !RUN_ID.isEmpty();
    }

    /** Unparsable or negative values mean no limit. */
    static long limitSeconds(String value) {
        try {
            // E.g. "-5" gives 0 and " 30 " gives 30; a null or non-numeric value lands in the
            // catch.
            return Math.max(0, Long.parseLong(value.trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * One line describing the run: its id, the window mode and the run limit.
     */
    public static String describe() {
        return String.format(Locale.ROOT, "run '%s', %s window, %s",
                RUN_ID.isEmpty() ? "-" : RUN_ID,
                HIDDEN ? "hidden" : "visible",
                LIMIT_SEC == 0 ? "no run limit" : "run limit " + LIMIT_SEC + " s");
    }

    private ProbeMode() {}
}
