/*
 * Keeps one packed terrain grid per dimension and delivers it to clients that request it. A client
 * request is handed to the server thread. There, send looks up or starts a sample for the player's
 * dimension, and once the future completes it hops back to the server thread to send the grid if
 * the player is still there. Each cached entry pairs a settings key with a future, so a dimension
 * is resampled only when its key changes, and the loaded and unloaded entry points share that
 * cache. A per-player record of the last send suppresses repeats; both maps are emptied when the
 * server stops, and a player's record when they log out.
 */
package com.melnevex.portals.far;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The server side of the far terrain: samples a planet dimension into a grid, keeps it,
 * and sends it to players who ask for it.
 *
 * <p>One grid per dimension is kept until the server stops, and resampled only when the
 * dimension's settings change. Dimensions that are not planets are answered with an empty
 * grid.
 *
 * <p>Sampling runs on the background executor.
 */
public final class FarTerrainService {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The single instance reached by the event listeners and the static accessors; all cache state
     * lives on it.
     */
    private static final FarTerrainService INSTANCE = new FarTerrainService();

    /** Don't resend the same version inside this much of game time. */
    private static final int RESEND_TICKS = 200;

    /**
     * A cache entry: the key of the settings it was sampled from and the pending or finished grid.
     * Because failures are turned into an empty grid, the future completes with a value rather
     * than an exception.
     */
    private record Sampled(long key, CompletableFuture<FarTerrainPayloads.Grid> grid) {}

    /**
     * What was last scheduled for a player: the dimension, the grid key and the game time, used to
     * skip identical requests.
     */
    private record Sent(ResourceKey<Level> dimension, long key, long tick) {}

    /** One grid per dimension, kept. */
    private final Map<ResourceKey<Level>, Sampled> grids = new ConcurrentHashMap<>();
    /**
     * Last send per player, keyed by UUID; an entry is dropped when the player logs out.
     */
    private final Map<java.util.UUID, Sent> sent = new ConcurrentHashMap<>();

    private FarTerrainService() {
    }

    /**
     * Payload registration goes on the mod bus; server stop and logout are game events, so those
     * listeners go on the NeoForge bus.
     */
    public static void install(IEventBus modBus) {
        modBus.addListener(INSTANCE::register);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> INSTANCE.reset());
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent event) ->
                        INSTANCE.sent.remove(event.getEntity().getUUID()));
    }

    private void register(RegisterPayloadHandlersEvent event) {
        // Grid payloads only travel to the client and requests only to the server, where onRequest
        // handles them; both are registered under version "1".
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(FarTerrainPayloads.Grid.TYPE, FarTerrainPayloads.Grid.STREAM_CODEC);
        registrar.playToServer(
                FarTerrainPayloads.Request.TYPE,
                FarTerrainPayloads.Request.STREAM_CODEC,
                this::onRequest);
    }

    private void onRequest(FarTerrainPayloads.Request request, IPayloadContext context) {
        // A request with no server player behind it is dropped without an answer.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // Answered on the server thread.
        context.enqueueWork(() -> send(player, request.known()));
    }

    /**
     * known is the grid key the client says it holds, and a match means nothing is sent. Otherwise
     * a request repeating the same dimension and key within RESEND_TICKS is dropped: after a send
     * at game time 1000, a request at 1150 is ignored and one at 1200 goes through. Dimensions
     * that are not planets get an empty grid at once, with no throttling.
     */
    private void send(ServerPlayer player, long known) {
        ServerLevel level = player.level();
        Identifier dimension = level.dimension().identifier();
        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        if (planet.isEmpty()) {
            PacketDistributor.sendToPlayer(player, FarTerrainPayloads.Grid.none(dimension));
            return;
        }
        Sampled sampled = sample(level, planet.get().model());
        if (known == sampled.key()) {
            return;
        }
        Sent last = sent.get(player.getUUID());
        long now = level.getGameTime();
        if (last != null && last.dimension().equals(level.dimension())
                && last.key() == sampled.key() && now - last.tick() < RESEND_TICKS) {
            return;
        }
        // The send is recorded before the grid is ready, so repeat requests during a long sample
        // are throttled too.
        sent.put(player.getUUID(), new Sent(level.dimension(), sampled.key(), now));
        MinecraftServer server = level.getServer();
        java.util.UUID id = player.getUUID();
        // The callback runs on whichever thread completes the future, so sending is moved back to
        // the server thread. The player is looked up again by UUID because they may have logged
        // out or changed dimension while sampling ran, and in that case the grid is dropped.
        sampled.grid().thenAccept(grid -> server.execute(() -> {
            ServerPlayer still = server.getPlayerList().getPlayer(id);
            if (still != null && still.level().dimension().equals(level.dimension())) {
                PacketDistributor.sendToPlayer(still, grid);
            }
        }));
    }

    /** The dimension's kept grid, or null while it is still being sampled. */
    public static FarTerrainPayloads.@Nullable Grid sampledGrid(ResourceKey<Level> dimension) {
        Sampled sampled = INSTANCE.grids.get(dimension);
        // getNow does not block: a pending future gives null, and since failures become an empty
        // grid, a finished one gives a grid.
        return sampled == null ? null : sampled.grid().getNow(null);
    }

    /**
     * Returns the cached entry if its key matches the model's current settings. Otherwise it
     * starts a new background sample and replaces the entry, so after a settings change the old
     * grid is no longer reachable through the cache.
     */
    private Sampled sample(ServerLevel level, PlanetModel model) {
        long key = key(model);
        Sampled known = grids.get(level.dimension());
        if (known != null && known.key() == key) {
            return known;
        }
        Identifier dimension = level.dimension().identifier();
        Sampled sampled = new Sampled(
                key,
                CompletableFuture.supplyAsync(
                        () -> {
                            // Sampling and packing are timed separately for the log; the size is
                            // in whole KB, the byte count shifted right by 10.
                            long start = System.nanoTime();
                            FarGrid grid = FarGridSampler.sample(model);
                            long sampledAt = System.nanoTime();
                            byte[] packed = grid.pack();
                            LOGGER.info(
                                    "Hard Hoof: sampled the far terrain of {} ({}x{} cells of {} blocks) in {} ms, packed to {} KB in {} ms",
                                    dimension,
                                    grid.width,
                                    grid.height,
                                    grid.cell,
                                    (sampledAt - start) / 1_000_000,
                                    packed.length >> 10,
                                    (System.nanoTime() - sampledAt) / 1_000_000);
                            // The key travels with the grid, so the client can send it back as
                            // known and skip an unchanged resend.
                            return new FarTerrainPayloads.Grid(
                                    dimension,
                                    key,
                                    grid.width,
                                    grid.height,
                                    grid.cell,
                                    grid.blocksX,
                                    grid.blocksZ,
                                    packed);
                        },
                        Util.backgroundExecutor())
                        .exceptionally(
                                failure -> {
                                    // The empty grid is cached under the same key, so a failed
                                    // dimension is not retried until its settings change or the
                                    // server stops.
                                    LOGGER.error(
                                            "Hard Hoof: the far terrain of {} could not be sampled", dimension, failure);
                                    return FarTerrainPayloads.Grid.none(dimension);
                                }));
        // Stored before the future completes, so later calls for this dimension share the pending
        // sample instead of starting another.
        grids.put(level.dimension(), sampled);
        return sampled;
    }

    /**
     * The grid of a loaded dimension. Shares the kept sample with the one sent to players,
     * so it is only sampled once.
     */
    public static java.util.concurrent.CompletableFuture<FarTerrainPayloads.Grid> gridOf(
            ServerLevel level) {
        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        // Nothing is cached for non-planet dimensions; each call gets a fresh, already completed
        // empty grid.
        if (planet.isEmpty()) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    FarTerrainPayloads.Grid.none(level.dimension().identifier()));
        }
        return INSTANCE.sample(level, planet.get().model()).grid();
    }

    /**
     * The grid of a dimension that is not loaded: its model is rebuilt from the given
     * settings, so the dimension itself is never generated.
     */
    public static java.util.concurrent.CompletableFuture<FarTerrainPayloads.Grid> gridOf(
            ResourceKey<Level> dimension, PlanetSettings settings) {
        // Uses the same cache as loaded dimensions, keyed by dimension, so an entry from either
        // path is reused when the key matches and replaced when it doesn't.
        return INSTANCE.sampleUnloaded(dimension, settings).grid();
    }

    /**
     * Like sample, except the model is built from the settings inside the background task, and its
     * build time is logged apart from grid time.
     */
    private Sampled sampleUnloaded(ResourceKey<Level> level, PlanetSettings settings) {
        long key = key(settings);
        Sampled known = grids.get(level);
        if (known != null && known.key() == key) {
            return known;
        }
        Identifier dimension = level.identifier();
        Sampled sampled =
                new Sampled(
                        key,
                        CompletableFuture.<FarTerrainPayloads.Grid>supplyAsync(
                                        () -> {
                                            long start = System.nanoTime();
                                            PlanetModel model = new PlanetModel(settings);
                                            long built = System.nanoTime();
                                            FarGrid grid = FarGridSampler.sample(model);
                                            byte[] packed = grid.pack();
                                            LOGGER.info(
                                                    "Hard Hoof: sampled the far terrain of unloaded {} ({}x{} cells of {} blocks): model {} ms, grid {} ms, {} KB",
                                                    dimension,
                                                    grid.width,
                                                    grid.height,
                                                    grid.cell,
                                                    (built - start) / 1_000_000,
                                                    (System.nanoTime() - built) / 1_000_000,
                                                    packed.length >> 10);
                                            return new FarTerrainPayloads.Grid(
                                                    dimension, key, grid.width, grid.height, grid.cell,
                                                    grid.blocksX, grid.blocksZ, packed);
                                        },
                                        Util.backgroundExecutor())
                                .exceptionally(
                                        failure -> {
                                            LOGGER.error(
                                                    "Hard Hoof: the far terrain of {} could not be sampled",
                                                    dimension,
                                                    failure);
                                            return FarTerrainPayloads.Grid.none(dimension);
                                        }));
        grids.put(level, sampled);
        return sampled;
    }

    /** Grids are cached by dimension; this key tells when a cached grid is stale. Never 0. */
    static long key(PlanetSettings settings) {
        // Mixes the settings' hash code with the seed through multiply and xor-shift rounds, so
        // settings differing in either usually give different keys. A result of 0 becomes 1, so a
        // client reporting 0 as its known key never matches and gets a grid unless throttled.
        long z = (long) settings.hashCode() * 0x9E3779B97F4A7C15L + settings.seed();
        z += -2960836687051489901L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return z == 0 ? 1 : z;
    }

    /**
     * Goes through the settings, so a loaded model and an unloaded sample of equal settings give
     * the same key.
     */
    static long key(PlanetModel model) {
        return key(model.settings());
    }

    /**
     * Runs when the server stops; samples still running finish but are no longer reachable, and
     * the next start samples afresh.
     */
    private void reset() {
        grids.clear();
        sent.clear();
    }
}
