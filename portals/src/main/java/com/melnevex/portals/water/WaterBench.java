/*
 * Runs water-simulation benchmarks as a game test: run() hooks a Run onto the helper's tick, and
 * Run queues every selected scenario once per pass, each at its own origin. Each scenario then
 * follows a fixed order: chunks forced, pit walled and built, SETTLE quiet ticks, start(), then
 * MEASURE ticks of sampling and scenario ticks, then record, clear and unforce. Scenario
 * subclasses share the pit geometry, the mB bookkeeping in expected and settle tracking, and
 * override the layout, per-tick actions and metric. Run sets static watchers on WaterSimulation
 * for as long as it runs and reads the global WaterVolume.writes counter, so only one Run should
 * be active at a time.
 */
package com.melnevex.portals.water;

import com.melnevex.core.perf.Bench;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Game-test benchmark of the water simulation: each scenario is built in a sealed pit, left to
 * settle, then measured tick by tick. One CSV row per scenario and pass records the tick cost,
 * the number of volume writes, when the water came to rest, a scenario metric, and whether the
 * stored volume still matches what was added and removed.
 */
public final class WaterBench {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * phaseTick counts from 1 after the build tick; the scenario is opened when phaseTick reaches
     * SETTLE.
     */
    static final int SETTLE = 60;   // ticks before measurement
    /**
     * Sizes the per-tick sample arrays; measured index t runs 0..MEASURE-1, and record() fires
     * after the last one.
     */
    static final int MEASURE = 600; // 30 s of world time
    /**
     * Each pass places its scenarios on a different z row (z offset p * 256), so the two passes
     * never share a pit.
     */
    static final int PASSES = 2;
    private static final int FULL = 1000;

    /**
     * Used when melnevex.bench.only is blank; "sea" is not listed, so it only runs when named
     * explicitly.
     */
    private static final String ALL = "dam,rain,river,pour,utube";
    //@formatter:off
    static final String HEADER = String.join(",",
            "pass", "scenario", "ticks",
            "water_ms_mean", "water_ms_p95", "water_ms_max",
            "flow_ms_mean", "level_ms_mean", "level_ms_p95",
            "stepped_mean", "stepped_max", "awake_max",
            "writes", "settled_tick", "metric", "value", "volume_ok");
    //@formatter:on

    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private WaterBench() {}

    /** Whether the water bench is the one selected for this run. */
    public static boolean enabled() {
        // The literal is the receiver, so a null Bench.NAME yields false instead of throwing.
        return "water".equals(Bench.NAME);
    }

    /** Entry point: drives the scenarios each tick and succeeds once all are measured. */
    public static void run(GameTestHelper helper) {
        // Run.tick is called every game-test tick; the success check passes only once done is set
        // and no scenario reported a volume mismatch.
        final Run run = new Run(helper);
        helper.onEachTick(run::tick);
        helper.succeedWhen(() -> {
            helper.assertTrue(run.done, "the water bench is still measuring");
            helper.assertTrue(run.failures.isEmpty(), "water went missing: " + run.failures);
        });
    }

    /** One measurement sequence: quiet ticks first, then per tick sample -> observe -> tick. */
    private static final class Run {

        final GameTestHelper helper;
        final ServerLevel level;
        final List<Scenario> queue = new ArrayList<>();
        final List<String> rows = new ArrayList<>();
        final List<String> failures = new ArrayList<>();
        Scenario current;
        int pass;
        /**
         * Reset to 0 when a scenario is built.
         */
        int phaseTick; // 0..SETTLE settle, SETTLE+1..SETTLE+MEASURE measured
        /**
         * Number of filled entries in the sample arrays; mean and percentiles read only this
         * prefix.
         */
        int sampled;
        /**
         * Snapshot of WaterVolume.writes at the gate; the row reports the growth since then.
         */
        long writes;
        /**
         * The sample arrays are reused by every scenario and overwritten from index 0.
         */
        long[] water = new long[MEASURE];
        long[] flow = new long[MEASURE];
        long[] levelNanos = new long[MEASURE];
        int[] stepped = new int[MEASURE];
        int[] awake = new int[MEASURE];
        boolean done;

        Run(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
            // Harness-only: mB movement reports feed the drift assertion, then go quiet again.
            WaterSimulation.soakWatcher = (pos, mb) -> {
                // Only mB reported inside the current pit's interior lowers the expected total;
                // moves elsewhere, or while no scenario runs, are ignored.
                if (current != null && current.inside(pos)) current.expected -= mb;
            };
            // Displacement is booked exactly like soaking, through the same lambda.
            WaterSimulation.displaceWatcher = WaterSimulation.soakWatcher;
            String only = Bench.property("melnevex.bench.only");
            BlockPos base = helper.absolutePos(BlockPos.ZERO);
            // Passes form the outer loop, so every scenario of pass 1 runs before any of pass 2.
            for (int p = 1; p <= PASSES; p++) {
                int slot = 0;
                for (String name : Stream.of((only.isEmpty() ? ALL : only).split(","))
                        .map(String::trim).toList()) {
                    // Example: slot 0 in pass 1 sits at base + (2048, 2, 2304), slot 1 at x + 256;
                    // 256 blocks of spacing exceed the widest pit (128 plus rim). Names are
                    // trimmed, so "dam, rain" also works.
                    BlockPos origin = new BlockPos(base.getX() + 2048 + slot++ * 256,
                            base.getY() + 2, base.getZ() + 2048 + p * 256);
                    Scenario scenario = switch (name) {
                        case "dam" -> new Dam();
                        case "rain" -> new Rain();
                        case "river" -> new River();
                        case "pour" -> new Pour();
                        case "utube" -> new UTube();
                        case "sea" -> new Sea();
                        // An unknown name fails during construction, before any tick runs.
                        default -> throw new IllegalArgumentException(
                                "no water bench scenario " + name);
                    };
                    scenario.pass = p;
                    scenario.o = origin;
                    queue.add(scenario);
                }
            }
        }

        void tick() {
            if (done) return;
            // With no active scenario, the next one is set up on this tick, which is not counted
            // as a settle tick.
            if (current == null) {
                if (queue.isEmpty()) {
                    finish();
                    return;
                }
                current = queue.removeFirst();
                // Chunks are forced before any block is placed, so building and simulation happen
                // in loaded chunks.
                current.force(level, true);
                current.walls(level);
                current.build(level);
                phaseTick = 0;
                return;
            }
            // Trace: phaseTick 1..59 only settle; 60 opens the gate; 61 gives t = 0; 660 gives t =
            // 599 and ends the scenario.
            phaseTick++;
            if (phaseTick == SETTLE) {
                // Measurement starts at the gate: scenario effects first (open the dam), then
                // the scenario's tick 0, whose cost is sampled on the next tick.
                current.start(level);
                current.tick(level, 0);
                writes = WaterVolume.writes;
                sampled = 0;
                return;
            }
            if (phaseTick < SETTLE) return;

            // phaseTick 61 maps to t = 0, matching the sample of the tick that followed the gate.
            int t = phaseTick - SETTLE - 1;
            WaterSimulation.Stats s = WaterSimulation.stats(level);
            // The per-dimension tick-time ring is read at the current tick count modulo its
            // length; when no ring is returned, the level time is recorded as 0.
            long[] ring = level.getServer().getTickTime(level.dimension());
            water[t] = s.tickNanos();
            flow[t] = s.flowNanos();
            stepped[t] = s.stepped();
            awake[t] = s.awake();
            levelNanos[t] = ring == null
                    ? 0
                    : ring[level.getServer().getTickCount() % ring.length];
            sampled = t + 1;
            // observe sees t before scenario tick t + 1 runs, so settle and metric checks reflect
            // the state after tick t.
            current.observe(level, t, s.awake());
            // Scenario ticks therefore run for t = 0..MEASURE-1, with tick 0 issued at the gate.
            if (t + 1 < MEASURE) {
                current.tick(level, t + 1);
                return;
            }
            // Recording comes before clear(), so volume() and value() read the final water, and
            // unforcing comes after clear() so the removal happens in loaded chunks.
            record();
            current.clear(level);
            current.force(level, false);
            current = null;
        }

        void record() {
            Scenario s = current;
            long volume = s.volume(level);
            // Exact mB equality: any drift, even 1 mB, fails the test through the failures list.
            boolean ok = volume == s.expected;
            if (!ok) {
                failures.add(s.name + " pass " + s.pass + ": expected " + s.expected
                        + " mB, found " + volume);
            }
            // Sorted copies hold only the sampled prefix, while the unsorted arrays feed the
            // means.
            long[] sortedWater = Arrays.copyOf(water, sampled);
            long[] sortedLevel = Arrays.copyOf(levelNanos, sampled);
            Arrays.sort(sortedWater);
            Arrays.sort(sortedLevel);
            // Nanoseconds are divided by 1.0e6 to give milliseconds.
            double waterMean = mean(water) / 1.0e6;
            double flowMean = mean(flow) / 1.0e6;
            double levelMean = mean(levelNanos) / 1.0e6;
            double steppedMean = Arrays.stream(stepped, 0, sampled).average().orElse(0);
            int steppedMax = Arrays.stream(stepped, 0, sampled).max().orElse(0);
            int awakeMax = Arrays.stream(awake, 0, sampled).max().orElse(0);
            // Column order must match HEADER. record() only runs after the final sample, so
            // sampled equals MEASURE and the last sorted entry is the maximum.
            String row = String.join(",",
                    Integer.toString(s.pass), s.name, Integer.toString(sampled),
                    Bench.num(waterMean, 3),
                    Bench.num(Bench.percentile(sortedWater, sampled, 0.95) / 1.0e6, 3),
                    Bench.num(sortedWater[sampled - 1] / 1.0e6, 3),
                    Bench.num(flowMean, 3), Bench.num(levelMean, 3),
                    Bench.num(Bench.percentile(sortedLevel, sampled, 0.95) / 1.0e6, 3),
                    Bench.num(steppedMean, 0), Integer.toString(steppedMax),
                    Integer.toString(awakeMax),
                    Long.toString(WaterVolume.writes - writes),
                    Integer.toString(s.settledAt),
                    s.metric(), Bench.num(s.value(level), 2), Boolean.toString(ok));
            rows.add(row);
            LOGGER.info("BENCH water {}", row);
        }

        /**
         * Averages only the first sampled entries; with none sampled it returns 0 instead of
         * dividing by zero.
         */
        double mean(long[] values) {
            long sum = 0;
            for (int i = 0; i < sampled; i++) sum += values[i];
            return sampled == 0 ? 0 : (double) sum / sampled;
        }

        /**
         * The CSV goes under bench/ with a name built from the bench name and label.
         */
        void finish() {
            Path file = Bench.writeCsv(
                    Path.of("bench").resolve(Bench.csvName("water", Bench.label())),
                    HEADER, rows);
            LOGGER.info("BENCH water wrote {}", file.toAbsolutePath());
            // Unhooking the watchers stops later simulation reports from reaching this finished
            // run.
            WaterSimulation.soakWatcher = null;
            WaterSimulation.displaceWatcher = null;
            // Set last, so the success check in run() only passes after the CSV is written.
            done = true;
        }
    }

    /** A shallow sea over an uneven floor with islands, rained on for 100 ticks, then rest. */
    private static final class Sea extends Scenario {

        /**
         * The pit interior is 128 x 128.
         */
        static final int SIZE = 128;
        /**
         * Surface height: water fills each column from bed + 1 up to y = 9.
         */
        static final int LEVEL = 9;
        static final int RAIN = 100;
        /**
         * Drops per rain tick, each of 125 mB.
         */
        static final int DROPS = 200;
        /**
         * Holds the awake count from the last observe call, t = MEASURE - 1.
         */
        int awakeEnd;

        Sea() {
            super("sea");
        }

        @Override
        int sizeX() {
            return SIZE;
        }

        @Override
        int sizeZ() {
            return SIZE;
        }

        @Override
        int walls() {
            // height() defaults to walls(), so the glass lid sits at y = 13, four blocks above the
            // surface.
            return 12;
        }

        /** Round islands centred in the 16-block grid cells where (cx + 2 * cz) % 5 == 2. */
        boolean island(int x, int z) {
            // Example: x = 39, z = 7 gives cx = 2, cz = 0, (2 + 0) % 5 == 2, and offsets -0.5,
            // -0.5 with a squared distance of 0.5 < 9, so it is an island.
            int cx = x / 16;
            int cz = z / 16;
            double dx = (x % 16) - 7.5;
            double dz = (z % 16) - 7.5;
            return (cx + 2 * cz) % 5 == 2 && dx * dx + dz * dz < 9.0; // r = 3 disks
        }

        /** Sea floor height from summed sines, clamped below the surface; islands rise above it. */
        int bed(int x, int z) {
            // An island height of LEVEL + 2 = 11 exceeds LEVEL, so build() places no water in that
            // column.
            if (island(x, z)) return LEVEL + 2;
            double v = 4.5
                    + 2.5 * Math.sin(x * 0.11) * Math.cos(z * 0.07)
                    + 1.5 * Math.sin((x + z) * 0.23)
                    + Math.sin(x * 0.5) * Math.sin(z * 0.43);
            // The sum can range from -0.5 to 9.5; clamping to 1..8 keeps at least one stone and at
            // least one water block in every non-island column.
            return Math.clamp(Math.round(v), 1, LEVEL - 1);
        }

        @Override
        void build(ServerLevel level) {
            for (int x = 1; x <= SIZE; x++) {
                for (int z = 1; z <= SIZE; z++) {
                    int bed = bed(x, z);
                    for (int y = 1; y <= bed; y++) set(level, x, y, z, STONE);
                    for (int y = bed + 1; y <= LEVEL; y++) {
                        // Full cells are 8 eighths = 1000 mB; the top layer holds 5 eighths = 625
                        // mB.
                        water(level, x, y, z, y == LEVEL ? 5 : 8); // open surface
                    }
                }
            }
        }

        @Override
        void start(ServerLevel level) {}

        @Override
        void tick(ServerLevel level, int t) {
            // Rain falls on t = 0..99 only: 200 drops per tick at surface height, at positions
            // from the seeded random.
            if (t >= RAIN) return;
            for (int i = 0; i < DROPS; i++) {
                // Adds what deposit returns rather than the 125 requested, so expected follows the
                // amount actually added.
                expected += WaterSimulation.deposit(level, at(1 + random.nextInt(SIZE), LEVEL,
                        1 + random.nextInt(SIZE)), 125);
            }
        }

        @Override
        void observe(ServerLevel level, int t, int awake) {
            super.observe(level, t, awake);
            awakeEnd = awake;
        }

        @Override
        int restFrom() {
            // Settling is tracked only after the rain stops.
            return RAIN;
        }

        @Override
        String metric() {
            return "awake_cells_at_end";
        }

        @Override
        double value(ServerLevel level) {
            return awakeEnd;
        }
    }

    /**
     * Pit coordinates are relative to o: the interior is x 1..sizeX, z 1..sizeZ, y 1..height; x or
     * z equal to 0 or size + 1 is the rim, y 0 is the floor and height + 1 is the lid.
     */
    private abstract static class Scenario {

        final String name;
        /**
         * Fixed seed: each instance, including the copy in the second pass, draws the same
         * position sequence.
         */
        final Random random = new Random(0x57A7E2L);
        int pass;
        /**
         * -1 means the water never reached a final stretch of zero awake cells.
         */
        int settledAt = -1;
        BlockPos o; // world position of the pit corner at floor level
        /**
         * Running mB total: raised by water(), deposit and pour results, and lowered by drains and
         * watcher reports; at record time it must equal volume().
         */
        long expected;

        Scenario(String name) {
            this.name = name;
        }

        abstract int sizeX();

        abstract int sizeZ();

        int walls() {
            return 8;
        }

        /**
         * Pour overrides this above walls(), leaving air between the rim top and the lid.
         */
        int height() {
            return walls();
        }

        abstract void build(ServerLevel level);

        abstract void start(ServerLevel level);

        void tick(ServerLevel level, int t) {}

        /** First tick from which settling is tracked. */
        int restFrom() {
            return 0;
        }

        String metric() {
            return "";
        }

        double value(ServerLevel level) {
            return Double.NaN;
        }

        /** Tracks the first tick of the final run of ticks with awake() == 0. */
        void observe(ServerLevel level, int t, int awake) {
            if (t < restFrom()) return;
            if (awake == 0) {
                if (settledAt < 0) settledAt = t;
            } else {
                settledAt = -1;
            }
        }

        BlockPos at(int x, int y, int z) {
            return o.offset(x, y, z);
        }

        boolean inside(BlockPos p) {
            int x = p.getX() - o.getX();
            int y = p.getY() - o.getY();
            int z = p.getZ() - o.getZ();
            // The rim, floor and lid are outside, so water reported there does not change
            // expected.
            return x >= 1 && x <= sizeX() && z >= 1 && z <= sizeZ()
                    && y >= 1 && y <= height();
        }

        void set(ServerLevel level, int x, int y, int z, BlockState state) {
            // UPDATE_CLIENTS sends the change to clients without neighbour updates; the gate
            // openings use UPDATE_ALL instead.
            level.setBlock(at(x, y, z), state, Block.UPDATE_CLIENTS);
        }

        void water(ServerLevel level, int x, int y, int z, int eighths) {
            set(level, x, y, z, WaterVolume.water(eighths, false));
            // Each eighth is 125 mB, so a full block books 1000.
            expected += eighths * 125L;
        }

        int stored(ServerLevel level, int x, int y, int z) {
            return WaterSimulation.stored(level, at(x, y, z));
        }

        void force(ServerLevel level, boolean forced) {
            // Shifting block coordinates by 4 gives chunk indices. Example: o.x = 4096 and sizeX
            // 64 span chunks 255..260, covering the rim at x = sizeX + 1.
            for (int cx = (o.getX() - 1) >> 4; cx <= (o.getX() + sizeX() + 2) >> 4; cx++) {
                for (int cz = (o.getZ() - 1) >> 4; cz <= (o.getZ() + sizeZ() + 2) >> 4; cz++) {
                    level.setChunkForced(cx, cz, forced);
                }
            }
        }

        /** A stone pit with a glass lid. */
        void walls(ServerLevel level) {
            // Also resets the interior to air and places the floor at y = 0, so leftovers at this
            // spot are overwritten before build.
            for (int x = 0; x <= sizeX() + 1; x++) {
                for (int z = 0; z <= sizeZ() + 1; z++) {
                    set(level, x, 0, z, STONE);
                    // The rim is stone only up to walls(); any space between that and the lid
                    // stays air.
                    boolean rim = x == 0 || z == 0 || x == sizeX() + 1 || z == sizeZ() + 1;
                    for (int y = 1; y <= height(); y++) {
                        set(level, x, y, z, rim && y <= walls() ? STONE : AIR);
                    }
                    set(level, x, height() + 1, z, Blocks.GLASS.defaultBlockState());
                }
            }
        }

        /**
         * Sums only the interior, the same region inside() uses for watcher reports.
         */
        long volume(ServerLevel level) {
            long sum = 0;
            for (int x = 1; x <= sizeX(); x++) {
                for (int z = 1; z <= sizeZ(); z++) {
                    for (int y = 1; y <= height(); y++) {
                        sum += stored(level, x, y, z);
                    }
                }
            }
            return sum;
        }

        /**
         * Only water blocks are removed; stone placed by build() stays.
         */
        void clear(ServerLevel level) {
            for (int x = 1; x <= sizeX(); x++) {
                for (int z = 1; z <= sizeZ(); z++) {
                    for (int y = 1; y <= height(); y++) {
                        if (level.getBlockState(at(x, y, z)).is(Blocks.WATER)) {
                            set(level, x, y, z, AIR);
                        }
                    }
                }
            }
        }
    }

    /** A full 16x6x32 basin behind a stone wall at x = 17; removing it is the breach. */
    private static final class Dam extends Scenario {

        /**
         * -1 until the far-end cell (64, 1, 16) holds more than 62 mB.
         */
        int front = -1;

        Dam() {
            super("dam");
        }

        @Override
        int sizeX() {
            return 64;
        }

        @Override
        int sizeZ() {
            return 32;
        }

        @Override
        void build(ServerLevel level) {
            // 16 x 32 x 6 full blocks hold 3,072,000 mB.
            for (int x = 1; x <= 16; x++) {
                for (int z = 1; z <= 32; z++) {
                    for (int y = 1; y <= 6; y++) water(level, x, y, z, 8);
                }
            }
            for (int z = 1; z <= 32; z++) {
                // The dam stands up to walls() = 8, above the 6-block water column.
                for (int y = 1; y <= walls(); y++) set(level, 17, y, z, STONE);
            }
        }

        @Override
        void start(ServerLevel level) {
            for (int z = 1; z <= 32; z++) {
                // UPDATE_ALL notifies neighbours, so removing the wall can wake the water behind
                // it.
                for (int y = 1; y <= walls(); y++) level.setBlock(at(17, y, z), AIR, Block.UPDATE_ALL);
            }
        }

        @Override
        void observe(ServerLevel level, int t, int awake) {
            super.observe(level, t, awake);
            // Set once, at the first observed t that passes the threshold.
            if (front < 0 && stored(level, 64, 1, 16) > 62) front = t;
        }

        @Override
        String metric() {
            return "front_tick";
        }

        @Override
        double value(ServerLevel level) {
            return front;
        }
    }

    /** Rain on an open lake for 400 ticks, then rest: the ripples must die. */
    private static final class Rain extends Scenario {

        /**
         * Drops fall on t = 0..399; settling is measured from t = 400.
         */
        static final int RAIN = 400;

        Rain() {
            super("rain");
        }

        @Override
        int sizeX() {
            return 64;
        }

        @Override
        int sizeZ() {
            return 64;
        }

        @Override
        int walls() {
            return 5;
        }

        @Override
        void build(ServerLevel level) {
            // Layers of 8, 8 and 4 eighths give 2500 mB per column, 10,240,000 mB in total.
            for (int x = 1; x <= 64; x++) {
                for (int z = 1; z <= 64; z++) {
                    water(level, x, 1, z, 8);
                    water(level, x, 2, z, 8);
                    water(level, x, 3, z, 4);
                }
            }
        }

        @Override
        void start(ServerLevel level) {}

        @Override
        void tick(ServerLevel level, int t) {
            if (t >= RAIN) return;
            for (int i = 0; i < 32; i++) {
                // 32 drops of 125 mB per tick land on the y = 3 layer, which starts half full.
                expected += WaterSimulation.deposit(level, at(1 + random.nextInt(64), 3,
                        1 + random.nextInt(64)), 125);
            }
        }

        @Override
        int restFrom() {
            return RAIN;
        }

        @Override
        String metric() {
            return "rest_after_rain";
        }

        @Override
        double value(ServerLevel level) {
            // Example: settling at t = 420 gives 20; it gives -1 if the lake never came to rest.
            return settledAt < 0 ? -1 : settledAt - RAIN;
        }
    }

    /** A stepped channel fed at one end and drained at the other: a constant outflow. */
    private static final class River extends Scenario {

        /**
         * out sums every drained mB; lateOut sums only what was drained from t = 400 on.
         */
        long out, lateOut;
        /**
         * First tick on which the drain took any water, or -1.
         */
        int arrived = -1;

        River() {
            super("river");
        }

        @Override
        int sizeX() {
            return 128;
        }

        @Override
        int sizeZ() {
            return 4;
        }

        @Override
        int walls() {
            return 12;
        }

        int bed(int x) {
            // Example: x = 1..16 gives 7, x = 17..32 gives 6, and x = 113..128 gives 0, which
            // leaves the last segment without stone.
            return 7 - (x - 1) / 16; // sills every 16 cells, 1 in 16 overall
        }

        @Override
        void build(ServerLevel level) {
            for (int x = 1; x <= 128; x++) {
                for (int z = 1; z <= 4; z++) {
                    for (int y = 1; y <= bed(x); y++) set(level, x, y, z, STONE);
                }
            }
        }

        @Override
        void start(ServerLevel level) {}

        @Override
        void tick(ServerLevel level, int t) {
            for (int z = 1; z <= 4; z++) {
                // Each tick feeds up to 4 x 125 = 500 mB just above the highest bed at x = 1.
                expected += WaterSimulation.deposit(level, at(1, bed(1) + 1, z), 125);
            }
            for (int z = 1; z <= 4; z++) {
                for (int y = 1; y <= height(); y++) {
                    // The whole x = 128 column is drained, up to 1000 mB per cell, and what was
                    // taken leaves the expected total.
                    int taken = WaterSimulation.drain(level, at(128, y, z), 1000);
                    expected -= taken;
                    out += taken;
                    if (t >= 400) lateOut += taken;
                    if (taken > 0 && arrived < 0) arrived = t;
                }
            }
        }

        @Override
        int restFrom() {
            // MEASURE is beyond the last t, so settling is never tracked and settledAt stays -1.
            return MEASURE;
        }

        @Override
        String metric() {
            return "outflow_mb_per_tick_last200";
        }

        @Override
        double value(ServerLevel level) {
            // lateOut covers t = 400..599, which is 200 ticks.
            return lateOut / 200.0;
        }
    }

    /** Pours from high up onto an enclosed floor; the metric is how even the floor ends up. */
    private static final class Pour extends Scenario {

        static final int POURING = 100;

        Pour() {
            super("pour");
        }

        @Override
        int sizeX() {
            return 32;
        }

        @Override
        int sizeZ() {
            return 32;
        }

        @Override
        int walls() {
            return 4;
        }

        @Override
        int height() {
            // The lid sits at y = 19; walls() of 4 leaves air above the rim.
            return 18;
        }

        @Override
        void build(ServerLevel level) {
            // Empty at build: the measured phase covers the pouring too.
        }

        @Override
        void start(ServerLevel level) {}

        @Override
        void tick(ServerLevel level, int t) {
            // Pours run for t = 0..99: three 1000 mB pours per tick from y = 16, each booked by
            // its return value.
            if (t >= POURING) return;
            for (int i = 0; i < 3; i++) {
                expected += WaterSimulation.pour(level, at(1 + random.nextInt(32), 16,
                        1 + random.nextInt(32)), 1000, true);
            }
        }

        @Override
        int restFrom() {
            return POURING;
        }

        @Override
        String metric() {
            return "floor_spread_mb";
        }

        @Override
        double value(ServerLevel level) {
            // Starting at Integer.MAX_VALUE ensures the first cell sets min; all 1024 cells of
            // layer y = 1 are compared.
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (int x = 1; x <= 32; x++) {
                for (int z = 1; z <= 32; z++) {
                    int mb = stored(level, x, 1, z);
                    min = Math.min(min, mb);
                    max = Math.max(max, mb);
                }
            }
            return max - min;
        }
    }

    /** A full basin joined to an empty well by a one-block tunnel, opened at start. */
    private static final class UTube extends Scenario {

        UTube() {
            super("utube");
        }

        @Override
        int sizeX() {
            return 22;
        }

        @Override
        int sizeZ() {
            return 16;
        }

        @Override
        int walls() {
            // The rim rises to y = 11 and the lid sits at y = 12.
            return 11;
        }

        @Override
        void build(ServerLevel level) {
            for (int x = 1; x <= 16; x++) {
                for (int z = 1; z <= 16; z++) {
                    // A 16 x 16 x 8 block of full water: 2,048,000 mB.
                    for (int y = 1; y <= 8; y++) water(level, x, y, z, 8); // large basin
                }
            }
            for (int x = 17; x <= 22; x++) { // the tube into the small well
                for (int z = 1; z <= 16; z++) {
                    for (int y = 1; y <= walls(); y++) {
                        // The well is a 2 x 2 shaft at x 19..20, z 8..9; the tunnel is the single
                        // cell (18, 1, 8) next to it.
                        boolean well = x >= 19 && x <= 20 && z >= 8 && z <= 9;
                        boolean tunnel = x == 18 && z == 8 && y == 1;
                        // The well and the tunnel start empty; the stone at x = 17 keeps them
                        // apart from the basin until start.
                        set(level, x, y, z, (well || tunnel) ? AIR : STONE);
                    }
                }
            }
        }

        @Override
        void start(ServerLevel level) {
            // Removing (17, 1, 8) joins the basin to the tunnel.
            level.setBlock(at(17, 1, 8), AIR, Block.UPDATE_ALL);
        }

        @Override
        String metric() {
            return "well_level_below_lake_mb";
        }

        @Override
        double value(ServerLevel level) {
            long lake = surface(level, 1, 16, 1, 16);
            long well = surface(level, 19, 20, 8, 9);
            // Both sides are mean mB per column, so equal levels give 0; the basin starts at 8000
            // per column against an empty well.
            return lake - well; // connected vessels end level: ~0
        }

        long surface(ServerLevel level, int x0, int x1, int z0, int z1) {
            long sum = 0;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    for (int y = 1; y <= height(); y++) sum += stored(level, x, y, z);
                }
            }
            // Integer division over 256 lake columns or 4 well columns truncates the mean.
            return sum / ((long) (x1 - x0 + 1) * (z1 - z0 + 1));
        }
    }
}
