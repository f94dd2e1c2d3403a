/*
 * Registers and runs server game tests that check the factory model behind the mod's machines,
 * including how it behaves while chunks are unloaded, after a save round trip, when a machine is
 * broken and when wiring changes. Each case in CASES is registered twice: as a test function under
 * its name, and as a test that points back at that function. Most tests build their rig at fixed
 * far-off world coordinates and force-load the chunks themselves. The Twins class builds two
 * identical rigs, unloads one, gives both the same work and compares them tick by tick until the
 * unloaded one reloads.
 */
package com.melnevex.tech.gametest;

import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.electricity.BatteryBankBlockEntity;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.CopperWireBlock;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electricity.PowerNet;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.SmallElectronicsLabBlockEntity;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.sim.Action;
import com.melnevex.tech.sim.FactoryModel;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;
import com.melnevex.tech.sim.world.FactoryData;
import com.melnevex.tech.sim.world.FactoryView;
import com.melnevex.tech.sim.world.FactoryWorld;
import com.mojang.serialization.Codec;

import java.lang.reflect.Field;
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
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the factory model. Each test builds its rig at its own
 * coordinates on the server overworld.
 */
@EventBusSubscriber(modid = "melnevex_tech")
public final class FactoryGameTests {
    /**
     * Namespace shared by the test environment, every test function id and every test id, so a
     * function and its test are tied together by name alone.
     */
    private static final String NAMESPACE = "melnevex_tech_factory";
    private static final Identifier ENVIRONMENT =
            Identifier.fromNamespaceAndPath(NAMESPACE, "server");
    /**
     * Every test runs in the vanilla empty structure; rigs are placed by code, not loaded from a
     * template.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /** How far east of twin A twin B is built. */
    private static final int TWIN_DX = 320;

    /**
     * How many ticks twin B stays unloaded; run() compares the twins on each of these ticks and
     * then checks that it counted exactly this many.
     */
    private static final int UNLOADED_TICKS = 600;

    /**
     * A ceiling on how long a twin test may wait, measured in real time rather
     * than in game ticks.
     */
    private static final long WALL_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(180);

    /**
     * @param maxTicks the most game ticks the test may take: an upper bound, not a
     *                 target.
     */
    private record Case(Consumer<GameTestHelper> function, int maxTicks) { }

    /**
     * Insertion-ordered, so both registration passes walk the cases in the order written below.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        // The two twin tests get a tick limit that is in effect unbounded; their real bound is
        // WALL_LIMIT_NANOS, checked by Twins.inTime while waiting.
        CASES.put("former_runs_while_unloaded",     new Case(FactoryGameTests::formerRunsWhileUnloaded, 100_000_000));
        CASES.put("power_runs_while_unloaded",      new Case(FactoryGameTests::powerRunsWhileUnloaded, 100_000_000));
        CASES.put("model_survives_a_save",          new Case(FactoryGameTests::modelSurvivesASave, 1_200));
        CASES.put("breaking_takes_the_node_out",    new Case(FactoryGameTests::breakingTakesTheNodeOut, 400));
        CASES.put("cutting_a_wire_splits_the_site", new Case(FactoryGameTests::cuttingAWireSplitsTheSite, 400));
        CASES.put("lab_makes_etchant",              new Case(FactoryGameTests::labMakesEtchant, 900));
        CASES.put("a_thin_stub_caps_nothing",        new Case(FactoryGameTests::aThinStubCapsNothing, 600));
    }

    private FactoryGameTests() { }

    /**
     * One id is used both for the function's registry entry and for the resource key the test
     * instance looks it up by, so the two must stay built the same way.
     */
    private static Identifier functionId(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // Puts each case's function into the TEST_FUNCTION registry under functionId(name).
        event.register(Registries.TEST_FUNCTION, helper -> CASES.forEach(
                (name, test) -> helper.register(functionId(name), test.function())));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // One shared environment with an empty AllOf, so the tests run with no extra world setup.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                ENVIRONMENT, new TestEnvironmentDefinition.AllOf());
        // Each test refers to its function by registry key, with zero setup ticks, marked required
        // and unrotated; maxTicks comes from the case table.
        CASES.forEach((name, test) -> event.registerTest(
                Identifier.fromNamespaceAndPath(NAMESPACE, name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, functionId(name)),
                        new TestData(environment, EMPTY_STRUCTURE, test.maxTicks(), 0, true,
                                Rotation.NONE))));
    }

    /**
     * Two rigs are placed in different chunks. One is left loaded the whole time;
     * the other is unloaded at an agreed moment, given work the moment it goes,
     * left unloaded for {@link #UNLOADED_TICKS} ticks, then reloaded. Whatever
     * happened in between must leave the two identical.
     */
    private static void formerRunsWhileUnloaded(GameTestHelper helper) {
        // Twin A sits at (20000, 70, 20000) and twin B 320 blocks east, which is 20 chunks away;
        // the single machine is at the rig origin.
        Twins twins = new Twins(helper, 20000, 70, 20000,
                List.of(new BlockPos(0, 0, 0)));
        // The builder runs once for each twin, so both former block entities start with the same
        // 24 iron ingots.
        twins.build(base -> {
            ServerLevel level = helper.getLevel();
            level.setBlock(base, MelneVexTech.COAL_METAL_FORMER.get().defaultBlockState(), 3);
            CoalMetalFormerBlockEntity former = (CoalMetalFormerBlockEntity)
                    level.getBlockEntity(base);
            former.setItem(0, new ItemStack(Items.IRON_INGOT, 24));
        });
        // Two coal go into slot 1 of the former at the tick B unloads; the test fails in its last
        // step if B's state has not changed by the end of the unloaded period.
        twins.fuelAtUnload(BlockPos.ZERO, 1, "minecraft:coal", 2);
        twins.run();
    }

    /**
     * The same twinning, with the wire layer in the loop: a coal generator, a
     * battery bank, an electric furnace and an electronics lab on one row of wire.
     */
    private static void powerRunsWhileUnloaded(GameTestHelper helper) {
        // This rig sits 640 blocks south of the former test, so the two never share chunks; its
        // four machines are one block apart along x.
        Twins twins = new Twins(helper, 20000, 70, 20640,
                List.of(new BlockPos(0, 0, 0), new BlockPos(1, 0, 0), new BlockPos(2, 0, 0),
                        new BlockPos(3, 0, 0)));
        // Built with no coal: the generator only gets fuel through fuelAtUnload, so power
        // production starts at the unload tick in both twins.
        twins.build(base -> buildPowerFactory(helper.getLevel(), base, 0));
        // Makes run() also wait until all four machines of each twin share one wire-powered site.
        twins.expectOneWireSite(4);
        twins.fuelAtUnload(BlockPos.ZERO, 0, "minecraft:coal", 4);
        twins.run();
    }

    /**
     * The save itself, not just the live object: the model in the save is the one
     * the site was running, and it rebuilds to a site that is the live one.
     */
    private static void modelSurvivesASave(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Each single-rig test uses its own z coordinate, 640 blocks apart, so their chunks do not
        // overlap.
        BlockPos base = new BlockPos(20000, 70, 21280);
        forceLoad(level, base, true);
        // Starts with four coal, so the site has work to do during the 300-tick comparison.
        buildPowerFactory(level, base, 4);
        long[] start = new long[1];
        Site[] copy = new Site[1];
        // Each phase runs in sequence; the arrays carry the start tick and the decoded site from
        // one lambda to the next.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(bound(level, base) && oneSite(level, base, 4),
                        "the factory is not in one site yet"))
                .thenExecute(() -> {
                    FactoryWorld world = FactoryWorld.current(level.getServer());
                    helper.assertTrue(world != null, "no factory model");
                    // Reads the live saved-data object the server keeps for the overworld, the
                    // same one written to disk.
                    FactoryData data = level.getServer().overworld().getDataStorage()
                            .computeIfAbsent(FactoryData.TYPE);
                    // The same codec the save file is written through.
                    Codec<FactoryData> codec = FactoryData.TYPE.codecFactory()
                            .create(level.getServer().overworld());
                    RegistryOps<Tag> ops = level.registryAccess()
                            .createSerializationContext(NbtOps.INSTANCE);
                    // Encodes to NBT and parses it back with registry-aware ops; getOrThrow fails
                    // the test on any codec error.
                    Tag saved = codec.encodeStart(ops, data).getOrThrow();
                    FactoryData loaded = codec.parse(ops, saved).getOrThrow();
                    FactoryModel live = data.model();
                    FactoryModel back = loaded.model();
                    // The byte comparison checks the whole model, including sites other than this
                    // rig's.
                    helper.assertTrue(Arrays.equals(live.toBytes(), back.toBytes()),
                            "the saved model does not decode to the same bytes");
                    Site site = world.siteAt(level, base);
                    // Fetches the decoded site by this dimension and the live site's id, so a
                    // model that decodes but loses or renumbers the site fails here.
                    copy[0] = back.site(FactoryWorld.dimension(level), site.id());
                    helper.assertTrue(copy[0] != null && copy[0].hash()
                            .equals(site.hash()), "the decoded site is not the live one");
                    // Records the live site's clock so the last step can check that at least 300
                    // ticks of simulation passed.
                    start[0] = site.now();
                })
                .thenExecuteFor(300, () -> {
                    Site site = FactoryWorld.current(level.getServer()).siteAt(level, base);
                    // Steps the detached decoded copy up to the live site's current tick, then
                    // compares hashes; any divergence is reported with that tick.
                    copy[0].advance(site.now());
                    helper.assertTrue(copy[0].hash().equals(site.hash()),
                            "the decoded copy parted from the live site at tick " + site.now());
                })
                .thenExecute(() -> {
                    Site site = FactoryWorld.current(level.getServer()).siteAt(level, base);
                    helper.assertTrue(site.now() - start[0] >= 300, "the site did not run");
                    // Four machines and their wires are removed before the forced ticket is
                    // released.
                    clear(level, base, 4);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * What breaking a machine does to the model behind it, asserted against the
     * model and not through the UI: the node leaves the model and its site, and
     * the contents drop as items.
     */
    private static void breakingTakesTheNodeOut(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Unlike the other tests, this one uses a spot inside the test's own structure area.
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        level.setBlock(pos, MelneVexTech.COAL_METAL_FORMER.get().defaultBlockState(), 3);
        CoalMetalFormerBlockEntity former = (CoalMetalFormerBlockEntity) level.getBlockEntity(pos);
        former.setItem(0, new ItemStack(Items.IRON_INGOT, 7));
        former.setItem(1, new ItemStack(Items.CHARCOAL, 3));
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(bound(level, pos), "the former is not bound yet"))
                .thenExecuteAfter(40, () -> {
                    FactoryWorld world = FactoryWorld.current(level.getServer());
                    // The site is kept in a local so it can still be inspected after the block is
                    // gone.
                    Site site = world.siteAt(level, pos);
                    helper.assertTrue(site != null, "no site for the former");
                    // The stacks as the block entity shows them.
                    CoalMetalFormerBlockEntity shown =
                            (CoalMetalFormerBlockEntity) level.getBlockEntity(pos);
                    helper.assertTrue(shown.getItem(0).getCount() == 7,
                            "the former shows " + shown.getItem(0) + " before it is broken");
                    // Item entities within 3 blocks are counted first, so only new drops count; on
                    // failure the message also carries the chunk's load state.
                    int before = level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(pos).inflate(3)).size();
                    // The second argument makes the break drop items, which is what the drop
                    // assertions below rely on.
                    level.destroyBlock(pos, true);
                    helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(pos).inflate(3)).size() > before,
                            "breaking dropped nothing that can be seen here (" + before
                                    + " item entities before; " + chunkReport(level, pos) + ")");
                    // The model, asserted against the model.
                    helper.assertTrue(world.siteAt(level, pos) == null,
                            "the node is still in the model");
                    // The kept site object must have lost its only node, not just stopped being
                    // found at this position.
                    helper.assertTrue(site.nodes().isEmpty(), "the node is still in its site");
                    // The contents come out as items.
                    helper.assertTrue(dropped(level, pos, Items.IRON_INGOT) == 7,
                            "ingots dropped: " + dropped(level, pos, Items.IRON_INGOT));
                    // Two of the three charcoal are expected back, so exactly one has to be spent
                    // before the break.
                    helper.assertTrue(dropped(level, pos, Items.CHARCOAL) == 2,
                            "charcoal dropped: " + dropped(level, pos, Items.CHARCOAL));
                    // Clear the drops.
                    for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                            new AABB(pos).inflate(3)))
                        item.discard();
                }).thenSucceed();
    }

    /**
     * A lab powered by a coal generator turns salt, iron and water into etchant.
     */
    private static void labMakesEtchant(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos base = new BlockPos(20000, 70, 23200);
        forceLoad(level, base, true);
        // Three gauge-3 wires run one block south of the machines at x 0 to 2, behind the
        // generator and the lab.
        for (int x = 0; x < 3; x++)
            level.setBlock(base.offset(x, 0, 1), wire(), 3);
        level.setBlock(base, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(base.east(2), ElectronicsContent.SMALL_ELECTRONICS_LAB.get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), 3);
        ((CoalGeneratorBlockEntity) level.getBlockEntity(base)).setItem(0, new ItemStack(Items.COAL, 8));
        SmallElectronicsLabBlockEntity lab = (SmallElectronicsLabBlockEntity)
                level.getBlockEntity(base.east(2));
        // Salt, iron and a water bucket go into slots 3, 4 and 5; the finished etchant is looked
        // for in slot 6.
        lab.setItem(3, new ItemStack(ElectronicsContent.SALT.get()));
        lab.setItem(4, new ItemStack(Items.IRON_INGOT));
        lab.setItem(5, new ItemStack(Items.WATER_BUCKET));
        // The peak is kept over every wait check, because the draw read at the moment etchant
        // appears may already have dropped.
        long[] peakMilliwatts = new long[1];
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // Read through the block entity.
                    SmallElectronicsLabBlockEntity shown =
                            (SmallElectronicsLabBlockEntity) level.getBlockEntity(base.east(2));
                    peakMilliwatts[0] = Math.max(peakMilliwatts[0], shown.powerMilliwatts());
                    // The failure message shows data index 3 against 80 along with the power
                    // readings, to show how far the chemistry got.
                    helper.assertTrue(shown.getItem(6).is(ElectronicsContent.ETCHANT.get()),
                            "no etchant yet: chemistry " + shown.data.get(3) + "/80, "
                                    + shown.powerMilliwatts()
                                    + " mW, " + shown.storedMillijoules() + " mJ stored, "
                                    + shown.powerStatus() + ", bound " + bound(level, base.east(2)));
                })
                .thenExecute(() -> {
                    helper.assertTrue(peakMilliwatts[0] > 0, "the lab never showed a draw");
                    // The loop after this reads every container data index on the server, so a
                    // getter that throws for any index fails the test.
                    SmallElectronicsLabBlockEntity shown = (SmallElectronicsLabBlockEntity)
                            level.getBlockEntity(base.east(2));
                    // Read every index of the container data on the server.
                    for (int i = 0; i < shown.data.getCount(); i++) shown.data.get(i);
                    // Index 2 reads -1 when no blueprint is selected, which is the case here since
                    // the lab was never given one.
                    helper.assertTrue(shown.data.get(2) == -1,
                            "no blueprint chosen should read -1, not " + shown.data.get(2));
                    helper.assertTrue(shown.data.get(6) == 30L,
                            "the screen's capacity reads " + shown.data.get(6) + " J");
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * A thin stub hanging off the line caps nothing: the generator's wire still
     * carries 4000 mA and the furnace draws more than an amp.
     */
    private static void aThinStubCapsNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos base = new BlockPos(20000, 70, 24480);
        // The rig is built in full before the sequence starts, since the forced chunk is loaded at
        // once.
        forceLoad(level, base, true);
        // Gauge-3 wire from the generator to the furnace, a gauge-1 stub off its middle.
        for (int x = 0; x <= 2 ; x++)
            level.setBlock(base.offset(x, 0, 1), wire(), 3);
        // The stub is gauge 1 and runs two blocks south from the middle wire at x=1, z=2 and z=3.
        BlockState thin = ElectricityContent.COPPER_WIRE.get()
                .defaultBlockState().setValue(CopperWireBlock.GAUGE, 1);
        for (int z = 2; z <= 3; z++)
            level.setBlock(base.offset(1, 0, z), thin, 3);
        level.setBlock(base, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(base.east(2), furnaceState(), 3);
        ((CoalGeneratorBlockEntity) level.getBlockEntity(base)).setItem(0, new ItemStack(Items.COAL, 8));
        ((ElectricFurnaceBlockEntity) level.getBlockEntity(base.east(2)))
                .slots().setStack(0, new ItemStack(Items.RAW_IRON, 16));
        // As in the lab test, the peak current is kept over all checks rather than read once.
        int[] peak = new int[1];
        helper.startSequence()
                .thenWaitUntil(() -> {
                    FactoryWorld world = FactoryWorld.current(level.getServer());
                    helper.assertTrue(bound(level, base) && bound(level, base.east(2))
                                    && world.siteAt(level, base) == world.siteAt(level, base.east(2)),
                            "the generator and the furnace do not share a site yet");
                    // The cast assumes the shared site is on the wire layer; the wiring map is
                    // keyed by the packed block position of the generator.
                    WireNet net = (WireNet) world.siteAt(level, base).power();
                    // The wiring entry for the generator's position must report 4000 mA, so the
                    // gauge-1 stub has not lowered the line's capacity.
                    PowerNet.Wiring wiring = net.wiring().get(base.asLong());
                    helper.assertTrue(wiring != null
                                    && wiring.capacityMilliamps() == 4000,
                            "the generator's wire carries " + wiring);
                    ElectricFurnaceBlockEntity furnace =
                            (ElectricFurnaceBlockEntity) level.getBlockEntity(base.east(2));
                    // More than 1000 mA must be drawn by the furnace at some check before the wait
                    // ends.
                    peak[0] = Math.max(peak[0], furnace.power().currentMilliamps());
                    helper.assertTrue(peak[0] > 1000,
                            "the furnace takes only " + peak[0] + " mA");
                })
                .thenExecute(() -> {
                    // Take the rig down.
                    for (int x = 0; x <= 2 ; x++)
                        level.setBlock(base.offset(x, 0, 1), Blocks.AIR.defaultBlockState(), 3);
                    for (int z = 2; z <= 3; z++)
                        level.setBlock(base.offset(1, 0, z), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(base.east(2), Blocks.AIR.defaultBlockState(), 3);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    /**
     * The generator and the furnace share one site through three wires; destroying the middle one
     * must leave two single-node sites.
     */
    private static void cuttingAWireSplitsTheSite(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos base = new BlockPos(20000, 70, 21920);
        forceLoad(level, base, true);
        level.setBlock(base, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(base.east(2), furnaceState(), 3);
        for (int x = 0; x <= 2 ; x++)
            level.setBlock(base.offset(x, 0, 1), wire(), 3);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(bound(level, base) && bound(level, base.east(2))
                                && FactoryWorld.current(level.getServer()).siteAt(level, base)
                                == FactoryWorld.current(level.getServer()).siteAt(level, base.east(2)),
                        "the generator and the furnace do not share a site yet"))
                .thenExecute(() -> level.destroyBlock(base.offset(1, 0, 1), false))
                .thenWaitUntil(() -> {
                    FactoryWorld world = FactoryWorld.current(level.getServer());
                    helper.assertTrue(world.siteAt(level, base)
                                    != world.siteAt(level, base.east(2)),
                            "the cut wire still joins them");
                })
                .thenExecute(() -> {
                    FactoryWorld world = FactoryWorld.current(level.getServer());
                    // Each side must be a site of exactly one node: the wire cut removed the link
                    // but no machine.
                    helper.assertTrue(world.siteAt(level, base).nodes().size() == 1
                            && world.siteAt(level, base.east(2)).nodes().size() == 1, "each side should be alone");
                    for (int x = 0; x <= 2 ; x++)
                        level.setBlock(base.offset(x, 0, 1), Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
                    level.setBlock(base.east(2), Blocks.AIR.defaultBlockState(), 3);
                    forceLoad(level, base, false);
                })
                .thenSucceed();
    }

    // ----------------------------------------------------------------- rig --

    /** Two identical rigs; B is unloaded for a while and compared with A. */
    private static final class Twins {
        /**
         * The test's helper; assertions and the failure from inTime go through it.
         */
        final GameTestHelper helper;
        final ServerLevel level;
        final BlockPos a;
        /**
         * Twin B's origin, TWIN_DX blocks east of A, so the twins fall in different chunks.
         */
        final BlockPos b;
        /**
         * Machine offsets from each twin's origin; their order sets the order of states() and of
         * the final comparison.
         */
        final List<BlockPos> machines;
        /**
         * B's block entities as they were before unloading, kept so run() can watch them be
         * removed and unbound.
         */
        final List<BlockEntity> unloadedViews = new ArrayList<>();
        /**
         * Stays -1 unless expectOneWireSite is called, in which case run() also waits for a single
         * wire site.
         */
        int expectedWireMachines = -1;
        /**
         * Null unless fuelAtUnload is called; run() then applies it to A and B at the unload tick.
         */
        Consumer<BlockPos> atUnload;
        /**
         * B's state right after the unload work; if B still matches it after the unloaded period,
         * nothing ran.
         */
        String stateAtUnload;
        /**
         * Counts the unloaded ticks that were actually compared, checked against UNLOADED_TICKS at
         * the end.
         */
        int unloadedTicks;

        Twins(GameTestHelper helper, int x, int y, int z, List<BlockPos> machines) {
            this.helper = helper;
            this.level = helper.getLevel();
            this.a = new BlockPos(x, y, z);
            // Offset only along x, so both twins use the same y and z.
            this.b = a.offset(TWIN_DX, 0, 0);
            this.machines = machines;
        }

        /**
         * Both chunks are force-loaded before building so setBlock works at once; the same builder
         * runs on A then on B.
         */
        void build(Consumer<BlockPos> builder) {
            forceLoad(level, a, true);
            forceLoad(level, b, true);
            builder.accept(a);
            builder.accept(b);
        }

        /** The whole rig must form a single wire site of this many machines. */
        void expectOneWireSite(int machines) {
            this.expectedWireMachines = machines;
        }

        /** Work to hand twin B at the exact tick it unloads; A gets the same. */
        void fuelAtUnload(BlockPos machine, int slot, String item, int count) {
            // Works through the site, not the block entity, so it still reaches twin B after its
            // chunk is gone.
            atUnload = base -> {
                Site site = world().siteAt(level, base.offset(machine));
                helper.assertTrue(site != null, "no site at " + base.offset(machine));
                // The action is applied to the site immediately with the machine's packed
                // position, the slot, the item id and the count; a missing site fails the test
                // first.
                site.actNow(new Action.Put(base.offset(machine).asLong(), slot, item, count));
            };
        }

        FactoryWorld world() {
            return FactoryWorld.current(level.getServer());
        }

        /**
         * Fails the test if the position has no site, and otherwise returns the node stored under
         * the packed position.
         */
        Node node(BlockPos base, BlockPos offset) {
            Site site = world().siteAt(level, base.offset(offset));
            helper.assertTrue(site != null, "no site at " + base.offset(offset));
            return site.node(base.offset(offset).asLong());
        }

        /** The observable state of every machine, in a stable order. */
        String states(BlockPos base) {
            // Each machine's state is followed by '/', so two rigs match only if every machine
            // matches in order.
            StringBuilder out = new StringBuilder();
            for (BlockPos m : machines)
                out.append(Site.state(node(base, m))).append('/');
            return out.toString();
        }

        /**
         * Stops at the first machine not bound; an empty machine list counts as bound.
         */
        boolean allBound(BlockPos base) {
            for (BlockPos m : machines)
                if (!bound(level, base.offset(m))) return false;
            return true;
        }

        // ---- liveness ----------------------------------------------------
        private final long started = System.nanoTime();

        private void inTime(String what) {
            // A failure throws at once instead of waiting out the nearly unbounded tick limit; the
            // message shows the limit in whole seconds, 180.
            if (System.nanoTime() - started > WALL_LIMIT_NANOS)
                throw TestLimits.fail(helper,
                        what + " after " + (WALL_LIMIT_NANOS / 1_000_000_000L) + " s of real time");
        }

        /** True once the entities of the chunk holding {@code pos} are loaded. */
        private boolean entitiesLoaded(BlockPos pos) {
            // Chunk coordinates are block coordinates shifted right by 4; for example, x 20000
            // gives chunk 1250.
            return level.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        }

        void run() {
            // The phases run in order: wait until ready, unload B, give both the work, compare for
            // UNLOADED_TICKS ticks, reload B, then compare saved forms.
            helper.startSequence()
                    // Ready: bound, in one wire site where the rig needs the power
                    // layer, and with the chunks' entities loaded.
                    .thenWaitUntil(() -> {
                        // Each failed readiness check reports both chunks, so a timeout shows
                        // where loading stopped.
                        inTime("the twins are still not ready: " + chunkReport(level, a)
                                + " / " + chunkReport(level, b));
                        helper.assertTrue(allBound(a) && allBound(b),
                                "the twins are not bound yet");
                        if (expectedWireMachines > 0) {
                            helper.assertTrue(oneSite(level, a, expectedWireMachines)
                                            && oneSite(level, b, expectedWireMachines),
                                    "a twin's machines are not in one wire site yet");
                        }
                        helper.assertTrue(entitiesLoaded(a) && entitiesLoaded(b),
                                "the twins' chunks are not fully loaded yet");
                    })
                    .thenExecute(() -> {
                        // The twins must already match before B leaves, or a later mismatch could
                        // not be blamed on unloading.
                        helper.assertTrue(states(a).equals(states(b)),
                                "the twins differ before the test starts");
                        // B's block entities are recorded before the ticket is released, since
                        // after unloading they can no longer be looked up.
                        for (BlockPos m : machines)
                            unloadedViews.add(level.getBlockEntity(b.offset(m)));
                        // Only the forced ticket is released; the unload itself happens in the
                        // wait that follows.
                        forceLoad(level, b, false);
                    })
                    // Wait until B's block entities are removed and its chunk is gone.
                    .thenWaitUntil(() -> {
                        inTime("twin B's chunk has still not unloaded: " + chunkReport(level, b));
                        // Runs the chunk source's housekeeping with an always-true time budget and
                        // no chunk ticking, so pending unloads are processed at each check.
                        level.getChunkSource().tick(() -> true, false);
                        // Every recorded block entity must be marked removed and the chunk must be
                        // gone before B counts as unloaded.
                        for (BlockEntity be : unloadedViews)
                            helper.assertTrue(be.isRemoved(),
                                    "twin B's chunk has not unloaded yet: " + chunkReport(level, b));
                        helper.assertTrue(!level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                                "twin B's chunk is still loaded");
                    })
                    .thenExecute(() -> {
                        // A gets the work at the same tick as B, so the two should stay identical
                        // from here on.
                        if (atUnload != null) {
                            atUnload.accept(a);
                            atUnload.accept(b);
                        }
                        // The work must not make the twins differ at the unload tick itself.
                        helper.assertTrue(states(a).equals(states(b)),
                                "the twins differ when B unloads");
                        stateAtUnload = states(b);
                    })
                    // While B is away: no chunk, no bound view, and no divergence from A.
                    .thenExecuteFor(UNLOADED_TICKS, () -> {
                        // Fails if anything reloads B's chunk during the comparison, which would
                        // stop it being a test of the unloaded path.
                        helper.assertTrue(!level.getChunkSource().hasChunk(b.getX() >> 4, b.getZ() >> 4),
                                "twin B's chunk came back early");
                        // The old block entities must have let go of the model; the cast assumes
                        // every machine here is a FactoryView.
                        for (BlockEntity be : unloadedViews)
                            helper.assertTrue(!((FactoryView) be).factoryLink().bound(),
                                    "an unloaded block entity is still a view");
                        String sa = states(a);
                        String sb = states(b);
                        // Reported with the model's current tick, so a failure shows when the
                        // simulations parted.
                        helper.assertTrue(sa.equals(sb), "unloaded twin B parted from twin A at tick "
                                + world().now());
                        unloadedTicks++;
                    })
                    .thenExecute(() -> {
                        // If B's state still equals the one taken at unload, nothing ran while it
                        // was away.
                        helper.assertTrue(!states(b).equals(stateAtUnload),
                                "twin B did not change while unloaded: nothing ran");
                        // Puts the forced ticket back so B reloads and its new block entities can
                        // bind again.
                        forceLoad(level, b, true);
                    })
                    // Wait for B's block entities to be bound again.
                    .thenWaitUntil(() -> {
                        inTime("twin B's block entities are still not bound again");
                        helper.assertTrue(allBound(b),
                                "twin B's block entities are not bound again yet");
                    })
                    .thenIdle(2)
                    .thenExecute(() -> {
                        // Compares each machine's saved block entity data and its block state
                        // between the twins, naming the first offset that differs.
                        for (BlockPos m : machines) {
                            BlockPos pa = a.offset(m);
                            BlockPos pb = b.offset(m);
                            // The device_id entry is left out by tag(), so two machines that
                            // differ only in identity still compare equal.
                            CompoundTag ta = tag(level.getBlockEntity(pa));
                            CompoundTag tb = tag(level.getBlockEntity(pb));
                            helper.assertTrue(ta.equals(tb), "block entity at " + m
                                    + " differs after the reload:\n A " + ta + "\n B " + tb);
                            BlockState sa = level.getBlockState(pa);
                            BlockState sb = level.getBlockState(pb);
                            helper.assertTrue(sa.equals(sb), "block state at " + m
                                    + " differs: " + sa + " vs " + sb);
                        }
                        // Confirms the loop above really ran once per unloaded tick.
                        helper.assertTrue(unloadedTicks == UNLOADED_TICKS,
                                "compared " + unloadedTicks + " unloaded ticks");
                        // Contents are cleared before removal, so cleanup drops no items, then
                        // both tickets are released.
                        clear(level, a, machines.size());
                        clear(level, b, machines.size());
                        forceLoad(level, a, false);
                        forceLoad(level, b, false);
                    })
                    .thenSucceed();
        }
    }

    // -------------------------------------------------------------- helpers --

    /**
     * A coal generator, a battery bank, an electric furnace and an electronics lab
     * in a row, with a row of four wires behind them.
     *
     * @param coal how much coal the generator starts with; zero leaves it empty
     */
    private static void buildPowerFactory(ServerLevel level, BlockPos base, int coal) {
        // The four wires run one block south of the four machines, from x 0 to 3.
        for (int x = 0; x < 4; x++)
            level.setBlock(base.offset(x, 0, 1), wire(), 3);
        level.setBlock(base, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        level.setBlock(base.east(1), ElectricityContent.BATTERY_BANK_1.get().defaultBlockState(), 3);
        level.setBlock(base.east(2), furnaceState(), 3);
        level.setBlock(base.east(3), ElectronicsContent.SMALL_ELECTRONICS_LAB.get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH), 3);
        // Coal is only set when positive, so coal 0 leaves the generator's slot untouched.
        if (coal > 0)
            ((CoalGeneratorBlockEntity) level.getBlockEntity(base)).setItem(0, new ItemStack(Items.COAL, coal));
        // The battery bank starts charged.
        ((BatteryBankBlockEntity) level.getBlockEntity(base.east(1))).setStoredMillijoules(20_000_000L);
        ((ElectricFurnaceBlockEntity) level.getBlockEntity(base.east(2)))
                .slots().setStack(0, new ItemStack(Items.RAW_IRON, 16));
        // A logic board blueprint and the stock the lab spends on it.
        SmallElectronicsLabBlockEntity lab = (SmallElectronicsLabBlockEntity)
                level.getBlockEntity(base.east(3));
        // The logic_board blueprint is chosen by name first; slots 0, 1, 7 and 8 then get the
        // boards, etchant, transistors and resistors.
        lab.call("select", List.of("logic_board"));
        lab.setItem(0, new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get(), 4));
        lab.setItem(1, new ItemStack(ElectronicsContent.ETCHANT.get(), 4));
        lab.setItem(7, new ItemStack(ElectronicsContent.TRANSISTOR.get(), 8));
        lab.setItem(8, new ItemStack(ElectronicsContent.RESISTOR.get(), 8));
    }

    /**
     * Faces north, the same way as the lab, away from the wire row to the south.
     */
    private static BlockState furnaceState() {
        return FactoryContent.ELECTRIC_FURNACE_1.get().defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.NORTH);
    }

    /**
     * Gauge-3 copper wire, which is what the main line of every rig here is built from.
     */
    private static BlockState wire() {
        return ElectricityContent.COPPER_WIRE.get().defaultBlockState().setValue(CopperWireBlock.GAUGE, 3);
    }

    private static void forceLoad(ServerLevel level, BlockPos pos, boolean on) {
        // Both calls use chunk coordinates, block coordinates shifted right by 4.
        level.setChunkForced(pos.getX() >> 4, pos.getZ() >> 4, on);
        // When turned on, the chunk is also loaded at once so the caller can place blocks right
        // away; turning it off only drops the forced ticket.
        if (on) level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * The chunk at {@code pos} is loaded and its block entity is a view bound to
     * the model.
     */
    private static boolean bound(ServerLevel level, BlockPos pos) {
        // The loaded-chunk check runs first, so reading the block entity does not pull an unloaded
        // chunk back in.
        return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && level.getBlockEntity(pos) instanceof FactoryView v && v.factoryLink().bound();
    }

    /** True when the {@code count} machines starting at {@code base} form one wire site. */
    private static boolean oneSite(ServerLevel level, BlockPos base, int count) {
        FactoryWorld world = FactoryWorld.current(level.getServer());
        // Returns false before the model exists, so the wait keeps polling instead of throwing.
        if (world == null) return false;
        Site site = world.siteAt(level, base);
        // The site must be on the wire layer and hold exactly count nodes, so a site holding extra
        // machines fails too.
        if (site == null || !(site.power() instanceof WireNet) || site.nodes().size() != count) return false;
        // For count 4, the positions base.east(1) to base.east(3) must map to the very same site
        // object as base.
        for (int x = 1; x < count; x++)
            if (world.siteAt(level, base.east(x)) != site) return false;
        return true;
    }

    /** Where a chunk stands: its holder, tickets and load state, for failure messages. */
    private static String chunkReport(ServerLevel level, BlockPos pos) {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        // The packed chunk key is used for the ticket lookup, the forced-chunk set and the
        // entity-load check.
        long key = ChunkPos.pack(cx, cz);
        String tickets;
        try {
            // The ticket storage is read through its private field; if reflection fails, the
            // report carries the exception instead.
            Field field = ServerChunkCache.class.getDeclaredField("ticketStorage");
            field.setAccessible(true);
            TicketStorage storage = (TicketStorage) field.get(level.getChunkSource());
            tickets = storage.getTicketDebugString(key, false) + " level "
                    + storage.getTicketLevelAt(key, false);
        } catch (ReflectiveOperationException e) {
            tickets = "tickets unknown (" + e + ")";
        }
        // Newlines in the holder's debug data are replaced with spaces so the report stays on one
        // line of the failure message.
        return "chunk " + cx + "," + cz + " holder ["
                + level.getChunkSource().getChunkDebugData(new ChunkPos(cx, cz))
                    .replace('\n', ' ') + "] tickets ["
                + tickets + "] forced "
                + level.getForceLoadedChunks().contains(key)
                + " hasChunk " + level.getChunkSource().hasChunk(cx, cz)
                + " entitiesLoaded " + level.areEntitiesLoaded(key)
                + " entityTicking " + level.isPositionEntityTicking(pos);
    }

    /** The block entity's saved form, minus the one field two instances cannot share. */
    private static CompoundTag tag(BlockEntity be) {
        // Saves without the metadata entries, using the block entity's own level's registries.
        CompoundTag tag = be.saveWithoutMetadata(be.getLevel().registryAccess());
        // Two machines can never share device_id, so it is dropped before the twins are compared.
        tag.remove("device_id");
        return tag;
    }

    /** How many items of a kind lie as item entities near {@code pos}. */
    private static int dropped(ServerLevel level, BlockPos pos, Item item) {
        int n = 0;
        // Sums stack counts, not entities, so 7 ingots split across two item entities still count
        // as 7.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)))
            if (e.getItem().is(item)) n += e.getItem().getCount();
        return n;
    }

    /**
     * Removes the row of machines and the row of wires behind them, from x 0 up to the given
     * count.
     */
    private static void clear(ServerLevel level, BlockPos base, int machines) {
        for (int x = 0; x < machines; x++) {
            // Flag 35 adds the drop-suppressing bit, 32, to the usual 3, so removed blocks drop
            // nothing.
            level.setBlock(base.offset(x, 0, 1), Blocks.AIR.defaultBlockState(), 35);
            // Containers are emptied first so that removing the block does not spill their
            // contents.
            if (level.getBlockEntity(base.offset(x, 0, 0)) instanceof Clearable c) c.clearContent();
            level.setBlock(base.offset(x, 0, 0), Blocks.AIR.defaultBlockState(), 35);
        }
        // Discard whatever item entities lie nearby.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(8)))
            item.discard();
    }

}
