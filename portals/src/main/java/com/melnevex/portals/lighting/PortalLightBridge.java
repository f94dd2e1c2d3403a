/*
 * Rebuilds, on every update, a map per destination level from packed mouth position to light
 * level. Each open doorway whose partner is also open, and whose two levels both resolve, is
 * sampled across a grid of cells. Each level's new map is compared with the one it last received,
 * and only changed maps are passed to LightAccess. The owner passed is the Side object, so server
 * and client sources never mix. A level that stops being lit receives an empty map once and is
 * then forgotten. The server side runs from a tick listener, the client side from onClientTick,
 * and clear takes one side's light back.
 */
package com.melnevex.portals.lighting;

import com.melnevex.core.light.LightAccess;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Light through doorways. Light that reaches a doorway from in front comes out of its partner: each
 * cell just in front of the far doorway (its mouth) becomes an external light source of the light at
 * the near doorway's matching cell, less the two blocks it travels. Kept once on the server and once
 * on the client, each side feeding its own light engine through {@link LightAccess}.
 */
public final class PortalLightBridge {
    /** Light lost from the near doorway's cell to the far mouth: one block into the doorway, one out. */
    static final int LOSS = 2;

    /**
     * These Side instances are the owner keys given to LightAccess. Two distinct objects keep the
     * server's and the client's sources apart, even in one process.
     */
    private static final Side SERVER = new Side();
    private static final Side CLIENT = new Side();

    private PortalLightBridge() {
    }

    /** The sources one side keeps, per level, and the links that fed them. */
    private static final class Side {
        /**
         * Holds only non-empty maps, each being what that level was last handed.
         */
        Map<ResourceKey<Level>, Long2ByteMap> table = new HashMap<>();
        int links;
    }

    /** Updates the server side after every server tick. */
    public static void install() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> onServerTick(event.getServer()));
    }

    private static void onServerTick(MinecraftServer server) {
        List<PortalEndpoint> endpoints = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals().all();
        // server::getLevel gives null for a dimension the server doesn't hold, and update skips
        // such doorways.
        update(SERVER, endpoints, server::getLevel);
    }

    /** Updates the client side from the client's doorways and the levels it holds. */
    public static void onClientTick(List<PortalEndpoint> endpoints, Function<ResourceKey<Level>, @Nullable Level> levels) {
        update(CLIENT, endpoints, levels);
    }

    /** Takes one side's light back from every level it lit that can still be found. */
    public static void clear(boolean client, Function<ResourceKey<Level>, @Nullable Level> levels) {
        Side side = client ? CLIENT : SERVER;
        for (ResourceKey<Level> dimension : side.table.keySet()) {
            Level level = levels.apply(dimension);
            if (level != null) {
                LightAccess.of(level).clearExternalSources(side);
            }
        }
        // Levels that could not be found are forgotten as well, so their sources are never taken
        // back later.
        side.table = new HashMap<>();
        side.links = 0;
    }

    /** How many doorway links the server lit through on its last tick. */
    public static int serverLinks() {
        return SERVER.links;
    }

    /** The server's sources per level: packed position to light level. */
    public static Map<ResourceKey<Level>, Long2ByteMap> serverTable() {
        // Only the outer map is copied. The per-level maps are shared, but update replaces them
        // rather than editing them.
        return Map.copyOf(SERVER.table);
    }

    private static void update(Side side, List<PortalEndpoint> endpoints, Function<ResourceKey<Level>, @Nullable Level> levels) {
        Map<ResourceKey<Level>, Long2ByteMap> next = new HashMap<>();
        Map<net.minecraft.resources.Identifier, PortalEndpoint> byId = new HashMap<>();
        for (PortalEndpoint endpoint : endpoints) byId.put(endpoint.id(), endpoint);
        int links = 0;
        for (PortalEndpoint near : endpoints) {
            // A link to an id missing from the list maps to an empty Optional, so dangling links
            // are skipped like closed doorways.
            Optional<PortalEndpoint> partner = near.link().map(byId::get);
            if (!near.open() || partner.isEmpty() || !partner.get().open()) continue;
            PortalEndpoint far = partner.get();
            Level from = levels.apply(near.dimension());
            Level to = levels.apply(far.dimension());
            // links counts only pairs whose two levels both resolve, whether or not any light
            // passes.
            if (from == null || to == null) continue;
            links++;
            // Keyed by the far level, so several doorways into one level share a map, and bridge
            // keeps the brightest value per mouth.
            Long2ByteMap sources = next.computeIfAbsent(far.dimension(), key -> new Long2ByteOpenHashMap());
            bridge(from, near.frame(), far.frame(), sources);
        }
        // Levels lit before and no longer are handed an empty map, which takes their light back.
        for (ResourceKey<Level> dimension : side.table.keySet()) {
            next.computeIfAbsent(dimension, key -> new Long2ByteOpenHashMap());
        }
        Map<ResourceKey<Level>, Long2ByteMap> kept = new HashMap<>();
        for (Map.Entry<ResourceKey<Level>, Long2ByteMap> entry : next.entrySet()) {
            Level level = levels.apply(entry.getKey());
            // An unknown level is neither pushed nor kept, so its old entry drops out of the
            // table.
            if (level == null) continue;
            Long2ByteMap before = side.table.get(entry.getKey());
            // Comparison is by contents, and a level absent from the table (null) always counts as
            // changed.
            if (!entry.getValue().equals(before)) {
                LightAccess.of(level).setExternalSources(side, entry.getValue());
            }
            // Empty maps are left out, so a level that went dark is sent its empty map once and is
            // not revisited.
            if (!entry.getValue().isEmpty()) kept.put(entry.getKey(), entry.getValue());
        }
        side.table = kept;
        side.links = links;
    }

    /** Adds the far mouths of one doorway, lit from the cells at the near doorway, to {@code sources}. */
    private static void bridge(Level from, PortalFrame near, PortalFrame far, Long2ByteMap sources) {
        // One cell for each block the far frame spans, rounding up, with at least one. Example:
        // width 2.5 and height 3 give 3 × 3 cells with u at 1/6, 1/2 and 5/6.
        int columns = Math.max(1, (int) Math.ceil(far.width()));
        int rows = Math.max(1, (int) Math.ceil(far.height()));
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < rows; j++) {
                double u = (i + 0.5) / columns;
                double v = (j + 0.5) / rows;
                // The near side is mirrored across the aperture, as the doorway maps it.
                BlockPos feed = containing(near, 1 - u, v, 0.001);
                // Example: block brightness 14 at the feed gives 12 at the mouth. Brightness 2 or
                // less is skipped.
                int light = from.getBrightness(LightLayer.BLOCK, feed) - LOSS;
                if (light <= 0) continue;
                long mouth = containing(far, u, v, 1.001).asLong();
                byte level = (byte) Math.min(15, light);
                // An absent mouth reads as 0, the map's default return, so any positive light is
                // stored. When several cells or doorways hit one mouth, the brightest wins.
                if (sources.get(mouth) < level) sources.put(mouth, level);
            }
        }
    }

    /**
     * Maps frame coordinates (u and v across the opening, depth along its normal) to a world point
     * and takes the block containing it.
     */
    private static BlockPos containing(PortalFrame frame, double u, double v, double depth) {
        var p = frame.pointOf(u, v, depth);
        return BlockPos.containing(p.x(), p.y(), p.z());
    }
}
