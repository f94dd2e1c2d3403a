package com.melnevex.tech.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The clock's queue, ordered by tick, then node key, then sequence.
 * A binary heap over a small record.
 */
final class EventQueue {

    /**
     * Event kinds. Only ACTION events carry an action; the other kinds carry a node.
     */
    static final int CYCLE = 1;
    static final int ACTION = 2;
    static final int POWER = 3;
    static final int STEAM = 4;

    /**
     * gen is the node's generation when the event was queued. An event whose gen no longer matches
     * its node's is stale.
     */
    record Event(long tick, long key, long seq, int kind,
                 int gen, @Nullable Node node, @Nullable Action action) {}

    private Event[] heap = new Event[32];
    private int size;

    boolean isEmpty() {
        return size == 0;
    }

    int size() {
        return size;
    }

    long peekTick() {
        // An empty queue reports Long.MAX_VALUE, so it sorts after any real tick.
        return size == 0 ? Long.MAX_VALUE : heap[0].tick;
    }

    long peekKey() {
        // The queue must not be empty, or this throws.
        return heap[0].key;
    }

    void add(Event e) {
        if (size == heap.length) {
            // Doubling from 32 keeps additions cheap on average.
            heap = Arrays.copyOf(heap, size * 2);
        }
        int i = size++;
        while (i > 0) {
            int parent = (i - 1) >>> 1;
            // Sift up: parents later than e move down, and e settles where its parent is not
            // later.
            if (before(e, heap[parent])) {
                heap[i] = heap[parent];
                i = parent;
            } else {
                break;
            }
        }
        heap[i] = e;
    }

    /**
     * The queue must not be empty; poll on an empty queue throws.
     */
    Event poll() {
        Event top = heap[0];
        Event last = heap[--size];
        heap[size] = null;
        if (size > 0) {
            int i = 0;
            while (true) {
                int child = 2 * i + 1;
                if (child >= size) {
                    break;
                }
                // Take the earlier child so the heap order holds after last is placed.
                if (child + 1 < size && before(heap[child + 1], heap[child])) {
                    child++;
                }
                if (before(heap[child], last)) {
                    heap[i] = heap[child];
                    i = child;
                } else {
                    break;
                }
            }
            heap[i] = last;
        }
        return top;
    }

    /**
     * Move every node event later by the same number of ticks, dropping those
     * whose node has moved to a new generation; actions keep their tick. A
     * power event cannot be moved.
     */
    void shiftNodeEvents(long by) {
        // The heap is emptied and rebuilt by re-adding, because shifting the ticks changes the
        // order against the actions that do not move.
        Event[] all = Arrays.copyOf(heap, size);
        Arrays.fill(heap, 0, size, null);
        size = 0;
        for (Event e : all) {
            if (e.kind == ACTION) {
                add(e);
            } else if (e.kind == POWER) {
                throw new IllegalStateException("a site with a wire net never jumps whole periods");
            } else if (e.gen == e.node.gen) {
                add(new Event(e.tick + by, e.key, e.seq, e.kind, e.gen, e.node, null));
            }
        }
    }

    /** The queued actions, in queue order (never mutates). */
    List<Event> actions() {
        List<Event> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (heap[i].kind == ACTION) {
                out.add(heap[i]);
            }
        }
        // The heap array is only partly ordered, so the actions are sorted by the queue order.
        out.sort((a, b) -> before(a, b) ? -1 : before(b, a) ? 1 : 0);
        return out;
    }

    /** The tick of the earliest queued action, or Long.MAX_VALUE. */
    long nextActionTick() {
        long t = Long.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            if (heap[i].kind == ACTION && heap[i].tick < t) {
                t = heap[i].tick;
            }
        }
        return t;
    }

    /**
     * Strict ordering: two events equal in tick, key and seq count as neither before the other.
     */
    static boolean before(Event a, Event b) {
        if (a.tick != b.tick) {
            return a.tick < b.tick;
        }
        if (a.key != b.key) {
            return a.key < b.key;
        }
        return a.seq < b.seq;
    }
}
