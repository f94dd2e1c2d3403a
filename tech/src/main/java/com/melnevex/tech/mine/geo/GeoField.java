package com.melnevex.tech.mine.geo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Where every probe string in a dimension sits, keyed by its well-head, so
 * each string can work out how much of the rock's heat it shares with the
 * others.
 */
public final class GeoField {

    /**
     * One string's extent.
     *
     * @param x      its column's x
     * @param z      its column's z
     * @param top    its highest block
     * @param bottom its lowest block
     */
    public record Span(int x, int z, int top, int bottom) {
        /** Number of blocks from top to bottom, inclusive. */
        int depth() { return top - bottom + 1; }
    }

    /**
     * Spans are grouped per dimension and keyed by the well-head's packed BlockPos. Concurrent
     * maps keep set, forget and share from clashing.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Span>> STRINGS = new ConcurrentHashMap<>();

    private static boolean installed;

    private GeoField() {}

    /** Registers, once, the listener that clears all spans when the server stops. */
    public static synchronized void install() {
        // The guard stops repeated calls from stacking duplicate listeners. Clearing on server
        // stop keeps spans from one world out of the next one loaded.
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> STRINGS.clear());
    }

    /** Publishes, or replaces, a string's span under its well-head. */
    public static void set(Level level, BlockPos head, Span span) {
        STRINGS.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
            .put(head.asLong(), span);
    }

    /** Withdraws a string by its well-head. */
    public static void forget(Level level, BlockPos head) {
        Map<Long, Span> map = STRINGS.get(level.dimension());
        if (map != null) map.remove(head.asLong());
    }

    /**
     * Share of extraction capacity this string keeps while the other strings
     * in the dimension overlap it.
     */
    public static double share(Level level, BlockPos head, Span own) {
        Map<Long, Span> map = STRINGS.get(level.dimension());
        if (map == null) return 1.0;
        double reach = 0.0;
        for (Map.Entry<Long, Span> e : map.entrySet()) {
            // Skipping its own key means a lone string always keeps a share of 1.0.
            if (e.getKey() == head.asLong()) continue; // never docked by itself
            Span o = e.getValue();
            // Vertical overlap is counted inclusively. A negative value means the spans are
            // disjoint, and overlap then returns 0.
            int shared = Math.min(own.top(), o.top()) - Math.max(own.bottom(), o.bottom()) + 1;
            reach += GeoPhysics.overlap(o.x() - own.x(), o.z() - own.z(), shared, own.depth());
        }
        return GeoPhysics.share(reach);
    }
}
