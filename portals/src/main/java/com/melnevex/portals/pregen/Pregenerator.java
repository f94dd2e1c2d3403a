package com.melnevex.portals.pregen;

import com.melnevex.portals.dim.LazyDimensions;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongRBTreeSet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Drives pregeneration. It only decides what to generate and when: the chunks
 * themselves are built by {@link ChunkForge}.
 */
public final class Pregenerator {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Progress line for chat/log every time the job crosses this many percent. */
    static final int LOG_EVERY_PERCENT = 5;
    /** Spiral indices scanned per pull, independent of free slots, so scanning
     *  past chunks that already exist or lie outside the area stays bounded. */
    static final int MAX_STEPS_PER_PULL = 4096;

    // Estimated bytes per chunk on disk, for the size shown in the plan.
    static final double TALL_BYTES = 8_908.8;
    static final double OTHER_BYTES = 5_734.4;
    /** Estimated chunks per second for tall planet generation. */
    static final double TALL_RATE = 84.5;
    /** Estimated chunks per second for every other generator. */
    static final double OTHER_RATE = 62.1;

    private final ChunkForge forge;
    private final Map<Identifier, Run> runs = new LinkedHashMap<>();
    private @Nullable MinecraftServer server;

    public Pregenerator(ChunkForge forge) {
        this.forge = forge;
    }

    /** One running job: where the spiral walk stands and what is still in flight. */
    final class Run implements ChunkForge.Lane {
        final PregenJob job;
        final ServerLevel level;
        final @Nullable WrapTile tile;
        /** Index along the spiral of the next chunk to generate. */
        long cursor;
        /** Chunks answered, including those that already existed or failed. */
        long done;
        /** Spiral indices handed to the forge and not answered yet: the lowest
         *  one bounds the watermark that lets a restart skip the finished spiral. */
        final LongRBTreeSet inFlight = new LongRBTreeSet();
        /** Canonical chunk key to spiral index, to tell the answers apart. */
        final Long2LongOpenHashMap indexOf = new Long2LongOpenHashMap();
        int lastLoggedPercent;
        long lastMillis;
        long lastSecondDone;
        /** Smoothed chunks per second, for the ETA. */
        double rate;

        Run(PregenJob job, ServerLevel level) {
            this.job = job;
            this.level = level;
            tile = PlanetWrap.of(level);
            cursor = job.watermark;
            // Rebuilds the done count from the saved watermark, since per-chunk answers are not
            // saved.
            done = job.area.keptBelow(job.watermark);
            lastMillis = System.currentTimeMillis();
            lastSecondDone = done;
            // Round down to the last multiple of 5 already reached, so a resumed job does not log
            // the steps it had passed before.
            lastLoggedPercent = (int) (percent() / LOG_EVERY_PERCENT) * LOG_EVERY_PERCENT;
        }

        /** Pregen never works ahead. */
        @Override public boolean ahead() { return false; }

        /** The ticket the forge uses for chunks of this job. */
        @Override public net.minecraft.server.level.TicketType ticket() {
            return Pregen.PREGEN_TICKET.get();
        }

        /**
         * Ask for a fixed batch while any spiral index is left; the forge decides how many slots
         * it actually grants.
         */
        @Override
        public int wants() {
            return cursor < job.area.end() ? 64 : 0;
        }

        @Override
        public void pull(int slots, ChunkForge forge) {
            long end = job.area.end();
            int steps = 0;
            // Stops on whichever runs out first: free slots, the area's end, or the scan budget.
            // Indices outside the area or already known cost a step but no slot.
            while (slots > 0 && cursor < end && steps++ < MAX_STEPS_PER_PULL) {
                // The cursor moves before the chunk is submitted, so an index is never submitted
                // twice unless a cancel walks the cursor back to it.
                long index = cursor++;
                if (!job.area.keeps(index)) continue;

                long chunk = chunkAt(index);
                switch (forge.submit(this, level, chunk)) {
                    case KNOWN -> { done++; job.skipped++; }
                    case IN_FLIGHT -> { track(index, chunk); slots--; }
                    // Queued without taking a slot: the answer still comes back through done().
                    case WAITING -> track(index, chunk);
                }
            }
        }

        private void track(long index, long chunk) {
            inFlight.add(index);
            // Answers arrive keyed by the canonical chunk, which on a wrap tile can differ from
            // the spiral's key, so the map is keyed the same way.
            indexOf.put(ChunkForge.canonical(level, chunk), index);
        }

        long chunkAt(long index) {
            long key = ChunkPos.pack(job.centerX + Spiral.dx(index),
                    job.centerZ + Spiral.dz(index));
            return tile == null ? key : tile.chunk(key);
        }

        @Override
        public void done(ServerLevel level, long chunk, ChunkForge.Outcome outcome) {
            // Answers for chunks this run never tracked, or already answered, are ignored so they
            // cannot be counted twice.
            if (!indexOf.containsKey(chunk)) return;
            long index = indexOf.remove(chunk);
            inFlight.remove(index);

            switch (outcome) {
                case GENERATED -> job.generated++;
                case EXISTED -> job.skipped++;
                case FAILED -> job.failed++;
                // Cancelled: walk back so this chunk is submitted again.
                case CANCELLED -> { cursor = Math.min(cursor, index); return; }
            }
            done++;
        }

        /** Lowest index whose chunk might be missing: the resume point. */
        long watermark() {
            // Everything below the lowest in-flight index has been answered, so a restart from
            // here never skips a missing chunk; it may repeat a few already made.
            return inFlight.isEmpty() ? cursor : Math.min(cursor, inFlight.firstLong());
        }

        boolean finished() {
            return cursor >= job.area.end() && inFlight.isEmpty();
        }

        double percent() {
            // Max with 1 keeps an empty area from dividing by zero.
            return 100.0 * done / Math.max(1L, job.total());
        }

        long remaining() {
            return Math.max(0L, job.total() - done);
        }
    }

    /** What pregenerating a dimension entails, computed before any chunk is touched. */
    public record Plan(ServerLevel level, int centerX, int centerZ, Spiral.Area area,
                       @Nullable WrapTile tile, boolean tall, long chunks, double bytes, double seconds) {
        public boolean wholePlanet() {
            // A tile trimmed by the radius covers fewer chunks than the whole footprint and is not
            // the whole planet.
            return tile != null && chunks >= (long) tile.chunksX() * tile.chunksZ();
        }
    }

    /**
     * Plans a job over {@code radius} chunks around the centre of {@code level};
     * a negative radius means the whole wrap tile. Empty when the radius is
     * negative and the dimension has no tile.
     */
    public static Optional<Plan> plan(ServerLevel level, int radius) {
        WrapTile tile = PlanetWrap.of(level);
        // A level without its own tile may still get one from its generator.
        if (tile == null) tile = PlanetWrap.tileOf(level.getChunkSource().getGenerator());

        // Centre on the arrival column for planets, the respawn point if it is in
        // this dimension, otherwise chunk 0, 0.
        boolean tall = false;
        int cx, cz;
        if (level.getChunkSource().getGenerator() instanceof PlanetChunkGenerator planet) {
            int[] arrival = planet.model().arrival();
            // floorDiv rounds block coordinates towards negative infinity, so block -1 lands in
            // chunk -1, not 0.
            cx = Math.floorDiv(arrival[0], 16);
            cz = Math.floorDiv(arrival[2], 16);
            tall = planet.settings().generation() == 3;
        } else if (level.getRespawnData().dimension() == level.dimension()) {
            BlockPos spawn = level.getRespawnData().pos();
            cx = spawn.getX() >> 4;
            cz = spawn.getZ() >> 4;
        } else {
            cx = 0;
            cz = 0;
        }

        Spiral.Area area;
        if (tile != null) {
            // On a tile the centre is folded into the tile's own chunk range before the area is
            // cut around it.
            cx = tile.chunkX(cx);
            cz = tile.chunkZ(cz);
            area = Spiral.Area.tile(tile.chunksX(), tile.chunksZ(), radius);
        } else if (radius < 0) {
            // Without a tile a negative radius has no bound.
            return Optional.empty();
        } else {
            area = Spiral.Area.radius(radius);
        }

        long chunks = area.count();
        // Example: 10,000 chunks at 5,734.4 bytes each is about 57 MB; at 62.1 chunks/s it takes
        // about 161 s.
        double bytes = chunks * (tall ? TALL_BYTES : OTHER_BYTES);
        double seconds = chunks / (tall ? TALL_RATE : OTHER_RATE);
        return Optional.of(new Plan(level, cx, cz, area, tile, tall, chunks, bytes, seconds));
    }

    public PregenJob start(Plan plan, @Nullable UUID operator) {
        MinecraftServer server = plan.level().getServer();
        this.server = server;
        PregenData data = data(server);
        Identifier id = plan.level().dimension().identifier();

        PregenJob job = PregenJob.start(id, plan.centerX(), plan.centerZ(), plan.area(),
                plan.tile() == null ? 0 : plan.tile().chunksX(),
                plan.tile() == null ? 0 : plan.tile().chunksZ(),
                operator);
        data.jobs().put(id, job);
        data.touch();

        begin(job, plan.level());
        LOGGER.info("Hard Hoof pregen: started {} ({} chunks from chunk {}, {})",
                id, job.total(), new ChunkPos(plan.centerX(), plan.centerZ()),
                plan.tile() == null ? "radius " + plan.area().highX() : "whole tile");
        return job;
    }

    /** Pauses a running job; the chunks generated so far stay. */
    public boolean pause(MinecraftServer server, Identifier id) {
        PregenJob job = data(server).jobs().get(id);
        if (job == null || job.state != PregenJob.State.RUNNING) return false;
        end(id, PregenJob.State.PAUSED);
        LOGGER.info("Hard Hoof pregen: paused {} at {}", id, percent(job));
        return true;
    }

    /** Resumes a paused job, loading its dimension if it is not loaded. */
    public Optional<String> resume(MinecraftServer server, Identifier id) {
        PregenJob job = data(server).jobs().get(id);
        if (job == null) return Optional.of("none");
        if (job.state != PregenJob.State.PAUSED) return Optional.of("state");

        ServerLevel level = load(server, id);
        if (level == null) return Optional.of("missing");

        job.state = PregenJob.State.RUNNING;
        data(server).touch();
        begin(job, level);
        LOGGER.info("Hard Hoof pregen: resumed {} at {}", id, percent(job));
        return Optional.empty();
    }

    /** Forgets the job entirely; generated chunks are kept. */
    public boolean cancel(MinecraftServer server, Identifier id) {
        PregenData data = data(server);
        PregenJob job = data.jobs().get(id);
        if (job == null) return false;
        // Only stop the forge's lane when a run exists; a paused job has none, but is still
        // removed below.
        if (runs.containsKey(id)) end(id, PregenJob.State.PAUSED);
        data.jobs().remove(id);
        data.touch();
        LOGGER.info("Hard Hoof pregen: cancelled {} at {}", id, percent(job));
        return true;
    }

    public @Nullable PregenJob job(MinecraftServer server, Identifier id) {
        return data(server).jobs().get(id);
    }

    /** Smoothed chunks per second of the running job for a dimension, 0 when none runs. */
    public double rate(Identifier id) {
        Run run = runs.get(id);
        return run == null ? 0 : run.rate;
    }

    public static double percent(PregenJob job) {
        return 100.0 * job.area.keptBelow(job.watermark) / Math.max(1L, job.total());
    }

    /** Progress in percent: live while running, from the saved watermark
     *  otherwise, 100 when finished. */
    public double progress(PregenJob job) {
        Run run = runs.get(job.dimension);
        if (job.state == PregenJob.State.DONE) return 100.0;
        return run != null ? run.percent() : percent(job);
    }

    public double secondsLeft(PregenJob job) {
        Run run = runs.get(job.dimension);
        // No ETA until the smoothed rate is above a trace, so the division stays meaningful.
        if (run == null || run.rate <= 0.01) return -1;
        return run.remaining() / run.rate;
    }

    private void begin(PregenJob job, ServerLevel level) {
        // A job already running for this dimension is closed first, so the forge never holds two
        // lanes for it.
        Run old = runs.remove(job.dimension);
        if (old != null) forge.close(old);
        Run run = new Run(job, level);
        runs.put(job.dimension, run);
        forge.open(run);
        // Keep the dimension loaded while the job runs.
        LazyDimensions.get().hold(level.dimension(), true);
    }

    private void end(Identifier id, PregenJob.State state) {
        Run run = runs.remove(id);
        if (run != null) {
            forge.close(run);
            // The watermark is saved after the lane is closed, so no further answers move it.
            run.job.watermark = run.watermark();
            LazyDimensions.get().hold(run.level.dimension(), false);
        }
        // When no server is known the job's state is left untouched.
        PregenJob job = server == null ? null : data(server).jobs().get(id);
        if (job != null) {
            job.state = state;
            data(server).touch();
        }
    }

    // --- Server lifecycle ---

    /** Resumes whatever was running when the server last stopped. */
    public void serverStarted(MinecraftServer server) {
        this.server = server;
        // Copy the jobs so the loop is unaffected by touching or changing the saved map.
        for (PregenJob job : new java.util.ArrayList<>(data(server).jobs().values())) {
            if (job.state != PregenJob.State.RUNNING) continue;

            ServerLevel level = load(server, job.dimension);
            if (level == null) {
                // The dimension could not be loaded: keep the job, paused.
                LOGGER.warn("Hard Hoof pregen: {} is gone; its run is paused", job.dimension);
                job.state = PregenJob.State.PAUSED;
                data(server).touch();
                continue;
            }
            begin(job, level);
            LOGGER.info("Hard Hoof pregen: resuming {} at {}%", job.dimension,
                    String.format(java.util.Locale.ROOT, "%.1f", percent(job)));
        }
    }

    /** Per tick: follows replaced levels, finishes completed jobs and reports once a second. */
    public void tick(MinecraftServer server) {
        this.server = server;
        if (runs.isEmpty()) return;

        boolean second = server.getTickCount() % 20 == 0;

        // Copied because ending or restarting a run changes the map during the loop.
        for (Run run : new java.util.ArrayList<>(runs.values())) {
            // A replaced level would leave this run holding chunks of a level no longer served.
            if (server.getLevel(run.level.dimension()) != run.level) {
                // The level was replaced or unloaded: resume against the current
                // one, or pause if it cannot be loaded.
                ServerLevel level = load(server, run.job.dimension);
                // Saved before begin or end, because begin builds a new run from this watermark.
                run.job.watermark = run.watermark();
                if (level == null) {
                    end(run.job.dimension, PregenJob.State.PAUSED);
                } else {
                    begin(run.job, level);
                }
                continue;
            }

            if (run.finished()) {
                // Every index was answered, so the resume point is the area's end and percent()
                // reads 100.
                run.job.watermark = run.job.area.end();
                // Read before end(), which no longer updates activeMillis for this run.
                long ms = run.job.activeMillis;
                end(run.job.dimension, PregenJob.State.DONE);
                LOGGER.info("Hard Hoof pregen: finished {}: {} generated, {} already there, {} failed, in {}",
                        run.job.dimension, run.job.generated, run.job.skipped, run.job.failed,
                        duration(ms / 1000.0));
                tell(server, run.job, net.minecraft.network.chat.Component.translatable(
                        "melnevex_portals.pregen.finished", run.job.dimension.toString(),
                        run.job.generated, run.job.skipped, run.job.failed, duration(ms / 1000.0)),
                        false);
                continue;
            }

            if (second) report(server, run);
        }
    }

    private void report(MinecraftServer server, Run run) {
        long now = System.currentTimeMillis();
        // At least 1 ms, so the per-second division never divides by zero.
        long ms = Math.max(1, now - run.lastMillis);
        run.job.activeMillis += now - run.lastMillis;
        run.lastMillis = now;

        double perSecond = (run.done - run.lastSecondDone) * 1000.0 / ms;
        run.lastSecondDone = run.done;
        // Smoothed, so the ETA does not jump with every burst.
        run.rate = run.rate == 0 ? perSecond : run.rate * 0.9 + perSecond * 0.1;

        run.job.watermark = run.watermark();
        // Mark the saved data dirty only every 100 ticks, about every 5 seconds, instead of every
        // report.
        if (server.getTickCount() % 100 == 0) data(server).touch();

        double pct = run.percent();
        int step = (int) (pct / LOG_EVERY_PERCENT) * LOG_EVERY_PERCENT;
        if (step > run.lastLoggedPercent) {
            run.lastLoggedPercent = step;
            LOGGER.info("Hard Hoof pregen: {} {}% ({} of {} chunks), {} chunks/s, about {} left",
                    run.job.dimension, step, run.done, run.job.total(),
                    String.format(java.util.Locale.ROOT, "%.1f", run.rate),
                    run.rate > 0.01 ? duration(run.remaining() / run.rate) : "?");
        }
        tell(server, run.job, net.minecraft.network.chat.Component.translatable(
                "melnevex_portals.pregen.progress", run.job.dimension.toString(),
                String.format(java.util.Locale.ROOT, "%.1f", pct),
                String.format(java.util.Locale.ROOT, "%.0f", run.rate),
                run.rate > 0.01 ? duration(run.remaining() / run.rate) : "?"), true);
    }

    private void tell(MinecraftServer server, PregenJob job,
                      net.minecraft.network.chat.Component message, boolean overlay) {
        // Progress goes only to the player who started the job, and only while online.
        if (job.operator == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(job.operator);
        if (player != null) player.sendSystemMessage(message, overlay);
    }

    public void stopping(MinecraftServer server) {
        // The watermark is saved before closing each lane, so the next start resumes where this
        // one stood.
        for (Run run : runs.values()) {
            run.job.watermark = run.watermark();
            forge.close(run);
            LazyDimensions.get().hold(run.level.dimension(), false);
        }
        runs.clear();
        data(server).touch();
        this.server = null;
    }

    // --- Internals ---

    static PregenData data(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(PregenData.TYPE);
    }

    static @Nullable ServerLevel load(MinecraftServer server, Identifier id) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        ServerLevel level = server.getLevel(key);
        if (level != null) return level;
        // Loads a lazy dimension on demand; null is still returned if it does not come up.
        LazyDimensions.loadForArrival(server, key);
        return server.getLevel(key);
    }

    /** A time span in the largest two units. */
    public static String duration(double seconds) {
        long s = Math.max(0, Math.round(seconds));
        // Example: 3,725 s gives "1h 02m"; 125 s gives "2m 05s".
        if (s >= 3600) return String.format(java.util.Locale.ROOT, "%dh %02dm", s / 3600, (s % 3600) / 60);
        if (s >= 60) return String.format(java.util.Locale.ROOT, "%dm %02ds", s / 60, s % 60);
        return s + "s";
    }

    public static String size(double bytes) {
        if (bytes >= 1024 * 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.1f GB", bytes / (1024 * 1024 * 1024.0));
        if (bytes >= 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024 * 1024.0));
        // Anything below 1 MB is shown in KB, including values under 1 KB as "0 KB".
        return String.format(java.util.Locale.ROOT, "%.0f KB", bytes / 1024.0);
    }
}
