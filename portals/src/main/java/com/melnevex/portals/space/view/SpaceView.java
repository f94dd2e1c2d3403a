/*
 * Each server tick walks the online players and keeps one Tracked record per player, stored by
 * UUID and also on the player through SpaceViewHolder so that skips and radius can read it from
 * chunk-sending code. ViewState turns the player's height, smoothed vertical speed and ground
 * contact into a view radius and event bits. When the radius changes, the player is moved in the
 * chunk map, a keep-active ticket is added or dropped, and the client is sent a SpaceViewPayload.
 * While chunks are skipped, a landing ticket follows the point Landing.predict gives. Tickets are
 * freed on level change, logout, level unload and server stop.
 */
package com.melnevex.portals.space.view;

import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Stops streaming chunks to players high above a wrapped planet or in free space, and keeps the
 * terrain around where they are predicted to land loaded, so it is ready when they come down.
 */
public final class SpaceView {
    /** Switched off with the system property {@code melnevex.spaceview=false}. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("melnevex.spaceview"));

    /** Ticks between landing predictions. */
    public static final int PREDICT_EVERY = 10;

    /**
     * Registered on the mod bus in install; KEEP_ACTIVE and LANDING are only read with get() once
     * that registration has run.
     */
    public static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "melnevex_portals");

    /** Keeps the level active while a player in it receives no chunks. */
    public static final DeferredHolder<TicketType, TicketType> KEEP_ACTIVE = TICKET_TYPES.register(
            "space_keep_active", () -> new TicketType(0L, 8));

    /** Holds the terrain loaded around the predicted landing point. */
    public static final DeferredHolder<TicketType, TicketType> LANDING = TICKET_TYPES.register(
            "space_landing", () -> new TicketType(0L, 2));

    /**
     * A record is replaced when the player object or level changes; release unlinks the holder
     * only if the holder still points at the record being released.
     */
    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();
    /** Players handed over to a level, consumed when their next tick starts tracking them there. */
    private static final Map<UUID, ServerLevel> HANDED_OVER = new HashMap<>();

    /**
     * Every ticket change goes through BOOK, whose sink unpacks the chunk long and adds or removes
     * a radius ticket on that level's chunk source.
     */
    private static final TicketBook<ServerLevel, TicketType> BOOK =
            new TicketBook<>(new TicketBook.Sink<>() {
                @Override
                public void add(ServerLevel level, TicketType type, long pos, int radius) {
                    level.getChunkSource().addTicketWithRadius(type, ChunkPos.unpack(pos), radius);
                }

                @Override
                public void remove(ServerLevel level, TicketType type, long pos, int radius) {
                    level.getChunkSource().removeTicketWithRadius(type, ChunkPos.unpack(pos), radius);
                }
            });

    /**
     * The keep-active ticket uses chunk (0, 0) with radius 0 for every player, so all holders in
     * one level share the same key in the book.
     */
    private static final long KEEP_CHUNK = ChunkPos.pack(0, 0);

    /** A player's view state in the level they are in. */
    public static final class Tracked {
        final ServerPlayer player;
        final ServerLevel level;
        final ViewState state = new ViewState();
        final Landing.Velocity velocity = new Landing.Velocity();
        /**
         * Mirrors whether this record holds the keep-active ticket, so keepActive acquires and
         * releases at most once per change.
         */
        boolean keepActive;
        /**
         * Set only when the hand-over entry named this record's level; cleared on the first tick
         * that checks it.
         */
        boolean handedOver;
        boolean landingHeld;
        /**
         * Packed chunk and radius of the held landing ticket, needed to release exactly what was
         * acquired.
         */
        long landingChunk;
        int landingRadius;
        /**
         * Starts at 0, so the first skipped tick gets a prediction at once (0 is decremented to
         * -1).
         */
        int predictIn;
        float readiness = 1.0F;

        Tracked(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
        }
    }

    private SpaceView() {
    }

    /**
     * Ticket types and the payload go on the mod bus; tick, logout, unload and stopping listen on
     * the game bus.
     */
    public static void install(IEventBus modBus) {
        TICKET_TYPES.register(modBus);
        modBus.addListener(SpaceView::registerPayloads);
        NeoForge.EVENT_BUS.addListener(SpaceView::tick);
        NeoForge.EVENT_BUS.addListener(SpaceView::logout);
        NeoForge.EVENT_BUS.addListener(SpaceView::levelUnload);
        NeoForge.EVENT_BUS.addListener(SpaceView::stopping);
    }

    /**
     * Clients without this channel get no notices, because tell checks hasChannel first.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToClient(SpaceViewPayload.TYPE, SpaceViewPayload.STREAM_CODEC);
    }

    /**
     * Free space skips whenever the feature is on, with or without a record. A record for another
     * level is ignored, and the answer falls back to a pending hand-over to this level.
     */
    public static boolean skips(ServerPlayer player, ServerLevel level) {
        if (FreeSpace.is(level)) {
            return ENABLED;
        }
        Tracked tracked = ((SpaceViewHolder) player).melnevex$spaceView();
        if (tracked != null && tracked.level == level) {
            return tracked.state.skips();
        }
        return handedOver(player, level);
    }

    /**
     * Unlike skips, ENABLED is checked before FreeSpace, so a disabled feature always keeps the
     * vanilla radius in free space.
     */
    public static int radius(ServerPlayer player, ServerLevel level, int vanilla) {
        if (ENABLED && FreeSpace.is(level)) {
            return 0;
        }
        Tracked tracked = ((SpaceViewHolder) player).melnevex$spaceView();
        if (tracked != null && tracked.level == level) {
            return tracked.state.radius(vanilla);
        }
        return handedOver(player, level) ? 0 : vanilla;
    }

    /**
     * The entry waits until tickPlayer builds a new record, which removes it whichever level it
     * names.
     */
    public static void handOver(ServerPlayer player, @Nullable ServerLevel to) {
        if (to == null) {
            HANDED_OVER.remove(player.getUUID());
        } else {
            HANDED_OVER.put(player.getUUID(), to);
        }
    }

    private static boolean handedOver(ServerPlayer player, ServerLevel level) {
        return ENABLED && HANDED_OVER.get(player.getUUID()) == level;
    }

    public static boolean chunksOff(ServerPlayer player) {
        return skips(player, player.level());
    }

    /**
     * Reports full readiness whenever no landing ticket is held.
     */
    public static float landingReadiness(ServerPlayer player) {
        Tracked tracked = ((SpaceViewHolder) player).melnevex$spaceView();
        return tracked != null && tracked.landingHeld ? tracked.readiness : 1.0F;
    }

    public static @Nullable ChunkPos landing(ServerPlayer player) {
        Tracked tracked = ((SpaceViewHolder) player).melnevex$spaceView();
        return tracked != null && tracked.landingHeld ? ChunkPos.unpack(tracked.landingChunk) : null;
    }

    public static @Nullable SpaceBands bands(ServerLevel level) {
        WrapTile tile = Wrapped.of(level);
        // Null for levels with no wrap tile; the frame is given sea level and the exclusive top,
        // maxY + 1.
        return tile == null ? null : new SpaceBands(PlanetFrame.of(tile, level.getSeaLevel(), level.getMaxY() + 1));
    }

    private static void tick(ServerTickEvent.Pre event) {
        if (!ENABLED) {
            return;
        }
        MinecraftServer server = event.getServer();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            tickPlayer(server, player);
        }
        // The sweep runs only when there are more records than players online, and releases the
        // tickets of records whose UUID is no longer online.
        if (TRACKED.size() > players.size()) {
            Set<UUID> online = new HashSet<>();
            for (ServerPlayer player : players) {
                online.add(player.getUUID());
            }
            TRACKED.values().removeIf(tracked -> {
                if (online.contains(tracked.player.getUUID())) {
                    return false;
                }
                release(tracked);
                return true;
            });
        }
    }

    private static void tickPlayer(MinecraftServer server, ServerPlayer player) {
        ServerLevel level = player.level();
        Tracked tracked = TRACKED.get(player.getUUID());
        // A respawn gives a new ServerPlayer and a level change a new level; either way the old
        // record is released, and a client that was told chunks are off is told they are back.
        if (tracked == null || tracked.player != player || tracked.level != level) {
            if (tracked != null) {
                release(tracked);
                if (tracked.state.toldOff()) {
                    tell(player, false);
                }
            }
            tracked = new Tracked(player, level);
            tracked.handedOver = HANDED_OVER.remove(player.getUUID()) == level;
            TRACKED.put(player.getUUID(), tracked);
            ((SpaceViewHolder) player).melnevex$setSpaceView(tracked);
        }
        // Free space has no ViewState or landing; the level is simply held active.
        if (FreeSpace.is(level)) {
            keepActive(tracked, true);
            return;
        }
        SpaceBands bands = bands(level);
        // Levels without a wrap tile keep vanilla behaviour.
        if (bands == null) {
            return;
        }
        if (tracked.handedOver) {
            // arrived by hand-over: skip the grace period a fresh record would wait out
            tracked.handedOver = false;
            // Ticks with NaN height, zero speed and radius 0 until ViewState leaves grace; the
            // events returned are ignored.
            while (tracked.state.inGrace()) {
                tracked.state.tick(Double.NaN, 0.0, false, 0, bands);
            }
        }
        WrapTile tile = Wrapped.of(level);
        Vec3 moved = player.getKnownMovement();
        tracked.velocity.sample(moved.x, moved.y, moved.z);
        // Uses the view distance already in use for tracking, else the same clamp as
        // vanillaRadius.
        int viewRadius = player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view
                ? view.viewDistance() : vanillaRadius(server, player);
        double y = player.isPassenger() ? Double.NEGATIVE_INFINITY : player.getY();
        int events = tracked.state.tick(y, tracked.velocity.y(), player.onGround(), viewRadius, bands);
        // bit 1: the radius changed; bit 4: tell the client chunks are back; bit 2: tell it they are off
        if ((events & 1) != 0) {
            // Keep-active is taken before move and given up after it, so the level holds the
            // ticket across the switch from streamed chunks to none and back. The back-on notice
            // goes out before move.
            boolean skip = tracked.state.skips();
            if (skip) {
                keepActive(tracked, true);
            }
            if ((events & 4) != 0) {
                tell(player, false);
            }
            level.getChunkSource().move(player);
            if (!skip) {
                keepActive(tracked, false);
            }
        }
        // The off notice is sent after the radius change has been applied.
        if ((events & 2) != 0) {
            tell(player, true);
        }
        landing(server, tracked, tile, bands);
    }

    private static int vanillaRadius(MinecraftServer server, ServerPlayer player) {
        // The smaller of the client's request and the server limit, but at least 2: a request of
        // 12 with a server limit of 8 gives 8, and a request of 1 gives 2.
        return Math.max(2, Math.min(player.requestedViewDistance(), server.getPlayerList().getViewDistance()));
    }

    private static void keepActive(Tracked tracked, boolean hold) {
        if (hold == tracked.keepActive) {
            return;
        }
        tracked.keepActive = hold;
        if (hold) {
            BOOK.acquire(tracked.level, KEEP_ACTIVE.get(), KEEP_CHUNK, 0);
        } else {
            BOOK.release(tracked.level, KEEP_ACTIVE.get(), KEEP_CHUNK, 0);
        }
    }

    private static void tell(ServerPlayer player, boolean off) {
        if (player.connection != null && player.connection.hasChannel(SpaceViewPayload.TYPE)) {
            PacketDistributor.sendToPlayer(player, new SpaceViewPayload(off));
        }
    }

    /** Moves the landing ticket to the predicted touch-down point every {@link #PREDICT_EVERY} ticks
     *  while chunks are skipped, and measures how much of the view around it is ready. */
    private static void landing(MinecraftServer server, Tracked tracked, WrapTile tile, SpaceBands bands) {
        // ViewState decides whether a landing is tracked at all; when it is not, the ticket is
        // dropped and readiness returns to 1.
        if (!tracked.state.landing()) {
            dropLanding(tracked);
            return;
        }
        // The countdown runs only while chunks are skipped, so the next prediction starts from
        // wherever it stopped.
        if (tracked.state.skips() && --tracked.predictIn <= 0) {
            tracked.predictIn = PREDICT_EVERY;
            ServerPlayer player = tracked.player;
            ServerLevel level = tracked.level;
            // Sea level stands in for ground height wherever the generator throws.
            double sea = bands.frame().seaLevel();
            double[] at = Landing.predict(player.getX(), player.getY(), player.getZ(), tracked.velocity.x(),
                    tracked.velocity.y(), tracked.velocity.z(), (x, z) -> ground(level, tile, x, z, sea));
            // Block to chunk by floorDiv, then mapped through the tile: x = -1.5 floors to -2,
            // giving chunk -1 before mapping.
            int chunkX = tile.chunkX(Math.floorDiv((int) Math.floor(at[0]), 16));
            int chunkZ = tile.chunkZ(Math.floorDiv((int) Math.floor(at[1]), 16));
            int view = vanillaRadius(server, player);
            // One ring beyond the view distance.
            int radius = view + 1;
            // The ticket moves only when the prediction drifts more than max(2, view / 3) chunks,
            // measured the short way round: with a view of 12 the limit is 4, so a drift of 5
            // moves it and 4 does not. A change of view distance also re-tickets.
            boolean far = !tracked.landingHeld || Landing.chunkDistance(chunkX, chunkZ,
                    ChunkPos.getX(tracked.landingChunk), ChunkPos.getZ(tracked.landingChunk), tile.chunksX(),
                    tile.chunksZ()) > Math.max(2, view / 3);
            if (far || radius != tracked.landingRadius) {
                long chunk = ChunkPos.pack(chunkX, chunkZ);
                // acquire the new one before releasing the old, so shared chunks stay loaded
                BOOK.acquire(level, LANDING.get(), chunk, radius);
                if (tracked.landingHeld) {
                    BOOK.release(level, LANDING.get(), tracked.landingChunk, tracked.landingRadius);
                }
                tracked.landingHeld = true;
                tracked.landingChunk = chunk;
                tracked.landingRadius = radius;
            }
            // Measured around the held chunk with the view distance, not the ticket radius, and
            // refreshed only on prediction ticks.
            tracked.readiness = readiness(level, tile, tracked.landingChunk, view);
        }
    }

    /** The generator's surface height at a point, or {@code fallback} if it cannot say. */
    private static double ground(ServerLevel level, WrapTile tile, double x, double z, double fallback) {
        // Coordinates are wrapped into the tile before asking the generator: x = -3.2 with 1024
        // blocks across floors to -4 and becomes 1020.
        int bx = Math.floorMod((int) Math.floor(x), tile.blocksX());
        int bz = Math.floorMod((int) Math.floor(z), tile.blocksZ());
        ServerChunkCache cache = level.getChunkSource();
        try {
            return cache.getGenerator()
                    .getBaseHeight(bx, bz, Heightmap.Types.WORLD_SURFACE_WG, level, cache.randomState());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The fraction of chunks within {@code view} of {@code centre} that are ready to send. */
    private static float readiness(ServerLevel level, WrapTile tile, long centre, int view) {
        // Counts (2 * view + 1)^2 chunks, wrapped through the tile, that the chunk map has ready
        // to send; a view of 8 checks 289. Since view is at least 2 here, all is never zero.
        ChunkMap map = level.getChunkSource().chunkMap;
        int cx = ChunkPos.getX(centre);
        int cz = ChunkPos.getZ(centre);
        int ready = 0;
        int all = 0;
        for (int dz = -view; dz <= view; dz++) {
            for (int dx = -view; dx <= view; dx++) {
                all++;
                if (map.getChunkToSend(ChunkPos.pack(tile.chunkX(cx + dx), tile.chunkZ(cz + dz))) != null) {
                    ready++;
                }
            }
        }
        return (float) ready / all;
    }

    private static void dropLanding(Tracked tracked) {
        if (!tracked.landingHeld) {
            return;
        }
        BOOK.release(tracked.level, LANDING.get(), tracked.landingChunk, tracked.landingRadius);
        tracked.landingHeld = false;
        // Resetting the countdown makes the next landing phase predict on its first skipped tick.
        tracked.predictIn = 0;
        tracked.readiness = 1.0F;
    }

    /**
     * Drops both tickets this record may hold; the holder is cleared only if a newer record has
     * not replaced it.
     */
    private static void release(Tracked tracked) {
        dropLanding(tracked);
        keepActive(tracked, false);
        SpaceViewHolder holder = (SpaceViewHolder) tracked.player;
        if (holder.melnevex$spaceView() == tracked) {
            holder.melnevex$setSpaceView(null);
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Tracked tracked = TRACKED.get(player.getUUID());
            // A stale record for an older player object with the same UUID is left for the tick
            // sweep; the hand-over entry is always cleared.
            if (tracked != null && tracked.player == player) {
                TRACKED.remove(player.getUUID());
                release(tracked);
            }
            HANDED_OVER.remove(player.getUUID());
        }
    }

    /**
     * Tracked records for this level are not touched here; they are released when their player
     * changes level, leaves, or the server stops.
     */
    private static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            BOOK.forgetLevel(level);
        }
    }

    private static void stopping(ServerStoppingEvent event) {
        // Releases each record's tickets before the maps and the book are emptied.
        for (Tracked tracked : TRACKED.values()) {
            release(tracked);
        }
        TRACKED.clear();
        HANDED_OVER.clear();
        BOOK.clear();
    }
}
