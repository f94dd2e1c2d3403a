package com.melnevex.portals.space.descent;

import com.melnevex.core.flight.FlightGovernor;
import com.melnevex.core.flight.FlightGround;
import com.melnevex.core.flight.FlightLanding;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.far.FarTerrainPayloads;
import com.melnevex.portals.far.FarTerrainService;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The descent on the server: reports how ready the landing area is, and supplies the ground
 * height from the far terrain.
 * <p>
 * Readiness is the fraction of chunks around the landing column that the chunk map can send,
 * recounted at most every 10 ticks or when the landing column changes.
 * <p>
 * The ground is the far payload's grid, unpacked off-thread and cached per dimension by payload
 * key; until the current payload is unpacked no height is known.
 */
public final class Descent {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A player's latest count, with the landing column and tick it was taken at.
     */
    private record Counted(long chunk, long tick, double readiness) {}

    /**
     * @param key the payload key the grid belongs to
     * @param grid the unpacked ground, absent while unpacking or if it failed
     */
    private record Unpacked(long key, @Nullable FarGrid grid) {
    }

    /**
     * Both maps are read from server hooks and written by background tasks, so they are concurrent
     * maps.
     */
    private static final Map<UUID, Counted> COUNTED = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Unpacked> GRIDS = new ConcurrentHashMap<>();

    private Descent() {}

    /**
     * Wires the counter and the ground reader into the shared hooks.
     */
    public static void install() {
        FlightLanding.register(Descent::landing);
        FlightGround.provideServerFar(Descent::groundTop);
        NeoForge.EVENT_BUS.addListener(
            (PlayerEvent.PlayerLoggedOutEvent event) -> COUNTED.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            COUNTED.clear();
            GRIDS.clear();
        });
    }

    /**
     * The landing readiness for a player, or {@code null} without a landing column or wrap tile.
     */
    @Nullable
    static FlightLanding landing(ServerPlayer player) {
        var at = SpaceView.landing(player);
        if (at == null) {
            return null;
        }
        var view = viewRadius(player);
        var chunks = FlightGovernor.areaChunks(view);
        // With real chunks retired, the view supplies the readiness.
        if (SpaceView.chunksOff(player)) {
            return new FlightLanding(SpaceView.landingReadiness(player), chunks);
        }
        var level = player.level();
        var tile = Wrapped.of(level);
        if (tile == null) {
            return null;
        }
        var tick = level.getGameTime();
        var cached = COUNTED.get(player.getUUID());
        // The count is redone when the landing column changes, after 10 ticks, or when the game
        // time has gone backwards.
        if (cached == null || cached.chunk != at.pack() || tick - cached.tick >= 10 || tick < cached.tick) {
            cached = new Counted(at.pack(), tick, readiness(level, tile, at, view));
            COUNTED.put(player.getUUID(), cached);
        }
        return new FlightLanding(cached.readiness, chunks);
    }

    /**
     * The fraction of chunks within {@code view} of the centre, wrapped onto the tile, that are
     * ready to send.
     */
    static double readiness(ServerLevel level, WrapTile tile, ChunkPos centre, int view) {
        var chunkMap = level.getChunkSource().chunkMap;
        int ready = 0;
        int all = 0;
        for (int dz = -view; dz <= view; dz++) {
            for (int dx = -view; dx <= view; dx++) {
                all++;
                // Each offset is wrapped onto the tile first, so an area across the tile's edge
                // counts the chunks it wraps onto.
                var column = ChunkPos.pack(tile.chunkX(centre.x() + dx), tile.chunkZ(centre.z() + dz));
                if (chunkMap.getChunkToSend(column) != null) {
                    ready++;
                }
            }
        }
        // The area is never empty: view is at least 2, so all is at least 25.
        return (double) ready / all;
    }

    /**
     * The player's view radius in chunks, capped by the server's and at least 2.
     */
    private static int viewRadius(ServerPlayer player) {
        // The floor of 2 applies after the server cap, so even a server distance below 2 counts a
        // 5 by 5 area.
        return Math.max(
            2,
            Math.min(
                player.requestedViewDistance(),
                player.level().getServer().getPlayerList().getViewDistance()
            )
        );
    }

    /**
     * The far terrain's surface top at a column, or {@link Integer#MIN_VALUE} where it is not
     * known yet.
     */
    static int groundTop(Level level, int x, int z) {
        if (!(level instanceof ServerLevel)) {
            return Integer.MIN_VALUE;
        }
        var dimension = level.dimension();
        var sent = FarTerrainService.sampledGrid(dimension);
        if (sent == null || !sent.available()) {
            return Integer.MIN_VALUE;
        }
        var held = GRIDS.get(dimension);
        // The unpack starts only when no entry exists or its key differs; a pending entry with the
        // current key does not start another.
        if (held == null || held.key != sent.key()) {
            unpack(dimension, sent);
            // Unknown until the current payload has been unpacked.
            return Integer.MIN_VALUE;
        }
        var grid = held.grid;
        return grid == null ? Integer.MIN_VALUE : grid.surfaceTop(grid.indexAtBlock(x, z));
    }

    private static void unpack(ResourceKey<Level> dimension, FarTerrainPayloads.Grid sent) {
        // Mark the key as pending, unpack off-thread, and publish only if the key is still current.
        var key = sent.key();
        // The pending entry goes in first so that later calls see the key and do not unpack the
        // same payload again.
        GRIDS.put(dimension, new Unpacked(key, null));
        CompletableFuture.supplyAsync(
            () -> {
                try {
                    return FarGrid.unpack(
                        sent.width(),
                        sent.height(),
                        sent.cell(),
                        sent.blocksX(),
                        sent.blocksZ(),
                        sent.packed()
                    );
                }
                catch (Exception e) {
                    LOGGER.warn(
                        "Hard Hoof: the far terrain of {} could not be read for flight heights",
                        dimension.identifier(),
                        e
                    );
                    // A failed unpack leaves the pending entry in place, so heights for that key
                    // stay unknown and it is not retried.
                    return null;
                }
            },
            Util.backgroundExecutor()
        ).thenAccept(grid -> {
            if (grid != null) {
                // The grid is published only if the entry still holds this key; a newer payload
                // that arrived meanwhile is kept.
                GRIDS.computeIfPresent(
                    dimension,
                    (k, now) -> now.key == key ? new Unpacked(key, grid) : now
                );
            }
        });
    }
}
