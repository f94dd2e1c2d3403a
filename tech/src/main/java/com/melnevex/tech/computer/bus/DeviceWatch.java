/*
 * Push-style change tracking. A device's Signal counts changes and rings a list of Bells. Each
 * Bell latches a flag that its watcher reads and clears with take, and it can also run listeners
 * that wake the watcher at once. Atomics and copy-on-write lists let rings, listens and takes
 * happen on different threads without locks.
 */
package com.melnevex.tech.computer.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Change notification between devices and the computers watching them. A device that can tell
 * when it changed is a {@link Source}: it moves its {@link Signal}'s revision, which rings every
 * {@link Bell} listening. A computer takes its bell on its next tick instead of polling.
 */
public interface DeviceWatch {

    /** A device that reports its own changes. */
    interface Source {
        Signal signal();
    }

    /** A device's change counter and the bells that listen to it. */
    final class Signal {
        private final AtomicLong revision = new AtomicLong();
        /**
         * A copy-on-write list lets changed iterate a snapshot while bells are added or removed.
         */
        private final List<Bell> bells = new CopyOnWriteArrayList<>();

        /** Moves the revision and rings every listening bell. */
        public void changed() {
            // The revision moves before any bell rings, so a woken watcher already sees the new
            // count.
            revision.incrementAndGet();
            for (Bell bell : bells) {
                bell.ring();
            }
        }

        public long revision() {
            return revision.get();
        }

        public void listen(Bell bell) {
            // Adding the same bell a second time is ignored, so one change rings each bell once.
            if (!bells.contains(bell)) {
                bells.add(bell);
            }
        }

        public void forget(Bell bell) {
            bells.remove(bell);
        }
    }

    /** A watcher's doorbell: rung by signals, taken by the watcher; it may wake its owner. */
    final class Bell {
        private final AtomicBoolean rung = new AtomicBoolean();
        private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

        public void ring() {
            // The flag is set before the listeners run, so a listener that checks rung sees true.
            rung.set(true);
            for (Runnable listener : listeners) {
                listener.run();
            }
        }

        /** Whether it rang since the last take, without taking it. */
        public boolean rung() {
            return rung.get();
        }

        /** Whether it rang since the last take; clears it. */
        public boolean take() {
            // getAndSet reads and clears in one step, so a ring that arrives during take is either
            // returned now or left set for the next take.
            return rung.getAndSet(false);
        }

        /** Runs {@code listener} on every ring. */
        public void listen(Runnable listener) {
            // Listeners are never removed, and adding the same one twice runs it twice on each
            // ring.
            listeners.add(listener);
        }
    }
}
