package com.melnevex.tech.outernet.web;

import java.io.Closeable;
import java.io.IOException;

/**
 * Goes to the network on behalf of Outernet.
 */
@FunctionalInterface
public interface Fetcher {

    /**
     * Fetches {@code request} within {@code limits}. Another thread may stop the fetch through {@code cancel}
     * while it runs.
     */
    WebResponse fetch(WebRequest request, WebLimits limits, Cancel cancel) throws WebException;

    /**
     * A way for another thread to stop this one, that cannot disagree about whether it was stopped.
     *
     * Cancelling sets the flag and closes the connection the fetch is holding, so a fetch blocked on it wakes.
     */
    final class Cancel {

        /**
         * Volatile, so cancelled() can be polled without taking the lock.
         */
        private volatile boolean cancelled;
        private Closeable open;  // guarded by this; set and read from either end

        public boolean cancelled() {
            return cancelled;
        }

        public void cancel() {
            Closeable c;
            synchronized (this) {
                // Setting the flag and taking the connection in one lock means hold() either sees
                // the flag or hands over its connection, never neither.
                cancelled = true;
                c = open;
                open = null;
            }
            // Closed outside the lock, so a slow close does not block hold() or release() on
            // another thread.
            closeQuietly(c);
        }

        /** Give the canceller a connection to close. False means it was already cancelled, and the connection has been closed. */
        public boolean hold(Closeable connection) {
            synchronized (this) {
                if (!cancelled) {
                    open = connection;
                    return true;
                }
            }
            // cancel() came first, before there was anything to close - close the connection here so the fetch
            // does not go on.
            closeQuietly(connection);
            return false;
        }

        /**
         * Clears only the connection it names, so releasing an old connection cannot unhook a
         * newer one.
         */
        public synchronized void release(Closeable connection) {
            if (open == connection) {
                open = null;
            }
        }

        private static void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException swallowed) {
                // a pipe that is already dead
            }
        }
    }
}
