/*
 * Builds a small steam factory (water pump, pipe, boiler, pipe, steam turbine, and an electric
 * furnace wired to the turbine) at fixed far-off coordinates. It then checks that the simulation's
 * sites match the real blocks: under unloading, against a world-run twin, across a save, and when
 * pipes are cut or tanks are added. Each case is put into CASES once, and registerFunctions and
 * registerTests both walk that map, so each function id and test id come from the same name. Most
 * cases follow the same order: force-load, build, wait until every machine is bound in one site,
 * run and compare, then clear the box and release the chunk. The twin cases build a second factory
 * TWIN_DX blocks east and unload it.
 */
package com.melnevex.tech.gametest;

import com.melnevex.core.environment.WaterSupply;
import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlock;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.Boiler;
import com.melnevex.tech.sim.FactoryModel;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Pump;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.sim.world.FactoryData;
import com.melnevex.tech.sim.world.FactoryView;
import com.melnevex.tech.sim.world.FactoryWorld;
import com.melnevex.tech.steam.BoilerBlockEntity;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.WaterPumpBlockEntity;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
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
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the steam factory.
 *
 * <p>A pump, a pipe, a boiler, a pipe and a turbine stand in a row on a stone
 * floor over a water pool, with an electric furnace wired to the turbine. The
 * tests hold the model's sites against the real blocks.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class SteamFactoryGameTests {
    /**
     * One namespace for the environment, every test function id and every test id, so functionId
     * and registerTests resolve the same keys.
     */
    private static final String NAMESPACE = "melnevex_tech_steam";
    /**
     * Registered once in registerTests and shared by every test.
     */
    private static final Identifier ENVIRONMENT =
            Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * Every test names this structure, but the factories are placed at absolute positions computed
     * from X, Y and Z, not relative to the structure.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** Distance between the twins. */
    private static final int TWIN_DX = 320;

    /** Unloaded time compared between twins. */
    private static final int UNLOADED_TICKS = 600;

    /** Side-by-side time compared between model and world. */
    private static final int SIDE_BY_SIDE_TICKS = 1200;

    /** Real-time limit for waits on chunk loading and unloading, which follow
     *  no tick schedule. */
    private static final long WALL_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(180);

    /** The pump block of the first factory; later cases move along z. */
    private static final int X = 20003;
    /**
     * Base z of the first case; the other cases use their own z values in steps of 640 (40
     * chunks). Examples are 23204, 23844 and 26404, which keep the cases apart. With X = 20003
     * (chunk 1250, local x 3) and Z = 22564 (chunk 1410, local z 4), the cleared box from x-2..x+7
     * and z-1..z+2 stays inside one chunk. This matters because the chunk helpers check only the
     * base's chunk.
     */
    private static final int Z = 22564;
    /**
     * The floor sits at y 68 and 69 and the machines at y 70; the cleared box spans y 68 to 71.
     */
    private static final int Y = 70;

    /** Machines, in row order, from the pump at the origin. */
    private static final List<BlockPos> MACHINES = List.of(
            new BlockPos(0, 0, 0),   // pump
            new BlockPos(2, 0, 0),   // boiler, two blocks from the pump
            new BlockPos(4, 0, 0),   // steam turbine
            new BlockPos(6, 0, 0));  // the turbine's output, an electric furnace

    /** A test function and its tick limit. */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) {}

    /** Test cases in registration order; both the functions and the tests are
     *  registered from this map. */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    /** Heat offered each tick in the coal-free boiling case. */
    private static final long TURBINE_HEAT_TICK = 45_000L;
    /** Heat offered each tick to both unloaded-heat twins. */
    private static final long TWIN_HEAT_TICK = 25_000L;
    /** Ticks of heat in the coal-free boiling case. */
    private static final int HEAT_TICKS = 300;

    static {
        // Plain check of pump intakes. It calls succeed at once, so its 100-tick limit is never
        // the deciding bound.
        CASES.put("a_pump_counts_only_withdrawable_water",
                new Case(SteamFactoryGameTests::pumpIntakes, 100));

        // A tick limit this large does not end the case in practice. Its waits are bounded by the
        // Clock's 180 s of real time instead.
        CASES.put("steam_runs_while_unloaded",
                new Case(SteamFactoryGameTests::steamRunsWhileUnloaded, 100_000_000));

        /** The model's factory is held against the world's tick for tick. */
        CASES.put("steam_matches_the_world",
                new Case(SteamFactoryGameTests::steamMatchesTheWorld, 100_000_000));

        /** The saved model decodes to the same bytes. */
        CASES.put("steam_survives_a_save",
                new Case(SteamFactoryGameTests::steamSurvivesASave, 100_000_000));

        /** A tank on the pipes keeps the factory the world's. */
        CASES.put("a_tank_keeps_steam_the_worlds",
                new Case(SteamFactoryGameTests::aTankKeepsSteamTheWorlds, 600));

        /** Cut a pipe and the site splits. */
        CASES.put("cutting_a_pipe_splits_the_site",
                new Case(SteamFactoryGameTests::cuttingAPipeSplitsTheSite, 600));

        /** Heat alone boils the water. */
        CASES.put("heat_boils_without_coal",
                new Case(SteamFactoryGameTests::heatBoilsWithoutCoal, 100_000_000));

        /** Heat runs in an unloaded factory like in a loaded one. */
        CASES.put("heat_runs_while_unloaded",
                new Case(SteamFactoryGameTests::heatRunsWhileUnloaded, 100_000_000));

    }

    /**
     * Holds only static tests and helpers.
     */
    private SteamFactoryGameTests() {}

    /**
     * Test functions and tests share this id, so a test finds its function by name.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /**
     * NeoForge fires RegisterEvent once per registry; event.register runs the consumer only for
     * the test-function registry.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Iterates CASES in insertion order because it is a LinkedHashMap.
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach(
                (name, test) -> helper.register(functionId(name), test.function())));
    }

    /**
     * Registers the environment, then one FunctionGameTestInstance per case, pointing at the
     * function registered under the same id.
     */
    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf over an empty array, so the environment adds no setup of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(ENVIRONMENT,
                new TestEnvironmentDefinition.AllOf(new TestEnvironmentDefinition<?>[0]));
        // TestData gets zero setup ticks, is marked required, uses no rotation, and takes each
        // case's own tick limit.
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(),
                                0, true, Rotation.NONE))));
    }

    /**
     * Two identical factories are run, one loaded and one with its chunk unloaded, and their model
     * states are compared every tick. After reload, both must save the same block entity tags and
     * block states.
     */
    private static void steamRunsWhileUnloaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Twin A at the base; twin B 320 blocks east lands in chunk 1270, a different chunk from
        // A's 1250.
        BlockPos a = new BlockPos(X, Y, Z);
        BlockPos b = a.offset(TWIN_DX, 0, 0);
        // Twin B's block entity objects from before the unload, kept so later steps can check that
        // they were removed and unbound.
        List<BlockEntity> unloaded = new ArrayList<>();
        // Single-element arrays let the sequence's lambdas write values that later steps read.
        String[] atUnload = new String[1];
        int[] ticks = new int[1];
        // The Clock starts now and is never reset, so every wait in this case shares one 180 s
        // budget counted from here.
        Clock clock = new Clock(helper);

        // Chunks are forced and loaded before building, so buildSteamFactory finds the block
        // entities it casts to fill the coal and raw iron slots.
        forceLoad(level, a, true);
        forceLoad(level, b, true);
        // No water yet, no Fluid Controller, and the default 8 coal.
        buildSteamFactory(level, a, false, false);
        buildSteamFactory(level, b, false, false);

        // Each thenWaitUntil step reruns every tick until none of its assertions throws.
        helper.startSequence()
                /** Wait until both twins are bound, each in one site, and ticking. */
                .thenWaitUntil(() -> {
                    // Throws for good once real time runs out. Otherwise, the assertions below
                    // only make the wait try again.
                    clock.inTime("the twins are still not ready: "
                            + chunkReport(level, a) + " / " + chunkReport(level, b));
                    // Bound means the chunk is present and the block entity's factory link reports
                    // bound.
                    helper.assertTrue(allBound(level, a) && allBound(level, b),
                            "the twins are not bound yet");
                    helper.assertTrue(oneSite(level, a) && oneSite(level, b),
                            "a twin's machines are not in one site yet");
                    // Binding alone is not enough; the chunk must also have entities loaded and
                    // tick blocks.
                    helper.assertTrue(ready(level, a) && ready(level, b),
                            "the twins' chunks are not fully loaded and ticking yet");
                })
                .thenExecute(() -> {
                    // The model states of the twins must already agree before the water, which is
                    // the first difference that could make them diverge.
                    helper.assertTrue(states(level, a).equals(states(level, b)),
                            "the twins differ before the water");
                    // Both pools are filled in the same step, so both pumps see water from the
                    // same tick.
                    pool(level, a);
                    pool(level, b);
                })
                .thenIdle(WaterSupply.finite() ? 200 : 100)
                .thenExecute(() -> {
                    // The failure message includes both states and full descriptions, so a
                    // mismatch can be traced from the log alone.
                    helper.assertTrue(states(level, a).equals(states(level, b)),
                            "the twins differ before the test starts:\n A " + states(level, a)
                                    + "\n B " + states(level, b) + "\n" + describe(level, a)
                                    + "\n" + describe(level, b));
                    if (WaterSupply.finite()) {
                        // With a finite supply, the 200 idle ticks must have emptied all four pool
                        // cells.
                        helper.assertTrue(poolMb(level, a) == 0 && poolMb(level, b) == 0,
                                "the finite intake reservoirs should be drained");
                        // Four source blocks at 8 levels × 125 mB each make 4 × 1000 = 4000 mB.
                        // That amount must now sit in the pumps and boilers or have been boiled,
                        // with none made or lost.
                        helper.assertTrue(accountedWater(world(level).siteAt(level, a)) == 4_000L
                                        && accountedWater(world(level).siteAt(level, b)) == 4_000L,
                                "reservoir volume was duplicated or lost");
                    }
                    // MACHINES order fixes the list order: pump, boiler, turbine, furnace.
                    for (BlockPos m : MACHINES) {
                        unloaded.add(level.getBlockEntity(b.offset(m)));
                    }
                    // Releasing the force starts the unload; the chunk and its block entities go
                    // away only some ticks later.
                    forceLoad(level, b, false);
                })
                /** Wait for the real unload: the block entities are removed some
                 *  ticks after the chunk stops being forced, so the wait is
                 *  bounded by real time. */
                .thenWaitUntil(() -> {
                    clock.inTime("twin B's chunk has still not unloaded: "
                            + chunkReport(level, b));
                    // An extra chunk-source tick with an always-true time check and no chunk
                    // ticking. It gives pending unload work another chance to run within this
                    // wait.
                    level.getChunkSource().tick(() -> true, false);
                    // Every saved block entity from twin B must report itself removed before the
                    // unload counts as done.
                    for (BlockEntity be : unloaded) {
                        helper.assertTrue(be.isRemoved(),
                                "twin B's chunk has not unloaded yet: " + chunkReport(level, b));
                    }
                    // Chunk coordinates come from shifting block coordinates right by 4, for
                    // example 20323 >> 4 = 1270.
                    helper.assertTrue(!level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                            "twin B's chunk is still loaded");
                    // Overwritten on each retry; the value kept is twin B's state on the tick the
                    // wait passes, and it is compared at the end to prove B advanced.
                    atUnload[0] = states(level, b);
                })
                /** The unloaded twin is held against the loaded one every tick. */
                .thenExecuteFor(UNLOADED_TICKS, () -> {
                    // If the chunk reloads during the window, the comparison would no longer test
                    // unloaded running, so the step fails.
                    helper.assertTrue(!level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                            "twin B's chunk came back early");
                    for (BlockEntity be : unloaded) {
                        // An unloaded block entity must no longer be bound to the site; otherwise
                        // the site would still be driven by block entities.
                        helper.assertTrue(!((FactoryView) be).factoryLink().bound(),
                                "an unloaded block entity is still a view");
                    }
                    // Both strings come from the model nodes, so twin B is read from its site
                    // while its blocks are gone.
                    String sa = states(level, a);
                    String sb = states(level, b);
                    helper.assertTrue(sa.equals(sb),
                            "unloaded twin B parted from twin A at tick "
                                    + world(level).now() + ":\n A " + sa + "\n B " + sb);
                    // Counted so the final step can confirm all UNLOADED_TICKS comparisons ran.
                    ticks[0]++;
                })
                .thenExecute(() -> {
                    // Equal twins alone could mean neither moved; this proves B's site ran while
                    // unloaded.
                    helper.assertTrue(!states(level, b).equals(atUnload[0]),
                            "twin B did not change while unloaded: nothing ran");
                    Site site = world(level).siteAt(level, b);
                    // Boiling and steam use must have happened in both modes. A finite supply must
                    // still add up to 4000 mB, while an unlimited one must show pumping.
                    helper.assertTrue(site.ledger().boiledMb() > 0 && site.ledger().steamUsedMb() > 0
                                    && (WaterSupply.finite()
                                    ? accountedWater(site) == 4_000L
                                    : site.ledger().pumpedMb() > 0),
                            "the steam did not run: " + site.ledger().pumpedMb() + " mB pumped, "
                                    + site.ledger().boiledMb() + " boiled, "
                                    + site.ledger().steamUsedMb() + " used");
                    // Forcing twin B again reloads it; its block entities must then rebind to the
                    // site.
                    forceLoad(level, b, true);
                })
                .thenWaitUntil(() -> {
                    clock.inTime("twin B's block entities are still not bound again");
                    helper.assertTrue(allBound(level, b),
                            "twin B's block entities are not bound again yet");
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    for (BlockPos m : MACHINES) {
                        // Tags drop device_id, which differs between the twins.
                        CompoundTag ta = tag(level.getBlockEntity(a.offset(m)));
                        CompoundTag tb = tag(level.getBlockEntity(b.offset(m)));
                        helper.assertTrue(ta.equals(tb), "block entity at " + m
                                + " differs after the reload:\n A " + ta + "\n B " + tb);
                        BlockState sa = level.getBlockState(a.offset(m));
                        BlockState sb = level.getBlockState(b.offset(m));
                        helper.assertTrue(sa.equals(sb), "block state at " + m
                                + " differs: " + sa + " vs " + sb);
                    }
                    // MACHINES.get(3) is the furnace. A non-empty slot 1 after the run is the sign
                    // that turbine power reached it.
                    ElectricFurnaceBlockEntity furnace = (ElectricFurnaceBlockEntity)
                            level.getBlockEntity(a.offset(MACHINES.get(3)));
                    // Only twin A is checked, since the tag comparison above already made B's
                    // furnace equal.
                    helper.assertTrue(furnace.slots().stack(1).getCount() > 0,
                            "the turbine's power smelted nothing");
                    // Must be exactly UNLOADED_TICKS (600) comparisons, so a window that ended
                    // early fails here.
                    helper.assertTrue(ticks[0] == UNLOADED_TICKS,
                            "compared " + ticks[0] + " unloaded ticks");
                    // Clearing before releasing the force keeps the chunk loaded while its blocks
                    // are removed.
                    clear(level, a);
                    clear(level, b);
                    forceLoad(level, a, false);
                    forceLoad(level, b, false);
                })
                .thenSucceed();
    }

    /**
     * Twin A is run by the model; twin B has a Fluid Controller that keeps it run by the world.
     * A's saved blocks must match B's at every tick.
     */
    private static void steamMatchesTheWorld(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Its own z, 640 blocks from the previous case.
        BlockPos a = new BlockPos(X, Y, 23204);
        // B is built with worlds = true, which places a Fluid Controller beside its second pipe.
        BlockPos b = a.offset(TWIN_DX, 0, 0);
        // One real-time budget for every wait in this case.
        Clock clock = new Clock(helper);
        // Holds at most one entry: twin B's snapshot from the previous tick.
        List<String> worldBefore = new ArrayList<>();
        // Counts the comparisons actually made.
        int[] compared = new int[1];

        // Both chunks are forced before building, so the block entity casts in buildSteamFactory
        // succeed.
        forceLoad(level, a, true);
        forceLoad(level, b, true);
        /** Twin B gets a Fluid Controller, which keeps it the world's. */
        buildSteamFactory(level, a, false, false);
        buildSteamFactory(level, b, false, true);

        // Only A must be bound in one site; B is expected never to bind.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    clock.inTime("the factories are still not ready: "
                            + chunkReport(level, a) + " / " + chunkReport(level, b));
                    // oneSite also requires the site's power to be a WireNet and exactly four
                    // nodes.
                    helper.assertTrue(allBound(level, a) && oneSite(level, a),
                            "the model's factory is not bound in one site yet");
                    // Both chunks must tick, so A and B start running under the same conditions.
                    helper.assertTrue(ready(level, a) && ready(level, b),
                            "the chunks are not fully loaded and ticking yet");
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    // Checked after three idle ticks, so B had the same chance to bind as A and
                    // must still be unbound.
                    for (BlockPos m : MACHINES) {
                        // B is meant to be run by the world, so a bound block would make the
                        // comparison meaningless.
                        helper.assertTrue(!bound(level, b.offset(m)), "the world's factory is bound at "
                                + m + ": the Fluid Controller should keep it the world's");
                    }
                    // The pools are filled together so both factories start pumping on the same
                    // tick.
                    pool(level, a);
                    pool(level, b);
                })
                .thenIdle(WaterSupply.finite() ? 200 : 0)
                .thenExecuteFor(SIDE_BY_SIDE_TICKS, () -> {
                    /** Twin A's snapshot this tick is held against twin B's
                     *  snapshot from the tick before. */
                    String model = snapshot(level, a);
                    // Twin B's snapshot is only stored here. It is compared with A's snapshot on
                    // the next tick, one tick behind.
                    String now = snapshot(level, b);
                    // The first tick has nothing stored, so 1200 ticks give 1199 comparisons, as
                    // checked after the loop.
                    if (!worldBefore.isEmpty()) {
                        String theWorld = worldBefore.getLast();
                        // Snapshots hold the saved tags (without device_id) and block states of
                        // all four machines.
                        helper.assertTrue(model.equals(theWorld),
                                "the model parted from the world at tick "
                                        + world(level).now() + ":\n model " + model
                                        + "\n world " + theWorld);
                        compared[0]++;
                    }
                    // Keeps only the latest world snapshot for the next tick.
                    worldBefore.clear();
                    worldBefore.add(now);
                })
                .thenExecute(() -> {
                    // Expects SIDE_BY_SIDE_TICKS - 1 = 1199 comparisons, one fewer than the ticks
                    // run.
                    helper.assertTrue(compared[0] == SIDE_BY_SIDE_TICKS - 1,
                            "compared " + compared[0] + " ticks");
                    ElectricFurnaceBlockEntity furnace = (ElectricFurnaceBlockEntity)
                            level.getBlockEntity(a.offset(MACHINES.get(3)));
                    // A's furnace must have output in slot 1.
                    helper.assertTrue(furnace.slots().stack(1).getCount() > 0,
                            "the turbine's power smelted nothing");
                    if (WaterSupply.finite()) {
                        // With a finite supply, both pools must be empty by the end.
                        helper.assertTrue(poolMb(level, a) == 0 && poolMb(level, b) == 0,
                                "the pumps failed to drain their finite reservoirs");
                        // Only the model's site is checked against 4000 mB; B is not bound, so its
                        // total is not read here.
                        helper.assertTrue(accountedWater(world(level).siteAt(level, a)) == 4_000L,
                                "the model created or lost finite reservoir water");
                    } else {
                        // With an unlimited supply, the turbine (MACHINES.get(2)) must end with
                        // its LIT property set.
                        helper.assertTrue(level.getBlockState(a.offset(MACHINES.get(2)))
                                        .getValue(AbstractFurnaceBlock.LIT),
                                "the turbine is not spinning");
                    }
                    // Clears both boxes before the chunks are released.
                    clear(level, a);
                    clear(level, b);
                    forceLoad(level, a, false);
                    forceLoad(level, b, false);
                })
                .thenSucceed();
    }

    /**
     * The saved model decodes to the same bytes, and the decoded site keeps
     * pace with the live one.
     */
    private static void steamSurvivesASave(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Its own z, 640 blocks on from the previous case.
        BlockPos base = new BlockPos(X, Y, 23844);
        // Forced first so the block entities exist when buildSteamFactory fills them.
        forceLoad(level, base, true);
        buildSteamFactory(level, base, false, false);
        // Site time when the copy is taken; the end check needs at least 300 ticks after this.
        long[] start = new long[1];
        // The site decoded from the saved data, advanced on its own, apart from the world.
        Site[] copy = new Site[1];
        // Bounds the readiness wait to 180 s of real time.
        Clock clock = new Clock(helper);
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Fails for good once real time runs out; the assertion below only retries.
                    clock.inTime("the factory is still not ready: " + chunkReport(level, base));
                    // Requires binding, one site and ticking before any water goes in.
                    helper.assertTrue(allBound(level, base) && oneSite(level, base)
                                    && ready(level, base),
                            "the factory is not in one ticking site yet");
                })
                .thenExecute(() -> pool(level, base))
                .thenIdle(200)
                /** Encode and decode the saved data the way a save and a load do. */
                .thenExecute(() -> {
                    // The live world, read before encoding so the site id and hash below come from
                    // the running model.
                    FactoryWorld world = world(level);
                    // The overworld's saved FactoryData, the same object a save would write.
                    FactoryData data = level.getServer().overworld().getDataStorage()
                            .computeIfAbsent(FactoryData.TYPE);
                    // The codec is built for the overworld, as the data storage would build it.
                    Codec<FactoryData> codec = FactoryData.TYPE.codecFactory()
                            .create(level.getServer().overworld());
                    // Registry-aware NBT ops, so registry references encode as they do in a real
                    // save.
                    RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                    // getOrThrow makes any encode or decode error fail the test at once.
                    Tag saved = codec.encodeStart(ops, data).getOrThrow();
                    FactoryData loaded = codec.parse(ops, saved).getOrThrow();
                    // live comes from the data in use; back comes from the decoded copy.
                    FactoryModel live = data.model();
                    FactoryModel back = loaded.model();
                    // Byte equality covers the whole model, not just the one site.
                    helper.assertTrue(Arrays.equals(live.toBytes(), back.toBytes()),
                            "the saved model does not decode to the same bytes");
                    Site site = world.siteAt(level, base);
                    // The decoded site is looked up by dimension and the live site's id; null
                    // means it was not saved.
                    copy[0] = back.site(FactoryWorld.dimension(level), site.id());
                    // Equal hashes show the decoded site starts in the live site's state.
                    helper.assertTrue(copy[0] != null && copy[0].hash().equals(site.hash()),
                            "the decoded site is not the live one");
                    // Start time for the end check.
                    start[0] = site.now();
                })
                .thenExecuteFor(300, () -> {
                    // Re-fetched each tick rather than held, because siteAt is read fresh each
                    // time.
                    Site site = world(level).siteAt(level, base);
                    // Brings the copy to the live site's time, then compares hashes every tick for
                    // 300 ticks. Both must evolve the same from the same saved state.
                    copy[0].advance(site.now());
                    // A mismatch reports the tick of divergence.
                    helper.assertTrue(copy[0].hash().equals(site.hash()),
                            "the decoded copy parted from the live site at tick " + site.now());
                })
                .thenExecute(() -> {
                    Site site = world(level).siteAt(level, base);
                    // At least 300 ticks must have passed, so the comparison covered real
                    // simulation steps.
                    helper.assertTrue(site.now() - start[0] >= 300,
                            "the site did not run");
                    // The comparison proves little if nothing boiled, so boiling is required too.
                    helper.assertTrue(site.ledger().boiledMb() > 0,
                            "the boiler never boiled: " + describe(level, base));
                    // Clearing before release removes the blocks while the chunk is still loaded.
                    clear(level, base);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * A tank on the pipes keeps the factory the world's; once it is removed,
     * the factory becomes the model's.
     */
    private static void aTankKeepsSteamTheWorlds(GameTestHelper helper) {
        // With a tank on the pipes, no machine binds; after the tank is removed, all must bind in
        // one site.
        ServerLevel level = helper.getLevel();
        // Its own z, 640 blocks on from the previous case.
        BlockPos base = new BlockPos(X, Y, 24484);
        // Beside the first pipe (base + 1 east) on its north side.
        BlockPos tank = base.offset(1, 0, -1);

        forceLoad(level, base, true);
        // Water is placed at build time, since this case never adds it later.
        buildSteamFactory(level, base, true, false);
        // Placed after the factory, with flag 3 so neighbours are updated.
        level.setBlock(tank, LogisticsContent.FLUID_TANK_1.get().defaultBlockState(), 3);
        helper.startSequence()
                .thenIdle(10)
                .thenExecute(() -> {
                    // base is the pump and east(2) is the boiler; both must stay unbound while the
                    // tank touches their pipe.
                    helper.assertTrue(!bound(level, base) && !bound(level, base.east(2)),
                            "the pump or boiler is the model's with a tank on its pipes");
                    // The turbine must not bind either, even though the tank touches only the
                    // first pipe.
                    helper.assertTrue(!bound(level, base.east(4)),
                            "the turbine is the model's while its boiler is the world's");
                    // Removing the tank must let the whole factory bind on its own, without any
                    // other change.
                    level.setBlock(tank, Blocks.AIR.defaultBlockState(), 3);
                })
                .thenWaitUntil(() -> helper.assertTrue(allBound(level, base) && oneSite(level, base),
                        "without the tank the factory is not the model's yet"))
                .thenExecute(() -> {
                    // No Clock here; the 600-tick limit bounds the wait.
                    clear(level, base);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * Cutting the pipe between boiler and turbine splits the site: the boiler
     * then pushes only to the pump, and the turbine keeps its furnace.
     */
    private static void cuttingAPipeSplitsTheSite(GameTestHelper helper) {
        // Cuts the pipe between boiler and turbine, then checks the new pipe targets and sites.
        ServerLevel level = helper.getLevel();
        // Its own z, 640 blocks on from the previous case.
        BlockPos base = new BlockPos(X, Y, 25124);
        forceLoad(level, base, true);
        // Water is placed at build time; no pool step follows.
        buildSteamFactory(level, base, true, false);
        // The wait has no Clock; the 600-tick limit is its bound.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(allBound(level, base) && oneSite(level, base),
                        "the factory is not in one site yet"))
                .thenExecute(() -> {
                    // Position keys are BlockPos.asLong values, the form pipes().targets takes and
                    // returns.
                    Site site = world(level).siteAt(level, base);
                    long boiler = base.east(2).asLong();
                    long pump = base.asLong();
                    long turbine = base.east(4).asLong();
                    // The expected keys are sorted, because the boiler's targets are expected in
                    // ascending key order.
                    helper.assertTrue(java.util.Arrays.equals(site.pipes().targets(boiler), sorted(pump, turbine)),
                            "the boiler pushes to " + java.util.Arrays.toString(site.pipes().targets(boiler)));
                    // The pump must push only to the boiler.
                    helper.assertTrue(java.util.Arrays.equals(site.pipes().targets(pump), new long[] { boiler }),
                            "the pump pushes to " + java.util.Arrays.toString(site.pipes().targets(pump)));
                    // Destroying without drops removes the second pipe at east(3).
                    level.destroyBlock(base.east(3), false);
                })
                .thenWaitUntil(() -> {
                    // Re-read each retry so a rebuilt site is seen.
                    com.melnevex.tech.sim.world.FactoryWorld world = world(level);
                    // Sites are compared by identity, so split sites are two distinct objects.
                    helper.assertTrue(world.siteAt(level, base.east(2)) != world.siteAt(level, base.east(4)),
                            "the cut pipe still joins boiler and turbine");
                })
                .thenExecute(() -> {
                    // The world is fetched again after the split.
                    com.melnevex.tech.sim.world.FactoryWorld world = world(level);
                    // The boiler's site after the split.
                    Site site = world.siteAt(level, base.east(2));
                    // With the cut, the boiler's only target is the pump.
                    helper.assertTrue(java.util.Arrays.equals(site.pipes().targets(base.east(2).asLong()),
                                    new long[] { base.asLong() }),
                            "the boiler still pushes to "
                                    + java.util.Arrays.toString(site.pipes().targets(base.east(2).asLong())));
                    // The turbine and furnace are joined by wire, not pipe, so they must stay in
                    // one site.
                    helper.assertTrue(world.siteAt(level, base.east(4)) == world.siteAt(level, base.east(6)),
                            "the turbine and its furnace no longer share a site");
                    // Clearing before release removes the blocks while the chunk is still loaded.
                    clear(level, base);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * Heat is fed to the boiler each tick with no coal. All heat taken must be either boiled or
     * still waiting, and the turbine must make power.
     */
    private static void heatBoilsWithoutCoal(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos base = new BlockPos(X, Y, 25764);
        // The boiler's position.
        BlockPos at = base.east(2);
        forceLoad(level, base, true);
        // Coal 0 makes buildSteamFactory skip filling the boiler's fuel slot.
        buildSteamFactory(level, base, false, false, 0);
        // Sum of the heat the boiler took across all HEAT_TICKS.
        long[] took = new long[1];
        // Bounds the readiness wait to 180 s of real time.
        Clock clock = new Clock(helper);
        helper.startSequence()
                .thenWaitUntil(() -> {
                    clock.inTime("the factory is still not ready: " + chunkReport(level, base));
                    // The factory must be bound, in one site and ticking before heat is offered.
                    helper.assertTrue(allBound(level, base) && oneSite(level, base) && ready(level, base),
                            "the factory is not in one ticking site yet");
                })
                .thenExecute(() -> {
                    // The state before any heat, read from the block entity.
                    BoilerBlockEntity boiler = (BoilerBlockEntity) level.getBlockEntity(at);
                    // The starting point must be idle and hold no heat.
                    helper.assertTrue(boiler.status() != BoilerBlockEntity.Status.BOILING
                                    && boiler.heatIn() == 0,
                            "it boils before any heat");
                    // The ledger must show nothing boiled before the heat.
                    helper.assertTrue(world(level).siteAt(level, at).ledger().boiledMb() == 0,
                            "it boiled before any heat");
                })
                /** Every tick the boiler is topped up with water and offered
                 *  heat, with no coal anywhere. */
                .thenExecuteFor(HEAT_TICKS, () -> {
                    // The block entity is fetched again each tick rather than kept.
                    BoilerBlockEntity boiler = (BoilerBlockEntity) level.getBlockEntity(at);
                    // Fills the tank to the brim each tick, so water never limits how much heat is
                    // accepted.
                    boiler.water().add(Fluids.WATER, boiler.water().room());
                    // acceptHeat returns the part of the offer taken, which must fall between 0
                    // and the 45000 offered.
                    long used = boiler.acceptHeat(TURBINE_HEAT_TICK);
                    helper.assertTrue(used >= 0 && used <= TURBINE_HEAT_TICK, "it took " + used + " mJ of 45000");
                    took[0] += used;
                })
                .thenExecute(() -> {
                    // The state after HEAT_TICKS of heat.
                    BoilerBlockEntity boiler = (BoilerBlockEntity) level.getBlockEntity(at);
                    Site site = world(level).siteAt(level, at);
                    // The site's Boiler node at this position, whose heatIn holds heat not yet
                    // boiled.
                    Boiler node = site.view(at.asLong(), Boiler.class);
                    helper.assertTrue(boiler.status() == BoilerBlockEntity.Status.BOILING,
                            "status " + boiler.status() + ": " + describe(level, base));
                    helper.assertTrue(level.getBlockState(at).getValue(AbstractFurnaceBlock.LIT),
                            "the boiler is not lit");
                    // Slot 0 empty and no fuel left, so any boiling came from the offered heat
                    // alone.
                    helper.assertTrue(boiler.slots().stack(0).isEmpty() && boiler.fuelLeft() == 0,
                            "coal came from somewhere");
                    helper.assertTrue(site.ledger().boiledMb() > 0,
                            "the heat boiled nothing");
                    /** Every millijoule taken is either boiled (1500 mJ per mB)
                     *  or still waiting in the boiler. */
                    helper.assertTrue(took[0] == site.ledger().boiledMb() * 1_500
                                    + node.heatIn(),
                            "heat taken " + took[0] + " mJ, but " + site.ledger().boiledMb()
                                    + " mB boiled and " + node.heatIn() + " mJ waiting");
                    // 300 ticks × 45000 = 13,500,000 mJ were offered; more than 6,300,000 of it
                    // must have been taken.
                    helper.assertTrue(took[0] > 6_300_000L,
                            "it refused most of the heat: " + took[0] + " mJ");
                    // Boiled steam must reach the turbine and turn into power.
                    helper.assertTrue(site.ledger().steamUsedMb() > 0
                                    && site.ledger().generatedWt() > 0,
                            "the turbine made no power: " + site.ledger().steamUsedMb()
                                    + " mB used, " + site.ledger().generatedWt() + " mWt");
                    // Clearing before release removes the blocks while the chunk is still loaded.
                    clear(level, base);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * Twin A's loaded boiler and twin B's unloaded boiler node are offered the
     * same heat every tick; they must take the same amount and stay in the
     * same state, and both twins must match again after the reload.
     */
    private static void heatRunsWhileUnloaded(GameTestHelper helper) {
        // Twin A's boiler block takes heat, and twin B's unloaded boiler node gets the same heat
        // each tick. Both must take the same amount and stay equal.
        ServerLevel level = helper.getLevel();
        // Its own z, 640 blocks on from the previous case.
        BlockPos a = new BlockPos(X, Y, 26404);
        // Twin B sits 320 blocks east, in its own chunk.
        BlockPos b = a.offset(TWIN_DX, 0, 0);
        // The boiler's offset from each base, (2, 0, 0).
        BlockPos boilerAt = MACHINES.get(1);
        // B's block entities from before the unload, kept for the removal and unbound checks.
        List<BlockEntity> unloaded = new ArrayList<>();
        // B's state after the fluid action, compared at the end to prove B ran.
        String[] atUnload = new String[1];
        // Counts the unloaded ticks compared.
        int[] ticks = new int[1];
        // One real-time budget for every wait in this case.
        Clock clock = new Clock(helper);

        forceLoad(level, a, true);
        forceLoad(level, b, true);
        // No coal and no pool; the water comes from the Fluid action after the unload.
        buildSteamFactory(level, a, false, false, 0);
        buildSteamFactory(level, b, false, false, 0);
        // The steps run in order: bind, unload B, apply the action, heat for 600 ticks, then
        // reload.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    clock.inTime("the twins are still not ready: "
                            + chunkReport(level, a) + " / " + chunkReport(level, b));
                    helper.assertTrue(allBound(level, a) && allBound(level, b),
                            "the twins are not bound yet");
                    helper.assertTrue(oneSite(level, a) && oneSite(level, b),
                            "a twin's machines are not in one site yet");
                    helper.assertTrue(ready(level, a) && ready(level, b),
                            "the twins' chunks are not fully loaded and ticking yet");
                })
                .thenExecute(() -> {
                    // The states must match before the unload.
                    helper.assertTrue(states(level, a).equals(states(level, b)),
                            "the twins differ before the test starts");
                    // The list is in MACHINES order.
                    for (BlockPos m : MACHINES) {
                        unloaded.add(level.getBlockEntity(b.offset(m)));
                    }
                    // Releasing the force starts B's unload.
                    forceLoad(level, b, false);
                })
                .thenWaitUntil(() -> {
                    clock.inTime("twin B's chunk has still not unloaded: "
                            + chunkReport(level, b));
                    // An extra chunk-source tick, so the unload need not wait only for the
                    // server's own chunk tick.
                    level.getChunkSource().tick(() -> true, false);
                    for (BlockEntity be : unloaded) {
                        helper.assertTrue(be.isRemoved(),
                                "twin B's chunk has not unloaded yet: " + chunkReport(level, b));
                    }
                    // B's chunk must be gone before the heat starts.
                    helper.assertTrue(!level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                            "twin B's chunk is still loaded");
                })
                .thenExecute(() -> {
                    /** The same fluid action on both twins' boilers. */
                    for (BlockPos start : List.of(a, b)) {
                        // Both twins get the same action with the same arguments in the same step,
                        // so any change it makes reaches both alike.
                        long key = start.offset(boilerAt).asLong();
                        world(level).siteAt(level, start.offset(boilerAt))
                                .actNow(new Action.Fluid(key, 0, 1_000));
                    }
                    // The twins must still match after the action.
                    helper.assertTrue(states(level, a).equals(states(level, b)),
                            "the twins differ when B unloads");
                    // Taken after the action, so the end check shows change from heat, not from
                    // the action.
                    atUnload[0] = states(level, b);
                })
                .thenExecuteFor(UNLOADED_TICKS, () -> {
                    // The chunk must not come back during the window.
                    helper.assertTrue(!level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                            "twin B's chunk came back early");
                    for (BlockEntity be : unloaded) {
                        // Unloaded block entities must not stay bound.
                        helper.assertTrue(!((FactoryView) be).factoryLink().bound(),
                                "an unloaded block entity is still a view");
                    }
                    /** A's block takes the heat itself; B's heat goes straight
                     *  to its node in the site. */
                    BoilerBlockEntity boilerA = (BoilerBlockEntity) level.getBlockEntity(a.offset(boilerAt));
                    // A's intake is the amount acceptHeat reports.
                    long tookA = boilerA.acceptHeat(TWIN_HEAT_TICK);
                    BlockPos pb = b.offset(boilerAt);
                    // B's site, reached through the world because B has no loaded block entity.
                    Site siteB = world(level).siteAt(level, pb);
                    Boiler nodeB = siteB.view(pb.asLong(), Boiler.class);
                    // B's node heat before the action.
                    long before = nodeB.heatIn();
                    // B's heat goes in through the site's AddHeat action, not a block entity.
                    siteB.actNow(new Action.AddHeat(pb.asLong(), TWIN_HEAT_TICK));
                    // B's intake is the rise in the node's heatIn across the action. It is read
                    // from a fresh view after actNow.
                    long tookB = siteB.view(pb.asLong(), Boiler.class).heatIn() - before;
                    // Both ways must take the same amount every tick.
                    helper.assertTrue(tookA == tookB, "A's block took " + tookA
                            + " mJ, B's node " + tookB);
                    // Compared after the heat, on the same tick.
                    String sa = states(level, a);
                    String sb = states(level, b);
                    helper.assertTrue(sa.equals(sb),
                            "unloaded twin B parted from twin A at tick "
                                    + world(level).now() + ":\n A " + sa + "\n B " + sb);
                    // Counted for the exact-count check at the end.
                    ticks[0]++;
                })
                .thenExecute(() -> {
                    // B's state must differ from its state at the unload.
                    helper.assertTrue(!states(level, b).equals(atUnload[0]),
                            "twin B did not change while unloaded: nothing ran");
                    BlockPos pb = b.offset(boilerAt);
                    Site site = world(level).siteAt(level, pb);
                    Boiler node = site.view(pb.asLong(), Boiler.class);
                    // Unloaded, B's node must have boiled, show heat, be lit, not burn fuel,
                    // report BOILING (compared by ordinal, since status is a number), and hold
                    // nothing in slot 0.
                    helper.assertTrue(site.ledger().boiledMb() > 0
                                    && node.heated() > 0
                                    && node.lit()
                                    && !node.burning()
                                    && node.status() == BoilerBlockEntity.Status.BOILING.ordinal()
                                    && node.count(0) == 0,
                            "unloaded, the heat did not boil: "
                                    + site.ledger().boiledMb() + " mB boiled, status " + node.status());
                    // Steam must also reach the unloaded turbine.
                    helper.assertTrue(site.ledger().steamUsedMb() > 0,
                            "the unloaded turbine used no steam");
                    // Forcing B again reloads it.
                    forceLoad(level, b, true);
                })
                .thenWaitUntil(() -> {
                    // The shared real-time budget also covers the rebind.
                    clock.inTime("twin B's block entities are still not bound again");
                    helper.assertTrue(allBound(level, b),
                            "twin B's block entities are not bound again yet");
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // After the reload, tags (without device_id) and block states must match
                    // machine for machine.
                    for (BlockPos m : MACHINES) {
                        CompoundTag ta = tag(level.getBlockEntity(a.offset(m)));
                        CompoundTag tb = tag(level.getBlockEntity(b.offset(m)));
                        helper.assertTrue(ta.equals(tb), "block entity at " + m
                                + " differs after the reload:\n A " + ta + "\n B " + tb);
                        BlockState sa = level.getBlockState(a.offset(m));
                        BlockState sb = level.getBlockState(b.offset(m));
                        helper.assertTrue(sa.equals(sb), "block state at " + m
                                + " differs: " + sa + " vs " + sb);
                    }
                    // Must be exactly 600 compared ticks.
                    helper.assertTrue(ticks[0] == UNLOADED_TICKS,
                            "compared " + ticks[0] + " unloaded ticks");
                    // Clearing before release removes the blocks while the chunks are still
                    // loaded.
                    clear(level, a);
                    clear(level, b);
                    forceLoad(level, a, false);
                    forceLoad(level, b, false);
                })
                .thenSucceed();
    }

    /**
     * Checks WaterPumpBlockEntity.intake on three block states without building anything, then
     * succeeds at once.
     */
    private static void pumpIntakes(GameTestHelper helper) {
        // A water source block must always count as an intake.
        helper.assertTrue(WaterPumpBlockEntity.intake(Blocks.WATER.defaultBlockState()),
                "plain water must feed the pump");
        /** Finite intakes include partial cells; the standalone fallback
         *  remains source-only. */
        helper.assertTrue(WaterPumpBlockEntity.intake(Blocks.WATER.defaultBlockState()
                        .setValue(LiquidBlock.LEVEL, 7)) == WaterSupply.finite(),
                "finite intakes must include partial cells; the standalone fallback still requires sources");
        /** Finite pumps do not drain a waterlogged block. */
        helper.assertTrue(WaterPumpBlockEntity.intake(Blocks.OAK_SLAB.defaultBlockState()
                        .setValue(BlockStateProperties.WATERLOGGED, true))
                        != WaterSupply.finite(),
                "finite pumps must not consume a waterlogged block's contained bucket");
        // Passes on the first tick.
        helper.succeed();
    }

    /**
     * Sums water over the four pool cells, the same cells pool fills.
     */
    private static int poolMb(ServerLevel level, BlockPos base) {
        int total = 0;
        for (int x = -1; x <= 0; x++) {
            for (int z = 0; z <= 1; z++) {
                BlockState block = level.getBlockState(base.offset(x, -1, z));
                if (block.is(Blocks.WATER)) {
                    // A source holds fluid amount 8, so it counts 8 × 125 = 1000 mB. Any non-water
                    // block counts 0.
                    total += block.getFluidState().getAmount() * 125;
                }
            }
        }
        return total;
    }

    /** Water boiled so far plus what the pumps and boilers hold; the ledger is
     *  verified against the site on the way. */
    private static long accountedWater(Site site) {
        // Starts from the ledger's waterBoiledMb, then adds the water each pump and boiler node
        // holds.
        long total = site.ledger().waterBoiledMb();
        for (Node node : site.nodes()) {
            if (node instanceof Pump pump) {
                total += pump.water();
            }
            if (node instanceof Boiler boiler) {
                total += boiler.water();
            }
        }
        // Runs the ledger's own check against the site after the sum.
        site.ledger().verify(site);
        return total;
    }

    /**
     * Returns a sorted copy; the caller's array is left as it was.
     */
    private static long[] sorted(long... keys) {
        long[] out = keys.clone();
        java.util.Arrays.sort(out);
        return out;
    }

    /**
     * pump -&gt; pipe -&gt; boiler -&gt; pipe -&gt; turbine, and an electric
     * furnace wired to the turbine, on a stone floor over a 2x2 pool.
     * {@code water} fills the pool at once; {@code worlds} adds a Fluid
     * Controller beside the pipes.
     */
    private static void buildSteamFactory(ServerLevel level, BlockPos base, boolean water, boolean worlds) {
        // The default loads 8 coal into the boiler.
        buildSteamFactory(level, base, water, worlds, 8);
    }

    /**
     * Clears the box, lays the floor, places the machines in order, then fills the slots. The
     * slots must come last, because their block entities only exist after setBlock.
     */
    private static void buildSteamFactory(ServerLevel level, BlockPos base, boolean water,
                                          boolean worlds, int coal) {
        /** Clear the whole box first so nothing survives between cases. */
        for (int x = -2; x <= 7; x++) {
            for (int y = -2; y <= 1; y++) {
                for (int z = -1; z <= 2; z++) {
                    // 10 × 4 × 4 = 160 cells set to air, with drops suppressed, so nothing from a
                    // previous run is left behind.
                    level.setBlock(base.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        /** The stone floor around and under the pool. */
        for (int x = -2; x <= 1; x++) {
            // Two stone layers, x -2..1 and z -1..2, under and around the pool. The pool later
            // replaces four cells of the upper layer.
            for (int z = -1; z <= 2; z++) {
                level.setBlock(base.offset(x, -2, z), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(base.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        if (water) {
            // Fills the pool at build time when requested.
            pool(level, base);
        }
        if (worlds) {
            // The Fluid Controller goes north of the second pipe, at (3, 0, -1).
            level.setBlock(base.offset(3, 0, -1), LogisticsContent.FLUID_CONTROLLER_1.get().defaultBlockState(), 3);
        }
        // Row order along +x: pump, pipe, boiler, pipe, turbine. x 5 is left empty, so the furnace
        // connects only by wire.
        level.setBlock(base, SteamContent.WATER_PUMP_1.get().defaultBlockState(), 3);
        level.setBlock(base.east(1), SteamContent.FLUID_PIPE_1.get().defaultBlockState(), 3);
        level.setBlock(base.east(2), SteamContent.BOILER_1.get().defaultBlockState(), 3);
        level.setBlock(base.east(3), SteamContent.FLUID_PIPE_1.get().defaultBlockState(), 3);
        level.setBlock(base.east(4), SteamContent.STEAM_TURBINE_1.get().defaultBlockState(), 3);
        // Placed facing north.
        level.setBlock(base.east(6), ((ElectricFurnaceBlock) FactoryContent.ELECTRIC_FURNACE_1.get())
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), 3);
        /** Copper wire from the turbine to the furnace along z = 1. */
        for (int x = 4; x <= 6; x++) {
            // Three wire blocks at x 4, 5 and 6 on z 1, beside the turbine and furnace.
            level.setBlock(base.offset(x, 0, 1), wire(), 3);
        }
        // With coal 0, the fuel slot stays empty.
        if (coal > 0) {
            ((BoilerBlockEntity) level.getBlockEntity(base.east(2))).slots()
                    .setStack(0, new ItemStack(Items.COAL, coal));
        }
        /** Raw iron for the furnace to smelt. */
        ((ElectricFurnaceBlockEntity) level.getBlockEntity(base.east(6)))
                .slots().setStack(0,
                        new ItemStack(Items.RAW_IRON, 24));
    }

    /** A 2x2 water pool under the pump, roofed with stone except above the
     *  pump's own cell. */
    private static void pool(ServerLevel level, BlockPos base) {
        // The cells x -1..0 and z 0..1 one layer below the pump, replacing stone with water
        // sources.
        for (int x = -1; x <= 0; x++) {
            for (int z = 0; z <= 1; z++) {
                level.setBlock(base.offset(x, -1, z), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        /** Roof everything over except the pump's own cell. */
        for (BlockPos roof : new BlockPos[] { base.offset(-1, 0, 0), base.offset(-1, 0, 1), base.offset(0, 0, 1) }) {
            // Three stone cells at pump height, leaving only the pump's own cell above the pool
            // open.
            level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
        }
    }

    private static BlockState wire() {
        // Copper wire with GAUGE set to 3.
        return ElectricityContent.COPPER_WIRE.get().defaultBlockState().setValue(CopperWireBlock.GAUGE, 3);
    }

    /**
     * Empties containers, sets the same 160-cell box to air, then removes loose items nearby.
     */
    private static void clear(ServerLevel level, BlockPos base) {
        for (int x = -2; x <= 7; x++) {
            for (int y = -2; y <= 1; y++) {
                for (int z = -1; z <= 2; z++) {
                    BlockPos pos = base.offset(x, y, z);
                    // Containers are emptied first, so their contents are not dropped when the
                    // block is replaced.
                    if (level.getBlockEntity(pos) instanceof Clearable be) {
                        be.clearContent();
                    }
                    // Air with drops suppressed, the same as at build time.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        }
        /** Remove any item entities left around the factory. */
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(10))) {
            // Items within 10 blocks of the base are discarded.
            item.discard();
        }
    }

    /** Fails a wait that has taken too long in real time. */
    private static final class Clock {
        private final GameTestHelper helper;
        /**
         * Set at construction; one Clock covers every wait that shares it.
         */
        private final long started = System.nanoTime();

        Clock(GameTestHelper helper) {
            this.helper = helper;
        }

        void inTime(String what) {
            // 180 s; below that, the call does nothing.
            if (System.nanoTime() - started > WALL_LIMIT_NANOS) {
                // TestLimits.fail produces the throwable thrown here; the message gives the limit
                // in whole seconds.
                throw TestLimits.fail(helper, what + " after "
                        + (WALL_LIMIT_NANOS / 1_000_000_000L) + " s of real time");
            }
        }
    }

    private static com.melnevex.tech.sim.world.FactoryWorld world(ServerLevel level) {
        // Every site lookup goes through the server's current FactoryWorld.
        return com.melnevex.tech.sim.world.FactoryWorld.current(level.getServer());
    }

    /**
     * Reads each machine's node state from its site, so it also works for an unloaded twin.
     */
    private static String states(ServerLevel level, BlockPos base) {
        StringBuilder out = new StringBuilder();
        for (BlockPos m : MACHINES) {
            com.melnevex.tech.sim.Site site = world(level).siteAt(level, base.offset(m));
            // A machine with no site throws rather than being skipped.
            if (site == null) {
                throw new IllegalStateException("no site at " + base.offset(m));
            }
            com.melnevex.tech.sim.Node node = site.node(base.offset(m).asLong());
            // Each state ends with a slash, in MACHINES order.
            out.append(com.melnevex.tech.sim.Site.state(node)).append('/');
        }
        return out.toString();
    }

    /**
     * Every block entity's tag and every block state along the line.
     */
    private static String snapshot(ServerLevel level, BlockPos base) {
        // Reads the loaded block entities, so it works only where the chunk is present.
        StringBuilder out = new StringBuilder();
        for (BlockPos m : MACHINES) {
            // Each entry is a tag followed by a block state.
            out.append(tag(level.getBlockEntity(base.offset(m)))).append(' ')
                    .append(level.getBlockState(base.offset(m))).append(" | ");
        }
        return out.toString();
    }

    /**
     * Every machine must be bound; the first unbound one returns false.
     */
    private static boolean allBound(ServerLevel level, BlockPos base) {
        for (BlockPos m : MACHINES) {
            if (!bound(level, base.offset(m))) {
                return false;
            }
        }
        return true;
    }

    private static boolean bound(ServerLevel level, BlockPos pos) {
        // The chunk is checked first; null or any non-FactoryView block entity is treated as
        // unbound.
        return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && level.getBlockEntity(pos) instanceof FactoryView view && view.factoryLink().bound();
    }

    /**
     * True only when every machine resolves to the same Site object.
     */
    private static boolean oneSite(ServerLevel level, BlockPos base) {
        com.melnevex.tech.sim.world.FactoryWorld world = world(level);
        // Before the world exists, nothing can be in one site.
        if (world == null) {
            return false;
        }
        Site site = world.siteAt(level, base);
        // The site must have WireNet power and exactly as many nodes as MACHINES (four), so pipes
        // and wire are not counted as nodes.
        if (site == null || !(site.power() instanceof WireNet) || site.nodes().size() != MACHINES.size()) {
            return false;
        }
        for (BlockPos m : MACHINES) {
            // Compared by identity, so separate sites for each machine fail here.
            if (world.siteAt(level, base.offset(m)) != site) {
                return false;
            }
        }
        return true;
    }

    /** Entities become active separately from block entities during a reload. */
    private static boolean entitiesLoaded(ServerLevel level, BlockPos pos) {
        // The key packs the chunk coordinates.
        return level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** The complete active-ticking predicate, not merely a populated chunk. */
    private static boolean ready(ServerLevel level, BlockPos pos) {
        // Both conditions are needed: entities loaded and block ticking at the position.
        return entitiesLoaded(level, pos) && level.shouldTickBlocksAt(pos);
    }

    /**
     * Diagnostic text for failure messages: ticking, tags, pipes, targets and ledger.
     */
    private static String describe(ServerLevel level, BlockPos base) {
        StringBuilder out = new StringBuilder("at " + base.toShortString()
                + " ticking " + level.shouldTickBlocksAt(base) + ":");
        for (BlockPos m : MACHINES) {
            out.append(' ').append(tag(level.getBlockEntity(base.offset(m))));
        }
        // The site parts are skipped when there is no site.
        Site site = world(level).siteAt(level, base);
        if (site != null) {
            out.append(" pipes ").append(site.pipes().pipes().size())
                    .append(" targets ");
            // Prints each source's position and its count of targets.
            site.pipes().allTargets().forEach((k, v) -> out
                    .append(BlockPos.of(k).toShortString()).append("->")
                    .append(v.length).append(' '));
            // Pumped and boiled totals from the ledger.
            out.append(" pumped ").append(site.ledger().pumpedMb())
                    .append(" boiled ").append(site.ledger().boiledMb());
        }
        return out.toString();
    }

    /** Forces or releases the chunk at {@code pos}; forcing also loads it now. */
    private static void forceLoad(ServerLevel level, BlockPos pos, boolean on) {
        // Only the base's chunk is forced; the chosen coordinates keep each box inside one chunk.
        level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, on);
        if (on) {
            // getChunk loads the chunk now, so the blocks can be set at once.
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }

    /**
     * Diagnostic text: forced, present, and entities loaded for the chunk at a position.
     */
    private static String chunkReport(ServerLevel level, BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        // The packed key used by the forced-chunk set and the entities check.
        long key = ChunkPos.pack(cx, cz);
        return "chunk " + cx + "," + cz
                + " forced " + level.getForceLoadedChunks().contains(key)
                + " hasChunk " + level.getChunkSource().hasChunk(cx, cz)
                + " entitiesLoaded " + level.areEntitiesLoaded(key);
    }

    /** The saved form without its device id, which differs between the twins. */
    private static CompoundTag tag(BlockEntity be) {
        // Saved without metadata, using the block entity's own level registry access.
        CompoundTag tag = be.saveWithoutMetadata(be.getLevel().registryAccess());
        // Removes device_id, so the twins' tags can be compared directly.
        tag.remove("device_id");
        return tag;
    }

}
