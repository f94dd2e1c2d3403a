/*
 * Registers two game tests under their own namespace, each built from a Case that holds the test
 * body, its tick limit and whether it uses the paced environment. Nothing is registered while
 * PlanetBench or Bench is on. Each test makes a throwaway planet and drives the shared Pregen
 * services, either through the real pregen command or by moving a registered look-ahead mover. It
 * then polls through succeedWhen until the work is finished, checks that no tickets are left, and
 * logs timing. Cleanup cancels the job and deletes the planet, and it is queued through
 * runBeforeTestEnd and also called at the end of each success check.
 */
package com.melnevex.portals.pregen;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

/**
 * These tests start {@code /melnevex pregen start} on planets built for them and watch
 * {@link ChunkForge} from the outside, and they check both halves of the one shared ticket:
 * a pregenerated chunk is generated, and the ticket that made it is taken back in the end.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PregenGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NAMESPACE = "melnevex_portals_pregen";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** Milliseconds of wall clock slept on each tick of the paced test. */
    static final int PACE_MS = 20;
    /** The look-ahead test: how many ticks the mover walks before stopping. */
    static final int MOVE_TICKS = 400;

    /**
     * Insertion order is kept, so both event handlers see the cases in the same order; the key
     * doubles as the path of the function id and of the test id.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // The tiny planet is unpaced and given a very large tick budget, since it only waits for
        // the run to finish; the seam test is paced, and its 400 moving ticks at 20 ms of sleep
        // each add about 8 s of wall clock before it can pass.
        CASES.put("pregen_tiny_planet", new Case(PregenGameTests::pregenTinyPlanet, 2_000_000, false));
        CASES.put("gen_ahead_across_the_seam", new Case(PregenGameTests::genAheadAcrossTheSeam, 6_000, true));
    }

    private PregenGameTests() {}

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // Both handlers test the same condition, so a test is never registered without its
        // function or the other way round.
        if (PlanetBench.enabled() || Bench.ON) return;
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach((name, test) ->
                helper.register(id(name), test.function())));
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return;
        // Both environments are empty; the paced case just gets its own one.
        Holder<TestEnvironmentDefinition<?>> plain = event.registerEnvironment(id("plain"),
                new TestEnvironmentDefinition.AllOf());
        Holder<TestEnvironmentDefinition<?>> paced = event.registerEnvironment(id("paced"),
                new TestEnvironmentDefinition.AllOf());

        // The function key is built from the same id(name) that registerFunctions used, so the two
        // registrations must keep that naming; test.maxTicks() bounds how long succeedWhen may
        // keep retrying.
        CASES.forEach((name, test) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(test.paced() ? paced : plain, EMPTY_STRUCTURE, test.maxTicks(),
                        0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    // --- a small planet, pregenerated flat out -----------------------------------------

    private static void pregenTinyPlanet(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel planet = makePlanet(helper, "pregen", PlanetSettings.square(20260927L, 4,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 40));
        Identifier dim = planet.dimension().identifier();
        ChunkForge forge = Pregen.forge();
        // Resetting the peak and saving generatedTotal first means the logged rate and peak cover
        // only this test's work, not earlier runs on the shared forge.
        forge.resetCostPeak();
        long generatedBefore = forge.generatedTotal();
        long start = System.nanoTime();

        // The real entry point: the command a player or a script actually runs.
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(),
                "melnevex pregen " + dim + " start confirm");
        // The job is looked up right after the command, so this relies on the command having
        // created it synchronously; if it is null, the assert throws before job.total() is
        // reached.
        PregenJob job = Pregen.pregenerator().job(server, dim);
        helper.assertTrue(job != null && job.state() == PregenJob.State.RUNNING,
                "the command did not start a run");
        helper.assertTrue(job.total() == 16L,
                "a 4 x 4 planet is 16 chunks, the run has " + job.total());

        helper.runBeforeTestEnd(() -> cleanup(helper, planet, dim));
        // succeedWhen reruns the lambda until no assert throws; the one-element array lets the
        // lambda set a flag so the bench line is logged once.
        boolean[] logged = {false};
        helper.succeedWhen(() -> {
            helper.assertTrue(job.state() == PregenJob.State.DONE,
                    "the run is " + job.state() + " at "
                            + String.format(Locale.ROOT, "%.0f", Pregen.pregenerator().progress(job)) + "%");
            helper.assertTrue(job.failed() == 0L, job.failed() + " chunks failed");
            // Every one of the 16 chunks must be counted once, either as generated or as already
            // present.
            helper.assertTrue(job.generated() + job.skipped() == 16L,
                    "generated " + job.generated() + " + already there " + job.skipped() + " is not 16");
            // The point of the whole feature: the force tickets were taken off the planet.
            helper.assertTrue(forge.ticketsOn(planet) == 0, "the forge still holds tickets on the planet");
            // Checks chunk columns 0 to 3 on both axes, which are the 16 chunks of the 4 x 4
            // planet.
            for (int x = 0; x < 4; x++) for (int z = 0; z < 4; z++) {
                long key = ChunkPos.pack(x, z);
                helper.assertTrue(forge.isGenerated(planet, key), "chunk " + x + ", " + z + " is not generated");
                helper.assertTrue(noTicket(planet, key, Pregen.PREGEN_TICKET.get()),
                        "a pregen ticket is left at " + x + ", " + z);
            }
            if (!logged[0]) {
                logged[0] = true;
                // Example: 16 chunks in 2.0 s logs 8.00 chunks/s; Math.max keeps the divisor at
                // 0.001 s or more, so a near-zero wall time cannot divide by zero.
                double wall = (System.nanoTime() - start) / 1e9;
                LOGGER.info("PREGEN BENCH pregen_tiny_planet: {} generated + {} already there in {} s"
                                + " ({} chunks/s); forge cost mean {} ms, peak {} ms; mean tick {} ms",
                        job.generated(), job.skipped(), f(wall),
                        f((forge.generatedTotal() - generatedBefore) / Math.max(0.001, wall)),
                        f(forge.tickCostMs()), f(forge.tickCostMaxMs()),
                        f(server.getAverageTickTimeNanos() / 1e6));
            }
            // Passing ends the test, so the planet is removed here too, besides the
            // runBeforeTestEnd hook.
            cleanup(helper, planet, dim);
        });
    }

    // --- look-ahead feeding a moving mover - and the strip wrapping the seam ----------

    private static void genAheadAcrossTheSeam(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // A 32 x 32 planet, so a 512-block tile.
        ServerLevel planet = makePlanet(helper, "genahead", PlanetSettings.square(20260928L, 32,
                PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 40));
        Identifier dim = planet.dimension().identifier();
        GenAhead.Service service = Pregen.ahead();
        ChunkForge forge = Pregen.forge();
        // The service is shared and global, so its previous switch is saved and restored in both
        // teardown paths.
        boolean wasOn = service.enabled();
        service.setEnabled(true);
        // For this test only: a fixed look-ahead shape.
        GenAhead.testShape(new LookAhead.Shape(8.0, 64, 1, 1));
        forge.resetCostPeak();
        service.resetCostPeak();
        // Counters are cumulative across tests, so the balance check later compares only what
        // changed after these snapshots.
        long addedBefore = forge.ticketsAdded();
        long removedBefore = forge.ticketsRemoved();

        // The mover walks east along the row half a tile away from the arrival point,
        // across the seam at the tile's east edge.
        int[] arrival = ((PlanetChunkGenerator) planet.getChunkSource().getGenerator()).model().arrival();
        int blocks = 512;
        // Example: arrival z 400 gives floorMod(656, 512) = 144, so z = 144.5 and cz = 9, half a
        // tile from the arrival row.
        double z = Math.floorMod(arrival[2] + blocks / 2, blocks) + 0.5;
        int cz = Math.floorDiv((int) z, 16);
        // Starts at 351.5, which is 160.5 blocks west of the east edge at 512.
        double[] x = {blocks - 160.5}; // about 10 chunks short of the seam

        ArmorStand mover = new ArmorStand(planet, x[0], 150.0, z);
        GenAhead.register(mover);

        int[] tick = {0};
        boolean[] sawLane = {false};
        boolean[] sawWrapped = {false};
        GenAhead.Lane[] lane = {null};
        helper.onEachTick(() -> {
            tick[0]++;
            try { Thread.sleep(PACE_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            if (tick[0] <= MOVE_TICKS) {
                // Moves 0.5 block a tick in thousandths of a block, wrapped into 0..512. Example:
                // after 321 ticks x is 512.0, which wraps to 0.0; after 400 ticks it is 39.5, past
                // the seam.
                x[0] = Math.floorMod((long) Math.floor((x[0] + 0.5) * 1000.0), blocks * 1000L) / 1000.0;
                mover.setPos(x[0], 150.0, z);
            }
            // Only the mover's own track counts, and only while it has a lane; the last lane seen
            // is kept for the final checks.
            for (GenAhead.Track track : service.tracks()) {
                if (!track.id.equals(mover.getUUID()) || track.lane == null) continue;
                sawLane[0] = true;
                lane[0] = track.lane;
                // stripSet may have no entry for this planet; the view then reports every key as
                // absent.
                LongOpenHashSetView strip = new LongOpenHashSetView(track.lane.stripSet.get(planet));
                // The strip reached west of the seam: it holds a column from the tile's
                // west edge. Either strip chunk in the mover's chunk-row is enough.
                if (strip.has(ChunkPos.pack(0, cz)) || strip.has(ChunkPos.pack(1, cz))) {
                    sawWrapped[0] = true;
                }
            }
        });

        helper.runBeforeTestEnd(() -> {
            GenAhead.unregister(mover);
            GenAhead.testShape(null);
            service.setEnabled(wasOn);
            cleanup(helper, planet, dim);
        });
        boolean[] logged = {false};
        helper.succeedWhen(() -> {
            // Success cannot come before the mover stops, so every later check describes the state
            // after movement.
            helper.assertTrue(tick[0] > MOVE_TICKS, "still moving");
            helper.assertTrue(sawLane[0], "the mover never got a lane");
            helper.assertTrue(sawWrapped[0],
                    "the strip never reached past the seam to the tile's west edge");
            helper.assertTrue(forge.ticketsAdded() > addedBefore, "no ticket was ever placed for the strip");

            // The lane is closed and every ticket is gone: no leak on the planet.
            boolean closed = service.tracks().stream()
                    .noneMatch(t -> t.id.equals(mover.getUUID()) && t.lane != null);
            helper.assertTrue(closed, "the lane is still open after the mover stopped");
            helper.assertTrue(forge.ticketsOn(planet) == 0, "the forge still holds tickets on the planet");
            // Added and removed tickets must match since the snapshots, so each ticket placed
            // during the test was also removed.
            helper.assertTrue(forge.ticketsAdded() - addedBefore == forge.ticketsRemoved() - removedBefore,
                    "tickets added and removed differ");
            // Every chunk we ever asked for has no of-ours ticket left.
            for (long key : lane[0].everAsked) {
                helper.assertTrue(noTicket(planet, key, Pregen.GEN_AHEAD_TICKET.get()),
                        "a look-ahead ticket is left at " + ChunkPos.unpack(key));
            }
            // The chunk just past the seam was generated - proof the strip crossed the edge.
            helper.assertTrue(forge.isGenerated(planet, ChunkPos.pack(0, cz)),
                    "the chunk past the seam was not generated");
            // A mover that no longer moves must report readiness of exactly 1.0.
            helper.assertTrue(GenAhead.readiness(planet, mover) == 1.0, "a stopped mover is ready");

            if (!logged[0]) {
                logged[0] = true;
                LOGGER.info("PREGEN BENCH gen_ahead_across_the_seam: {} chunks asked, {} tickets;"
                                + " look-ahead cost mean {} ms, peak {} ms per sampling tick;"
                                + " forge cost mean {} ms, peak {} ms; mean tick {} ms",
                        lane[0].everAsked.size(), forge.ticketsAdded() - addedBefore,
                        f(service.costMs()), f(service.costMaxMs()),
                        f(forge.tickCostMs()), f(forge.tickCostMaxMs()),
                        f(server.getAverageTickTimeNanos() / 1e6));
            }
            // Same teardown as the runBeforeTestEnd hook, run here because passing ends the test.
            GenAhead.unregister(mover);
            GenAhead.testShape(null);
            service.setEnabled(wasOn);
            cleanup(helper, planet, dim);
        });
    }

    /**
     * Wraps a possibly null set so that a missing strip reads as empty instead of throwing.
     */
    private record LongOpenHashSetView(LongOpenHashSet set) {
        boolean has(long key) { return set != null && set.contains(key); }
    }

    // --- helpers ----------------------------------------------------------------------

    private static boolean noTicket(ServerLevel level, long key, TicketType type) {
        // With no ticket storage there are no tickets to find, so the check passes; types are
        // compared by identity.
        TicketStorage storage = level.getDataStorage().get(TicketStorage.TYPE);
        if (storage == null) return true;
        for (Ticket ticket : storage.getTickets(key)) {
            if (ticket.getType() == type) return false;
        }
        return true;
    }

    /** Builds a planet with a fresh random id, so re-running a test does not collide with leftovers. */
    private static ServerLevel makePlanet(GameTestHelper helper, String name, PlanetSettings settings) {
        // tag() draws from 0x100000 to 0xFFFFFE, so the suffix is always six hex digits.
        Optional<ServerLevel> planet = PlanetWorlds.create(helper.getLevel().getServer(), name + "_" + tag(), settings);
        // An empty result fails the test; orElseThrow then yields the planet.
        if (planet.isEmpty()) helper.fail("the planet was not made");
        return planet.orElseThrow();
    }

    private static void cleanup(GameTestHelper helper, ServerLevel planet, Identifier dim) {
        MinecraftServer server = helper.getLevel().getServer();
        // The job is cancelled before the planet is deleted; a failed delete only logs a warning
        // and does not fail the test.
        Pregen.pregenerator().cancel(server, dim);
        Optional<String> problem = PortalCommandHooks.manager().delete(server, dim, true);
        if (problem.isPresent()) LOGGER.warn("PREGEN test planet {} was not removed: {}", dim, problem.get());
    }

    private static String tag() {
        return Integer.toHexString(ThreadLocalRandom.current().nextInt(0x100000, 0xFFFFFF));
    }

    private static String f(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in the bench log lines.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * One test: its body, the tick limit passed to TestData, and whether it uses the paced
     * environment.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks, boolean paced) {}
}
