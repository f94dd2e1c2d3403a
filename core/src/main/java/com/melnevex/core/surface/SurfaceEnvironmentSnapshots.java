/*
 * Sends section environment samples from the server to players that have the payload channel.
 * Chunk-sent and unwatch events keep a per-player Viewer listing the watched chunks in rotation
 * order. Each server tick runs under a budget of 128 probes or one millisecond and cycles
 * round-robin over players. Each probe moves one chunk of the current player's viewer to the back
 * of its rotation and takes one section, working outward vertically from the player. Samples are
 * cached per dimension and section and are resent or recomputed once REFRESH_TICKS pass. All of
 * this static state is dropped on logout, level unload and server stop.
 */
package com.melnevex.core.surface;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Weather;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class SurfaceEnvironmentSnapshots {
    public static final int PROBES_PER_TICK = 128;
    public static final long NANOS_PER_TICK = 1_000_000L;
    public static final int VERTICAL_RADIUS_SECTIONS = 8;
    /**
     * 1200 ticks. Both cached samples and per-player send times go stale after this.
     */
    public static final int REFRESH_TICKS = 20 * 60;

    public record Metrics(long probes, long samples, long packets, long elapsedNanos, long maxTickNanos) {}
    private record Key(Identifier dimension, SurfaceEnvironmentCache.Section section) {}
    private record Cached(long tick, SurfaceEnvironmentCache.Value value) {}
    private static final class Watched {
        /**
         * phase advances on every probe of this chunk. sent maps a section y to the tick it was
         * last sent to this player.
         */
        final int x, z; int phase; final Map<Integer, Long> sent = new HashMap<>();
        Watched(int x, int z) { this.x = x; this.z = z; }
    }
    private static final class Viewer {
        final ServerLevel level;
        final Map<Long, Watched> chunks = new HashMap<>();
        /**
         * Holds the same keys as chunks, in the order they will be probed.
         */
        final ArrayDeque<Long> rotation = new ArrayDeque<>();
        Viewer(ServerLevel level) { this.level = level; }
    }

    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();
    /**
     * The true access-order flag makes each get move its entry to the end, so pollFirstEntry
     * evicts the least recently used sample.
     */
    private static final LinkedHashMap<Key, Cached> CACHE = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * A single counter across all samples, so each new value's revision is higher than any earlier
     * one in the same server run.
     */
    private static long revision;
    /**
     * Kept across ticks, so probing resumes with the next player instead of always starting at the
     * first.
     */
    private static int nextViewer;
    private static volatile Metrics metrics = new Metrics(0, 0, 0, 0, 0);
    private SurfaceEnvironmentSnapshots() {}

    public static void install(IEventBus modBus) {
        modBus.addListener(SurfaceEnvironmentSnapshots::register);
        NeoForge.EVENT_BUS.addListener(SurfaceEnvironmentSnapshots::sent);
        NeoForge.EVENT_BUS.addListener(SurfaceEnvironmentSnapshots::unwatch);
        NeoForge.EVENT_BUS.addListener(SurfaceEnvironmentSnapshots::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> VIEWERS.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                VIEWERS.values().removeIf(viewer -> viewer.level == level);
                CACHE.keySet().removeIf(key -> key.dimension.equals(level.dimension().identifier()));
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            VIEWERS.clear();
            CACHE.clear();
            revision = 0;
            nextViewer = 0;
            metrics = new Metrics(0, 0, 0, 0, 0);
        });
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without this payload connect. sent then skips them through
        // hasChannel.
        event.registrar("1").optional().playToClient(SurfaceEnvironmentPayload.TYPE,
                SurfaceEnvironmentPayload.STREAM_CODEC);
    }

    private static void sent(ChunkWatchEvent.Sent event) {
        var player = event.getPlayer();
        if (player.level() != event.getLevel()
                || !player.connection.hasChannel(SurfaceEnvironmentPayload.TYPE)) return;
        var viewer = VIEWERS.get(player.getUUID());
        // A player who changed level gets a fresh Viewer, which discards the chunk set from the
        // old level.
        if (viewer == null || viewer.level != event.getLevel()) {
            viewer = new Viewer(event.getLevel());
            VIEWERS.put(player.getUUID(), viewer);
        }
        long key = SurfaceEnvironmentCache.chunkKey(event.getPos().x(), event.getPos().z());
        if (!viewer.chunks.containsKey(key)) {
            // Once MAX_CHUNKS chunks are watched, further chunks are ignored until some are
            // unwatched.
            if (viewer.chunks.size() >= SurfaceEnvironmentCache.MAX_CHUNKS) return;
            viewer.chunks.put(key, new Watched(event.getPos().x(), event.getPos().z()));
            viewer.rotation.addLast(key);
        }
    }

    private static void unwatch(ChunkWatchEvent.UnWatch event) {
        var viewer = VIEWERS.get(event.getPlayer().getUUID());
        if (viewer == null || viewer.level != event.getLevel()) return;
        long key = SurfaceEnvironmentCache.chunkKey(event.getPos().x(), event.getPos().z());
        viewer.chunks.remove(key);
        viewer.rotation.remove(key);
    }

    private static void tick(ServerTickEvent.Post event) {
        var players = event.getServer().getPlayerList().getPlayers();
        if (players.isEmpty()) return;
        var budget = new SurfaceEnvironmentBudget(PROBES_PER_TICK, NANOS_PER_TICK, System::nanoTime);
        int samples = 0, packets = 0, empty = 0;
        long now = event.getServer().getTickCount();
        while (budget.acquire()) {
            var player = players.get(Math.floorMod(nextViewer++, players.size()));
            var viewer = VIEWERS.get(player.getUUID());
            // Each skip still uses up one acquire. empty counts consecutive players with nothing
            // to probe, and once every player has missed in a row the tick stops early.
            if (viewer == null || viewer.level != player.level() || viewer.rotation.isEmpty()) {
                if (viewer != null && viewer.level != player.level()) VIEWERS.remove(player.getUUID());
                if (++empty < players.size()) continue;
                break;
            }
            empty = 0;
            // Moving the key to the back cycles through every watched chunk before any repeats.
            long chunkKey = viewer.rotation.removeFirst();
            viewer.rotation.addLast(chunkKey);
            var watched = viewer.chunks.get(chunkKey);
            int center = player.blockPosition().getY() >> 4;
            // Walk sections outward from the player's section: 0, +1, -1, +2, -2, ...
            int phase = Math.floorMod(watched.phase++, VERTICAL_RADIUS_SECTIONS * 2 + 1);
            // Phase runs from 0 to 16. Phase 1 gives +1, 2 gives -1, 3 gives +2, 15 gives +8 and
            // 16 gives -8.
            int y = center + ((phase & 1) == 1 ? (phase + 1) / 2 : -phase / 2);
            // Forgetting send times outside the current radius means those sections are sent
            // straight away when the player comes back near them.
            watched.sent.keySet().removeIf(sy -> Math.abs(sy - center) > VERTICAL_RADIUS_SECTIONS);
            if (y < viewer.level.getMinSectionY() || y > viewer.level.getMaxSectionY()) continue;
            var lastSent = watched.sent.get(y);
            if (lastSent != null && !refreshDue(now, lastSent)) continue;
            if (viewer.level.getChunkSource().getChunkNow(watched.x, watched.z) == null) continue;
            var section = new SurfaceEnvironmentCache.Section(watched.x, y, watched.z);
            var key = new Key(viewer.level.dimension().identifier(), section);
            var cached = CACHE.get(key);
            // Resamples when there is no entry, when it is at least REFRESH_TICKS old, or when the
            // tick count is below the cached tick.
            if (cached == null || now - cached.tick >= REFRESH_TICKS || now < cached.tick) {
                // Samples the block at the section's centre. For example, chunk x 2 and section y
                // -1 give block x 40 and y -8.
                var pos = new BlockPos(watched.x * 16 + 8, y * 16 + 8, watched.z * 16 + 8);
                var facts = Environment.facts(viewer.level, pos.getX(), pos.getZ());
                // Pressure depends on the height above the sea level reported by facts, scaled by
                // the weather factor at that block.
                double pressure = PlanetFacts.pressureAtm(viewer.level, pos.getY() - facts.seaLevel())
                        * Weather.pressureFactor(viewer.level, pos);
                var value = new SurfaceEnvironmentCache.Value(
                        facts.groundY(), facts.rockTemperatureC(pos.getY()), pressure, ++revision);
                cached = new Cached(now, value);
                CACHE.put(key, cached);
                while (CACHE.size() > SurfaceEnvironmentCache.MAX_SECTIONS) CACHE.pollFirstEntry();
                samples++;
            }
            // The packet is sent whether the value was just sampled or reused, so a reused value
            // carries its earlier revision.
            PacketDistributor.sendToPlayer(player,
                    new SurfaceEnvironmentPayload(key.dimension, section, cached.value));
            watched.sent.put(y, now);
            packets++;
        }
        var old = metrics;
        // Totals accumulate across ticks. maxTickNanos keeps the longest single tick, and the
        // record is replaced whole so metrics() readers never see a mix of old and new fields.
        metrics = new Metrics(old.probes + budget.used(), old.samples + samples,
                old.packets + packets, old.elapsedNanos + budget.elapsedNanos(),
                Math.max(old.maxTickNanos, budget.elapsedNanos()));
    }

    public static Metrics metrics() { return metrics; }
    /**
     * True once REFRESH_TICKS have passed or the tick count went backwards. With lastSent at 100,
     * a now of 1300 is due and 1299 is not.
     */
    static boolean refreshDue(long now, long lastSent) {
        return now < lastSent || now - lastSent >= REFRESH_TICKS;
    }
}
