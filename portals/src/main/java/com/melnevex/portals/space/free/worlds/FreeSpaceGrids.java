package com.melnevex.portals.space.free.worlds;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.far.FarTerrainPayloads;
import com.melnevex.portals.far.FarTerrainService;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.fly.SpaceClock;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorldData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Ships the far-terrain grids of the surrounding system to players in free space.
 *
 * <p>Every {@link #INTERVAL} ticks each player in free space is placed against the landable bodies
 * of the home system. The nearest body is given its level when it is within
 * {@link #APPROACH_RADII}, at most once every {@link #MAKE_COOLDOWN_TICKS} ticks, and the grids of
 * the nearest {@link #GRIDS} bodies that have a level are shipped, each once per player until it
 * drops out of that set.
 */
public final class FreeSpaceGrids {

    /** How often players are checked, in ticks. */
    static final int INTERVAL = 10;

    /** How many of the nearest bodies' grids ship to one player. */
    static final int GRIDS = 3;

    /**
     * Inside this many of a body's depart distances, the nearest body gets its level made.
     */
    static final double APPROACH_RADII = 24;

    /**
     * Only one body is made at a time, and at most this often, so a fast approach does not make a
     * planet every {@link #INTERVAL} ticks on the server thread.
     */
    static final int MAKE_COOLDOWN_TICKS = 100;

    /** Per player: the dimensions whose grid was already shipped to them. */
    private static final Map<UUID, Set<ResourceKey<Level>>> SENT = new ConcurrentHashMap<>();

    /** The saved home the orbits below were built on; rebuilt when the saved home changes. */
    private record Cache(SystemWorldData.Stored home, SystemState state, double scale) {}

    /** One body's distance from a point, as {@link #nearest} reports it. */
    public record Near(String bodyId, double radii) {}

    /**
     * Held between ticks and replaced whole, not changed in place, so a reader keeps the snapshot
     * it read once at the top of cache().
     */
    private static @Nullable Cache cache;

    /** The last server tick a body was made on. */
    private static int lastMade = Integer.MIN_VALUE / 2;

    private FreeSpaceGrids() {}

    /**
     * The logout listener drops the player's shipped set, so a player who comes back is sent every
     * grid again.
     */
    static void install() {
        NeoForge.EVENT_BUS.addListener(FreeSpaceGrids::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                SENT.remove(event.getEntity().getUUID()));
    }

    /**
     * Puts everything back to the start, the cooldown included, so the next body can be made at
     * once.
     */
    static void reset() {
        SENT.clear();
        cache = null;
        lastMade = Integer.MIN_VALUE / 2;
    }

    /**
     * A body's level was made: warms the far-terrain service's cache for it.
     */
    static void made(MinecraftServer server, ServerLevel level) {
        FarTerrainService.gridOf(level);
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Only every INTERVAL ticks; with 10, ticks 0, 10, 20 and so on do the work.
        if (server.getTickCount() % INTERVAL != 0) return;
        for (var player : server.getPlayerList().getPlayers()) {
            if (!FreeSpace.is(player.level())) {
                // Leaving free space forgets what was shipped, so coming back ships the grids
                // again.
                SENT.remove(player.getUUID());
                continue;
            }
            serve(server, player);
        }
    }

    private static Cache cache(MinecraftServer server, SystemWorldData.Stored home) {
        Cache c = cache;
        // The home is compared by identity, not equals: a new stored object, even one with equal
        // contents, rebuilds the orbits.
        if (c == null || c.home() != home) {
            cache = c = new Cache(home, new SystemState(home.system(),
                            () -> CelestialEngine.snapshot(server, home.system().index())),
                    FreeSpace.scale(home.system()));
        }
        return c;
    }

    /**
     * The landable bodies that have a frame, nearest first, by distance from {@code p} in units of
     * each body's depart distance. Empty before a home system is saved.
     */
    public static List<Near> nearest(MinecraftServer server, Vec3d p, double tick) {
        var home = BodyWorlds.saved(server);
        if (home == null) return List.of();
        SystemState state = cache(server, home).state().at(tick);
        List<Near> out = new ArrayList<>();
        for (Body b : home.system().landable()) {
            int i = state.indexOf(b.id());
            PlanetFrame frame = BodyWorlds.INSTANCE.frameOf(server, b.id());
            if (i < 0 || frame == null) continue;
            // Distances are in depart distances: a body 2400 blocks away with a depart distance of
            // 100 is 24 radii away, just at the edge of APPROACH_RADII.
            double depart = frame.centreDistance(new SpaceBands(frame).departLine());
            out.add(new Near(b.id(), p.distance(state.position(i)) / depart));
        }
        out.sort(Comparator.comparingDouble(Near::radii));
        return out;
    }

    private static void serve(MinecraftServer server, ServerPlayer player) {
        var home = BodyWorlds.saved(server);
        if (home == null) return;
        Cache c = cache(server, home);
        Vec3d p = FreeSpace.toSystem(player.getX(), player.getY(), player.getZ(), c.scale());
        List<Near> near = nearest(server, p, SpaceClock.now(player.level()));
        if (near.isEmpty()) return;

        // The nearest body without a level is made when close enough, paced - see MAKE_COOLDOWN_TICKS
        Near first = near.getFirst();
        // Only the nearest body can be made, and only when it has no level yet; a body nearer than
        // 24 radii waits on the cooldown, 100 ticks or ten checks.
        if (first.radii() < APPROACH_RADII && !BodyWorlds.exists(server, home, first.bodyId())
                && server.getTickCount() - lastMade >= MAKE_COOLDOWN_TICKS) {
            // The tick is taken before levelFor runs, so a slow or failing make still counts
            // against the cooldown.
            lastMade = server.getTickCount();
            BodyWorlds.INSTANCE.levelFor(server, first.bodyId());
        }

        // the grids of the nearest bodies that have a level
        Map<ResourceKey<Level>, String> wanted = new LinkedHashMap<>();
        for (Near n : near) {
            // Bodies without a level are skipped but do not count, so up to GRIDS bodies with a
            // level are taken from further out.
            if (wanted.size() >= GRIDS) break;
            if (!BodyWorlds.exists(server, home, n.bodyId())) continue;   // a body without a level waits
            wanted.put(ResourceKey.create(Registries.DIMENSION,
                    BodyWorlds.dimensionOf(server, home, n.bodyId())), n.bodyId());
        }
        Set<ResourceKey<Level>> sent = SENT.computeIfAbsent(player.getUUID(),
                ignored -> ConcurrentHashMap.newKeySet());
        // Dimensions that dropped out of the nearest set are forgotten here, so they ship again
        // when they come back.
        sent.retainAll(wanted.keySet());  // left the set: due again if it comes back

        UUID id = player.getUUID();
        for (var w : wanted.entrySet()) {
            var dimension = w.getKey();
            // The dimension is marked as sent before its grid exists, so later checks do not start
            // a second build while one is running.
            if (!sent.add(dimension)) continue;                  // already shipped
            CompletableFuture<FarTerrainPayloads.Grid> grid = gridOf(server, home, w.getValue(), dimension);
            // The grid may finish on another thread; delivery is handed back to the server thread.
            grid.thenAccept(g -> server.execute(() -> deliver(server, id, dimension, g)));
        }
    }

    /** The body's grid: its loaded level's, or one carved from the body's settings. */
    static java.util.concurrent.CompletableFuture<FarTerrainPayloads.Grid> gridOf(
            MinecraftServer server, SystemWorldData.Stored home, String bodyId,
            ResourceKey<Level> dimension) {
        ServerLevel level = server.getLevel(dimension);
        if (level != null) return FarTerrainService.gridOf(level);
        com.melnevex.core.space.system.Body body = BodyWorlds.landable(home, bodyId);
        if (body == null) return java.util.concurrent.CompletableFuture.completedFuture(
                FarTerrainPayloads.Grid.none(dimension.identifier()));
        return FarTerrainService.gridOf(dimension,
                BodyWorlds.actual(server, BodyWorlds.requested(server, home, body)));
    }

    /**
     * Runs on the server thread. The player and the sent set are looked up again, because the
     * player may have logged out or moved on while the grid was built.
     */
    private static void deliver(MinecraftServer server, UUID id,
                                ResourceKey<Level> dimension, FarTerrainPayloads.Grid grid) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        Set<ResourceKey<Level>> sent = SENT.get(id);
        // Also drops grids of dimensions taken out by retainAll while they were being built.
        if (player == null || sent == null || !sent.contains(dimension)) return; // left / no longer wanted
        if (!grid.available()) return;       // no grid - the client keeps the model
        // The payload is only sent when the client's connection reports the grid's channel.
        if (player.connection != null && player.connection.hasChannel(grid))
            PacketDistributor.sendToPlayer(player, grid);
        // else: the client does not carry this payload
    }
}
