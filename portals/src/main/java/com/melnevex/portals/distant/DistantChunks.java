package com.melnevex.portals.distant;

import com.melnevex.portals.pregen.Spiral;
import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.stream.SeamlessChunkHandoff;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Sends players chunks beyond their live view, nearest first, taken from memory when loaded or
 * read from disk otherwise — never generated. Chunks absent from disk are retried after a while.
 */
public final class DistantChunks {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Whether the feature is on at all. */
    public static final boolean ENABLED = !"false".equals(System.getProperty("melnevex.distant"));
    /** The furthest this can zoom out, in chunks. */
    public static final int MAX_RADIUS = 32;
    /**
     * How far out the player actually sees, in chunks, set per world by the server operator.
     * 0 turns the feature off.
     */
    public static final GameRule<Integer> RULE = new GameRule<>(GameRuleCategory.MISC, GameRuleType.INT,
            IntegerArgumentType.integer(0, MAX_RADIUS), GameRuleTypeVisitor::visitInteger,
            Codec.intRange(0, MAX_RADIUS), i -> i, MAX_RADIUS, FeatureFlagSet.of());
    /** Floor for the live radius, in chunks. */
    static final int MIN_LIVE = 8;
    /** Extra rings past the band before a held chunk is forgotten. */
    static final int SLACK = 1;
    /** Reconcile every this many ticks. */
    static final int SCAN_TICKS = 2;

    /** Reads kept in flight on a local (in-memory) connection. */
    static final int READS_LOCAL = 16;
    /** Reads kept in flight over a network connection. */
    static final int READS_REMOTE = 2;

    /** A chunk absent from disk is only re-read after this long — it may have been generated since. */
    static final long MISSING_RETRY_TICKS = 600L;

    private static final DistantChunks INSTANCE = new DistantChunks();

    /** One viewer's standing subscription. Touched only on the server thread. */
    static final class Viewer {
        /** World at sync. View shape means nothing across dimensions. */
        @Nullable
        ServerLevel level;
        /** What the player asked for. Capped by the server's rule when applied. */
        int want = -1;
        /** The radius currently granted. 0 drops everything out there. */
        int band;
        /** Everything we believe the client holds outside its view. */
        final LongOpenHashSet held = new LongOpenHashSet();
        /** Chunks queued or being read. */
        final LongOpenHashSet reading = new LongOpenHashSet();
        /** Absent from disk, each with the tick to try again. */
        final Long2LongOpenHashMap missing = new Long2LongOpenHashMap();
        /** Bumped on anything that makes held, reading and missing stop meaning: relog, world change. */
        int generation;

        void reset() {
            held.clear();
            reading.clear();
            missing.clear();
            generation++;
        }
    }

    /** A finished read, posted back by a worker. A null packet means the chunk could not be used. */
    private record Ready(UUID player, int generation, long key, @Nullable ClientboundLevelChunkWithLightPacket packet) {}

    /** Server thread only. */
    private final Map<UUID, Viewer> viewers = new HashMap<>();
    private final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();

    /** Counters for the diagnostics line. Server thread only. */
    private long sent;
    private long fromDisk;

    private DistantChunks() {
    }

    public static void install(IEventBus modBus) {
        modBus.addListener(INSTANCE::registerPayloads);
        modBus.addListener((RegisterEvent event) -> event.register(Registries.GAME_RULE,
                Identifier.fromNamespaceAndPath("melnevex_portals", "distant_chunk_radius"), () -> RULE));

        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> INSTANCE.tick(event.getServer()));

        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                INSTANCE.viewers.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) ->
                INSTANCE.restart(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) ->
                INSTANCE.restart(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            INSTANCE.viewers.clear();
            INSTANCE.ready.clear();
        });
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(DistantPayloads.VERSION);
        registrar.playToClient(DistantPayloads.Band.TYPE, DistantPayloads.Band.STREAM_CODEC);
        registrar.playToServer(DistantPayloads.Want.TYPE, DistantPayloads.Want.STREAM_CODEC, (want, context) -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            context.enqueueWork(() -> viewers
                    .computeIfAbsent(player.getUUID(), id -> new Viewer())
                    .want = Math.clamp(want.radius(), 0, MAX_RADIUS));
        });
    }

    /**
     * How far out real chunks are kept live: at least {@link #MIN_LIVE} or two past the simulation
     * distance, overridable by system property, and clamped to the render distance.
     */
    public static int liveRadius(int render, int simulation) {
        // With the feature off the live view is the full render distance, so nothing is left
        // beyond it to send.
        if (!ENABLED) return render;
        // Default example: simulation 10 gives max(8, 10 + 1 + 1) = 12 chunks; simulation 4 gives
        // the floor of 8.
        int live = Integer.getInteger("melnevex.distant.live", Math.max(MIN_LIVE, simulation + SLACK + 1));
        // The upper bound is never below 2, so a render distance under 2 still yields a live
        // radius of 2 rather than an inverted range.
        return Math.clamp(live, 2, Math.max(2, render));
    }

    /**
     * Whether a chunk leaving the live view should stay on the client as part of the distant band.
     * If so, it is recorded as held.
     */
    public static boolean keep(ServerPlayer player, ChunkPos pos) {
        Viewer viewer = INSTANCE.viewers.get(player.getUUID());
        if (viewer == null || viewer.band <= 0 || viewer.level != player.level() || !player.isAlive()) {
            return false;
        }
        // A chunk still waiting in the chunk sender never reached the client, so there is nothing
        // on the client to keep.
        if (SpaceView.chunksOff(player) || player.connection.chunkSender.isPending(pos.pack())) {
            return false;
        }
        // Mid-crossing, liveness belongs to the handoff alone.
        if (SeamlessChunkHandoff.capturing(player.connection.chunkSender)) {
            return false;
        }
        ChunkPos at = player.chunkPosition();
        if (!ChunkTrackingView.isInViewDistance(at.x(), at.z(), viewer.band, pos.x(), pos.z())) {
            return false;
        }
        // Ours now: the client keeps it, so track it as held.
        viewer.held.add(pos.pack());
        return true;
    }

    // ── State transitions ──────────────────────────────────────────────────────────────────────

    /** A fresh client view: everything it held is gone with it. */
    private void restart(UUID player) {
        Viewer viewer = viewers.get(player);
        if (viewer != null) {
            // Clearing held without a forget packet is right here because the client's own view
            // was rebuilt; the generation bump makes any read still in flight land stale.
            viewer.reset();
            // A null level makes the next step see a world change and resend the band.
            viewer.level = null;
        }
    }

    /** Re-address every held chunk after the client's view was shifted by (dx, dz). */
    public static void shift(ServerPlayer player, int dx, int dz) {
        Viewer viewer = INSTANCE.viewers.get(player.getUUID());
        if (viewer == null || viewer.held.isEmpty()) return;
        // The moved keys go into a new set first; adding shifted keys while iterating the same set
        // could collide with keys not yet visited.
        LongOpenHashSet moved = new LongOpenHashSet(viewer.held.size());
        for (LongIterator it = viewer.held.iterator(); it.hasNext();) {
            long key = it.nextLong();
            moved.add(ChunkPos.pack(ChunkPos.getX(key) + dx, ChunkPos.getZ(key) + dz));
        }
        viewer.held.clear();
        viewer.held.addAll(moved);
        // In-flight reads and absent marks carry the old keys: they mean nothing now. Retire the
        // reads by bumping the generation — their results land stale and are dropped — and redo.
        viewer.reading.clear();
        viewer.missing.clear();
        viewer.generation++;
    }

    /**
     * The client unloaded these chunks on its own. Left in held, the top-up would skip them
     * forever and the player would walk onto a hole.
     */
    public static void lost(ServerPlayer player, long[] keys) {
        Viewer viewer = INSTANCE.viewers.get(player.getUUID());
        if (viewer == null) return;
        for (long key : keys) viewer.held.remove(key);
    }

    private void tick(MinecraftServer server) {
        // Missing retry times and the scan cadence are both measured against this server tick
        // count.
        long now = server.getTickCount();
        // Results home first: the reconcile must see what just arrived.
        Ready done;
        while ((done = ready.poll()) != null) arrive(server, done, now);

        if (now % SCAN_TICKS != 0) return;

        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            online.add(player.getUUID());
            Viewer viewer = viewers.computeIfAbsent(player.getUUID(), id -> new Viewer());
            step(player, viewer, now);
        }
        // Disconnects already cleared theirs; this only drops entries that never came back.
        viewers.keySet().retainAll(online);
    }

    /** Reconcile one player: evict what left, then top up new ground nearest first. */
    private void step(ServerPlayer player, Viewer viewer, long now) {
        // Clients without the channel get nothing from this.
        if (!player.connection.hasChannel(DistantPayloads.Band.TYPE)) return;

        ServerLevel level = player.level();
        if (viewer.level != level) {
            // World changed: start over and resend the band.
            viewer.reset();
            viewer.level = level;
            // -1 is never a valid band, so the comparison below always differs and the band packet
            // goes out.
            viewer.band = -1;
        }

        int band = band(player, viewer, level);
        if (band != viewer.band) {
            PacketDistributor.sendToPlayer(player, new DistantPayloads.Band(band));
            viewer.band = band;
        }

        ChunkTrackingView view = player.getChunkTrackingView();
        ChunkPos at = player.chunkPosition();

        // Evict: what the client now holds for real is dropped silently; what the band dropped is
        // forgotten on the client too.
        for (LongIterator it = viewer.held.iterator(); it.hasNext();) {
            long key = it.nextLong();
            int x = ChunkPos.getX(key);
            int z = ChunkPos.getZ(key);
            if (view.contains(x, z)) {
                it.remove();
                continue;
            }
            // Eviction uses band + SLACK while top-up uses band alone, so a chunk right on the
            // edge is not forgotten and re-sent as the player steps back and forth.
            if (band <= 0 || !ChunkTrackingView.isInViewDistance(at.x(), at.z(), band + SLACK, x, z)) {
                it.remove();
                player.connection.send(new ClientboundForgetLevelChunkPacket(new ChunkPos(x, z)));
            }
        }

        if (band <= 0) {
            // Only bump the generation when there is state to retire; reads already in flight then
            // land stale.
            if (!viewer.reading.isEmpty() || !viewer.missing.isEmpty()) {
                viewer.reading.clear();
                viewer.missing.clear();
                viewer.generation++;
            }
            return;
        }

        // Top up, nearest first. The spiral *is* that order, so no sorting.
        viewer.missing.long2LongEntrySet().removeIf(e -> e.getLongValue() <= now);

        int cap = player.connection.getConnection().isMemoryConnection() ? READS_LOCAL : READS_REMOTE;
        int slots = cap - viewer.reading.size();
        // Reads still in flight count against the cap, so each connection never has more than the
        // cap outstanding.
        if (slots <= 0) return;

        WrapTile tile = PlanetWrap.of(level);
        // Bounded by the band's square. No cursor, because the band's edge moves with the player.
        long end = Spiral.side(band);
        for (long index = 0; index < end && slots > 0; index++) {
            int x = at.x() + Spiral.dx(index);
            int z = at.z() + Spiral.dz(index);
            if (!ChunkTrackingView.isInViewDistance(at.x(), at.z(), band, x, z)) continue;
            if (view.contains(x, z)) continue;
            long key = ChunkPos.pack(x, z);
            // A key already held, being read or marked absent is skipped, so nothing is requested
            // twice.
            if (viewer.held.contains(key) || viewer.reading.contains(key) || viewer.missing.containsKey(key)) continue;

            request(player, viewer, level, tile, key);
            slots--;
        }
    }

    /** What this player's band currently is: off in free space, when chunks are off, or when the rule is. */
    private int band(ServerPlayer player, Viewer viewer, ServerLevel level) {
        if (!ENABLED || viewer.want <= 0 || FreeSpace.is(level) || SpaceView.chunksOff(player)) return 0;
        int band = Math.min(viewer.want, level.getGameRules().get(RULE));
        // Off when there is nothing beyond the live view to send.
        int live = player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned p ? p.viewDistance() : 0;
        // A band at or inside the live radius would only cover chunks the player already gets, so
        // it becomes 0.
        return band > live ? band : 0;
    }

    /**
     * Send a chunk now if it is loaded, otherwise read it from disk off-thread. Never generates.
     * With planet wrap the key may be backed by another chunk, and the packet is re-addressed.
     */
    private void request(ServerPlayer player, Viewer viewer, ServerLevel level, @Nullable WrapTile tile, long key) {
        int x = ChunkPos.getX(key);
        int z = ChunkPos.getZ(key);
        // Under planet wrap the data comes from the tile's own chunk while the packet is addressed
        // to the requested key.
        long own = tile == null ? key : tile.chunk(key);
        int ownX = ChunkPos.getX(own);
        int ownZ = ChunkPos.getZ(own);

        // Memory beats disk.
        LevelChunk loaded = level.getChunkSource().getChunkNow(ownX, ownZ);
        if (loaded != null) {
            var now = new ClientboundLevelChunkWithLightPacket(loaded, level.getLightEngine(), null, null);
            // A loaded chunk is sent at once on the server thread and never enters reading.
            player.connection.send(own == key ? now
                    : new ClientboundLevelChunkWithLightPacket(x, z, now.chunkData(), now.lightData()));
            viewer.held.add(key);
            sent++;
            return;
        }

        // Not loaded: read it from disk and build the packet off-thread; the result lands on a later tick.
        viewer.reading.add(key);
        UUID id = player.getUUID();
        // The generation is captured now; if it changes before the result lands, the result is
        // discarded.
        int generation = viewer.generation;

        var read = level.getChunkSource().chunkMap.read(new ChunkPos(ownX, ownZ))
                .thenApplyAsync(saved -> DistantRead.packet(level, saved, x, z), Util.backgroundExecutor());
        read.whenComplete((packet, failure) -> {
            if (failure != null) LOGGER.debug("Hard Hoof distant view: could not read chunk [{}, {}]", ownX, ownZ, failure);
            // A failed read is posted with a null packet, so the key leaves reading and is marked
            // absent, not stuck as in flight.
            ready.add(new Ready(id, generation, key, failure == null ? packet : null));
        });
    }

    /** Land a read. The packet already holds the chunk: anything this still decides must be cheap. */
    private void arrive(MinecraftServer server, Ready done, long now) {
        Viewer viewer = viewers.get(done.player());
        // A stale generation means the key belongs to a reset or shifted view; it is not removed
        // from reading because reading was already cleared then.
        if (viewer == null || viewer.generation != done.generation()) return;
        viewer.reading.remove(done.key());
        if (done.packet() == null) {
            // Absent or unusable chunks wait MISSING_RETRY_TICKS, 600 ticks, before the spiral may
            // request them again.
            viewer.missing.put(done.key(), now + MISSING_RETRY_TICKS);
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(done.player());
        // The viewer's level is compared, not the request's, since a world change resets the
        // viewer and bumps the generation first.
        if (player == null || player.level() != viewer.level || viewer.band <= 0) return;
        int x = ChunkPos.getX(done.key());
        int z = ChunkPos.getZ(done.key());
        ChunkPos at = player.chunkPosition();
        // Re-check on landing: the player may have moved since the read began.
        if (player.getChunkTrackingView().contains(x, z)
                || !ChunkTrackingView.isInViewDistance(at.x(), at.z(), viewer.band + SLACK, x, z)) return;
        player.connection.send(done.packet());
        viewer.held.add(done.key());
        sent++;
        fromDisk++;
    }

    /** {@code [sent, fromDisk]}, for diagnostics. */
    public static long[] counts() {
        // Plain fields read without synchronization; a call from another thread may see older
        // values.
        return new long[] { INSTANCE.sent, INSTANCE.fromDisk };
    }
}
