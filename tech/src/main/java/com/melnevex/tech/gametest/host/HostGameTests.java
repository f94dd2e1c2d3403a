/*
 * Registers five NeoForge game tests. Together they check that a Terminal's computer keeps
 * running, networking and answering calls while the chunk holding its block is unloaded, and that
 * the block shows that same computer again once reloaded. Each case is stored in CASES, and its
 * name becomes both a test-function registry entry and a test instance in the environment
 * registered here. Each test builds its Terminals on its own row of chunks far from the
 * framework's structure, forces those chunks or holds them with tickets, and drives a step
 * sequence. Every waiting step goes through Limits, so it gives up on real time or a tick budget
 * rather than on the framework's tick limit. The static helpers place Terminals and cables, load
 * and unload chunks on demand, and render kernel, energy and card state as strings so two runs can
 * be compared.
 */
package com.melnevex.tech.gametest.host;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.DataCableBlock;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.host.Hosted;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.electricity.BatteryBankBlock;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for Terminals that keep running while their chunks are unloaded.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class HostGameTests {
    /**
     * Namespace for the test functions, the tests and their environment, separate from the mod id
     * the event subscriber uses.
     */
    private static final String NAMESPACE = "melnevex_tech_host";
    /**
     * Environment id; registerTests gives it an AllOf definition constructed with no members.
     */
    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * The vanilla empty structure: the tests build nothing inside it and place every block at
     * far() positions instead.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** Far from anything the framework placed: chunk (1500, 1500). */
    private static final int FAR = 24000;
    /**
     * Height of every block the tests place; cable() and rebuild() keep to the y of their start
     * position, so one height holds along a whole row.
     */
    private static final int Y = 100;
    /** How many chunks apart a test's two ends stand. */
    static final int APART = 16;

    /** Ticks the headless twin runs unloaded. */
    static final int HEADLESS_TICKS = 200;
    /** Real time a waiting step may take before the test fails. */
    static final long WALL_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(180);
    /** The framework's tick limit; {@link Limits} is what bounds a run. */
    static final int MAX_TICKS = 100_000_000;
    /** Ticks an answer may take. */
    static final int ANSWER_TICKS = 200;

    /**
     * A test body paired with the tick limit handed to the framework in its TestData.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {
    }

    /**
     * Maps test name to case; the LinkedHashMap keeps the order of the static block, so functions
     * and tests are registered in that order.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    /** Counts into /count.txt four times a second. */
    static final String COUNTER = """
        let n = 0
        while true {
          n += 1
          fs.write("/count.txt", str(n))
          sleep(0.25)
        }
        """;

    /** Asks for the first battery bank the Terminal can call and writes what happened. */
    static final String ASK_BATTERY = """
        let d = dev.find("battery_bank")
        if d == null { fs.write("/answer.txt", "not listed") } else {
          try {
            dev.call(d, "status")
            fs.write("/answer.txt", "answered")
          } catch e {
            fs.write("/answer.txt", str(e))
          }
        }
        """;

    /** Chunks of the row taken out of sight one at a time, in this order. */
    static final int[] OUT_OF_SIGHT = {8, 12, 4, 1, 15, 16, 2};

    static {
        // Every case gets MAX_TICKS, which keeps the framework's own limit out of reach and leaves
        // Limits to decide when a run gives up.
        CASES.put("headless_twin_matches_loaded", new Case(HostGameTests::headlessTwinMatchesLoaded, MAX_TICKS));
        CASES.put("restart_resumes_program", new Case(HostGameTests::restartResumesProgram, MAX_TICKS));
        CASES.put("frame_crosses_loaded_and_unloaded", new Case(HostGameTests::frameCrossesLoadedAndUnloaded, MAX_TICKS));
        CASES.put("offline_is_the_same_for_every_caller", new Case(HostGameTests::offlineIsTheSameForEveryCaller, MAX_TICKS));
        CASES.put("partial_unload_keeps_links", new Case(HostGameTests::partialUnloadKeepsLinks, MAX_TICKS));
    }

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private HostGameTests() {
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Runs when test functions are registered. Each case goes in under functionId(name), the
        // same id registerTests turns into the ResourceKey, so the two handlers must agree on
        // names.
        event.register(Registries.TEST_FUNCTION, helper ->
            CASES.forEach((name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // Registered once per event and shared by every test registered below.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        // Each test's TestData uses the empty structure, the case's tick limit, zero setup ticks,
        // required set to true and no rotation. The function key resolves to the entry
        // registerFunctions added under the same name.
        CASES.forEach((name, test) -> event.registerTest(functionId(name),
            new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE))));
    }

    /**
     * Puts a case name into NAMESPACE, e.g. "restart_resumes_program" becomes
     * melnevex_tech_host:restart_resumes_program.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /**
     * Gives up a waiting step after too much real time, measured from when
     * this object was created, or too many ticks.
     */
    static final class Limits {
        private final GameTestHelper helper;
        /**
         * Captured once at construction, so all waiting steps of one test share a single real-time
         * budget of WALL_LIMIT_NANOS instead of each step getting its own.
         */
        private final long started = System.nanoTime();

        Limits(GameTestHelper helper) {
            this.helper = helper;
        }

        /** Keep ticking until {@code done} holds, but not past the real-time limit. */
        void until(boolean done, Supplier<String> what) {
            if (done) {
                return;
            }
            // Not done yet. Past the wall budget the test fails outright; otherwise the plain
            // assertion exception thrown below makes thenWaitUntil retry this step on the next
            // tick.
            long ran = System.nanoTime() - started;
            if (ran > WALL_LIMIT_NANOS) {
                // Integer division reports whole seconds, e.g. 181.7 billion nanoseconds shows as
                // 181 s.
                failNow(what.get() + " after " + ran / 1_000_000_000L + " s of real time");
            }
            throw helper.assertionException(Component.literal(what.get()));
        }

        /** Keep ticking until {@code done} holds, but never that many ticks past {@code since}. */
        void until(boolean done, long since, int ticks, Supplier<String> what) {
            if (done) {
                return;
            }
            // since is a helper.getTick() value captured when the awaited action began, so passed
            // counts test ticks, not kernel ticks. E.g. with since 500 and ticks 200, tick 701
            // gives passed 201 and the test fails.
            long passed = helper.getTick() - since;
            if (passed > ticks) {
                failNow(what.get() + " " + passed + " ticks after it began (the limit is " + ticks + ")");
            }
            // Within the tick budget the real-time check still applies, and if that passes too the
            // step is retried.
            until(false, what);
        }

        private void failNow(String message) {
            // Marking the test failed ends it at once; the exception alone would only make a
            // waiting step try again on the next tick.
            helper.testInfo.fail(Component.literal(message));
            throw helper.assertionException(Component.literal(message));
        }
    }

    /** The origin of a chunk along a test's own row. */
    static BlockPos far(int test, int chunk) {
        // x moves 16 blocks per chunk and z moves 2 * APART * 16 = 512 blocks per test, so rows
        // sit 32 chunks apart. E.g. far(2, 16) is (24256, 100, 25024), which is chunk (1516,
        // 1564).
        return new BlockPos(FAR + chunk * 16, Y, FAR + test * 2 * APART * 16);
    }

    /** Force or release every chunk from {@code from} to {@code to} along a test's row. */
    static void forceRow(ServerLevel level, int test, int from, int to, boolean on) {
        // Inclusive at both ends, so 0 to APART covers 17 chunks.
        for (int c = from; c <= to; c++) {
            force(level, far(test, c), on);
        }
    }

    /** Process chunk unloads now. */
    static void unloadNow(ServerLevel level) {
        // A time check that always answers true lets the chunk source work through its pending
        // unloads within this call; false as the second argument leaves chunk ticking out.
        level.getChunkSource().tick(() -> true, false);
    }

    /** The chunk's debug data and the maximum chunk level, for failure messages. */
    static String why(ServerLevel level, BlockPos pos) {
        // Block coordinates become chunk coordinates by shifting right four bits. Newlines in the
        // debug data are flattened so the failure message stays on one line.
        return "max level " + ChunkLevel.MAX_LEVEL
            + ", chunk level " + level.getChunkSource()
            .getChunkDebugData(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4))
            .replace("\n", " ");
    }

    /**
     * Forces or releases the chunk holding pos. Releasing only drops the force; the chunk leaves
     * memory when unloads are processed, e.g. through unloadNow.
     */
    static void force(ServerLevel level, BlockPos pos, boolean on) {
        // Shifting right by four gives the chunk, e.g. block x 24256 lies in chunk 1516.
        level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, on);
        // A forced chunk is loaded right away.
        if (on) {
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    /**
     * Hold a chunk with a radius-0 player-loading ticket, or drop that ticket
     * and any unknown one on it.
     */
    static void hold(ServerLevel level, int test, int chunk, boolean on) {
        BlockPos pos = far(test, chunk);
        ChunkPos at = new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
        if (on) {
            // Radius 0 covers just this one chunk, so dropping the ticket later leaves the
            // neighbouring chunks of the row untouched.
            level.getChunkSource().addTicketWithRadius(TicketType.PLAYER_LOADING, at, 0);
            // Load it now rather than when the chunk source next ticks.
            level.getChunk(at.x(), at.z());
        } else {
            // Removing the UNKNOWN ticket too, at radius 0 like the player ticket, covers a ticket
            // the direct getChunk load may have left. A ticket left behind would keep the chunk in
            // sight.
            level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, at, 0);
            level.getChunkSource().removeTicketWithRadius(TicketType.UNKNOWN, at, 0);
        }
    }

    /** Apply the ticket map to chunk levels now, without unloading anything. */
    static void applyTickets(ServerLevel level) {
        // The time check answers false, so pending unloads wait. Chunks whose tickets went drop
        // out of sight while staying in memory, which is the state partialUnloadKeepsLinks checks.
        level.getChunkSource().tick(() -> false, false);
    }

    static DiskFilesystem setUpFlash() {
        // Writes the /etc/setup.done marker into a new filesystem created with 8_000 and returns
        // its fs(), so each Terminal gets a flash of its own.
        return new DiskFilesystem(8_000).write("/etc/setup.done", "skipped\n").fs();
    }

    /** Place a Terminal, optionally with a network card, with stored energy and a set-up flash. */
    static TerminalBlockEntity terminal(ServerLevel level, BlockPos pos, boolean card) {
        // Placed facing north with UPDATE_ALL; the cast and the block entity lookup below assume
        // the block just placed is a Terminal.
        level.setBlock(pos, ((TerminalBlock) ComputerContent.TERMINAL.get()).defaultBlockState()
            .setValue(TerminalBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
        TerminalBlockEntity t = (TerminalBlockEntity) level.getBlockEntity(pos);
        if (card) {
            // The network card goes in slot 5; only the two tests that send or link over the cable
            // ask for one.
            t.setItem(5, new ItemStack(PartsContent.NETWORK_CARD.get()));
        }
        HostedTerminal h = t.host();
        // Every Terminal starts with 48_000 millijoules (48 J), the same amount topUp restores, so
        // twins start with equal energy.
        h.energy().setStoredMillijoules(48_000);
        h.machine().setInternal(setUpFlash());
        return t;
    }

    /** Settle each Terminal and refill its stored energy. */
    static void topUp(HostedTerminal... hosts) {
        for (HostedTerminal h : hosts) {
            // Each host is settled first and then given the same stored energy at the same point,
            // so the energy field of state() can still match between twins.
            h.settle();
            h.energy().setStoredMillijoules(48_000);
        }
    }

    static HostedTerminal host(ServerLevel level, BlockPos pos) {
        // Works only while the block is loaded; once a chunk unloads, the tests use the
        // HostedTerminal reference they kept earlier instead.
        return ((TerminalBlockEntity) level.getBlockEntity(pos)).host();
    }

    static boolean running(HostedTerminal h) {
        // Booted means registered with the KernelRegistry and in the RUNNING state; waiting steps
        // poll this until both Terminals qualify.
        return KernelRegistry.joined(h) && h.kernel().state() == Kernel.State.RUNNING;
    }

    /** Write a program to the given path and launch it. */
    static void launch(HostedTerminal h, String path, String source) {
        // Written through the kernel's file system first, because launch takes that path, here
        // with an empty argument list.
        h.kernel().vfs().write(path, source);
        h.kernel().launch(path, List.of());
    }

    static String read(HostedTerminal h, String path) {
        // Reads from the flash, not the kernel's file system. A missing file reads as "", so
        // checks like equals("answered") are simply false while waiting.
        String text = h.flash().read(path);
        return text == null ? "" : text;
    }

    /** The kernel's counters, the stored energy and a file's content, for comparing two runs. */
    static String state(HostedTerminal h, String file) {
        Kernel k = h.kernel();
        // %016x prints the trace as 16 zero-padded hex digits and the file text is stripped, so
        // two runs with equal counters, energy and file content give equal strings.
        return String.format(Locale.ROOT, "%s ticks=%d trace=%016x instructions=%d idle=%d energy=%d %s=%s",
            k.state(), k.ticks(), k.trace(), k.instructions(), k.idleTicks(), h.energy().storedMillijoules(),
            file, read(h, file).strip());
    }

    /** The card addresses, their counters and their links. */
    static String cards(HostedTerminal h) {
        StringBuilder out = new StringBuilder();
        for (Nic nic : h.machine().nics()) {
            out.append(nic.address())
                .append(" sent ").append(nic.sent())
                .append(" got ").append(nic.received())
                .append(" dropped ").append(nic.dropped())
                .append(" online ").append(nic.online())
                .append(" attached ").append(nic.owner().attached());
            // A card with no links object contributes only its counters; otherwise each linked
            // peer's id follows an arrow.
            if (nic.links() != null) {
                for (var other : nic.links().of(nic)) {
                    out.append(" -> ").append(other.id());
                }
            }
        }
        return out.toString();
    }

    /**
     * Runs the counting program on two Terminals, lets one keep running unloaded for
     * HEADLESS_TICKS, then reloads it. Both must then report an identical state(), so the headless
     * run kept pace with the loaded one.
     */
    private static void headlessTwinMatchesLoaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Limits limits = new Limits(helper);
        BlockPos a = far(0, 0);
        // APART chunks east of a on row 0, so b is in a separate chunk that can unload on its own.
        BlockPos b = far(0, APART);

        force(level, a, true);
        force(level, b, true);
        terminal(level, a, false);
        terminal(level, b, false);

        // One-element arrays let later lambdas read values that earlier steps set.
        HostedTerminal[] hb = new HostedTerminal[1];
        long[] unloadedAt = new long[1];

        helper.startSequence()
            .thenWaitUntil(() -> limits.until(running(host(level, a)) && running(host(level, b)),
                () -> "the twins have not booted"))
            .thenExecute(() -> {
                // Kernel tick counts must already match after boot, or the final state comparison
                // could never be equal.
                helper.assertTrue(host(level, a).kernel().ticks() == host(level, b).kernel().ticks(),
                    "the twins did not boot in step");
                launch(host(level, a), "/count.volt", COUNTER);
                launch(host(level, b), "/count.volt", COUNTER);
            })
            .thenIdle(40)
            .thenExecute(() -> {
                // Kept before the unload, since afterwards host(level, b) can no longer reach this
                // host through the block.
                hb[0] = host(level, b);
                force(level, b, false);
            })
            .thenWaitUntil(() -> {
                // Unloads are pushed on every retry, because dropping the force alone leaves the
                // chunk in memory until the chunk source processes them.
                unloadNow(level);
                limits.until(hb[0].detached() && !level.isLoaded(b),
                    () -> "the second twin's chunk has not unloaded: " + why(level, b));
            })
            .thenExecute(() -> {
                topUp(host(level, a), hb[0]);
                // unloadedAt is taken in the kernel's own ticks, right after the unload is
                // confirmed and the energy refilled.
                unloadedAt[0] = hb[0].kernel().ticks();
            })
            .thenIdle(HEADLESS_TICKS)
            .thenExecute(() -> {
                HostedTerminal h = hb[0];
                helper.assertTrue(!h.loaded(), "the chunk loaded again by itself");
                // Either at least HEADLESS_TICKS - 1 = 199 kernel ticks passed since the unload,
                // e.g. from 120 to 319, or some ticks were skipped instead of run.
                helper.assertTrue(h.kernel().ticks() - unloadedAt[0] >= HEADLESS_TICKS - 1
                    || h.skippedTicks() > 0,
                    "the headless twin did not keep time: " + state(h, "/count.txt"));
                // The headless run must also report skipped ticks, which the message ties to the
                // program sleeping between counts.
                helper.assertTrue(h.skippedTicks() > 0, "the headless twin never slept between counts");
                // Forcing b again reloads its chunk; the wait below checks that the existing host
                // is taken back.
                force(level, b, true);
            })
            .thenWaitUntil(() -> limits.until(hb[0].loaded(),
                () -> "the second twin's block has not taken it back"))
            .thenIdle(40)
            .thenExecute(() -> {
                HostedTerminal ha = host(level, a);
                HostedTerminal h = host(level, b);
                // Identity, not equality: the reloaded block must hand back the very host that ran
                // headless.
                helper.assertTrue(h == hb[0],
                    "the reloaded block made a new computer instead of showing the one that ran on");
                String loaded = state(ha, "/count.txt");
                String headless = state(h, "/count.txt");
                helper.assertTrue(loaded.equals(headless),
                    "the twins differ:\n  loaded   " + loaded + "\n  headless " + headless);
                // Beyond matching its twin, the counter must have passed 40 over the whole run.
                helper.assertTrue(Integer.parseInt(read(h, "/count.txt").strip()) > 40,
                    "the count did not go on: " + headless);
                // Clears both Terminals and unforces their chunks.
                release(level, a, b);
            })
            .thenSucceed();
    }

    /**
     * A headless Terminal saved and restored through the registry carries on
     * its program and ends up in step with its loaded twin.
     */
    private static void restartResumesProgram(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Limits limits = new Limits(helper);
        BlockPos a = far(1, 0);
        BlockPos b = far(1, APART);

        force(level, a, true);
        force(level, b, true);
        terminal(level, a, false);
        terminal(level, b, false);

        // before holds b's host going into the save, after holds what roundTrip returns, and saved
        // holds before's state() taken just ahead of the round trip.
        HostedTerminal[] before = new HostedTerminal[1];
        Hosted[] after = new Hosted[1];
        String[] saved = new String[1];

        helper.startSequence()
            .thenWaitUntil(() -> limits.until(running(host(level, a)) && running(host(level, b)),
                () -> "the twins have not booted"))
            .thenExecute(() -> {
                launch(host(level, a), "/count.volt", COUNTER);
                launch(host(level, b), "/count.volt", COUNTER);
            })
            .thenIdle(50)
            .thenExecute(() -> {
                before[0] = host(level, b);
                // Only b's chunk is released; a stays forced as the control twin.
                force(level, b, false);
            })
            .thenWaitUntil(() -> {
                unloadNow(level);
                limits.until(before[0].detached(), () -> "the chunk has not unloaded: " + why(level, b));
            })
            .thenExecute(() -> topUp(host(level, a), before[0]))
            .thenIdle(30)
            .thenExecute(() -> {
                KernelRegistry registry = KernelRegistry.of(level.getServer());
                // Settled before the snapshot, so saved describes the state the round trip is
                // expected to reproduce.
                before[0].settle();
                saved[0] = state(before[0], "/count.txt");
                // roundTrip takes the host's key and yields a Hosted; the cast assumes the
                // registry rebuilds a Terminal.
                after[0] = registry.roundTrip(before[0].key());
                HostedTerminal restored = (HostedTerminal) after[0];
                // The result must be a new object, or the comparisons below would prove nothing
                // about restoring.
                helper.assertTrue(restored != before[0], "the round trip kept the same object");
                helper.assertTrue(state(restored, "/count.txt").equals(saved[0]),
                    "restored differs from what was saved:\n  saved    " + saved[0]
                        + "\n  restored " + state(restored, "/count.txt"));
                // The program launched from /count.volt is looked up by its process name "count".
                helper.assertTrue(restored.kernel().processes().stream().anyMatch(p -> p.name().equals("count")),
                    "the counting program did not come back");
            })
            .thenIdle(30)
            .thenExecute(() -> force(level, b, true))
            .thenWaitUntil(() -> limits.until(after[0].loaded(),
                () -> "the block has not taken the restored computer"))
            .thenIdle(40)
            .thenExecute(() -> {
                HostedTerminal ha = host(level, a);
                HostedTerminal h = host(level, b);
                // The block must adopt the restored computer, not the object that existed before
                // the round trip.
                helper.assertTrue(h == after[0], "the block did not show the restored computer");
                String control = state(ha, "/count.txt");
                String restored = state(h, "/count.txt");
                helper.assertTrue(control.equals(restored),
                    "the restored twin differs:\n  control  " + control + "\n  restored " + restored);
                release(level, a, b);
            })
            .thenSucceed();
    }

    /** Lay a data cable along the x axis between two positions. */
    static void cable(ServerLevel level, BlockPos from, BlockPos to) {
        // Only cells strictly between the ends get cable, e.g. from x 24015 to 24257 lays cable at
        // 24016 through 24256.
        for (int x = from.getX() + 1; x < to.getX(); x++) {
            BlockPos at = new BlockPos(x, from.getY(), from.getZ());
            BlockState s = ((DataCableBlock) ComputerContent.DATA_CABLE_1.get()).defaultBlockState();
            for (Direction d : Direction.values()) {
                PipeSide side = PipeSide.NONE;
                // The west side of the first cell faces the block at from, and later cells face
                // the previous cable. The east side mirrors this toward to, so a single cell faces
                // blocks both ways. Vertical and north or south sides stay NONE.
                if (d == Direction.WEST) {
                    side = x == from.getX() + 1 ? PipeSide.BLOCK : PipeSide.PIPE;
                }
                if (d == Direction.EAST) {
                    side = x == to.getX() - 1 ? PipeSide.BLOCK : PipeSide.PIPE;
                }
                s = s.setValue(DataCableBlock.SIDES.get(d), side);
            }
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(at, s, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * A and B exchange a message over the cable while B's end of the row is unloaded. A sends, the
     * headless B records the message and echoes it, and A must receive the echo within
     * ANSWER_TICKS without B's chunk loading.
     */
    private static void frameCrossesLoadedAndUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Limits limits = new Limits(helper);
        BlockPos chunkA = far(2, 0);
        BlockPos chunkB = far(2, APART);
        // a sits at the east edge of chunk 0 and b one block into chunk APART, so the cable spans
        // the whole row and its last cell lies in B's chunk.
        BlockPos a = chunkA.offset(15, 0, 0);
        BlockPos cable = chunkB;
        BlockPos b = chunkB.offset(1, 0, 0);

        // Every chunk from 0 to APART is forced, so the whole cable is loaded before the Terminals
        // boot.
        forceRow(level, 2, 0, APART, true);
        terminal(level, a, true);
        terminal(level, b, true);
        cable(level, a, b);

        HostedTerminal[] hb = new HostedTerminal[1];
        long[] sentAt = new long[1];

        helper.startSequence()
            .thenWaitUntil(() -> limits.until(running(host(level, a)) && running(host(level, b)),
                () -> "the Terminals have not booted"))
            .thenExecute(() -> {
                launch(host(level, b), "/echo.volt", """
                    net.address(1, "10.0.0.2")
                    net.listen(7000)
                    while true {
                      let e = event.wait()
                      if e.type == "net" {
                        fs.write("/got.txt", e.data)
                        net.send({to: e.from, port: 8, data: "echo " + e.data})
                      }
                    }
                    """);
                launch(host(level, a), "/listen.volt", """
                    net.address(1, "10.0.0.1")
                    net.listen(8)
                    while true {
                      let e = event.wait()
                      if e.type == "net" { fs.write("/reply.txt", e.data) }
                    }
                    """);
            })
            .thenIdle(45)
            .thenExecute(() -> {
                hb[0] = host(level, b);
                // Chunk 0 stays forced, so only A remains loaded; the cable's last cell, in
                // chunkB, must unload too.
                forceRow(level, 2, 1, APART, false);
            })
            .thenWaitUntil(() -> {
                unloadNow(level);
                limits.until(hb[0].detached() && !level.isLoaded(cable),
                    () -> "the far chunk has not unloaded: " + why(level, b));
            })
            .thenExecute(() -> topUp(host(level, a), hb[0]))
            .thenIdle(25)
            .thenExecute(() -> {
                // The answer's tick budget starts when the sender is launched.
                sentAt[0] = helper.getTick();
                // from_port 8 is given so B's reply reaches A's listener.
                launch(host(level, a), "/send.volt", "net.send({to: \"10.0.0.2\", port: 7000, from_port: 8, data: \"hello\"})\n");
            })
            .thenWaitUntil(() -> {
                // Gathers both sides' files, cards and logs, plus the sender's processes, into the
                // message shown while waiting and on failure.
                java.util.function.Supplier<String> noAnswer = () -> "no answer from the headless Terminal; it got \"" + read(hb[0], "/got.txt")
                    + "\"; " + cards(host(level, a)) + " / " + cards(hb[0])
                    + "; its log: " + String.join(" | ", hb[0].kernel().log())
                    + "; the sender's log: " + String.join(" | ", host(level, a).kernel().log())
                    + "; the sender runs " + host(level, a).kernel().processes().stream()
                        .map(p -> p.name() + ":" + p.state()).toList()
                    + " reply=" + read(host(level, a), "/reply.txt");
                // Passes once A holds exactly "echo hello"; fails ANSWER_TICKS ticks after sentAt.
                limits.until(read(host(level, a), "/reply.txt").equals("echo hello"),
                    sentAt[0], ANSWER_TICKS, noAnswer);
            })
            .thenExecute(() -> {
                helper.assertTrue(!hb[0].loaded(), "the headless Terminal's chunk loaded during the exchange");
                helper.assertTrue(read(hb[0], "/got.txt").equals("hello"), "the headless Terminal did not keep what it got");
                // Forcing chunkB reloads B's chunk, to check that what it received while headless
                // is kept.
                force(level, chunkB, true);
            })
            .thenWaitUntil(() -> limits.until(hb[0].loaded(),
                () -> "the second Terminal's block has not taken it back"))
            .thenExecute(() -> {
                helper.assertTrue(host(level, b) == hb[0] && read(host(level, b), "/got.txt").equals("hello"),
                    "the reloaded Terminal lost what it got while headless");
                // release unforces only the two Terminals' chunks; the row call after it drops the
                // rest.
                release(level, a, b);
                forceRow(level, 2, 0, APART, false);
            })
            .thenSucceed();
    }

    /**
     * Both Terminals ask the battery bank, A through the cable and B from right beside it. While
     * loaded both get "answered". With the battery's chunk unloaded, both must get the same error
     * starting with "offline", and asking must not load that chunk.
     */
    private static void offlineIsTheSameForEveryCaller(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Limits limits = new Limits(helper);
        BlockPos chunkA = far(3, 0);
        BlockPos chunkB = far(3, APART);
        BlockPos a = chunkA.offset(15, 0, 0);
        // The battery sits one block into chunkB with b right beside it; the cable runs only from
        // a to the battery.
        BlockPos battery = chunkB.offset(1, 0, 0);
        BlockPos b = chunkB.offset(2, 0, 0);

        forceRow(level, 3, 0, APART, true);
        terminal(level, a, false);
        terminal(level, b, false);
        level.setBlock(battery, ((BatteryBankBlock) ElectricityContent.BATTERY_BANK_1.get()).defaultBlockState(), Block.UPDATE_ALL);
        cable(level, a, battery);

        HostedTerminal[] hb = new HostedTerminal[1];
        long[] askedAt = new long[1];

        helper.startSequence()
            .thenWaitUntil(() -> limits.until(running(host(level, a)) && running(host(level, b)),
                () -> "the Terminals have not booted"))
            .thenIdle(45)
            .thenExecute(() -> {
                // The tick budget for the first answers counts from here.
                askedAt[0] = helper.getTick();
                launch(host(level, a), "/ask.volt", ASK_BATTERY);
                launch(host(level, b), "/ask.volt", ASK_BATTERY);
            })
            .thenWaitUntil(() -> limits.until(read(host(level, a), "/answer.txt").equals("answered")
                    && read(host(level, b), "/answer.txt").equals("answered"),
                askedAt[0], ANSWER_TICKS,
                () -> "the battery did not answer while loaded: "
                    + read(host(level, a), "/answer.txt") + " / " + read(host(level, b), "/answer.txt")))
            .thenExecute(() -> {
                hb[0] = host(level, b);
                // Chunks 1 to APART are released, taking the battery and b out of memory, while
                // chunk 0 keeps A loaded.
                forceRow(level, 3, 1, APART, false);
            })
            .thenWaitUntil(() -> {
                unloadNow(level);
                limits.until(hb[0].detached() && !level.isLoaded(battery),
                    () -> "the far chunk has not unloaded: " + why(level, b));
            })
            .thenExecute(() -> topUp(host(level, a), hb[0]))
            .thenIdle(25)
            .thenExecute(() -> {
                askedAt[0] = helper.getTick();
                launch(host(level, a), "/ask.volt", ASK_BATTERY);
                // The kept headless host is used directly, because b's block is no longer loaded.
                launch(hb[0], "/ask.volt", ASK_BATTERY);
            })
            .thenWaitUntil(() -> {
                java.util.function.Supplier<String> notOffline = () -> "not offline: loaded says \"" + read(host(level, a), "/answer.txt")
                    + "\", headless says \"" + read(hb[0], "/answer.txt") + "\"";
                // Only the "offline" prefix is needed to stop waiting; the next step compares the
                // full texts.
                limits.until(read(host(level, a), "/answer.txt").startsWith("offline")
                        && read(hb[0], "/answer.txt").startsWith("offline"),
                    askedAt[0], ANSWER_TICKS, notOffline);
            })
            .thenExecute(() -> {
                String loaded = read(host(level, a), "/answer.txt");
                String headless = read(hb[0], "/answer.txt");
                helper.assertTrue(loaded.equals(headless), "the answers differ: \"" + loaded + "\" and \"" + headless + "\"");
                // Both calls are done, and neither the headless Terminal nor the battery's chunk
                // may have loaded because of them.
                helper.assertTrue(!hb[0].loaded() && !level.isLoaded(battery), "asking loaded the battery's chunk");
                force(level, chunkB, true);
            })
            .thenWaitUntil(() -> limits.until(hb[0].loaded(),
                () -> "the second Terminal's block has not taken it back"))
            .thenExecute(() -> {
                // The battery is removed while chunkB is loaded again, before release clears the
                // Terminals.
                level.setBlock(battery, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                release(level, a, b);
                forceRow(level, 3, 0, APART, false);
            })
            .thenSucceed();
    }

    /**
     * Two Terminals joined by a cable stay linked while parts of the row,
     * B's end included, are out of sight, both with the cable's networks as
     * cached and as built afresh, and lose the link once the cable is cut.
     */
    private static void partialUnloadKeepsLinks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Limits limits = new Limits(helper);
        // Row 4 has its own z band. a and b sit 8 blocks into their chunks along z, so the cable
        // runs through the middle of each chunk.
        final int row = 4;
        BlockPos a = far(row, 0).offset(15, 0, 8);
        BlockPos b = far(row, APART).offset(1, 0, 8);

        // Tickets rather than forcing are used, so one chunk can drop out of sight through
        // applyTickets while staying in memory.
        for (int c = 0; c <= APART; c++) {
            hold(level, row, c, true);
        }

        terminal(level, a, true);
        terminal(level, b, true);
        cable(level, a, b);
        // The registry's link table, used by every refresh and linked check below.
        var links = KernelRegistry.of(level.getServer()).links();
        HostedTerminal[] h = new HostedTerminal[2];
        Nic[] nic = new Nic[2];
        Grid[] whole = new Grid[1];
        // Describes both cards for failure messages, reading h each time it is called.
        java.util.function.Supplier<String> both = () -> "A " + cards(h[0]) + " / B " + cards(h[1]);

        helper.startSequence()
            .thenWaitUntil(() -> {
                HostedTerminal ha = host(level, a);
                HostedTerminal hb = host(level, b);
                // Both hosts must be joined and loaded before their cards are read.
                limits.until(KernelRegistry.joined(ha) && KernelRegistry.joined(hb)
                        && ha.loaded() && hb.loaded(),
                    () -> "the Terminals have not joined the registry");
            })
            .thenExecute(() -> {
                h[0] = host(level, a);
                h[1] = host(level, b);
                // Each Terminal's first card, the one terminal() placed in slot 5.
                nic[0] = h[0].machine().nics().getFirst();
                nic[1] = h[1].machine().nics().getFirst();
                // a.east() is the first cable cell. The network found there with every chunk
                // loaded is the cached one that later checks compare against.
                whole[0] = DataNetwork.at(level, a.east());
                helper.assertTrue(whole[0] != null && DataNetwork.inSight(level, whole[0]),
                    "the cable's network is not all in sight with every chunk loaded");
                refresh(links, nic);
                helper.assertTrue(linked(links, nic),
                    "not linked with every chunk loaded: " + both.get());
                // B's end out of sight while still in memory.
                hold(level, row, APART, false);
                // Only tickets are applied, so B's chunk leaves sight without unloading, and its
                // host is neither loaded nor detached.
                applyTickets(level);
                helper.assertTrue(!level.isLoaded(b) && !h[1].loaded() && !h[1].detached(),
                    "B's chunk is not out of sight and still in memory: " + why(level, b));
                // The same object means the network cached with the full cable is still in use, so
                // the next link check runs against that cache.
                helper.assertTrue(DataNetwork.at(level, a.east()) == whole[0],
                    "the network cached while all of the cable was loaded is gone, so this step shows nothing");
                refresh(links, nic);
                helper.assertTrue(linked(links, nic),
                    "the link went with B's end out of sight and the network cached whole: " + both.get());
                // Invalidating every cable cell makes the next refresh use networks built with B's
                // end out of sight.
                rebuild(level, a, b);
                refresh(links, nic);
                helper.assertTrue(linked(links, nic),
                    "the link went with B's end out of sight: " + both.get());
                helper.assertTrue(!level.isLoaded(b), "a refresh loaded B's chunk");
                // B's ticket comes back before the walk below, which starts with every chunk in
                // sight.
                hold(level, row, APART, true);
            })
            .thenWaitUntil(() -> limits.until(h[1].loaded(),
                () -> "B's block has not come back"))
            .thenExecute(() -> {
                List<Integer> out = new ArrayList<>();
                // Chunks leave one at a time and stay out, so after the third pass 8, 12 and 4 are
                // all out of sight. Chunk 0, A's end, is never in the list, and 16, B's end, goes
                // sixth.
                for (int chunk : OUT_OF_SIGHT) {
                    hold(level, row, chunk, false);
                    out.add(chunk);
                    applyTickets(level);
                    for (int o : out) {
                        helper.assertTrue(!level.isLoaded(far(row, o)),
                            "chunk " + o + " is still loaded: " + why(level, far(row, o)));
                    }
                    // Check the cached networks first, then ones built afresh.
                    for (boolean fresh : new boolean[] {false, true}) {
                        // On the fresh pass the cells are invalidated first, so the refresh cannot
                        // reuse a network cached earlier.
                        if (fresh) {
                            rebuild(level, a, b);
                        }
                        refresh(links, nic);
                        helper.assertTrue(linked(links, nic),
                            "the link went with chunks " + out + " out of sight, the cable's networks "
                                + (fresh ? "built afresh" : "as cached") + ": " + both.get());
                        for (int o : out) {
                            helper.assertTrue(!level.isLoaded(far(row, o)), "a refresh loaded chunk " + o);
                        }
                    }
                }
                // All tickets come back together; the next step waits until each chunk of the row
                // is loaded.
                for (int chunk : OUT_OF_SIGHT) {
                    hold(level, row, chunk, true);
                }
            })
            .thenWaitUntil(() -> {
                for (int chunk = 0; chunk <= APART; chunk++) {
                    // Copied into a local for the message lambda, which needs an effectively final
                    // value.
                    int c = chunk;
                    limits.until(level.isLoaded(far(row, c)), () -> "chunk " + c + " has not come back");
                }
                limits.until(h[0].loaded() && h[1].loaded(), () -> "the Terminals' blocks have not come back");
            })
            .thenExecute(() -> {
                // A network built afresh for the fully loaded row before the final link check.
                rebuild(level, a, b);
                refresh(links, nic);
                helper.assertTrue(linked(links, nic),
                    "not linked with every chunk loaded again: " + both.get());
                // Besides the link table, a walk of the network fabric from A's card must reach
                // B's card.
                helper.assertTrue(NetFabric.walk(nic[0]).cards().contains(nic[1]),
                    "A does not see B over the cable with every chunk loaded");
                // Cut the cable in the middle of the row.
                level.setBlock(far(row, APART / 2).offset(0, 0, 8),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The cut cell, far(row, 8) moved 8 along z, is at x 24128, on the cable between x
                // 24016 and 24256. A refresh right after the cut, with every chunk in sight, must
                // drop the link both ways.
                refresh(links, nic);
                helper.assertTrue(!links.of(nic[0]).contains(nic[1]) && !links.of(nic[1]).contains(nic[0]),
                    "the link stayed after the cable was cut with every chunk in sight: " + both.get());
                release(level, a, b);
                // Every ticket on the row is dropped, matching the holds made at the start.
                for (int chunk = 0; chunk <= APART; chunk++) {
                    hold(level, row, chunk, false);
                }
            })
            .thenSucceed();
    }

    /** Refresh the links of each card. */
    static void refresh(NetLinks links, Nic... cards) {
        for (Nic card : cards) {
            // Each card is refreshed in turn against the shared link table.
            links.refresh(card);
        }
    }

    static boolean linked(NetLinks links, Nic... cards) {
        // Only the first two cards count, and each must list the other.
        return links.of(cards[0]).contains(cards[1]) && links.of(cards[1]).contains(cards[0]);
    }

    /** Invalidate the data cable grid at every cell between two ends. */
    static void rebuild(ServerLevel level, BlockPos from, BlockPos to) {
        GridManager grids = GridManager.of(level);
        // The same cells cable() lays: x strictly between the ends, at from's y and z.
        for (int x = from.getX() + 1; x < to.getX(); x++) {
            grids.invalidate(DataNetwork.DATA_CABLES, new BlockPos(x, from.getY(), from.getZ()));
        }
    }

    /** Remove the blocks that are loaded and stop forcing their chunks. */
    static void release(ServerLevel level, BlockPos... terminals) {
        for (BlockPos pos : terminals) {
            // Blocks in chunks that are no longer loaded are left in place; the force on the chunk
            // is dropped either way.
            if (level.isLoaded(pos)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            force(level, pos, false);
        }
    }
}
