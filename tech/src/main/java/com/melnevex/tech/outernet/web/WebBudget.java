package com.melnevex.tech.outernet.web;

import java.util.ArrayDeque;

/**
 * Counts the requests sent per minute and the bytes held, against fixed ceilings.
 */
public final class WebBudget {

    private final Window recent = new Window();
    private final long ceiling;
    private final long perDish;
    private long held;

    public WebBudget() {
        this(WebLimits.RETAINED_SERVER_BYTES, WebLimits.RETAINED_DISH_BYTES);
    }

    public WebBudget(long ceiling, long perDish) {
        this.ceiling = ceiling;
        this.perDish = perDish;
    }

    public long perDish() {
        return perDish;
    }

    /**
     * Take one request slot against the server-wide window. False when the memory ceiling is
     * reached or the window is full.
     */
    public synchronized boolean admit(long now, int perMinute) {
        // Once held memory is at the ceiling, new requests are refused before they use up a window
        // slot.
        if (held >= ceiling) {
            return false;
        }
        return recent.take(now, perMinute);
    }

    /** Reserve memory for bytes about to be retained. False means they would pass the ceiling
     * and nothing was reserved. */
    public synchronized boolean tryHold(long bytes) {
        // Negative sizes are treated as zero, so a bad size can never lower the held total.
        long n = Math.max(0, bytes);
        // The check and the increment are both done under the lock, so two callers cannot both
        // pass the check and go over the ceiling together.
        if (held + n > ceiling) {
            return false;
        }
        held += n;
        return true;
    }

    /** Would these bytes fit, without holding them? */
    public synchronized boolean fits(long bytes) {
        return held + Math.max(0, bytes) <= ceiling;
    }

    public long ceiling() {
        return ceiling;
    }

    public synchronized void hold(long bytes) {
        // Unlike tryHold, this adds without checking, so held may go above the ceiling. Later
        // admit and tryHold calls then refuse until enough is released.
        held += Math.max(0, bytes);
    }

    public synchronized void release(long bytes) {
        // Held is floored at zero, so releasing more than was held cannot leave it negative.
        held = Math.max(0, held - Math.max(0, bytes));
    }

    public synchronized long held() {
        return held;
    }

    public synchronized void clear() {
        held = 0;
        recent.clear();
    }

    /** A sliding one-minute window. Callers synchronise. */
    public static final class Window {
        private final ArrayDeque<Long> times = new ArrayDeque<>();

        /**
         * A timestamp is recorded only when the request is let through, so refused attempts do not
         * use up the window.
         */
        public boolean take(long now, int perMinute) {
            if (full(now, perMinute)) {
                return false;
            }
            times.addLast(now);
            return true;
        }

        public boolean full(long now, int perMinute) {
            // Entries exactly 60,000 ms old are already dropped. For example, a request at t=0 no
            // longer counts at t=60,000.
            while (!times.isEmpty() && now - times.peekFirst() >= 60_000) {
                times.pollFirst();
            }
            // With a perMinute of zero or less, the window is always full.
            return times.size() >= perMinute;
        }

        public void clear() {
            times.clear();
        }
    }

}
