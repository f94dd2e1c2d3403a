package com.melnevex.portals.far;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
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

import org.slf4j.Logger;

/**
 * Delivers each planet dimension's sampled horizon - one deflated blob, resampled only when its model changes. See
 * {@link FarTerrainPayloads}.
 */
public final class FarTerrainService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final FarTerrainService INSTANCE = new FarTerrainService();

    /** The least ticks between two sends of the same grid to one player. */
    private static final int RESEND_TICKS = 200;

    /**
     * A dimension's grid, by the key of the model it was sampled from.
     *
     * <p>The first request starts the sample and every later one for the same key joins it.
     */
    private record Sampled(long key, CompletableFuture<FarTerrainPayloads.Grid> grid) {
    }

    /** The last grid sent to each player, and when - the resend throttle's memory. */
    private record Sent(ResourceKey<Level> dimension, long key, long tick) {
    }

    private final Map<ResourceKey<Level>, Sampled> grids = new ConcurrentHashMap<>();
    private final Map<UUID, Sent> sent = new ConcurrentHashMap<>();

    private FarTerrainService() {
    }

    public static void install(IEventBus modBus) {
        modBus.addListener(INSTANCE::register);
        // Grids and throttle entries do not outlive the server; a player's entry goes when they log out.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> INSTANCE.reset());
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> INSTANCE.sent.remove(event.getEntity().getUUID()));
    }

    private void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(FarTerrainPayloads.VERSION);
        registrar.playToClient(FarTerrainPayloads.Grid.TYPE, FarTerrainPayloads.Grid.STREAM_CODEC);
        registrar.playToServer(FarTerrainPayloads.Request.TYPE, FarTerrainPayloads.Request.STREAM_CODEC, this::onRequest);
    }

    private void onRequest(FarTerrainPayloads.Request request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // The send reads the player's level and hands the grid to theirs; both belong to the server thread.
        context.enqueueWork(() -> send(player, request.known()));
    }

    private void send(ServerPlayer player, long known) {
        ServerLevel level = player.level();
        Identifier dimension = level.dimension().identifier();
        Optional<PlanetChunkGenerator> planet = PlanetWorlds.generator(level);
        if (planet.isEmpty()) {
            // Tell it, or it asks again, for as long as it is here.
            PacketDistributor.sendToPlayer(player, FarTerrainPayloads.Grid.none(dimension));
            return;
        }
        Sampled sampled = sample(level, planet.get().model());
        // The client already has this world's grid.
        if (known == sampled.key()) {
            return;
        }
        // A client that keeps asking for the same grid gets it at most once per RESEND_TICKS.
        Sent last = sent.get(player.getUUID());
        long now = level.getGameTime();
        // The throttle keys on dimension and model key both, so moving to another dimension or
        // changing the model sends at once.
        if (last != null && last.dimension().equals(level.dimension())
                && last.key() == sampled.key() && now - last.tick() < RESEND_TICKS) {
            return;
        }
        // The send is recorded before the sample completes, so repeated requests during a slow
        // sample are throttled as well.
        sent.put(player.getUUID(), new Sent(level.dimension(), sampled.key(), now));
        MinecraftServer server = level.getServer();
        // The player is looked up again by UUID later because they may have logged out or
        // respawned as a new entity by then.
        UUID playerId = player.getUUID();
        // Once sampled, the grid goes out on the server thread, if the player is still in that dimension.
        sampled.grid().thenAccept(grid -> server.execute(() -> {
            ServerPlayer recipient = server.getPlayerList().getPlayer(playerId);
            // The dimension is checked again because the player may have moved before the sample
            // finished.
            if (recipient != null && recipient.level().dimension().equals(level.dimension())) {
                PacketDistributor.sendToPlayer(recipient, grid);
            }
        }));
    }

    /** The dimension's grid, sampling it off the server thread if it has changed. */
    private Sampled sample(ServerLevel level, PlanetModel model) {
        long key = key(model);
        // get followed by put is not atomic; this runs only on the server thread, so no two
        // samples race for one dimension.
        Sampled known = grids.get(level.dimension());
        if (known != null && known.key() == key) {
            return known;
        }
        Identifier dimension = level.dimension().identifier();
        CompletableFuture<FarTerrainPayloads.Grid> future = CompletableFuture.supplyAsync(() -> {
            long began = System.nanoTime();
            FarGrid grid = FarGridSampler.sample(model);
            long sampled = System.nanoTime();
            byte[] packed = grid.pack();
            LOGGER.info("Hard Hoof: sampled the far terrain of {} ({}x{} cells of {} blocks) in {} ms, packed to {} KB in {} ms",
                    dimension, grid.width, grid.height, grid.cell,
                    (sampled - began) / 1_000_000, packed.length >> 10, (System.nanoTime() - sampled) / 1_000_000);
            return new FarTerrainPayloads.Grid(dimension, key, grid.width, grid.height, grid.cell,
                    grid.blocksX, grid.blocksZ, packed);
        }, Util.backgroundExecutor()).exceptionally(error -> {
            // A failed sample is answered as a dimension with no grid.
            LOGGER.error("Hard Hoof: the far terrain of {} could not be sampled", dimension, error);
            return FarTerrainPayloads.Grid.none(dimension);
        });
        Sampled sampled = new Sampled(key, future);
        grids.put(level.dimension(), sampled);
        return sampled;
    }

    /**
     * The key of the model behind a dimension's grid, mixed from its settings and seed. Never {@code 0}.
     */
    static long key(PlanetModel model) {
        // The settings' hash and seed are scrambled with splitmix64-style mixing steps to give a
        // well-spread 64-bit key.
        long z = model.settings().hashCode() * 0x9E3779B97F4A7C15L + model.settings().seed() + 0xD6E8FEB86659FD93L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // 0 is "no grid" on the wire.
        return z == 0 ? 1 : z;
    }

    private void reset() {
        grids.clear();
        sent.clear();
    }
}
