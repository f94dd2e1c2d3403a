package com.melnevex.core.client.dev.probe;

import java.util.Comparator;
import java.util.Map;

/**
 * Clock accounting for the probe watchdog. Every instant is passed in, so it can be driven
 * with synthetic ones.
 *
 * Fields are volatile because they are written and read from different threads.
 */
public final class ProbeWatchState {
    /** What {@link #check} decided. Once stopping, only the quit deadline is checked. */
    public enum Verdict {
        /** Keep waiting. */
        OK,
        /** Past the run limit. */
        ABORT_RUN_LIMIT,
        /** No heartbeat within the freeze limit. */
        HALT_FROZEN,
        /** A stop was requested and the quit did not follow in time. */
        HALT_NO_QUIT
    }

    private final long startedAt;
    // Durations, not deadlines.
    private final long frozenNanos;
    private final long runLimitNanos;

    private volatile long heartbeat;
    // 0 means not stopping.
    private volatile long stoppedAt;
    private volatile long quitNanos;
    private volatile String stopReason = "";

    /** @param now the clock's epoch: only differences are used. */
    public ProbeWatchState(long now, long frozenNanos, long runLimitNanos) {
        startedAt = now;
        this.frozenNanos = frozenNanos;
        // A negative run limit is clamped to 0, which check() treats as no limit.
        this.runLimitNanos = Math.max(0, runLimitNanos);
    }

    /** Records a heartbeat. */
    public void beat(long now) { heartbeat = now; }

    /** Starts stopping. Only the first call counts; returns whether this was it. */
    public synchronized boolean stop(long now, long quitWithinNanos, String reason) {
        // Synchronized with this test, two racing callers cannot both set the reason and quit
        // window.
        if (stoppedAt != 0) return false;
        quitNanos = quitWithinNanos;
        stopReason = reason;
        // Written last because it is the one the monitor branches on; a reader catching
        // stoppedAt set is entitled to quitNanos and stopReason with it.
        stoppedAt = now;
        return true;
    }

    public boolean stopping() { return stoppedAt != 0; }
    public String stopReason() { return stopReason; }
    /** Whole seconds since the start. */
    public long seconds(long now) { return (now - startedAt) / 1_000_000_000L; }

    public Verdict check(long now) {
        // Each volatile is read once into a local so the comparison and subtraction use the same
        // value.
        long stoppedAt = this.stoppedAt;
        // Once stopping, freeze and run limit are no longer checked: only the quit window counts.
        if (stoppedAt != 0) return now - stoppedAt > quitNanos ? Verdict.HALT_NO_QUIT : Verdict.OK;
        long heartbeat = this.heartbeat;
        // A heartbeat of 0 means none yet, so slow loading before the first beat is not taken as a
        // freeze.
        if (heartbeat != 0 && now - heartbeat > frozenNanos) return Verdict.HALT_FROZEN;
        // The freeze check comes first, so a frozen client is halted rather than aborted.
        if (runLimitNanos > 0 && now - startedAt > runLimitNanos) return Verdict.ABORT_RUN_LIMIT;
        return Verdict.OK;
    }

    /**
     * Formats a thread dump from the given stacks, sorted by thread name. The render and server
     * threads are always listed, up to 40 frames; other threads only when runnable or blocked,
     * up to 12 frames. Threads without frames are left out.
     */
    public static String threadDump(String tag, Map<Thread, StackTraceElement[]> threads) {
        StringBuilder out = new StringBuilder(tag).append(" thread dump:");
        threads.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getName()))
                .forEach(entry -> {
                    Thread thread = entry.getKey();
                    StackTraceElement[] stack = entry.getValue();
                    boolean main = thread.getName().equals("Render thread") || thread.getName().equals("Server thread");
                    // Waiting or sleeping background threads are skipped to keep the dump short.
                    if (!main && thread.getState() != Thread.State.RUNNABLE && thread.getState() != Thread.State.BLOCKED) return;
                    if (stack.length == 0) return;
                    out.append("\n\"").append(thread.getName()).append("\" ").append(thread.getState());
                    for (int i = 0; i < Math.min(stack.length, main ? 40 : 12); i++) out.append("\n    at ").append(stack[i]);
                });
        return out.toString();
    }
}
