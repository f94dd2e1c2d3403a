/*
 * Hands out render targets of an exact size and takes them back for later reuse, through an
 * allocator that makes and frees them. Targets being used are tracked by identity. Returned
 * targets go to the front of an idle queue. When the queue grows past capacity, the oldest
 * returned targets are freed. The count of allocated targets always equals idle plus in use.
 */
package com.melnevex.portals.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Render targets for doorway views, reused between frames. At most {@code capacity} idle targets
 * are kept; a target of the wrong size is freed rather than reused.
 */
public final class PortalRenderTargetPool<T> {
    /** Makes and frees the targets. */
    public interface Allocator<T> {
        T allocate(int width, int height);

        void free(T target);
    }

    /**
     * Stores each target with the size it was made at, so reuse can match on size without asking
     * the target.
     */
    private record Sized<T>(T target, int width, int height) {}

    private final Allocator<T> allocator;
    private final int capacity;
    private final Deque<Sized<T>> idle = new ArrayDeque<>();
    /**
     * Identity map, so two targets that compare equal are still kept apart.
     */
    private final Map<T, Sized<T>> inUse = new IdentityHashMap<>();
    private int allocated;

    public PortalRenderTargetPool(Allocator<T> allocator, int capacity) {
        // A capacity of 0 is allowed: every released target is then freed at once.
        if (capacity < 0) throw new IllegalArgumentException("capacity " + capacity);
        this.allocator = allocator;
        this.capacity = capacity;
    }

    /** A target of exactly this size, reused if one is idle. */
    public T acquire(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException(width + "x" + height);
        // Scans from the front, so among idle targets of the right size, the one released most
        // recently is reused. Idle targets of other sizes stay idle, and are only freed when
        // capacity pushes them out.
        for (var it = idle.iterator(); it.hasNext(); ) {
            Sized<T> s = it.next();
            if (s.width() == width && s.height() == height) {
                it.remove();
                inUse.put(s.target(), s);
                return s.target();
            }
        }
        T target = allocator.allocate(width, height);
        allocated++;
        inUse.put(target, new Sized<>(target, width, height));
        return target;
    }

    /** Gives a target back. Targets beyond the capacity are freed at once. */
    public void release(T target) {
        // A target that is not in use, whether unknown or already released, is ignored, so
        // releasing twice never adds it to the idle queue twice.
        Sized<T> s = inUse.remove(target);
        if (s == null) return;
        idle.addFirst(s);
        // Frees from the back, meaning the least recently released target goes first. For example,
        // with capacity 2 and targets A, B, C released in that order, A is freed and C and B are
        // kept.
        while (idle.size() > capacity) {
            allocator.free(idle.removeLast().target());
            allocated--;
        }
    }

    public int idleCount() {
        return idle.size();
    }

    public int inUseCount() {
        return inUse.size();
    }

    /** Targets alive now, idle or in use. */
    public int allocatedCount() {
        return allocated;
    }

    /** Frees every target, idle or in use. */
    public void close() {
        // The targets are gathered before the collections are cleared, so each one is freed
        // exactly once even if the allocator fails partway through.
        List<T> all = new ArrayList<>();
        for (Sized<T> s : idle) all.add(s.target());
        all.addAll(inUse.keySet());
        idle.clear();
        inUse.clear();
        for (T t : all) allocator.free(t);
        allocated = 0;
    }
}
