/*
 * Game test benchmark that measures what idle planet dimensions cost the server. run hands a Run
 * to the per-tick callback. Each tick, Run grows the planet set to the current count, lets it
 * settle for SETTLE_TICKS, sums tick times over MEASURE_TICKS, and records one CSV row with the
 * weather rate and retained heap. Counts are ascending and planets are removed only at the end of
 * a pass, so each step only adds planets; after PASSES passes all rows go to one file. The weather
 * game rule is forced on only for each measuring window and restored afterwards.
 */
package com.melnevex.portals.gametest;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.logging.LogUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;

import org.slf4j.Logger;

/**
 * How much an idle {@link ServerLevel} costs once it exists.
 *
 * <p>For each count of planets, the bench creates that many idle planets, lets them settle,
 * then measures the server's tick time, the overworld's, each planet's, how fast the weather
 * advances and the retained heap. The counts are run over several passes and the rows are
 * written to a CSV file.
 */
public final class LevelBench {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used when melnevex.bench.only is empty; the first count is also the baseline for the
     * per-planet heap column.
     */
    private static final String DEFAULT_COUNTS = "0,4,16";

    /** Ticks to let new levels settle before measuring. */
    static final int SETTLE_TICKS = 320;

    /** Ticks measured after settling. */
    static final int MEASURE_TICKS = 400;

    /** Passes over the counts; rows are kept per pass. */
    static final int PASSES = 3;

    /**
     * Rain time set when measuring starts, far past the window, so that its drop over the
     * window is the rate the weather advances at.
     */
    private static final int WEATHER_START = 1_000_000;

    /**
     * Planet i gets seed SEED + i, and the list restarts at zero each pass, so every pass builds
     * the same planets.
     */
    private static final long SEED = 310333555784L;
    /**
     * Column order must match the join in record; weather_expected is always 1.
     */
    static final String HEADER =
            "pass,planets,levels,weather_levels,weather_rate,weather_expected,"
                    + "server_mspt,overworld_mspt,planet_mspt_median,planet_mspt_p90,planet_mspt_max,"
                    + "planet_mspt_sum,heap_mb,heap_mb_per_planet,planet_ids";

    private LevelBench() {
    }

    public static boolean enabled() {
        // The bench runs only when the configured bench name is "levels".
        return "levels".equals(Bench.NAME);
    }

    /** Planet counts to measure, from {@code melnevex.bench.only} or the defaults, sorted and distinct. */
    static int[] counts() {
        String only = Bench.property("melnevex.bench.only");
        // For example "16, 4,,0" becomes [0, 4, 16]: empty entries are skipped, and a non-numeric
        // one throws NumberFormatException. Ascending order matters because grow only ever adds
        // planets.
        return Stream.of((only.isEmpty() ? DEFAULT_COUNTS : only).split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .mapToInt(Integer::parseInt)
                .sorted()
                .distinct()
                .toArray();
    }

    public static void run(GameTestHelper helper) {
        // With the defaults a run takes about 3 passes × 3 counts × 720 ticks = 6480 ticks before
        // done turns true and the test succeeds.
        Run run = new Run(helper.getLevel().getServer(), counts());
        helper.onEachTick(() -> {
            if (!run.done) {
                run.tick();
            }
        });
        helper.succeedWhen(() -> helper.assertTrue(run.done, "the levels bench is still measuring"));
    }

    /** The measuring rig, advanced once a tick. */
    private static final class Run {

        final MinecraftServer server;
        final int[] counts;
        final List<ResourceKey<Level>> planets = new ArrayList<>();
        final List<String> rows = new ArrayList<>();
        /**
         * The weather rule as found at the start, restored after each measuring window.
         */
        final boolean weatherRule;

        /**
         * Counts from 1, so pass == PASSES marks the last pass.
         */
        int pass = 1;
        int step;
        /**
         * Ticks elapsed in the current step; 0 means its planets have not been grown yet.
         */
        int ticks;
        /**
         * Heap at the first count of the current pass, -1 until then; each pass overwrites it with
         * its own baseline.
         */
        long heapAtZero = -1;
        boolean done;
        /**
         * True from startMeasuring until record, so only ticks inside the window are sampled.
         */
        boolean measuring;

        /** Summed tick nanoseconds and number of ticks over the window, per level. */
        final Map<ResourceKey<Level>, long[]> sums = new HashMap<>();
        /**
         * Server and overworld tick time summed over the window, in nanoseconds.
         */
        long serverNanos;
        long overworldNanos;

        Run(MinecraftServer server, int[] counts) {
            this.server = server;
            this.counts = counts;
            this.weatherRule = server.getGameRules().get(GameRules.ADVANCE_WEATHER);
            LOGGER.info(
                    "BENCH levels machine cpus={} maxHeapMiB={} java={} counts={}",
                    Runtime.getRuntime().availableProcessors(),
                    Runtime.getRuntime().maxMemory() >> 20,
                    System.getProperty("java.version"),
                    Arrays.toString(counts));
        }

        /**
         * Tick 0 of a step grows the planets, and tick 320 starts measuring without sampling.
         * Ticks 321 to 720 each sample, giving exactly MEASURE_TICKS samples, and tick 720 records
         * the row and moves to the next count. Once every count is done, the planets are removed
         * and the next pass starts in the same tick; after the last pass the run finishes instead.
         */
        void tick() {
            if (step >= counts.length) {
                removePlanets();
                if (pass == PASSES) {
                    finish();
                    return;
                }
                pass++;
                step = 0;
                ticks = 0;
            }
            if (ticks == 0) {
                grow(counts[step]);
            }
            ticks++;
            if (ticks == SETTLE_TICKS) {
                startMeasuring();
            } else if (measuring) {
                sample();
            }
            if (ticks == SETTLE_TICKS + MEASURE_TICKS) {
                record(counts[step]);
                step++;
                ticks = 0;
            }
        }

        /**
         * Adds planets until the list reaches count; with counts 0, 4, 16 the steps add 0, 4 and
         * then 12. A planet that cannot be created throws out of the tick.
         */
        void grow(int count) {
            while (planets.size() < count) {
                PlanetSettings settings =
                        PlanetSettings.tall(
                                        SEED + planets.size(),
                                        512,
                                        PlanetSettings.Terrain.HILLS,
                                        PlanetSettings.Climate.PLANET,
                                        70)
                                .withStructures(false);
                java.util.Optional<ServerLevel> made =
                        PlanetWorlds.create(server, "bench_level", settings);
                ServerLevel level =
                        made.orElseThrow(() -> new IllegalStateException("could not make a bench planet"));
                planets.add(level.dimension());
            }
            LOGGER.info(
                    "BENCH levels pass {}: {} planets made; {} levels in all",
                    pass, planets.size(), levels().size());
        }

        void startMeasuring() {
            measuring = true;
            sums.clear();
            overworldNanos = 0;
            serverNanos = 0;
            // Weather is forced to advance and cleared, and both timers are set to WEATHER_START,
            // far beyond the 400-tick window, so neither runs out and switches the weather while
            // measuring.
            server.getGameRules().set(GameRules.ADVANCE_WEATHER, true, server);
            WeatherData weather = server.getWeatherData();
            weather.setClearWeatherTime(0);
            weather.setRaining(false);
            weather.setThundering(false);
            weather.setRainTime(WEATHER_START);
            weather.setThunderTime(WEATHER_START);
        }

        /**
         * Adds this tick's time for every level to that level's sum and count, and to the
         * overworld total, then adds the server's time. Levels with no recorded times are skipped.
         */
        void sample() {
            // the per-level tick times are a ring of 100 slots
            int slot = server.getTickCount() % 100;
            for (ServerLevel level : levels()) {
                long[] times = server.getTickTime(level.dimension());
                if (times == null) {
                    continue; // no tick times recorded for this level
                }
                long[] sum = sums.computeIfAbsent(level.dimension(), key -> new long[2]);
                sum[0] += times[slot];
                sum[1]++;
                if (level.dimension() == Level.OVERWORLD) {
                    overworldNanos += times[slot];
                }
            }
            long[] server = this.server.getTickTimesNanos();
            // The server's ring is read at the slot before the current tick count; floorMod keeps
            // the index inside the array even when the count is 0.
            serverNanos += server[Math.floorMod(this.server.getTickCount() - 1, server.length)];
        }

        /**
         * The weather rate is how far the rain timer fell per measured tick: a timer at 999,600
         * after 400 ticks gives 1.0, and one at 999,200 gives 2.0. Averages divide by
         * MEASURE_TICKS, which equals the number of samples taken.
         */
        void record(int count) {
            int measured = MEASURE_TICKS;
            WeatherData weather = server.getWeatherData();
            double rate = (WEATHER_START - weather.getRainTime()) / (double) measured;
            server.getGameRules().set(GameRules.ADVANCE_WEATHER, weatherRule, server);
            measuring = false;

            long weatherLevels = levels().stream().filter(Level::canHaveWeather).count();
            // Mean ms per tick for each planet. Planets never sampled give NaN and are dropped, so
            // the array can be shorter than the planet list; it is sorted for the median, p90 and
            // max columns.
            double[] planetMs =
                    planets.stream()
                            .mapToDouble(
                                    key -> {
                                        long[] sum = sums.get(key);
                                        return sum == null || sum[1] == 0
                                                ? Double.NaN
                                                : sum[0] / 1e6 / sum[1];
                                    })
                            .filter(value -> !Double.isNaN(value))
                            .sorted()
                            .toArray();
            long heap = usedHeap();
            // The first count of each pass sets the baseline, and per-planet heap is the growth
            // over it divided by the planets added: 900 MB at 0 and 1060 MB at 16 gives 10 MB per
            // planet. For the first count it is NaN.
            if (count == counts[0]) {
                heapAtZero = heap;
            }
            int added = count - counts[0];
            double heapPerPlanet = added > 0 ? (heap - heapAtZero) / (double) (1 << 20) / added : Double.NaN;

            double planetSum = Arrays.stream(planetMs).sum();
            // Planet ids are joined by spaces, so the last column holds no commas.
            String row =
                    String.join(
                            ",",
                            Integer.toString(pass),
                            Integer.toString(count),
                            Integer.toString(levels().size()),
                            Long.toString(weatherLevels),
                            Bench.num(rate, 3),
                            "1",
                            Bench.num(serverNanos / 1e6 / measured, 3),
                            Bench.num(overworldNanos / 1e6 / measured, 3),
                            Bench.num(Bench.median(planetMs), 4),
                            Bench.num(percentile(planetMs, 0.9), 4),
                            Bench.num(planetMs.length == 0 ? Double.NaN : planetMs[planetMs.length - 1], 4),
                            Bench.num(planetSum, 3),
                            Bench.num(heap / (double) (1 << 20), 1),
                            Bench.num(heapPerPlanet, 2),
                            String.join(" ", planets.stream().map(key -> key.identifier().getPath()).toList()));
            rows.add(row);

            LOGGER.info(
                    "BENCH levels pass={} planets={} levels={} weather: {} levels advance it, rate {} a tick (expected 1); server {} ms/tick, overworld {} ms; per idle planet median {} ms p90 {} ms (all planets {} ms); heap {} MB ({} MB per planet)",
                    pass, count, levels().size(), weatherLevels, Bench.num(rate, 3),
                    Bench.num(serverNanos / 1e6 / measured, 3),
                    Bench.num(overworldNanos / 1e6 / measured, 3),
                    Bench.num(Bench.median(planetMs), 4),
                    Bench.num(percentile(planetMs, 0.9), 4),
                    Bench.num(planetSum, 3),
                    Bench.num(heap / (double) (1 << 20), 1),
                    Bench.num(heapPerPlanet, 2));
        }

        void finish() {
            // Setting done stops the per-tick callback and lets the test's success condition pass;
            // the CSV goes under bench in the working directory.
            done = true;
            Path file =
                    Bench.writeCsv(
                            Path.of("bench").resolve(Bench.csvName("levels", Bench.label())),
                            HEADER,
                            rows);
            LOGGER.info("BENCH levels wrote {}", file.toAbsolutePath());
        }

        void removePlanets() {
            // Each planet is deleted through the portal manager, and a failure is only logged. The
            // list is cleared anyway, so the next pass grows from zero.
            for (ResourceKey<Level> key : planets) {
                Optional<String> problem =
                        PortalCommandHooks.manager().delete(server, key.identifier(), true);
                problem.ifPresent(
                        value -> LOGGER.warn("BENCH levels could not remove {}: {}", key.identifier(), value));
            }
            planets.clear();
        }

        List<ServerLevel> levels() {
            // A fresh list each call, since levels are created and deleted while the bench runs.
            List<ServerLevel> all = new ArrayList<>();
            server.getAllLevels().forEach(all::add);
            return all;
        }
    }

    /** Percentile of a sorted array, taking the value at the floored index. */
    private static double percentile(double[] sorted, double q) {
        if (sorted.length == 0) {
            return Double.NaN;
        }
        // Floored index: q = 0.9 over 5 values gives floor(3.6) = 3, the fourth value; an empty
        // array gives NaN.
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(q * (sorted.length - 1)))];
    }

    /**
     * Heap retained after collection: forces a few collections, then sums each heap pool's
     * use as of its last collection.
     */
    static long usedHeap() {
        // Runs from record, after the window closes, so its pauses of at least 300 ms of sleep
        // stay out of the measured ticks. An interrupt is re-flagged and the loop goes on; pools
        // with no collection usage are skipped.
        for (int i = 0; i < 3; i++) {
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long used = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) {
                continue;
            }
            MemoryUsage after = pool.getCollectionUsage();
            if (after != null) {
                used += after.getUsed();
            }
        }
        return used;
    }
}
