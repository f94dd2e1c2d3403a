/*
 * Runs one game test that builds two identical islands 320 blocks apart on x, unloads the second
 * one, and checks that it keeps advancing exactly like the first while its chunk is gone. CASES
 * feeds both event handlers: registerFunctions puts each case's function into the test-function
 * registry, and registerTests registers a test that points at that same key, uses the shared
 * environment and runs on the empty structure. The test is one step sequence whose steps share
 * state through captured lists and one-element arrays. The steps run in a fixed order: build both
 * islands, wait until both are ready, unload B, feed coal to both generators, compare them on each
 * unloaded tick, check B's step counters, reload B, then compare saved tags and clear everything.
 * The static helpers build, ready, states, describe and tag turn an island into values that can be
 * compared.
 */
package com.melnevex.tech.gametest.host;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.host.Hosted;
import com.melnevex.tech.computer.host.HostedExchange;
import com.melnevex.tech.computer.host.HostedRack;
import com.melnevex.tech.computer.host.HostedRouter;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.ExchangeBlockEntity;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.net.RouterBlockEntity;
import com.melnevex.tech.computer.rack.ChassisItem;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.computer.rack.ServerRackBlock;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.gametest.TestLimits;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.sim.world.FactoryView;
import com.melnevex.tech.sim.world.FactoryWorld;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

/**
 * Twin-island power test: two identical islands of a coal generator, a battery bank and four
 * computers on one wire. Island B unloads while both generators are fed coal; the twins must
 * match on every tick of the gap and again after B reloads.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class PowerFeedGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NAMESPACE = "melnevex_tech_power";
    /**
     * registerTests registers an AllOf with no members under this id, and every case uses it.
     */
    private static final Identifier ENVIRONMENT = Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * The structure given to TestData is the vanilla empty one. The test places its own blocks at
     * absolute coordinates from A and does not build inside the structure.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** Distance along x between island A and island B. */
    static final int TWIN_DX = 320;

    /** How many ticks island B stays unloaded. */
    static final int UNLOADED_TICKS = 600;

    /** The most wall-clock time the test may spend waiting on chunk work. */
    private static final long WALL_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(180);

    /**
     * 28000 is 1750 × 16, so A sits on a chunk corner. An island spans x 0..10 and z 0..1, so it
     * fits in one chunk. B at x 28320 is chunk 1770, twenty chunks away. For this reason ready and
     * the unload checks look at only one chunk per island.
     */
    private static final BlockPos A = new BlockPos(28000, 70, 28000);

    /**
     * The offsets of all machines are relative to an island base. They sit two blocks apart along
     * x at z 0, and build lays the wire beside them at z 1.
     */
    static final BlockPos GENERATOR = new BlockPos(0, 0, 0);
    static final BlockPos BANK = new BlockPos(2, 0, 0);
    static final BlockPos TERMINAL = new BlockPos(4, 0, 0);
    static final BlockPos RACK = new BlockPos(6, 0, 0);
    static final BlockPos ROUTER = new BlockPos(8, 0, 0);
    static final BlockPos EXCHANGE = new BlockPos(10, 0, 0);

    /**
     * The order matters. Index i in hostsB and in the before array refers to COMPUTERS[i], and the
     * test casts hostsB.getFirst() to HostedTerminal, so TERMINAL must stay first.
     */
    static final List<BlockPos> COMPUTERS = List.of(TERMINAL, RACK, ROUTER, EXCHANGE);

    /** The startup program: counts up into /count.txt, sleeping between writes. */
    static final String STARTUP = """
            let n = 0
            while true {
              n += 1
              fs.write("/count.txt", str(n))
              sleep(2)
            }
            """;

    /**
     * maxTicks goes into TestData as the framework's tick limit. The 100_000_000 below keeps that
     * limit from firing, so the wall-clock check in inTime is the one that bounds the waits.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {
    }

    /**
     * A LinkedHashMap keeps insertion order, so functions and tests are registered in the same,
     * stable order.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("computers_fed_while_unloaded",
                new Case(PowerFeedGameTests::computersFedWhileUnloaded, 100_000_000));
    }

    private PowerFeedGameTests() {
    }

    /**
     * The same id names both the test function and the test, which is how registerTests finds the
     * function that registerFunctions stored.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Registers each case's function under functionId(name). registerTests later builds the
        // matching ResourceKey from the same name.
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach(
                (name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        // Each test gets its function by registry key, not by direct reference, so this key must
        // match the one used in registerFunctions.
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true, Rotation.NONE))));
    }

    /**
     * Builds both islands, waits until they are on their wires and identical, unloads island
     * B, feeds coal to both generators and compares the twins on every unloaded tick. Then
     * checks that B's computers ran without late steps, reloads B and compares block entities
     * and block states of both islands.
     */
    private static void computersFedWhileUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos a = A;
        // B is the exact twin of A shifted by TWIN_DX along x. All later lookups use base.offset
        // with the same constants on both.
        BlockPos b = A.offset(TWIN_DX, 0, 0);
        // Both chunks are forced before build runs, so the blocks are placed into chunks that stay
        // loaded until B is released on purpose.
        HostGameTests.force(level, a, true);
        HostGameTests.force(level, b, true);
        build(level, a);
        build(level, b);
        // A twin that never readies must fail with its state instead of hanging the run.
        long started = System.nanoTime();
        // inTime is run only inside the wait steps. Once 180 seconds have passed since started, it
        // fails the test with B's chunk status from HostGameTests.why instead of letting the wait
        // spin.
        Runnable inTime = () -> {
            if (System.nanoTime() - started > WALL_LIMIT_NANOS) {
                throw TestLimits.fail(helper, "waited on chunk work for too long: " + HostGameTests.why(level, b));
            }
        };
        // B's block entities and hosts are captured while B is still loaded. After the unload,
        // host() would find no block entity and throw, so later steps pass hostsB explicitly.
        List<BlockEntity> unloaded = new ArrayList<>();
        List<Hosted> hostsB = new ArrayList<>();
        // The layout is three slots per computer: 3i holds stepped, 3i+1 holds skipped and 3i+2
        // holds late. For example, the rack at i = 1 uses slots 3, 4 and 5.
        long[] before = new long[3 * COMPUTERS.size()]; // { stepped, skipped, late } per computer
        // The arrays of length one let the lambdas in later steps write values that later steps
        // read, since the lambdas can capture only effectively final locals.
        String[] atUnload = new String[1];
        int[] compared = new int[1];
        helper.startSequence()
                .thenWaitUntil(() -> {
                    inTime.run();
                    // thenWaitUntil repeats this check on each tick until the assertion passes, so
                    // the test moves on only after both islands are wired up.
                    helper.assertTrue(ready(level, a) && ready(level, b),
                            "the twins are not on their wires yet");
                })
                .thenExecute(() -> {
                    // The comparison goes through the full describe strings, so any difference in
                    // computers, generator or bank already fails here, before the unload.
                    helper.assertTrue(states(level, a).equals(states(level, b)),
                            "the twins differ before the test starts:\n A " + states(level, a)
                                    + "\n B " + states(level, b));
                    for (BlockPos m : COMPUTERS) {
                        unloaded.add(level.getBlockEntity(b.offset(m)));
                        hostsB.add(host(level, b.offset(m)));
                    }
                    // Releasing B's force must come after the block entities and hosts are
                    // captured. The next step then waits for the chunk to actually go.
                    HostGameTests.force(level, b, false);
                })
                .thenWaitUntil(() -> {
                    // Push the unload along instead of waiting for the server to get to it.
                    inTime.run();
                    // The removal of the captured block entities, the detached state of every host
                    // and the absence of the chunk must all be true together before the step
                    // passes.
                    HostGameTests.unloadNow(level);
                    for (BlockEntity be : unloaded) {
                        helper.assertTrue(be.isRemoved(),
                                "twin B's chunk has not unloaded yet: " + HostGameTests.why(level, b));
                    }
                    for (Hosted h : hostsB) {
                        helper.assertTrue(h.detached(), "a computer of twin B still has its block");
                    }
                    // b.getX() >> 4 turns block x 28320 into chunk x 1770. The same shift on z
                    // gives chunk z 1750.
                    helper.assertTrue(
                            !level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                            "twin B's chunk is still loaded");
                })
                .thenExecute(() -> {
                    // The site is looked up for B's generator after B's chunk is gone. The
                    // assertion requires one to exist, so the Put reaches B's site while B is
                    // unloaded.
                    for (BlockPos base : List.of(a, b)) {
                        Site site = world(level).siteAt(level, base.offset(GENERATOR));
                        helper.assertTrue(site != null, "no site at " + base.offset(GENERATOR));
                        // Both generators get the same Put in the same step, so the twins begin
                        // the gap with identical input.
                        site.actNow(new Action.Put(
                                base.offset(GENERATOR).asLong(), 0, "minecraft:coal", 2));
                    }
                    String sa = states(level, a);
                    // B is described through the captured hosts, because its block entities no
                    // longer exist in the level.
                    String sb = states(level, b, hostsB);
                    helper.assertTrue(sa.equals(sb),
                            "the twins differ when B unloads:\n A " + sa + "\n B " + sb);
                    // This snapshot is kept so that the step after the gap can prove that B's
                    // state changed at all.
                    atUnload[0] = sb;
                    // The counters are snapshotted here, so the later check measures only the
                    // unloaded gap and not the ticks spent getting ready.
                    for (int i = 0; i < hostsB.size(); i++) {
                        before[3 * i] = hostsB.get(i).steppedTicks();
                        before[3 * i + 1] = hostsB.get(i).skippedTicks();
                        before[3 * i + 2] = hostsB.get(i).lateTicks();
                    }
                    LOGGER.info("Power feed twin: when B unloaded, its Terminal was {}",
                            describe(hostsB.getFirst()));
                })
                .thenExecuteFor(UNLOADED_TICKS, () -> {
                    // This body runs once per tick for UNLOADED_TICKS ticks. B's chunk must stay
                    // absent and no host may report loaded on any of them.
                    helper.assertTrue(
                            !level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                            "twin B's chunk came back early");
                    for (Hosted h : hostsB) {
                        helper.assertTrue(!h.loaded(),
                                "a computer of twin B is loaded again");
                    }
                    // Compare the twins on every tick of the gap, not only at its ends.
                    String sa = states(level, a);
                    String sb = states(level, b, hostsB);
                    // The message reports the FactoryWorld tick, so a failure names the exact tick
                    // at which the twins parted.
                    helper.assertTrue(sa.equals(sb),
                            "unloaded twin B parted from twin A at tick "
                                    + world(level).now() + ":\n A " + sa + "\n B " + sb);
                    // The step counts its own runs, and the final step requires exactly 600, so a
                    // shortened gap cannot pass unnoticed.
                    compared[0]++;
                })
                .thenExecute(() -> {
                    String now = states(level, b, hostsB);
                    // If B's string equals the snapshot taken at unload, nothing ran while B was
                    // unloaded, and this assertion fails.
                    helper.assertTrue(!now.equals(atUnload[0]),
                            "twin B did not change while unloaded: nothing ran");
                    // The cast is valid only because TERMINAL is the first entry of COMPUTERS.
                    HostedTerminal t = (HostedTerminal) hostsB.getFirst();
                    helper.assertTrue(t.kernel().state() == Kernel.State.RUNNING && t.supplied(),
                            "B's Terminal is not running on its wire: " + describe(t));
                    StringBuilder sleep = new StringBuilder();
                    for (int i = 0; i < hostsB.size(); i++) {
                        Hosted h = hostsB.get(i);
                        // The deltas over the gap are current counter minus the snapshot, read
                        // from the three slots for computer i.
                        long stepped = h.steppedTicks() - before[3 * i];
                        long slept = h.skippedTicks() - before[3 * i + 1];
                        long late = h.lateTicks() - before[3 * i + 2];
                        // Any position other than TERMINAL, RACK or ROUTER falls through to the
                        // name Exchange.
                        String name = COMPUTERS.get(i).equals(TERMINAL) ? "Terminal"
                                : COMPUTERS.get(i).equals(RACK) ? "rack"
                                : COMPUTERS.get(i).equals(ROUTER) ? "Router" : "Exchange";
                        sleep.append(String.format(Locale.ROOT,
                                " %s stepped %d (%d late), slept %d;", name, stepped, late, slept));
                        // A late step means the computer slept past a tick that was due.
                        helper.assertTrue(late == 0,
                                "B's " + name + " slept past a tick that was due: "
                                        + late + " steps ran late");
                    }
                    LOGGER.info("Power feed twin: over {} unloaded ticks, twin B's{}",
                            UNLOADED_TICKS, sleep);
                    // before[1] is the Terminal's skipped count, slot 3·0 + 1, because the
                    // Terminal is index 0.
                    long termSlept = t.skippedTicks() - before[1];
                    // The threshold is 600 / 2 = 300, and it is strict. The Terminal must have
                    // skipped at least 301 of the 600 ticks.
                    helper.assertTrue(termSlept > UNLOADED_TICKS / 2,
                            "B's fed Terminal hardly slept:" + sleep);
                    // Forcing B again starts the reload. The next wait step waits until the
                    // captured hosts report loaded and every computer's position is
                    // entity-ticking.
                    HostGameTests.force(level, b, true);
                })
                .thenWaitUntil(() -> {
                    inTime.run();
                    for (Hosted h : hostsB) {
                        helper.assertTrue(h.loaded(),
                                "twin B's blocks have not taken their computers back yet");
                    }
                    for (BlockPos m : COMPUTERS) {
                        helper.assertTrue(level.isPositionEntityTicking(b.offset(m)),
                                "twin B's chunk does not tick yet");
                    }
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    for (int i = 0; i < COMPUTERS.size(); i++) {
                        BlockPos m = COMPUTERS.get(i);
                        // The check uses reference equality. The reloaded block must hand back the
                        // same host object that ran during the gap, not a fresh one.
                        helper.assertTrue(host(level, b.offset(m)) == hostsB.get(i),
                                "the block at " + m + " made a new computer instead of showing"
                                        + " the one that ran on");
                        // Tags go through tag(), which drops the keys that legitimately differ
                        // between twins, so only the remaining data must match.
                        CompoundTag ta = tag(level.getBlockEntity(a.offset(m)));
                        CompoundTag tb = tag(level.getBlockEntity(b.offset(m)));
                        helper.assertTrue(ta.equals(tb), "block entity at " + m
                                + " differs after the reload:\n A " + ta + "\n B " + tb);
                        // The rack is two blocks tall, so both the lower half at m and the upper
                        // half at m.above() are compared.
                        for (BlockPos part : m.equals(RACK)
                                ? List.of(m, m.above()) : List.of(m)) {
                            BlockState sa = level.getBlockState(a.offset(part));
                            BlockState sb = level.getBlockState(b.offset(part));
                            helper.assertTrue(sa.equals(sb), "block state at " + part
                                    + " differs: " + sa + " vs " + sb);
                        }
                    }
                    // The generator and the bank must match between the twins too.
                    for (BlockPos m : List.of(GENERATOR, BANK)) {
                        CompoundTag ta = tag(level.getBlockEntity(a.offset(m)));
                        CompoundTag tb = tag(level.getBlockEntity(b.offset(m)));
                        helper.assertTrue(ta.equals(tb), "block entity at " + m
                                + " differs after the reload:\n A " + ta + "\n B " + tb);
                    }
                    // This confirms that the per-tick step ran its full count, which
                    // thenExecuteFor would otherwise leave unchecked.
                    helper.assertTrue(compared[0] == UNLOADED_TICKS,
                            "compared " + compared[0] + " unloaded ticks");
                    // Clear both islands, then release their forced chunks.
                    clear(level, a);
                    clear(level, b);
                    // Both chunks are released after clearing, so the air is written while the
                    // chunks are still held.
                    HostGameTests.force(level, a, false);
                    HostGameTests.force(level, b, false);
                })
                .thenSucceed();
    }

    /** Copper wire at gauge 3. */
    private static BlockState wire() {
        // Every wire segment uses this one state, so both islands get identical wiring.
        return ElectricityContent.COPPER_WIRE.get()
                .defaultBlockState().setValue(CopperWireBlock.GAUGE, 3);
    }

    /** A filesystem that has done first boot and whose autostart is {@link #STARTUP}. */
    static DiskFilesystem files(int bytes) {
        // The disk is sized by bytes. Per the javadoc, the setup.done marker stands for a first
        // boot already done, and startup.volt holds STARTUP. Each write is followed by fs() so the
        // writes chain.
        return new DiskFilesystem(bytes)
                .write("/etc/setup.done", "skipped\n").fs()
                .write("/startup.volt", STARTUP).fs();
    }

    /**
     * Lays out one island: a wire along the row, the generator, the bank, a Terminal, a
     * two-bay server rack, a Router and an Exchange.
     */
    static void build(ServerLevel level, BlockPos base) {
        // The main line runs at z 1 from x 0 to 10, beside all the machines at z 0.
        for (int x = 0; x <= 10; x++) {
            level.setBlock(base.offset(x, 0, 1), wire(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
        // Router and Exchange also get wire below them, joined to the main line.
        for (BlockPos m : List.of(ROUTER, EXCHANGE)) {
            // The first wire sits under the main line at (x, -1, 1), and the second sits directly
            // under the machine at (x, -1, 0). Together they carry the line down and across
            // beneath the Router and the Exchange.
            level.setBlock(base.offset(m).offset(0, -1, 1), wire(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            level.setBlock(base.offset(m).below(), wire(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }

        level.setBlock(base.offset(GENERATOR),
                ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        level.setBlock(base.offset(BANK),
                ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);

        // Terminal and rack start with empty storage.
        level.setBlock(base.offset(TERMINAL),
                ComputerContent.TERMINAL.get().defaultBlockState()
                        .setValue(TerminalBlock.FACING, Direction.NORTH), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        // setBlock has just created the block entity, so it can be cast and its host configured
        // before any tick runs.
        HostedTerminal terminal = ((TerminalBlockEntity) level.getBlockEntity(base.offset(TERMINAL))).host();
        // The Terminal and the rack start with zero stored energy, so their running depends on
        // power from the wire.
        terminal.energy().setStoredMillijoules(0L);
        terminal.machine().setInternal(files(8_000));

        BlockState rack = RackContent.SERVER_RACK.get().defaultBlockState()
                .setValue(ServerRackBlock.FACING, Direction.NORTH);
        level.setBlock(base.offset(RACK), rack, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        // The upper half is placed by hand with HALF set to UPPER, one block above the lower half.
        level.setBlock(base.offset(RACK).above(),
                rack.setValue(ServerRackBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        ServerRackBlockEntity rackBe = (ServerRackBlockEntity) level.getBlockEntity(base.offset(RACK));
        // Only bays 0 and 2 get a chassis. describe numbers bays from one, so they appear as bay 1
        // and bay 3.
        for (int bay : new int[] {0, 2}) {
            ItemStack chassis = new ItemStack(RackContent.VALVE_CHASSIS.get());
            // Each chassis gets a startup disk of the same capacity as the files it already
            // carries.
            ChassisItem.setFiles(chassis, files(ChassisItem.files(chassis).capacityBytes()));
            rackBe.setItem(bay, chassis);
        }
        rackBe.host().energy().setStoredMillijoules(0L);

        // Router starts with full storage.
        level.setBlock(base.offset(ROUTER),
                NetContent.ROUTER.get().defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        HostedRouter router = ((RouterBlockEntity) level.getBlockEntity(base.offset(ROUTER))).host();
        // The Router's storage is filled to its own capacity, whatever that capacity is.
        router.power().setStoredMillijoules(router.power().capacityMillijoules());
        router.machine().setInternal(files(16_000));

        // Exchange starts with full storage and no files.
        level.setBlock(base.offset(EXCHANGE),
                NetContent.EXCHANGE.get().defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        HostedExchange exchange = ((ExchangeBlockEntity) level.getBlockEntity(base.offset(EXCHANGE))).host();
        // The Exchange gets no filesystem, only full storage. Its describe line accordingly shows
        // no count.
        exchange.power().setStoredMillijoules(exchange.power().capacityMillijoules());
    }

    /** Empties an island's containers and replaces all its blocks with air, without drops. */
    static void clear(ServerLevel level, BlockPos base) {
        // The cleared box spans x 0..10, y -1..1 and z 0..1. It covers the wire below the Router
        // and Exchange at y -1 and the rack's upper half at y +1.
        for (int x = 0; x <= 10; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = 0; z <= 1; z++) {
                    BlockPos at = base.offset(x, y, z);
                    // Containers are emptied before their block is replaced, and
                    // UPDATE_SUPPRESS_DROPS is set on the replacement, so no items spill from
                    // either.
                    if (level.getBlockEntity(at) instanceof Clearable c) {
                        c.clearContent();
                    }
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                }
            }
        }
    }

    static FactoryWorld world(ServerLevel level) {
        // The result can be null. ready checks for that, but states and the test body use it
        // directly, so they run only after ready has passed.
        return FactoryWorld.current(level.getServer());
    }

    static Hosted host(ServerLevel level, BlockPos pos) {
        // This reads the live block entity. A position with no block entity, or a non-computer
        // one, throws, which is why the test captures B's hosts before the unload.
        return switch (level.getBlockEntity(pos)) {
            case TerminalBlockEntity t -> t.host();
            case ServerRackBlockEntity r -> r.host();
            case RouterBlockEntity r -> r.host();
            case ExchangeBlockEntity e -> e.host();
            case null, default -> throw new IllegalStateException("no computer at " + pos);
        };
    }

    /**
     * True once the island's chunk and entities are loaded, the generator and the bank are
     * bound and share one site powered by a wire net, and every computer is a port load on
     * that net and has joined the kernel registry.
     */
    static boolean ready(ServerLevel level, BlockPos base) {
        if (!level.getChunkSource().hasChunk(base.getX() >> 4, base.getZ() >> 4)) {
            return false;
        }
        // The chunk being present is not enough. Its entities must be loaded too before the island
        // counts as ready.
        if (!level.areEntitiesLoaded(ChunkPos.pack(base.getX() >> 4, base.getZ() >> 4))) {
            return false;
        }
        for (BlockPos m : List.of(GENERATOR, BANK)) {
            // Both the generator and the bank must be FactoryViews whose link is bound. The first
            // one that fails makes the island not ready.
            if (level.getBlockEntity(base.offset(m)) instanceof FactoryView view
                    && view.factoryLink().bound()) continue;
            return false;
        }
        var world = world(level);
        Site site = world == null ? null : world.siteAt(level, base.offset(GENERATOR));
        // Power must come from a WireNet, and the bank must resolve to the very same Site object
        // as the generator. The pattern variable fixed is then reused below.
        if (site == null || !(site.power() instanceof WireNet fixed)
                || world.siteAt(level, base.offset(BANK)) != site) {
            return false;
        }
        for (BlockPos m : COMPUTERS) {
            // Port loads are keyed by the packed asLong position of each computer block.
            if (!fixed.portLoads().containsKey(base.offset(m).asLong())
                    || !KernelRegistry.joined(host(level, base.offset(m)))) {
                return false;
            }
        }
        return true;
    }

    static String states(ServerLevel level, BlockPos base) {
        List<Hosted> hosts = new ArrayList<>();
        for (BlockPos m : COMPUTERS) {
            hosts.add(host(level, base.offset(m)));
        }
        return states(level, base, hosts);
    }

    static String states(ServerLevel level, BlockPos base, List<Hosted> hosts) {
        StringBuilder out = new StringBuilder();
        for (Hosted h : hosts) out.append(describe(h)).append(" / ");
        // The generator and the bank are read from the generator's site, which relies on ready
        // having shown that they share one site.
        var site = world(level).siteAt(level, base.offset(GENERATOR));
        for (BlockPos m : List.of(GENERATOR, BANK)) {
            var node = site.node(base.offset(m).asLong());
            out.append(Site.state(node)).append(" / ");
        }
        return out.toString();
    }

    static String kernel(Kernel k) {
        // The trace is printed as 16 zero-padded hex digits, so equal traces give equal text.
        return String.format(Locale.ROOT, "%s ticks=%d trace=%016x instructions=%d idle=%d",
                k.state(), k.ticks(), k.trace(), k.instructions(), k.idleTicks());
    }

    static String read(DiskFilesystem fs) {
        String text = fs.read("/count.txt");
        // A missing count file shows as "-". Otherwise surrounding whitespace is stripped, so the
        // text is just the counter value.
        return text == null ? "-" : text.strip();
    }

    /** A readable state of one computer, used to compare the twins. */
    static String describe(Hosted h) {
        // settle is called on every host before any field is read. Both twins are described after
        // the same call, so their strings are comparable.
        h.settle();
        return switch (h) {
            case HostedTerminal t -> "Terminal " + kernel(t.kernel())
                    + " energy=" + t.energy().storedMillijoules() + "." + t.energy().incomingRemainder()
                    + " draw=" + t.drawMilliwatts() + " supplied=" + t.supplied()
                    + " online=" + t.online() + " count=" + read(t.flash());
            case HostedRack r -> {
                StringBuilder out = new StringBuilder("rack energy=" + r.energy().storedMillijoules()
                        + "." + r.energy().incomingRemainder() + " draw=" + r.drawMilliwatts()
                        + " supplied=" + r.supplied());
                // All four bays are checked, but only bays with a running computer add text. Empty
                // bays leave no trace in the string.
                for (int bay = 0; bay < 4; bay++) {
                    var c = r.running(bay);
                    if (c != null) {
                        out.append(" bay ").append(bay + 1)
                                .append(' ').append(kernel(c.kernel()))
                                .append(" online=").append(c.isOnline())
                                .append(" count=").append(read(c.internal()));
                    }
                }
                yield out.toString();
            }
            case HostedRouter r -> "Router " + kernel(r.kernel())
                    + " energy=" + r.power().storedMilliwattTicks() + " supplied=" + r.power().supplied()
                    + " online=" + r.online() + " count=" + read(r.machine().internal());
            case HostedExchange e -> "Exchange"
                    + " energy=" + e.power().storedMilliwattTicks() + " supplied=" + e.power().supplied()
                    + " running=" + e.running();
            // Hosts of any other kind are described only by their key.
            default -> h.key();
        };
    }

    /** The block entity's saved data, without the keys that are expected to differ between the twins. */
    static CompoundTag tag(BlockEntity be) {
        // The tag is saved without metadata, so position and block type do not make the twins
        // differ.
        CompoundTag tag = be.saveWithoutMetadata(be.getLevel().registryAccess());
        for (String key : List.of("device_id", "Random",
                "HostIncarnation", "Ports",
                "ExchangeId", "Hw")) {
            tag.remove(key);
        }
        // This removes the keys Bay1Random through Bay4Random, one per rack bay, matching the four
        // bays read in describe.
        for (int bay = 1; bay <= 4; bay++) {
            tag.remove("Bay" + bay + "Random");
        }
        return tag;
    }
}
