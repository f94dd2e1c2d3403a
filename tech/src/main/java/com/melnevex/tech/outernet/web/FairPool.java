package com.melnevex.tech.outernet.web;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * Worker threads that serve jobs by lane - and let the lanes take turns.
 * <p>
 * A free worker takes the next job of the lane with the fewest jobs running, ties going to the lane served least
 * recently, and no lane runs more than {@code laneCap} jobs at once. So one busy lane cannot hold every worker
 * while other lanes wait.
 * <p>
 * Workers retire after 30 seconds with nothing to do.
 */
final class FairPool {

    /**
     * Thirty seconds in nanoseconds.
     */
    private static final long IDLE_NANOS = 30_000_000_000L;

    private static final class Lane {
        final Object key;
        final ArrayDeque<Runnable> jobs = new ArrayDeque<>();
        int running;
        long lastServed;

        Lane(Object key) {
            this.key = key;
        }
    }

    private final String name;
    private final int threads;
    private final int laneCap;
    private final int maxWaiting;
    private final Map<Object, Lane> lanes = new HashMap<>();
    private final List<Lane> ready = new ArrayList<>();
    private final Set<Thread> workers = new HashSet<>();
    /**
     * Jobs queued across all lanes; compared against maxWaiting and kept in step by submit, drop,
     * shutdown and the workers.
     */
    private int waiting;
    private int idle;
    private int made;
    private long served;
    private boolean shut;

    FairPool(String name, int threads, int laneCap, int maxWaiting) {
        this.name = name;
        // Each limit is at least 1, so a zero or negative argument still gives a working pool.
        this.threads = Math.max(1, threads);
        this.laneCap = Math.max(1, laneCap);
        this.maxWaiting = Math.max(1, maxWaiting);
    }

    synchronized void submit(Object lane, Runnable job) {
        if (shut) {
            throw new RejectedExecutionException(name + " has stopped");
        }
        if (waiting >= maxWaiting) {
            throw new RejectedExecutionException(name + " is full");
        }

        Lane l = lanes.computeIfAbsent(lane, Lane::new);
        // A lane is in ready exactly while it has jobs queued; it is added only on its first
        // waiting job.
        if (l.jobs.isEmpty()) {
            ready.add(l);
        }
        l.jobs.addLast(job);
        waiting++;
        // Idle workers are woken; a new thread starts when queued jobs outnumber idle workers, and
        // only below the thread limit.
        if (idle > 0) {
            notifyAll();
        }
        if (waiting > idle && workers.size() < threads) {
            start();
        }
    }

    /** Cancel everything this lane has waiting. What is already running carries on. */
    synchronized void drop(Object lane) {
        Lane l = lanes.get(lane);
        if (l == null) {
            return;
        }
        waiting -= l.jobs.size();
        l.jobs.clear();
        ready.remove(l);
        // A lane with jobs still running stays mapped; the worker that finishes the last one
        // removes it.
        if (l.running == 0) {
            lanes.remove(lane);
        }
    }

    synchronized void shutdown() {
        shut = true;
        lanes.clear();
        ready.clear();
        waiting = 0;
        for (Thread t : workers) {
            t.interrupt();
        }
        notifyAll();
    }

    synchronized int waiting() {
        return waiting;
    }

    synchronized int threads() {
        return workers.size();
    }

    private void start() {
        Thread t = new Thread(this::work, name + " " + ++made);
        t.setDaemon(true);
        workers.add(t);
        t.start();
    }

    /** The lane with a job waiting and the fewest running, while under its cap. Ties go to the one served least recently. */
    private Lane pick() {
        Lane best = null;
        for (Lane l : ready) {
            if (l.running >= laneCap) {
                continue;
            }
            // lastServed comes from a pool-wide counter, so a smaller value always means served
            // longer ago.
            if (best == null || l.running < best.running
                    || l.running == best.running && l.lastServed < best.lastServed) {
                best = l;
            }
        }
        return best;
    }

    private void work() {
        Thread me = Thread.currentThread();
        while (true) {
            Runnable job;
            Lane lane;
            synchronized (this) {
                long since = System.nanoTime();
                // A lane at its cap is passed over even with jobs queued, so a worker may wait
                // while jobs sit waiting.
                while ((lane = pick()) == null) {
                    if (shut) {
                        workers.remove(me);
                        return;
                    }
                    // The idle time counts from entering the wait loop, so wakeups that find
                    // nothing do not restart the 30 s.
                    long left = IDLE_NANOS - (System.nanoTime() - since);
                    if (left <= 0) {
                        workers.remove(me);
                        return;
                    }
                    idle++;
                    try {
                        wait(Math.max(1, left / 1_000_000L));
                    } catch (InterruptedException interrupted) {
                        // a shutdown's interrupt lands here; the loop decides what it means
                    } finally {
                        idle--;
                    }
                }

                job = lane.jobs.pollFirst();
                if (lane.jobs.isEmpty()) {
                    ready.remove(lane);
                }
                waiting--;
                lane.running++;
                lane.lastServed = ++served;
            }

            try {
                job.run();
            } catch (RuntimeException | Error e) {
                // a failing job does not take the worker down with it
                Thread.interrupted(); // clear the flag a canceled fetch left behind, so it cannot poison the next job
                synchronized (this) {
                    lane.running--;
                    // The identity check keeps a lane removed by drop and recreated by a later
                    // submit from being removed by a stale worker.
                    if (lane.running == 0 && lane.jobs.isEmpty() && lanes.get(lane.key) == lane) {
                        lanes.remove(lane.key);
                    }
                }
                continue;
            }

            // An interrupt met while blocked - a canceled fetch tearing down its socket - must not follow the worker
            Thread.interrupted();
            synchronized (this) {
                lane.running--;
                if (lane.running == 0 && lane.jobs.isEmpty() && lanes.get(lane.key) == lane) {
                    lanes.remove(lane.key);
                }
            }
        }
    }
}
