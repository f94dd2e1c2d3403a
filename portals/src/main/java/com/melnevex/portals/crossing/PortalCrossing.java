/*
 * Keeps one process-wide list of listeners. The code that finishes a crossing calls fire, which
 * hands each listener the traveller and both endpoints, in the order the listeners were added.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalEndpoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.Entity;

/** Tells listeners of every traveller that went through a doorway, after it arrived. */
public final class PortalCrossing {
    /**
     * Copy-on-write, so a listener may add or remove listeners while fire is looping. The loop
     * walks the snapshot taken when it began, so a listener added during a fire is first called on
     * the next one.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private PortalCrossing() {
    }

    @FunctionalInterface
    public interface Listener {
        /** {@code traveller} came out of {@code to}, having gone into {@code from}. */
        void crossed(Entity traveller, PortalEndpoint from, PortalEndpoint to);
    }

    public static void addListener(Listener listener) {
        // Duplicates are kept: a listener added twice is called twice per crossing, and one
        // removeListener takes away only one of those entries.
        LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    public static void fire(Entity traveller, PortalEndpoint from, PortalEndpoint to) {
        // An exception thrown by a listener leaves fire at once, and the listeners after it are
        // not called for that crossing.
        for (Listener listener : LISTENERS) {
            listener.crossed(traveller, from, to);
        }
    }
}
