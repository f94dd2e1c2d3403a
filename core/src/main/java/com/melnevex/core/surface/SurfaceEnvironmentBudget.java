/*
 * Limits a pass of work by two things: a count of grants, and a time window measured from
 * construction against the supplied clock. acquire grants one unit at a time until either limit is
 * reached.
 */
package com.melnevex.core.surface;

import java.util.function.LongSupplier;

public final class SurfaceEnvironmentBudget {
    private final int limit;
    private final long nanos;
    private final LongSupplier clock;
    private final long started;
    private int used;

    public SurfaceEnvironmentBudget(int limit, long nanos, LongSupplier clock) {
        if (limit < 1 || nanos < 1) throw new IllegalArgumentException("positive surface budgets required");
        this.limit = limit;
        this.nanos = nanos;
        this.clock = clock;
        started = clock.getAsLong();
    }

    public boolean acquire() {
        // The count is checked first, so the clock is not read once the count is spent. A limit of
        // 128 gives at most 128 true results, and fewer if the window runs out first.
        if (used >= limit || clock.getAsLong() - started >= nanos) return false;
        used++;
        return true;
    }

    public int used() { return used; }
    public long elapsedNanos() { return Math.max(0L, clock.getAsLong() - started); }
}
