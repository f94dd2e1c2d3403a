/*
 * Runs a generation benchmark as a game test: for each scenario it creates a planet dimension,
 * forces square blocks of chunks around three chosen spots to load, and records how long that
 * takes, time per generation status from a JFR recording, heap growth, client packet size, section
 * and light-array makeup, and on-disk region size. `run` drives each scenario through `start`
 * (world creation, point picking, tickets), a blocking wait on `Active.allFull`, and `finish`
 * (measurements, ticket removal, save, region scan, deletion), then writes every `Result` as one
 * CSV row. The `Active` object carries per-scenario state between those calls, and `Result`
 * accumulates sums that `packets` later turns into per-chunk averages.
 */
package com.melnevex.portals.gametest;

import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.core.SectionPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.profiling.jfr.Environment;
import net.minecraft.util.profiling.jfr.JvmProfiler;
import net.minecraft.util.profiling.jfr.parse.JfrStatsParser;
import net.minecraft.util.profiling.jfr.stats.ChunkGenStat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Generation-cost bench, not a test. Builds a planet, loads a square of
 * chunks to FULL around three points (land, sea, mountain), and reports
 * throughput, CPU dwell by chunk status (JFR), heap growth, packet size and
 * stored size. Opt in by launching with {@code -Dhardhoof.bench=gen}.
 */
public final class PlanetBench {
    private static final Logger LOGGER = LogUtils.getLogger();

    // 25x25 chunks = 625 per point.
    static final int RADIUS = 12;
    /**
     * Fixed seed so every run and every scenario builds the same planet terrain and picks the same
     * bench points.
     */
    private static final long SEED = 310333555784L;
    /**
     * Twenty minutes expressed in nanoseconds (20 × 60 × 1e9), the longest `run` waits for one
     * scenario before failing it.
     */
    private static final long WAIT_LIMIT_NANOS = 20L * 60 * 1_000_000_000L;

    private PlanetBench() {}

    public static boolean enabled() {
        // True only when the system property melnevex.bench is exactly "gen"; an absent property
        // falls back to the empty string and so yields false.
        return "gen".equals(System.getProperty("melnevex.bench", ""));
    }

    /**
     * Default: a hills planet with the planet climate.
     */
    public static PlanetSettings baseSettings() {
        // A 512-wide square planet with hills terrain, planet climate and sea level 55;
        // `scenarios` derives its variants from this.
        return PlanetSettings.square(SEED, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 55);
    }

    /**
     * The square planet at two sizes, then tall planets at two sea levels.
     */
    static List<Scenario> scenarios() {
        // Four scenarios in fixed order: the base square planet at 256 and 512, then tall planets
        // at sea 55 and 70; each uses identity picks and no generator setup.
        PlanetSettings base = baseSettings();
        List<Scenario> out = new ArrayList<>();
        out.add(new Scenario("gen2-256", base.withSize(256, 256), UnaryOperator.identity(), null));
        out.add(new Scenario("gen2-512", base, UnaryOperator.identity(), null));
        // Tall planets, generated without structures.
        for (int sea : new int[] {55, 70}) {
            PlanetSettings tall = PlanetSettings.tall(SEED, 512, PlanetSettings.Terrain.HILLS,
                    PlanetSettings.Climate.PLANET, sea).withStructures(false);
            out.add(new Scenario("tall-" + sea, tall, UnaryOperator.identity(), null));
        }
        // melnevex.bench.only=tall-55 selects scenarios by name prefix.
        String only = System.getProperty("melnevex.bench.only", "");
        // The filter keeps a scenario if its name starts with any comma-separated, trimmed prefix,
        // so "tall" keeps tall-55 and tall-70 while "gen2-2" keeps only gen2-256; an empty or
        // blank value keeps all four.
        if (!only.isBlank()) {
            out.removeIf(s -> Stream.of(only.split(","))
                    .noneMatch(p -> s.name().startsWith(p.trim())));
        }
        return out;
    }

    /**
     * One bench case: `settings` builds the live world, `picks` rewrites those settings for the
     * separate model used only to choose bench points, and `setup`, when present, is applied to
     * the live generator before anything is measured.
     */
    public record Scenario(
            String name,
            PlanetSettings settings,
            UnaryOperator<PlanetSettings> picks,
            @Nullable Consumer<PlanetChunkGenerator> setup
    ) {}

    /**
     * Scenarios run one at a time on the server; each must fully load before the next starts, and
     * the CSV is written only after all succeed.
     */
    static void run(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        LOGGER.info("BENCH machine cpus={} maxHeapMiB={} java={} radius={}",
                Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().maxMemory() >> 20,
                System.getProperty("java.version"),
                RADIUS);

        StringBuilder csv = new StringBuilder(Result.HEADER).append('\n');
        for (Scenario scenario : scenarios()) {
            Active active = start(server, scenario);
            long deadline = System.nanoTime() + WAIT_LIMIT_NANOS;
            // `managedBlock` keeps the server processing its tasks while waiting, which is what
            // lets chunk loading progress; the predicate stops on completion or after the
            // deadline.
            server.managedBlock(() -> active.allFull() || System.nanoTime() > deadline);
            // Checked again because the wait may have ended on the deadline rather than on
            // completion; a timeout aborts the whole bench, so no CSV is written.
            if (!active.allFull()) {
                throw new IllegalStateException(scenario.name() + " did not reach FULL in time");
            }
            Result r = finish(server, active);
            csv.append(r.csv()).append('\n');
            LOGGER.info("BENCH {}", r.pretty());
        }
        write(csv);
        helper.succeed();
    }

    /**
     * Order matters here: heap is sampled and JFR started before tickets are added, and `t0` is
     * taken after point selection, so only the chunk loading itself falls inside the timed window.
     */
    private static Active start(MinecraftServer server, Scenario scenario) {
        // Dimension path derived from the scenario name with dashes turned into underscores, e.g.
        // gen2-256 becomes bench_gen2_256.
        String path = "bench_" + scenario.name().replace('-', '_');
        var made = PlanetWorlds.create(server, path, scenario.settings());
        ServerLevel level = made.orElseThrow(
                () -> new IllegalStateException("could not make " + scenario.name()));
        PlanetChunkGenerator generator = (PlanetChunkGenerator) PlanetWorlds.generator(level).orElseThrow();
        if (scenario.setup() != null) {
            scenario.setup().accept(generator);
        }
        PlanetModel model = generator.model();
        // Sampling one column first pays any one-time model cost before timing starts.
        model.column(1, 1); // first-column warm-up off the clock
        // Points come from a fresh model built on the settings after `picks`; with identity picks
        // that matches the live generator's model.
        List<ChunkPos> points = points(
                new PlanetModel(scenario.picks().apply(model.settings())), scenario.settings().sizeX());

        long heap = usedHeap();
        // JFR is used only if it is available, not already running, and starts successfully;
        // otherwise the result simply has no per-status breakdown.
        boolean jfr = JvmProfiler.INSTANCE.isAvailable()
                && !JvmProfiler.INSTANCE.isRunning()
                && JvmProfiler.INSTANCE.start(Environment.SERVER);

        long t0 = System.nanoTime();
        for (ChunkPos p : points) {
            // One player-loading ticket per point with radius RADIUS, intended to bring the 25×25
            // square around each point to FULL.
            level.getChunkSource().addTicketWithRadius(TicketType.PLAYER_LOADING, p, RADIUS);
        }
        LOGGER.info("BENCH start {} in {} at {} (jfr {})", scenario.name(), level.dimension().identifier(), points, jfr);
        return new Active(scenario, level, points, heap, t0, jfr);
    }

    /**
     * Must run while the tickets are still held: packet sampling and the section census need the
     * chunks loaded, and only afterwards are tickets dropped, the level saved, and region files
     * measured.
     */
    private static Result finish(MinecraftServer server, Active active) {
        Result r = new Result(active.scenario.name());
        // Wall time runs from ticket placement to the moment `allFull` first saw the last wanted
        // chunk, not to when `managedBlock` returned.
        r.wallS = (active.fullAt - active.t0) / 1_000_000_000.0;
        // Counts entries in `wanted`, three points × 625 = 1875 when the squares do not overlap;
        // overlapping squares are counted once per square.
        r.fullChunks = active.wanted.size();
        r.chunksPerS = r.fullChunks / r.wallS;
        // Loaded count includes the border chunks pulled in below FULL, so it is at least as large
        // as the distinct FULL chunks.
        r.loadedChunks = active.level.getChunkSource().getLoadedChunksCount();
        String id = active.level.dimension().identifier().toString();

        if (active.jfr) {
            try {
                Path recording = JvmProfiler.INSTANCE.stop();
                Map<String, double[]> byStatus = new LinkedHashMap<>();
                for (ChunkGenStat stat : JfrStatsParser.parse(recording).chunkGenStats()) {
                    // The recording covers every level on the server; only events from this
                    // scenario's dimension are kept.
                    if (!id.equals(stat.level())) {
                        continue;
                    }
                    // Per status name: slot 0 counts events, slot 1 sums milliseconds;
                    // LinkedHashMap keeps statuses in the order first seen.
                    double[] t = byStatus.computeIfAbsent(stat.status().getName(), k -> new double[2]);
                    t[0] += 1;
                    t[1] += stat.duration().toNanos() / 1_000_000.0;
                }
                byStatus.forEach((status, totals) -> {
                    // Each status total is divided by FULL chunks, so with 1875 chunks and 3750 ms
                    // in one status that status contributes 2 ms per chunk; `cpuMsPerChunk` is the
                    // sum over statuses.
                    r.statusMs.put(status, totals[1] / r.fullChunks);
                    r.cpuMsPerChunk += totals[1] / r.fullChunks;
                    LOGGER.info("BENCH {} status={} events={} total_ms={} per_full_chunk_ms={}",
                            active.scenario.name(), status, (long) totals[0],
                            String.format(Locale.ROOT, "%.0f", totals[1]),
                            String.format(Locale.ROOT, "%.3f", totals[1] / r.fullChunks));
                });
            } catch (RuntimeException e) {
                // Loading is not aborted because the profiler could not be
                // read; the measurement simply lacks its stage breakdown.
                LOGGER.warn("BENCH could not read the JFR recording", e);
            }
        }

        long held = usedHeap();
        // Heap delta divided by FULL chunks and by loaded chunks; the loaded divisor is clamped to
        // 1 to avoid dividing by zero.
        r.heapKbPerFull = (held - active.heapBefore) / 1024.0 / r.fullChunks;
        r.heapKbPerLoaded = (held - active.heapBefore) / 1024.0 / Math.max(1, r.loadedChunks);

        packets(server, active, r);

        for (ChunkPos p : active.points) {
            active.level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, p, RADIUS);
        }
        // Flushing the save writes chunks to region files, which `regions` reads next.
        active.level.save(null, true, false);
        Path folder = DimensionType.getStorageFolder(active.level.dimension(), server.getWorldPath(LevelResource.ROOT));
        regions(folder.resolve("region"), r);
        // A present Optional carries the reason the dimension could not be removed; only when
        // removal succeeds is the storage folder deleted as well.
        Optional<String> removal = PortalCommandHooks.manager().delete(server, active.level.dimension().identifier());
        if (removal.isPresent()) {
            LOGGER.warn("BENCH could not remove {}: {}", id, removal.get());
        } else {
            deleteQuietly(folder);
        }
        return r;
    }

    /**
     * Mutable state for one scenario between `start` and `finish`; `cursor` and `fullAt` are
     * advanced only by `allFull`.
     */
    private static final class Active {
        final Scenario scenario;
        final ServerLevel level;
        final List<ChunkPos> points;
        /**
         * Every chunk expected to reach FULL, listed square by square in row order; built once in
         * the constructor.
         */
        final List<ChunkPos> wanted = new ArrayList<>();
        final long heapBefore;
        final long t0;
        final boolean jfr;
        int cursor;
        long fullAt;

        Active(Scenario scenario, ServerLevel level, List<ChunkPos> points, long heapBefore, long t0, boolean jfr) {
            this.scenario = scenario;
            this.level = level;
            this.points = points;
            this.heapBefore = heapBefore;
            this.t0 = t0;
            this.jfr = jfr;
            // Each point contributes (2 × 12 + 1)² = 625 positions, dx and dz both running from
            // -12 to 12.
            for (ChunkPos p : points) {
                for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                    for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                        wanted.add(new ChunkPos(p.x() + dx, p.z() + dz));
                    }
                }
            }
        }

        /**
         * Scans `wanted` from `cursor` and stops at the first chunk not yet available; chunks
         * already passed are never rechecked, so repeated polling costs only the remaining tail.
         * Returns true once all are seen.
         */
        boolean allFull() {
            while (cursor < wanted.size()) {
                ChunkPos p = wanted.get(cursor);
                if (level.getChunkSource().getChunkNow(p.x(), p.z()) == null) {
                    return false;
                }
                // `fullAt` is stamped exactly once, when the cursor first reaches the end; later
                // calls skip the loop and leave it unchanged.
                if (++cursor == wanted.size()) {
                    fullAt = System.nanoTime();
                }
            }
            return true;
        }
    }

    private static final class Result {
        /**
         * Column order here must match the argument order in `csv`: 27 columns, with status_ms
         * last.
         */
        static final String HEADER = "scenario,full_chunks,loaded_chunks,wall_s,chunks_per_s,cpu_ms_per_chunk,heap_kb_per_full,heap_kb_per_loaded,stored_chunks,region_kb,region_kb_per_full,sector_kb,region_file_kb,packet_kb,packet_deflate_kb,packets_sampled,full_air_sections,full_uniform_sections,full_mixed_sections,full_section_kb,full_sky_arrays,full_block_arrays,redstone_in_band,redstone_below_band,full_sky_layers,full_block_layers,status_ms";

        final String scenario;
        int fullChunks;
        int loadedChunks;
        int packetsSampled;
        long storedChunks;
        double wallS;
        double chunksPerS;
        double cpuMsPerChunk;
        double heapKbPerFull;
        double heapKbPerLoaded;
        double regionKb;
        double regionKbPerFull;
        double sectorKb;
        double regionFileKb;
        double packetKb;
        double packetDeflateKb;
        /**
         * Fields from `air` down to `blockLayers` hold sums over sampled chunks until `packets`
         * scales them into per-sample averages.
         */
        double air;
        double uniform;
        double mixed;
        double sectionKb;
        double skyArrays;
        double blockArrays;
        double redstoneInBand;
        double redstoneBelow;
        double skyLayers;
        double blockLayers;
        final Map<String, Double> statusMs = new LinkedHashMap<>();

        Result(String scenario) {
            this.scenario = scenario;
        }

        String statuses() {
            StringBuilder b = new StringBuilder();
            // Joins statuses as name=ms pairs separated by semicolons, so the last CSV column
            // never adds extra commas.
            statusMs.forEach((k, v) -> b.append(b.isEmpty() ? "" : ";").append(k).append('=').append(String.format(Locale.ROOT, "%.3f", v)));
            return b.toString();
        }

        String csv() {
            // Locale.ROOT fixes the decimal point as '.', keeping numbers from clashing with the
            // comma separator.
            return String.format(Locale.ROOT,
                    "%s,%d,%d,%.2f,%.1f,%.3f,%.1f,%.1f,%d,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%d,"
                            + "%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.2f,%.2f,%.1f,%.1f,%s",
                    scenario,
                    fullChunks,
                    loadedChunks,
                    wallS,
                    chunksPerS,
                    cpuMsPerChunk,
                    heapKbPerFull,
                    heapKbPerLoaded,
                    storedChunks,
                    regionKb,
                    regionKbPerFull,
                    sectorKb,
                    regionFileKb,
                    packetKb,
                    packetDeflateKb,
                    packetsSampled,
                    air,
                    uniform,
                    mixed,
                    sectionKb,
                    skyArrays,
                    blockArrays,
                    redstoneInBand,
                    redstoneBelow,
                    skyLayers,
                    blockLayers,
                    statuses());
        }

        String pretty() {
            return String.format(Locale.ROOT,
                    "scenario=%s full=%d loaded=%d wall=%.1fs %.1f chunks/s cpu=%.2f ms/chunk "
                            + "heap=%.0f KB/full (%.0f KB/loaded) stored=%d region=%.1f KB/stored %.1f KB/full (sectors %.1f KB, files %.1f KB) "
                            + "packet=%.1f KB (deflated %.1f KB) FULL chunk: air=%.0f uniform=%.0f mixed=%.0f sections~%.0f KB "
                            + "sky arrays=%.1f block arrays=%.1f (layer objects sky %.1f block %.1f) "
                            + "redstone in band %.2f below %.2f [%s]",
                    scenario, fullChunks, loadedChunks, wallS, chunksPerS, cpuMsPerChunk,
                    heapKbPerFull, heapKbPerLoaded, storedChunks, regionKb, regionKbPerFull,
                    sectorKb, regionFileKb,
                    packetKb, packetDeflateKb,
                    air, uniform, mixed, sectionKb,
                    skyArrays, blockArrays, skyLayers, blockLayers,
                    redstoneInBand, redstoneBelow,
                    statuses());
        }
    }

    /**
     * Samples every second chunk in each square, 13 × 13 = 169 positions per point, and for each
     * builds the chunk-with-light packet, measures its encoded and deflated size, and runs the
     * section census.
     */
    private static void packets(MinecraftServer server, Active active, Result r) {
        int n = 0;
        double raw = 0;
        double deflated = 0;
        for (ChunkPos p : active.points) {
            for (int dx = -RADIUS; dx <= RADIUS; dx += 2) {
                for (int dz = -RADIUS; dz <= RADIUS; dz += 2) {
                    // Chunks not available at that moment are skipped and do not count toward `n`.
                    LevelChunk chunk = active.level.getChunkSource().getChunkNow(p.x() + dx, p.z() + dz);
                    if (chunk == null) {
                        continue;
                    }
                    ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                            chunk, active.level.getLightEngine(), null, null);
                    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                            Unpooled.buffer(256 * 1024), server.registryAccess());
                    ClientboundLevelChunkWithLightPacket.STREAM_CODEC.encode(buf, packet);
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    // Bytes are copied out first so the buffer can be released right after
                    // encoding.
                    buf.release();
                    raw += bytes.length;
                    deflated += deflate(bytes);
                    n++;
                    census(active.level, chunk, r);
                }
            }
        }
        r.packetKb = raw / 1024.0 / Math.max(1, n);
        r.packetDeflateKb = deflated / 1024.0 / Math.max(1, n);
        r.packetsSampled = n;
        // Turns census sums into averages per sampled chunk; `n` is clamped to 1 so an empty
        // sample leaves zeros instead of dividing by zero.
        double k = 1.0 / Math.max(1, n);
        r.air *= k;
        r.uniform *= k;
        r.mixed *= k;
        r.sectionKb *= k;
        r.skyArrays *= k;
        r.blockArrays *= k;
        r.redstoneBelow *= k;
        r.redstoneInBand *= k;
        r.skyLayers *= k;
        r.blockLayers *= k;
    }

    /**
     * Classifies every block section as all air, single-valued (zero bits per entry) or mixed,
     * adds its estimated size, counts deep redstone ore by height, then counts the non-homogeneous
     * and present light layers across the chunk's light sections.
     */
    private static void census(ServerLevel level, LevelChunk chunk, Result r) {
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection s = sections[i];
            if (s.hasOnlyAir()) {
                r.air++;
            } else if (s.getStates().bitsPerEntry() == 0) {
                r.uniform++;
            } else {
                r.mixed++;
            }
            r.sectionKb += estimateBytes(s) / 1024.0;
            // `maybeHas` is a cheap palette check; the exact count over the section runs only when
            // it passes.
            if (s.getStates().maybeHas(state -> state.is(Blocks.DEEPSLATE_REDSTONE_ORE))) {
                // Section base height: section Y times 16, so section -5 starts at y -80, which
                // lies below -64 and counts as below the band.
                int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
                int[] count = {0};
                s.getStates().count((BlockState state, int sectionCount) -> {
                    if (state.is(Blocks.DEEPSLATE_REDSTONE_ORE)) {
                        count[0] += sectionCount;
                    }
                });
                if (y0 < -64) {
                    r.redstoneBelow += count[0];
                } else {
                    r.redstoneInBand += count[0];
                }
            }
        }
        LevelLightEngine light = level.getLightEngine();
        for (int sy = light.getMinLightSection(); sy < light.getMaxLightSection(); sy++) {
            SectionPos pos = SectionPos.of(chunk.getPos(), sy);
            DataLayer sky = light.getLayerListener(LightLayer.SKY).getDataLayerData(pos);
            DataLayer block = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(pos);
            // A present layer that is not definitely homogeneous is counted as a real nibble
            // array; `skyLayers` and `blockLayers` count present layers regardless of content.
            if (sky != null && !sky.isDefinitelyHomogenous()) r.skyArrays++;
            if (block != null && !block.isDefinitelyHomogenous()) r.blockArrays++;
            if (sky != null) r.skyLayers++;
            if (block != null) r.blockLayers++;
        }
    }

    /**
     * Hand estimate of one section's heap footprint, not an exact
     * measurement. What matters is the container shape: 4096 blocks in
     * 64-bit words plus the palette.
     */
    static double estimateBytes(LevelChunkSection s) {
        // section header + block container + biome container (4^3 entries)
        return 32 + container(s.getStates().bitsPerEntry(), 4096, 4)
                + container(s.getBiomes().bitsPerEntry(), 64, 3);
    }

    /**
     * Rough bytes for one paletted container. Example: 4 bits over 4096 entries gives 16 entries
     * per long, storage 56 + 8 × 256 = 2104, a linear palette of 40 + 4 × 16 = 104, total 160 +
     * 2104 + 104 = 2368.
     */
    private static double container(int bits, int entries, int linearUpTo) {
        double fixed = 160; // fixed per-container overhead
        if (bits == 0) {
            // A single-valued container has no packed storage, only the fixed overhead plus one
            // value.
            return fixed + 32; // single value
        }
        // Integer division leaves unused bits per long: at 5 bits, 12 entries fit, so 4096 entries
        // need 342 longs (2792 bytes of storage).
        int perLong = 64 / bits;
        // Ceiling division: (entries + perLong - 1) / perLong longs of 8 bytes each, plus 56 for
        // the array object.
        double storage = 56 + 8.0 * ((entries + perLong - 1) / perLong);
        // Linear palette is an int[]; a hashmap palette costs about three
        // times that; wider entries need no palette.
        double palette = bits <= linearUpTo
                ? 40 + 4.0 * (1 << bits)
                : bits <= 8 ? 32 + 3 * (16 + 4.0 * (1 << bits)) : 0;
        // At 5 bits the block container costs 160 + 2792 + (32 + 3 × (16 + 128)) = 3416; above 8
        // bits the palette term is zero.
        return fixed + storage + palette;
    }

    private static void write(StringBuilder csv) {
        try {
            String label = System.getProperty("melnevex.bench.label", "");
            Path dir = Path.of("bench");
            Files.createDirectories(dir);
            // Written relative to the working directory as bench/generation.csv, or
            // bench/generation-<label>.csv when melnevex.bench.label is set; an existing file is
            // overwritten.
            Path file = dir.resolve("generation" + (label.isBlank() ? "" : "-" + label) + ".csv");
            Files.writeString(file, csv.toString());
            LOGGER.info("BENCH wrote {}", file.toAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("could not write the bench CSV", e);
        }
    }

    /** The most inland low land, the most open sea, and the highest dry land. */
    static List<ChunkPos> points(PlanetModel model, int size) {
        // Samples about 64 positions per axis: size 512 gives step 8 and chunk coordinates 16, 24,
        // … 488, i.e. 60 × 60 columns, each taken at the block centre of its chunk.
        int step = Math.max(1, size / 64);
        int margin = 16;
        ChunkPos land = null, sea = null, mountain = null;
        int landScore = -1, seaScore = -1;
        int top = Integer.MIN_VALUE;
        for (int cz = margin; cz < size - margin; cz += step) {
            for (int cx = margin; cx < size - margin; cx += step) {
                PlanetModel.Column c = model.column(cx * 16 + 8, cz * 16 + 8);
                // Altitude relative to y 63, so a column 88 blocks tall has alt 25, the highest
                // still eligible as land.
                int alt = c.height() - 63;
                if (c.biome().isSea()) {
                    int score = ring(model, cx, cz, col -> col.biome().isSea());
                    // Strict comparisons keep the first sample on a tie, so scan order (z outer, x
                    // inner) breaks ties.
                    if (score > seaScore) {
                        seaScore = score;
                        sea = new ChunkPos(cx, cz);
                    }
                } else if (!c.water()) {
                    if (alt > top) {
                        top = alt;
                        mountain = new ChunkPos(cx, cz);
                    }
                    if (alt <= 25) {
                        // Land neighbours need only be dry and within 40 above y 63, looser than
                        // the 25 limit on the centre itself.
                        int score = ring(model, cx, cz,
                                col -> !col.water() && col.height() - 63 <= 40);
                        if (score > landScore) {
                            landScore = score;
                            land = new ChunkPos(cx, cz);
                        }
                    }
                }
            }
        }
        // Fails the scenario if the sampled area lacks any of the three kinds of ground.
        if (land == null || sea == null || mountain == null) {
            throw new IllegalStateException("no land, sea or mountain to bench on");
        }
        return List.of(land, sea, mountain);
    }

    /**
     * Probes eight compass and diagonal offsets at 4, 8, … 48 chunks out and returns the last ring
     * where every probe passed: 0 if ring 1 fails, RADIUS if all twelve pass.
     */
    private static int ring(PlanetModel m, int cx, int cz, Predicate<PlanetModel.Column> ok) {
        // Counts how many rings outward still pass the test in all eight directions.
        for (int r = 1; r <= RADIUS; r++) {
            int d = r * 4;
            int[][] at = {{d, 0}, {-d, 0}, {0, d}, {0, -d}, {d, d}, {-d, d}, {d, -d}, {-d, -d}};
            for (int[] o : at) {
                if (!ok.test(m.column((cx + o[0]) * 16 + 8, (cz + o[1]) * 16 + 8))) {
                    return r - 1;
                }
            }
        }
        return RADIUS;
    }

    /** Reads the region headers: sector counts from the location table, payload lengths from each chunk's header. */
    private static void regions(Path dir, Result r) {
        // No region folder leaves all storage fields at zero.
        if (!Files.isDirectory(dir)) {
            return;
        }
        long chunks = 0;
        long payload = 0;
        long sectors = 0;
        long files = 0;
        try (var list = Files.list(dir)) {
            for (Path file : list.filter(p -> p.toString().endsWith(".mca"))
                    .sorted(Comparator.naturalOrder()).toList()) {
                files += Files.size(file);
                byte[] all = Files.readAllBytes(file);
                // Anvil region files start with a 4 KiB location table and a 4 KiB timestamp
                // table; anything shorter has no complete header.
                if (all.length < 8192) {
                    continue;
                }
                for (int i = 0; i < 1024; i++) {
                    // Big-endian 4-byte location entry: the top three bytes are the sector offset
                    // and the low byte the sector count, so 0x00000201 means offset 2, one sector,
                    // data at byte 8192.
                    int entry = ((all[i * 4] & 255) << 24) | ((all[i * 4 + 1] & 255) << 16)
                            | ((all[i * 4 + 2] & 255) << 8) | (all[i * 4 + 3] & 255);
                    if (entry == 0) {
                        continue;
                    }
                    int offset = entry >>> 8;
                    int count = entry & 255;
                    chunks++;
                    sectors += count;
                    long at = offset * 4096L;
                    // An entry pointing past the end of the file is still counted as a chunk with
                    // its sectors, but adds no payload length.
                    if (at + 4 > all.length) {
                        continue;
                    }
                    try (InputStream in = new ByteArrayInputStream(all, (int) at, 4);
                         DataInputStream data = new DataInputStream(in)) {
                        // The first four bytes at a chunk's sector are its big-endian length
                        // field, read here as the stored payload size.
                        payload += data.readInt();
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("BENCH could not read regions in {}", dir, e);
            return;
        }
        r.storedChunks = chunks;
        // Payload is reported both per stored chunk and per FULL chunk; stored chunks can include
        // border chunks that never reached FULL.
        r.regionKbPerFull = payload / 1024.0 / Math.max(1, r.fullChunks);
        r.regionKb = payload / 1024.0 / Math.max(1, chunks);
        // Sectors are 4 KiB each, so this is allocated disk space per stored chunk, rounded up to
        // whole sectors.
        r.sectorKb = sectors * 4.0 / Math.max(1, chunks);
        r.regionFileKb = files / 1024.0 / Math.max(1, chunks);
    }

    /**
     * Returns the zlib-compressed size of the packet bytes; closing the stream at the end of the
     * try block finishes the deflate stream before `size` is read.
     */
    private static int deflate(byte[] raw) {
        var bytes = new ByteArrayOutputStream(raw.length / 4 + 64);
        try (var out = new DeflaterOutputStream(bytes)) {
            out.write(raw);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.size();
    }

    private static void deleteQuietly(Path folder) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (var walk = Files.walk(folder)) {
            // Reverse path order puts children before their parents, so each directory is empty by
            // the time it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            LOGGER.warn("BENCH could not delete {}", folder, e);
        }
    }

    private static long usedHeap() {
        // Several collections with a short pause between them, so lingering
        // garbage is gone before the probe.
        for (int i = 0; i < 3; i++) {
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on; the remaining collections still run
                // without the pause.
                Thread.currentThread().interrupt();
            }
        }
        // Measured on the survivors, not total-in-use: collectionUsage is each
        // heap pool's usage right after the last collection.
        long used = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) {
                continue;
            }
            MemoryUsage after = pool.getCollectionUsage();
            // Pools that do not report post-collection usage return null and are left out of the
            // total.
            if (after != null) {
                used += after.getUsed();
            }
        }
        return used;
    }
}
