/*
 * Registers and runs in-world game tests for the pressure machines and hulls. Each test function
 * builds its blocks in the test cell, keeps the machine's power store full every tick and lets it
 * run. It then compares joules spent, gas made and pressures read against figures worked out from
 * GasWork or by hand. Functions go into deferred registers in the static block, install() hooks
 * those registers and the registration listener onto the mod bus, and register() pairs each
 * function key with a TestData that carries its timeout. Tick lambdas keep their state in
 * one-element arrays and step through stages set by tick delays or machine phases; the
 * physical-body test swaps the planet facts for its own and restores them, with the environment
 * cache cleared, when it passes, fails or is rerun.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.tier.Tier;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The in-world check of the pressure plant.
 *
 * <p>Each test builds its machine or hull at runtime, runs it, and checks the joules it
 * drew against {@link GasWork}'s least work at the plant's efficiency, along with the
 * gas and the pressures it produced. The physical-body test is registered only when
 * {@code melnevex.test.savedGravity} is set.
 */
public final class PressureGameTests {

    /**
     * Structure id passed to every TestData; each test lays its own blocks over it at runtime.
     */
    private static final Identifier WORKS = id("pressure_works");
    /**
     * Holds the test functions under the melnevex_tech namespace. The static block below adds its
     * entries and install() attaches it to the mod bus, so this declaration must stay above that
     * block or the block would find it null.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    // The physical-body test, registered only when melnevex.test.savedGravity is set.
    private static final Identifier PHYSICAL =
            Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "pressure");
    /**
     * Kept apart from FUNCTIONS so its single entry reaches the registry only when install() finds
     * the savedGravity property set.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> PHYSICAL_FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech_gravity");

    /**
     * Maps each test's path to its timeout in ticks. Every key must match a name registered in the
     * static block, since register() builds the function key from the same path. Map.of gives no
     * fixed iteration order, so the tests are registered in no set sequence.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "compressor_fills_a_cylinder", 700,
            "air_separator_splits_air", 300,
            "gas_blender_mixes_nitrox", 1400,
            "gas_blender_mixes_trimix", 1400,
            "habitat_holds_one_atmosphere", 900,
            "habitat_unsealed_refuses", 600,
            "chamber_treats_the_bends", 900,
            "airlock_floods_and_drains", 900);

    static {
        // Each supplier hands back a method reference under a path that register() resolves
        // through a ResourceKey; renaming one side alone leaves a test pointing at no function.
        FUNCTIONS.register("compressor_fills_a_cylinder", () -> PressureGameTests::compressorFills);
        FUNCTIONS.register("air_separator_splits_air", () -> PressureGameTests::separatorSplits);
        FUNCTIONS.register("gas_blender_mixes_nitrox", () -> PressureGameTests::blenderNitrox);
        FUNCTIONS.register("gas_blender_mixes_trimix", () -> PressureGameTests::blenderTrimix);
        FUNCTIONS.register("habitat_holds_one_atmosphere", () -> PressureGameTests::habitatHolds);
        FUNCTIONS.register("habitat_unsealed_refuses", () -> PressureGameTests::habitatUnsealed);
        FUNCTIONS.register("chamber_treats_the_bends", () -> PressureGameTests::chamberTreats);
        FUNCTIONS.register("airlock_floods_and_drains", () -> PressureGameTests::airlockCycles);
        // Always added to its own register, but that register is attached to the bus only when the
        // property is set.
        PHYSICAL_FUNCTIONS.register("pressure", () -> PressureGameTests::physicalPressure);
    }

    // The condition the chamber test looks for on its divers.
    private static final Identifier BENDS =
            Identifier.fromNamespaceAndPath("melnevex_environment", "decompression_sickness");

    private PressureGameTests() { }

    /**
     * Attaches the registers and the test listener, and must run before the registry events fire.
     * The property is read here and again in register(), so the physical function and its test are
     * registered together only while the property keeps one value for the run.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        if (Boolean.getBoolean("melnevex.test.savedGravity")) PHYSICAL_FUNCTIONS.register(modBus);
        modBus.addListener(PressureGameTests::register);
    }

    /**
     * Creates one shared environment for the eight ordinary tests and one TestData per entry of
     * TESTS. Each has zero setup ticks, is marked required and is unrotated, so the test-local
     * coordinates the functions use land where expected.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(
                        id("pressure"), new TestEnvironmentDefinition.AllOf());
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, WORKS, ticks, 0, true, Rotation.NONE))));
        // The physical test gets an environment of its own.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            // A separate environment id keeps the physical test out of the shared pressure
            // environment. It gets 1800 ticks, the longest timeout here.
            Holder<TestEnvironmentDefinition<?>> isolated = event.registerEnvironment(
                    Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "pressure_server"),
                    new TestEnvironmentDefinition.AllOf());
            event.registerTest(PHYSICAL, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, PHYSICAL),
                    new TestData(isolated, WORKS, 1800, 0, true, Rotation.NONE)));
        }
    }

    /**
     * Every ordinary id lives in melnevex_tech; the physical test builds its own ids in
     * melnevex_tech_gravity.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /**
     * Lays the floor, places the machine's block for the tier facing east at the given position,
     * and returns its block entity with its power store topped up every tick. If the family has no
     * block for that tier, orElseThrow fails the test at once.
     */
    private static GasMachineBlockEntity machine(
            GasMachine machine, Tier tier, GameTestHelper helper, BlockPos at) {
        floor(helper);
        BlockState state = PressureContent.family(machine).block(tier).orElseThrow().get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST);
        helper.setBlock(at, state);
        // Fetched after setBlock so the entity exists. The top-up lambda below captures it, which
        // leaves spentJoules as the only record of the energy used.
        GasMachineBlockEntity be = helper.getBlockEntity(at, GasMachineBlockEntity.class);
        // A full store every tick: the test measures what is drawn, not what is stored.
        helper.onEachTick(() -> be.power().setStoredMillijoules(be.power().capacityMillijoules()));
        return be;
    }

    /**
     * Lays stone at y 0 over the whole 11 by 11 cell, x and z from 0 to 10, so placed blocks and
     * water stand on something solid.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /**
     * Returns a gas cylinder item already holding the given gas at atm, built by the item's own
     * filled().
     */
    private static ItemStack cylinder(GasMix.Gas gas, double atm) {
        return PressureContent.GAS_CYLINDER.get().filled(gas, atm);
    }

    /**
     * Runs the T2 compressor on a nearly full air cylinder, then on an empty bottle, and checks
     * the joules of each fill separately. The tick lambda swaps in the bottle once the cylinder
     * shows up in output slot 1, recording the running spentJoules at that moment. The bottle's
     * cost is then the later total less that snapshot.
     */
    private static void compressorFills(GameTestHelper helper) {
        GasMachineBlockEntity c = machine(GasMachine.COMPRESSOR, Tier.T2, helper, new BlockPos(5, 1, 5));
        // A cylinder holding 190 atm of air goes in first; an empty 1 L bottle
        // waits to follow it.
        c.slots().setStack(0, cylinder(GasMix.Gas.AIR, 190.0));
        ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
        GasItems.set(bottle, new BreathingGas(0.2095, 0.0, 0.0, 1.0, 200.0));

        // The intake pressure is read on the first tick.
        double[] intake = { Double.NaN };
        boolean[] bottleIn = { false };
        double[] spentAtCylinder = { Double.NaN };
        helper.onEachTick(() -> {
            if (Double.isNaN(intake[0])) {
                intake[0] = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(5, 2, 5))).pressureAtm();
            }
            // bottleIn guards this branch, so it fires once: on the first tick that output slot 1
            // holds anything.
            if (!bottleIn[0] && !c.slots().stack(1).isEmpty()) {
                // The cylinder has come out: note the joules spent on it.
                spentAtCylinder[0] = c.spentJoules();
                ItemStack done = c.slots().stack(1).copy();
                BreathingGas g = GasItems.gas(done);
                // The 1e-6 atm band demands the exact target of 200 atm, not just progress toward
                // it.
                helper.assertTrue(g != null && Math.abs(g.pressureAtm() - 200.0) < 1e-6,
                        "the cylinder came out at " + (g == null ? "no gas" : g.pressureAtm() + " atm"));
                // In kind as well as in amount: the cylinder must still hold air.
                helper.assertTrue(Math.abs(g.oxygen() - 0.2095) < 1e-6 && g.helium() == 0.0,
                        "the cylinder holds " + g + ", not air");
                // The work of taking the 50 L cylinder from 190 to 200 atm.
                double expected = GasWork.gameJ(GasWork.fillRealJ(50.0, 190.0, 200.0, intake[0]),
                        c.tier().efficiency());
                // The band is 0.5% of the expected joules: on 400 J expected, anything from 398 to
                // 402 J passes.
                near(helper, expected, spentAtCylinder[0], 0.005 * expected,
                        "joules drawn filling a 50 L cylinder from 190 to 200 atm");
                log("compressor_fills_a_cylinder: 50 L from 190 to 200 atm took {} J (least work {} J at {} atm intake, 40% efficient)",
                        f(spentAtCylinder[0]), f(GasWork.fillRealJ(50.0, 190.0, 200.0, intake[0]) * 1e-3), f(intake[0]));
                // The cylinder is taken out; the bottle is next.
                c.slots().setStack(1, ItemStack.EMPTY);
                // Slot 1 is cleared before the bottle goes in, so the output slot is free for it.
                // The spent total keeps counting on from the snapshot.
                c.slots().setStack(0, bottle);
                bottleIn[0] = true;
            }
        });

        // succeedWhen retries every tick until all its assertions pass or the 700-tick timeout
        // runs out. The first assertion keeps it failing until the cylinder stage is done.
        helper.succeedWhen(() -> {
            helper.assertTrue(bottleIn[0], "the cylinder is not full yet: "
                    + GasItems.gas(c.slots().stack(0)));
            ItemStack out = c.slots().stack(1);
            helper.assertTrue(out.is(Items.GLASS_BOTTLE), "the bottle has not come out: " + out);
            BreathingGas g = GasItems.gas(out);
            helper.assertTrue(g != null && Math.abs(g.pressureAtm() - 200.0) < 1e-6,
                    "the bottle holds " + g);
            // The bottle is filled from empty: 1 L to 200 atm.
            double expected = GasWork.gameJ(GasWork.fillRealJ(1.0, 0.0, 200.0, intake[0]),
                    c.tier().efficiency());
            // The bottle starts from 0 atm, so its least work is a fill from nothing to 200 atm in
            // 1 L. The extra 0.01 J keeps a very small expected figure from leaving no tolerance
            // at all.
            near(helper, expected, c.spentJoules() - spentAtCylinder[0], 0.005 * expected + 0.01,
                    "joules drawn filling a 1 L bottle");
        });
    }

    /**
     * Runs the T3 air separator for 200 ticks with empty cylinders in slots 0 and 2. It then
     * checks that both streams are pure, stand in air's oxygen-to-nitrogen ratio, and were paid
     * for by the column plus two fills.
     */
    private static void separatorSplits(GameTestHelper helper) {
        GasMachineBlockEntity s = machine(GasMachine.AIR_SEPARATOR, Tier.T3, helper, new BlockPos(5, 1, 5));
        s.slots().setStack(0, new ItemStack(PressureContent.GAS_CYLINDER.get()));
        s.slots().setStack(2, new ItemStack(PressureContent.GAS_CYLINDER.get()));

        // Ten seconds of running.
        helper.runAfterDelay(200L, () -> {
            BreathingGas o2 = GasItems.gas(s.slots().stack(0));
            BreathingGas n2 = GasItems.gas(s.slots().stack(2));
            helper.assertTrue(o2 != null && o2.pressureAtm() > 1.0, "no oxygen made: " + o2);
            helper.assertTrue(n2 != null && n2.pressureAtm() > 1.0, "no nitrogen made: " + n2);
            // Pure streams.
            helper.assertTrue(o2.oxygen() > 0.999 && o2.helium() == 0.0, "the oxygen is not pure: " + o2);
            helper.assertTrue(n2.oxygen() < 0.001 && n2.helium() == 0.0, "the nitrogen is not pure: " + n2);

            // The split itself: oxygen to nitrogen in air's own ratio.
            double x = 0.2095;
            // With x = 0.2095 the ratio is 0.2095 / 0.7905 ≈ 0.2650, so 100 L of oxygen should
            // come with about 377 L of nitrogen.
            near(helper, x / (1.0 - x), o2.surfaceLitres() / n2.surfaceLitres(), 0.001, "oxygen to nitrogen");

            // The drawn joules are the measured split plus the two pumps that fill the
            // tanks, each at its own pressure against the same intake.
            double p0 = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(5, 2, 5))).pressureAtm();
            // The air the column split, worked back from the oxygen made: 100 L of oxygen means
            // 100 / 0.2095 ≈ 477 L of air.
            double air = o2.surfaceLitres() / x;
            GasMachineTier t = s.tier();
            // The split is charged at the tier's column efficiency and each fill at its ordinary
            // efficiency. Both cylinders count as 50 L filled from 0 atm to the pressure read off
            // them, so the expected total follows whatever pressure the run reached. The check
            // allows a 1% band on this three-term sum.
            double expected = GasWork.gameJ(GasWork.splitAirRealJPerL(x) * air, t.columnEff())
                    + GasWork.gameJ(GasWork.fillRealJ(50.0, 0.0, o2.pressureAtm(), p0), t.efficiency())
                    + GasWork.gameJ(GasWork.fillRealJ(50.0, 0.0, n2.pressureAtm(), p0), t.efficiency());
            near(helper, expected, s.spentJoules(), 0.01 * expected, "joules drawn by the column");

            log("air_separator_splits_air: 10 s made {} L oxygen and {} L nitrogen for {} J",
                    f(o2.surfaceLitres()), f(n2.surfaceLitres()), f(s.spentJoules()));
            helper.succeed();
        });
    }

    /**
     * Blends EAN32 into an empty 12 L tank from a 200 atm oxygen supply in slot 0. The tank goes
     * in at slot 2 and comes out at slot 3.
     */
    private static void blenderNitrox(GameTestHelper helper) {
        GasMachineBlockEntity b = machine(GasMachine.GAS_BLENDER, Tier.T3, helper, new BlockPos(5, 1, 5));
        b.slots().setStack(0, cylinder(GasMix.Gas.OXYGEN, 200.0));
        // An empty 12 L bottle: the blender fills it to the request, and the oxygen
        // it adds is what the oxygen line loses.
        ItemStack tank = new ItemStack(Items.GLASS_BOTTLE);
        GasItems.set(tank, new BreathingGas(0.2095, 0.0, 0.0, 12.0, 200.0));
        b.slots().setStack(2, tank);
        // The target is the ean32 preset's gas at 200 atm, the same pressure the checks below
        // expect.
        b.setMix(GasMix.preset("ean32").gas(), 200.0);

        helper.succeedWhen(() -> {
            BreathingGas g = GasItems.gas(b.slots().stack(3));
            helper.assertTrue(g != null, "no tank out yet: " + b.status() + " " + b.why());
            near(helper, 200.0, g.pressureAtm(), 0.5, "the tank's pressure");
            near(helper, 0.32, g.oxygen(), 0.003, "the tank's oxygen share");
            // What it took from the supply: 2400 L at 32% oxygen made up from air
            // needs 2400 * (0.32 - 0.2095) / (1 - 0.2095) L of pure oxygen.
            BreathingGas left = GasItems.gas(b.slots().stack(0));
            // 10 000 is the supply's starting surface volume: 50 L times 200 atm, the cylinder
            // size the other tests use. The difference is what the blend drew.
            double used = 10_000.0 - left.surfaceLitres();
            // The target works out as 2400 × 0.1105 / 0.7905 ≈ 335.48 L; the 6 L band is under 2%
            // of that.
            near(helper, 335.48387096774195,
                    used, 6.0, "oxygen drawn from the supply, litres");
            log("gas_blender_mixes_nitrox: EAN32 {} atm, oxygen {}; {} L of oxygen and {} J",
                    f(g.pressureAtm()), f(g.oxygen()), f(used), f(b.spentJoules()));
        });
    }

    /**
     * Works like the nitrox test, with a helium supply added in slot 1 and the tx18_45 preset as
     * the target. It checks 18% oxygen and 45% helium, each to within 0.4 percentage points.
     */
    private static void blenderTrimix(GameTestHelper helper) {
        GasMachineBlockEntity b = machine(GasMachine.GAS_BLENDER, Tier.T3, helper, new BlockPos(5, 1, 5));
        b.slots().setStack(0, cylinder(GasMix.Gas.OXYGEN, 200.0));
        b.slots().setStack(1, cylinder(GasMix.Gas.HELIUM, 200.0));
        ItemStack tank = new ItemStack(Items.GLASS_BOTTLE);
        GasItems.set(tank, new BreathingGas(0.2095, 0.0, 0.0, 12.0, 200.0));
        b.slots().setStack(2, tank);
        b.setMix(GasMix.preset("tx18_45").gas(), 200.0);

        helper.succeedWhen(() -> {
            BreathingGas g = GasItems.gas(b.slots().stack(3));
            helper.assertTrue(g != null, "no tank out yet: " + b.status() + " " + b.why());
            near(helper, 200.0, g.pressureAtm(), 0.5, "the tank's pressure");
            near(helper, 0.18, g.oxygen(), 0.004, "the tank's oxygen share");
            near(helper, 0.45, g.helium(), 0.004, "the tank's helium share");
            log("gas_blender_mixes_trimix: {} atm, oxygen {}, helium {}; {} J",
                    f(g.pressureAtm()), f(g.oxygen()), f(g.helium()), f(b.spentJoules()));
        });
    }

    /** A hollow 5 by 5 by 5 hull; with {@code hole}, water stands in its roof at (4, 5, 4). */
    private static HabitatBlockEntity habitat(GameTestHelper helper, boolean hole) {
        for (int x = 2; x <= 6; x++) {
            for (int y = 1; y <= 5; y++) {
                for (int z = 2; z <= 6; z++) {
                    boolean shell = x == 2 || x == 6 || y == 1 || y == 5 || z == 2 || z == 6;
                    if (shell) helper.setBlock(x, y, z, PressureContent.PRESSURE_HULL.get());
                }
            }
        }
        // The water replaces the hull block in the middle of the roof, leaving a gap the hull has
        // to detect.
        if (hole) helper.setBlock(4, 5, 4, Blocks.WATER);
        // The controller replaces the west-wall block at (2, 3, 4), so the shell stays closed
        // around it.
        helper.setBlock(new BlockPos(2, 3, 4), PressureContent.HABITAT_CONTROLLER.get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        HabitatBlockEntity h = helper.getBlockEntity(new BlockPos(2, 3, 4), HabitatBlockEntity.class);
        // The same per-tick power top-up as in machine(), so pump joules measure only what is
        // drawn.
        helper.onEachTick(() -> h.power().setStoredMillijoules(h.power().capacityMillijoules()));
        // A bank of air for the habitat to fill from.
        ItemStack bank = new ItemStack(PressureContent.GAS_CYLINDER.get());
        GasItems.set(bank, new BreathingGas(0.2095, 0.0, 200.0, 200.0));
        // insertForTest returns 1 when the slot accepts the item; a refusal fails the test before
        // anything runs, with the gas shown.
        helper.assertTrue(h.insertForTest(bank) == 1, "the habitat's gas slot refused the air bank "
                + GasItems.gas(bank));
        return h;
    }

    /** Ten blocks of water over the floor, across the whole cell. */
    private static void flood(GameTestHelper helper) {
        // Floor first, then water from y 1 to 10 over all 121 columns, 1210 blocks that later
        // placements overwrite.
        floor(helper);
        for (int x = 0; x < 11; x++) {
            for (int y = 1; y <= 10; y++) {
                for (int z = 0; z < 11; z++) helper.setBlock(x, y, z, Blocks.WATER);
            }
        }
    }

    /**
     * Drowns the cell, builds the sealed habitat and waits until it holds. The checks cover the 27
     * inside cells drained, one atmosphere of air inside, sea outside, and pump joules matching
     * the least work at 60% efficiency.
     */
    private static void habitatHolds(GameTestHelper helper) {
        flood(helper);
        HabitatBlockEntity h = habitat(helper, false);
        BlockPos inside = new BlockPos(4, 3, 4);
        BlockPos outside = new BlockPos(8, 3, 4);

        helper.succeedWhen(() -> {
            helper.assertTrue(h.status() == HullControllerBlockEntity.Status.HOLDING,
                    "the habitat is " + h.status() + " (water left " + h.waterLeft()
                            + ", gas " + h.gasLitres() + " L: "
                            + h.slots().stack(0) + " / " + h.slots().stack(1) + ")");
            // 27 is the 3 by 3 by 3 inside; drained must match it exactly, not stop short.
            helper.assertValueEqual(h.space().volume(), 27, "blocks inside");
            helper.assertTrue(h.drained() == 27L, "drained " + h.drained() + " blocks, not 27");

            // Inside the sealed hull: one atmosphere of air.
            Reading in = Environment.read(helper.getLevel(), helper.absolutePos(inside));
            helper.assertTrue(in.medium() == Reading.Medium.AIR, "inside reads " + in.medium());
            near(helper, 1.0, in.pressureAtm(), 1e-4, "inside, atm");
            // The oxygen share is the partial pressure over the total pressure, which must equal
            // air's 0.2095 to within 1e-4.
            near(helper, 0.2095, in.oxygenKpa() / in.pressureKpa(), 1e-4,
                    "inside, oxygen share");

            // Outside is still the sea.
            Reading out = Environment.read(helper.getLevel(), helper.absolutePos(outside));
            helper.assertTrue(out.medium() == Reading.Medium.WATER, "outside reads " + out.medium());
            helper.assertTrue(out.pressureAtm() > 1.2, "the water outside presses only "
                    + out.pressureAtm() + " atm");
            helper.assertTrue(EnvironmentModifier.reaches(helper.getLevel(), helper.absolutePos(inside)),
                    "the habitat's zone does not reach its inside");
            // (9, 3, 9) lies outside the hull's 2 to 6 range on x and z, in open water.
            helper.assertFalse(EnvironmentModifier.reaches(helper.getLevel(),
                            helper.absolutePos(new BlockPos(9, 3, 9))),
                    "a zone reaches the open water beside the habitat");

            // The pump moves nine cells on each of three levels out against the sea
            // beside the hull at that level, from one atmosphere, at 60% efficiency.
            double least = 0.0;
            // y 2 to 4 are the inside levels. The sea is read at x 1, the column just west of the
            // west wall, and the controller's own outsideAtm must agree with that reading to 1e-3
            // atm.
            for (int y = 2; y <= 4; y++) {
                double sea = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(1, y, 4))).pressureAtm();
                near(helper, sea, h.outsideAtm(helper.absolutePos(new BlockPos(1, y, 4)).getY()), 1e-3,
                        "the sea beside the hull at y " + y);
                helper.assertTrue(sea > 1.3, "the water beside the hull presses only " + sea + " atm");
                // Each inside level holds 3 by 3 = 9 cells, each charged as a pump from 1 atm
                // against that level's sea pressure.
                least += 9.0 * GasWork.pumpRealJ(1.0, 1.0, sea);
            }
            double expected = GasWork.gameJ(least, 0.6);
            // The band is 0.2% plus 0.05 J: on 1000 J expected, anything from 997.95 to 1002.05
            // passes.
            near(helper, expected, h.pumpJoules(), 0.002 * expected + 0.05, "pump joules");

            log("habitat_holds_one_atmosphere: drained 27 blocks for {} J of pumping; inside {} atm air, outside water {} atm",
                    f(h.pumpJoules()), f(in.pressureAtm()), f(out.pressureAtm()));
        });
    }

    /**
     * Builds the habitat with its roof hole under water and checks that it reports LEAKS and stays
     * wet. It then plugs the hole and waits for the hull to seal and dry out.
     */
    private static void habitatUnsealed(GameTestHelper helper) {
        flood(helper);
        HabitatBlockEntity h = habitat(helper, true);
        BlockPos inside = new BlockPos(4, 3, 4);

        // By tick 40 the leak must already be found. The hole is plugged only after these checks,
        // so a controller that finds it late fails here.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(h.status() == HullControllerBlockEntity.Status.LEAKS,
                    "with a hole the habitat is " + h.status());
            // A leaking hull holds no zone and stays full of water.
            helper.assertFalse(h.holding(), "an open hull holds a zone");
            helper.assertFalse(EnvironmentModifier.reaches(helper.getLevel(), helper.absolutePos(inside)),
                    "a zone reaches inside an open hull");
            helper.assertTrue(Environment.read(helper.getLevel(), helper.absolutePos(inside)).medium()
                    == Reading.Medium.WATER, "the open hull is not full of water");
            // Plug the hole; the hull should then seal.
            helper.setBlock(new BlockPos(4, 5, 4), PressureContent.PRESSURE_HULL.get());
        });
        // succeedWhen is armed only at tick 60, so the seal is first checked 20 ticks after the
        // plug and then retried until the 600-tick timeout.
        helper.runAfterDelay(60L, () -> helper.succeedWhen(() -> {
            helper.assertTrue(h.status() == HullControllerBlockEntity.Status.HOLDING,
                    "plugged, the habitat is " + h.status() + " (gas " + h.gasLitres() + " L: "
                            + h.slots().stack(0) + " / " + h.slots().stack(1) + ")");
            helper.assertTrue(Environment.read(helper.getLevel(), helper.absolutePos(inside)).medium()
                    == Reading.Medium.AIR, "plugged, inside is still wet");
        }));
    }

    // ── The chamber, and the bends ──────────────────────────────────────────────

    /**
     * Two divers come up from 60 m of sea with the bends; the one moved into the chamber
     * must ease, and do better than the one left outside.
     */
    private static void chamberTreats(GameTestHelper helper) {
        floor(helper);
        BlockPos low = new BlockPos(5, 1, 5);
        BlockPos high = low.above();
        // A 3 by 4 by 3 block of hull, hollowed out for the two-high working column.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 3; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // dy - 1 runs y from 0 to 3, and x and z go one block either side of low. The
                    // low and high cells are skipped, giving a two-high space at (5, 1, 5) and (5,
                    // 2, 5); the bottom layer replaces floor stone.
                    BlockPos p = low.offset(dx, dy - 1, dz);
                    if (p.equals(low) || p.equals(high)) continue;
                    helper.setBlock(p, PressureContent.PRESSURE_HULL.get());
                }
            }
        }
        // The controller replaces the west-wall block at (4, 1, 5), beside the lower cell.
        helper.setBlock(low.west(), PressureContent.CHAMBER_CONTROLLER.get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        // A hatch at head height on the north face.
        helper.setBlock(high.north(), PressureContent.HATCH.get().defaultBlockState()
                .setValue(HatchBlock.FACING, Direction.SOUTH));
        helper.setBlock(low.west().west(), Blocks.AIR);
        ChamberBlockEntity c = helper.getBlockEntity(low.west(), ChamberBlockEntity.class);
        helper.onEachTick(() -> c.power().setStoredMillijoules(c.power().capacityMillijoules()));
        // Oxygen for the chamber, which holds 2.8 atm with its occupant breathing oxygen.
        helper.assertTrue(c.insertForTest(cylinder(GasMix.Gas.OXYGEN, 200.0)) == 1,
                "the chamber's gas slot refused an oxygen cylinder");
        // The target of 2.8 atm with oxygen breathing is set before any player arrives, so the
        // chamber can fill while the divers are still under their seas.
        c.hold(2.8, /* breathingOxygen */ true);

        // The bends checks run only when the environment mod is loaded. Without it, the test still
        // checks the chamber's pressure and oxygen.
        boolean body = ModList.get().isLoaded("melnevex_environment");
        // Two divers, each under their own sea: one to be treated in the chamber,
        // one left outside as the control.
        Vec3[] at = { new Vec3(2.5, 1.0, 8.5), new Vec3(8.5, 1.0, 8.5) };
        // Each sea is a reading override around one diver, both at BENT_DIVE_M. The divers stand
        // six blocks apart on x, so the boxes, x 1 to 4 and x 7 to 10, do not meet.
        EnvironmentModifier[] sea = { seaAround(helper, at[0], BENT_DIVE_M), seaAround(helper, at[1], BENT_DIVE_M) };
        for (EnvironmentModifier m : sea) EnvironmentModifier.register(m);

        ServerPlayer[] players = new ServerPlayer[2];
        float[] before = { 0.0f, 0.0f };

        // Players join at tick 2, after the seas are registered, so they start under pressure. The
        // tank goes on only if the environment mod registered its scuba tank.
        helper.runAfterDelay(2L, () -> {
            players[0] = player(helper, "treated", at[0]);
            players[1] = player(helper, "control", at[1]);
            // Each diver wears an air tank, when the tank item is registered.
            BuiltInRegistries.ITEM.getOptional(SCUBA_TANK).ifPresent(item -> {
                for (ServerPlayer p : players) {
                    ItemStack stack = new ItemStack(item);
                    stack.set(CoreEnvironment.BREATHING_GAS, BreathingGas.AIR_TANK);
                    p.setItemSlot(EquipmentSlot.CHEST, stack);
                }
            });
        });

        // The sea goes away at once: both divers come straight up.
        helper.runAfterDelay(160L, () -> {
            // Removing both seas at tick 160 gives about 158 ticks of exposure before the ascent.
            for (EnvironmentModifier m : sea) EnvironmentModifier.unregister(m);
        });

        // At tick 240, 80 ticks after the ascent, both divers must show the bends at stage 2 or
        // more. Their severities are saved as the baseline for the later comparison.
        helper.runAfterDelay(240L, () -> {
            try {
                helper.assertTrue(c.status() == HullControllerBlockEntity.Status.HOLDING,
                        "the chamber is " + c.status() + " at " + c.insideAtm() + " atm");
                if (body) {
                    for (int i = 0; i < 2; i++) {
                        Condition bends = Conditions.get(players[i], BENDS).orElse(null);
                        helper.assertTrue(bends != null && bends.stage() >= 2,
                                players[i].getName().getString() + " has no bends after 60 m saturated and straight up: "
                                        + Conditions.of(players[i]));
                        // before[] is filled only here, so it keeps its zeros when the environment
                        // mod is absent and the comparison is skipped.
                        before[i] = bends.severity();
                    }
                }
                // The treated diver is moved into the chamber.
                Vec3 in = helper.absoluteVec(new Vec3(low.getX() + 0.5, low.getY(), low.getZ() + 0.5));
                // The treated diver goes to the middle of the lower chamber cell; the control
                // stays where it stood.
                players[0].teleportTo(in.x, in.y, in.z);
            } catch (RuntimeException e) {
                for (EnvironmentModifier m : sea) EnvironmentModifier.unregister(m);
                leave(helper, players);
                throw e;
            }
        });

        // After sixteen seconds in the chamber at 2.8 atm on oxygen.
        helper.runAfterDelay(560L, () -> {
            try {
                ServerPlayer treated = players[0];
                Reading r = Environment.read(helper.getLevel(),
                        BlockPos.containing(treated.getX(), treated.getEyeY(), treated.getZ()));
                helper.assertTrue(r.medium() == Reading.Medium.AIR, "inside the chamber reads " + r.medium());
                near(helper, 2.8, r.pressureAtm(), 0.01, "the chamber's pressure at the player's eyes");
                near(helper, 1.0, r.oxygenKpa() / r.pressureKpa(), 1e-6, "the share of oxygen from the mask");
                // Only the treated diver may be counted; the control outside must not be.
                helper.assertTrue(c.occupants() == 1, "the chamber counts " + c.occupants() + " inside");
                if (body) {
                    float treatedNow = Conditions.get(treated, BENDS).map(Condition::severity).orElse(0.0f);
                    float controlNow = Conditions.get(players[1], BENDS).map(Condition::severity).orElse(0.0f);
                    helper.assertTrue(treatedNow < before[0],
                            "the bends did not ease in the chamber: " + before[0] + " then " + treatedNow);
                    // The control had no treatment; the chamber has to beat it.
                    helper.assertTrue(treatedNow < controlNow,
                            "the chamber did no better than the open air: " + treatedNow
                                    + " inside, " + controlNow + " outside");
                    log("chamber_treats_the_bends: bends {} -> {} in the chamber, {} -> {} outside",
                            f(before[0]), f(treatedNow), f(before[1]), f(controlNow));
                } else {
                    log("chamber_treats_the_bends: no Environment jar; the chamber held {} atm on oxygen",
                            f(r.pressureAtm()));
                }
            } finally {
                leave(helper, players);
            }
            helper.succeed();
        });
    }

    /** Sea of {@code depthM} around a diver at {@code at} (test-local coordinates, offset to the real level). */
    private static EnvironmentModifier seaAround(GameTestHelper helper, Vec3 at, double depthM) {
        // The box spans 1.5 blocks either side of the diver on x and z, and from one block under
        // the feet to three above, so both the feet and the eyes fall inside it.
        Vec3 abs = helper.absoluteVec(at);
        AABB box = new AABB(abs.x - 1.5, abs.y - 1.0, abs.z - 1.5, abs.x + 1.5, abs.y + 3.0, abs.z + 1.5);
        double atm = Physics.seaPressureAtm(depthM);
        // From the underlying reading r only the altitude is kept; the medium, the pressure from
        // seaPressureAtm and the oxygen partial pressure from ppO2Atm are fixed for the depth.
        return EnvironmentModifier.of(EnvironmentModifier.Source.WORLD,
                EnvironmentModifier.Reach.box(helper.getLevel().dimension(), box),
                (level, pos, r) -> new Reading(Reading.Medium.WATER, Physics.atmToKpa(atm),
                        15.0, Physics.atmToKpa(Physics.ppO2Atm(atm)), depthM, r.altitudeM(),
                        Reading.LightZone.SUNLIT, true, 2.0, 0.0, Reading.Trend.STEADY));
    }

    private static ServerPlayer player(GameTestHelper helper, String prefix, Vec3 at) {
        MinecraftServer server = helper.getLevel().getServer();
        // nextInt(0x1000, 0xFFFF) always gives four hex digits, so "treated" and "control" make
        // 11-character names, under the 16 the truncation allows.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation());
        // An embedded channel stands in for the network; leave() takes the player off again.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Building the channel with the connection as its handler binds the connection to a
        // channel before placeNewPlayer uses it.
        new EmbeddedChannel(connection);
        // placeNewPlayer puts the player on the server's list, which is the list leave() checks
        // and removes from.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Survival mode is set after joining, then the player is moved to the test-local spot
        // converted to world coordinates.
        player.setGameMode(GameType.SURVIVAL);
        Vec3 abs = helper.absoluteVec(at);
        player.teleportTo(abs.x, abs.y, abs.z);
        return player;
    }

    /**
     * Removes each player only if the list still maps its UUID to this same object. Null slots
     * (players not yet spawned) and players already removed are skipped, so a second call, as the
     * chamber test can make, changes nothing.
     */
    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            if (p != null && server.getPlayerList().getPlayer(p.getUUID()) == p) server.getPlayerList().remove(p);
        }
    }

    /**
     * Builds a two-block airlock in the flooded cell, between a sea hatch on the west and a dry
     * room on the east. It floods the lock through one cycle, then drains it by requesting the
     * inner hatch, and checks the hatches, the water, the kept air and the pump joules at each
     * end.
     */
    private static void airlockCycles(GameTestHelper helper) {
        flood(helper);
        // A dry stone room east of the lock; the two-block lock itself stands at
        // (4, 1, 5) between a sea hatch and an inner hatch.
        BlockPos lockLow = new BlockPos(4, 1, 5);
        BlockPos lockHigh = lockLow.above();
        // The room spans x 5 to 8, y 1 to 3 and z 3 to 7, with stone walls and roof. Its inside, x
        // 6 to 7, y 1 to 2 and z 4 to 6, is air over the stone floor.
        for (int x = 5; x <= 8; x++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = 3; z <= 7; z++) {
                    boolean wall = x == 5 || x == 8 || y == 3 || z == 3 || z == 7;
                    helper.setBlock(x, y, z, wall ? Blocks.STONE.defaultBlockState()
                            : Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Hull around the lock's two cells.
        for (Direction d : Direction.values()) {
            // Every neighbour of the two lock cells becomes hull, except the lock cells themselves
            // (low's up is high, high's down is low). This overwrites the room's wall at (5, 1, 5)
            // and (5, 2, 5).
            for (BlockPos p : new BlockPos[] { lockLow.relative(d), lockHigh.relative(d) }) {
                if (p.equals(lockLow) || p.equals(lockHigh)) continue;
                helper.setBlock(p, PressureContent.PRESSURE_HULL.get());
            }
        }
        // The sea hatch at (3, 1, 5) faces the flooded side; the inner hatch at (5, 1, 5) then
        // takes the room's west-wall spot.
        helper.setBlock(lockLow.west(), PressureContent.HATCH.get().defaultBlockState()
                .setValue(HatchBlock.FACING, Direction.WEST));
        helper.setBlock(lockLow.east(), PressureContent.HATCH.get().defaultBlockState()
                .setValue(HatchBlock.FACING, Direction.EAST));
        // The controller takes the hull spot north of the upper cell.
        helper.setBlock(lockHigh.north(), PressureContent.AIRLOCK_CONTROLLER.get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
        // The lock starts dry.
        helper.setBlock(lockLow, Blocks.AIR);
        helper.setBlock(lockHigh, Blocks.AIR);
        AirlockBlockEntity lock = helper.getBlockEntity(lockHigh.north(), AirlockBlockEntity.class);
        helper.onEachTick(() -> lock.power().setStoredMillijoules(lock.power().capacityMillijoules()));

        // stage goes from 0 to 1 when the cycle starts, and from 1 to 2 once the flooded state is
        // checked and the drain is asked for; succeedWhen can pass only at stage 2.
        int[] stage = { 0 };
        double[] spentBeforeDrain = { 0.0 };
        helper.onEachTick(() -> {
            // Waits for the controller to report DRY and to have found its sea hatch before
            // calling cycle().
            if (stage[0] == 0 && lock.phase() == AirlockBlockEntity.Phase.DRY && lock.seaHatch() != null) {
                helper.assertTrue(lock.cycle(), "the airlock would not start flooding");
                stage[0] = 1;
            } else if (stage[0] == 1 && lock.phase() == AirlockBlockEntity.Phase.FLOODED) {
                // Flooded: the lock holds water, the sea hatch is open and the inner
                // hatch is shut.
                helper.assertTrue(helper.getLevel().getFluidState(helper.absolutePos(lockLow)).isSource(),
                        "flooded, the lock holds no water");
                helper.assertTrue(helper.getBlockState(lockLow.west()).getValue(HatchBlock.OPEN),
                        "flooded, the sea hatch is shut");
                helper.assertFalse(helper.getBlockState(lockLow.east()).getValue(HatchBlock.OPEN),
                        "flooded, the inner hatch is open");
                // The lock's air went into the receiver, not out to the sea.
                helper.assertTrue(lock.receiverLitres() > 1900.0,
                        "the lock's air was not kept: " + lock.receiverLitres() + " L");
                // Snapshot of spentJoules before the drain, so the later check charges only the
                // drain's pumping.
                spentBeforeDrain[0] = lock.spentJoules();
                // Ask for the inner hatch, which sends the lock back to dry.
                HatchBlock.holder(helper.getLevel(), helper.absolutePos(lockLow.east()))
                        .request(helper.absolutePos(lockLow.east()));
                stage[0] = 2;
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(stage[0] == 2 && lock.phase() == AirlockBlockEntity.Phase.DRY,
                    "the airlock is " + lock.phase() + " (" + lock.status() + ")");
            helper.assertTrue(helper.getBlockState(lockLow).isAir()
                    && helper.getBlockState(lockHigh).isAir(), "drained, the lock still holds water");
            helper.assertTrue(helper.getBlockState(lockLow.east()).getValue(HatchBlock.OPEN),
                    "drained, the inner hatch is shut");
            helper.assertFalse(helper.getBlockState(lockLow.west()).getValue(HatchBlock.OPEN),
                    "drained, the sea hatch is open");

            // The drain pumps the lock's two cells out against the sea at each level,
            // from the inner pressure, at 60% efficiency.
            double inner = lock.innerAtm();
            double least = 0.0;
            for (BlockPos p : new BlockPos[] { lockLow, lockHigh }) {
                double sea = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(2, p.getY(), 5))).pressureAtm();
                helper.assertTrue(sea > inner + 0.5, "the sea beside the lock presses only " + sea + " atm");
                least += GasWork.pumpRealJ(1.0, inner, sea);
            }
            double expected = GasWork.gameJ(least, 0.6);
            // The band is 1% plus 0.05 J on the drain's share of the joules.
            near(helper, expected, lock.spentJoules() - spentBeforeDrain[0], 0.01 * expected + 0.05, "joules the pumps drew");
            // The receiver must drop below 200 L, from over 1900 L when flooded.
            helper.assertTrue(lock.receiverLitres() < 200.0,
                    "the receiver kept " + lock.receiverLitres() + " L after the drain");
            log("airlock_floods_and_drains: drained 2 blocks against {} atm (inside {}) for {} J",
                    f(lock.outsideAtm()), f(inner), f(lock.spentJoules() - spentBeforeDrain[0]));
        });
    }

    // ── The hulls on a finite test body ─────────────────────────────────────────

    /**
     * The habitat, a partly flooded room and a chamber on a test body installed over the
     * world's planet facts for the length of the test; the prior facts come back on
     * pass, fail or rerun.
     */
    private static void physicalPressure(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Whatever facts were installed before, or null when there were none; cleanup puts exactly
        // this back.
        PlanetFacts prior = PlanetFacts.installed().orElse(null);
        // The test body, with the sea's top at y 11 of the test.
        BodySurface body = new BodySurface(new BodyGeometry(3.0114812723508375E13, 1000.0), 0.0);
        // The world y of test y 11, the sea's top under the installed facts; flood() fills water
        // only up to test y 10.
        int waterLine = helper.absolutePos(new BlockPos(0, 11, 0)).getY();
        int sea = level.getSeaLevel();

        ArrayList<HullControllerBlockEntity> controllers = new ArrayList<>();
        boolean[] cleaned = { false };
        // cleaned makes cleanup run once even if pass, fail and rerun events all arrive. It
        // releases every zone in controllers, restores the prior facts and drops the cached
        // columns.
        Runnable cleanup = () -> {
            if (cleaned[0]) return;
            cleaned[0] = true;
            for (HullControllerBlockEntity controller : controllers) controller.releaseZone();
            PlanetFacts.install(prior);
            clearPhysicalColumns();
        };
        // The listener on the test info runs cleanup on pass, fail or rerun, so the test body's
        // facts do not outlive the test.
        helper.testInfo.addListener(new GameTestListener() {
            @Override public void testStructureLoaded(GameTestInfo info) { }
            @Override public void testPassed(GameTestInfo info,
                                             GameTestRunner runner) { cleanup.run(); }
            @Override public void testFailed(GameTestInfo info,
                                             GameTestRunner runner) { cleanup.run(); }
            @Override public void testAddedForRerun(GameTestInfo original,
                                                    GameTestInfo copy,
                                                    GameTestRunner runner) { cleanup.run(); }
        });
        // The facts go in before any block is placed and the cache is cleared right after, so
        // every reading in this test is worked out under the test body.
        PlanetFacts.install(new PressureGameTestsClosure2(level, body, prior, sea, waterLine));
        clearPhysicalColumns();

        flood(helper);
        HabitatBlockEntity habitat = habitat(helper, false);
        controllers.add(habitat);
        // A waterlogged stair replaces the inside cell at (4, 4, 4). It counts as half a cell of
        // water, so once drained the 27 cells give 26.5 cells of dry space.
        helper.setBlock(new BlockPos(4, 4, 4), Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.WATERLOGGED, true));
        // Maps the 27 inside cells, by world position, to the water each held: 1.0 for a full
        // block and 0.5 for the stair. LinkedHashMap keeps the sums in a fixed order.
        Map<BlockPos, Double> originalWater = new LinkedHashMap<>();
        for (int x = 3; x <= 5; x++) {
            for (int y = 2; y <= 4; y++) {
                for (int z = 3; z <= 5; z++) {
                    BlockPos rel = new BlockPos(x, y, z);
                    originalWater.put(helper.absolutePos(rel), rel.equals(new BlockPos(4, 4, 4)) ? 0.5 : 1.0);
                }
            }
        }
        // Gas litres before the drain; the air spent filling the dried space is this less the
        // later figure.
        double[] initialGas = { habitat.gasLitres() };

        // A small room whose lower cell is water and upper cell dry, given 500 L of air
        // at 1 atm: it must neither drain nor make air it was not given.
        BlockPos partialLow = new BlockPos(8, 2, 8);
        BlockPos partialHigh = partialLow.above();
        // A solid 3 by 4 by 3 hull from x 7 to 9, y 1 to 4 and z 7 to 9. Its two middle cells are
        // then cleared: the lower to water, the upper to air.
        for (int x = 7; x <= 9; x++) for (int y = 1; y <= 4; y++) for (int z = 7; z <= 9; z++) {
            helper.setBlock(x, y, z, PressureContent.PRESSURE_HULL.get());
        }
        helper.setBlock(partialLow, Blocks.WATER);
        helper.setBlock(partialHigh, Blocks.AIR);
        // Its controller takes the west-wall spot beside the upper, dry cell.
        helper.setBlock(new BlockPos(7, 3, 8), PressureContent.HABITAT_CONTROLLER.get()
                .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        HabitatBlockEntity partial = helper.getBlockEntity(new BlockPos(7, 3, 8), HabitatBlockEntity.class);
        controllers.add(partial);
        ItemStack small = new ItemStack(PressureContent.GAS_CYLINDER.get());
        GasItems.set(small, new BreathingGas(0.2095, 0.0, 1.0, 500.0, 200.0));
        helper.assertTrue(partial.insertForTest(small) == 1, "partial room refused its test air bank");
        helper.onEachTick(() -> partial.power().setStoredMillijoules(partial.power().capacityMillijoules()));

        // Expected pump joules, summed per cell: the head times 1000, less one standard atmosphere
        // of 101 325, floored at zero, then times 0.001 and the cell's water fraction and divided
        // by 0.6. With a head of 310.62 that is (310 620 − 101 325) × 0.001 / 0.6 ≈ 348.8 for a
        // full cell, and half that for the stair.
        double expectedPump = 0.0;
        for (Map.Entry<BlockPos, Double> entry : originalWater.entrySet()) {
            double leastPerM3 = 1000.0 * seaPhysicalHeadM(entry.getKey().getY(), (double) waterLine, (double) sea)
                    - 101_325.0;
            expectedPump += entry.getValue() * Math.max(0.0, leastPerM3) * 0.001 / 0.6;
        }
        final double expected = expectedPump;
        ChamberBlockEntity[] chamber = { null };
        double[] sourceLitres = { 0.0 };
        int[] stage = { 0 };
        // Each tick tops up the chamber once it exists, then checks the invariant for the current
        // stage.
        helper.onEachTick(() -> {
            if (chamber[0] != null) chamber[0].power().setStoredMillijoules(chamber[0].power().capacityMillijoules());
            // While draining, every inside cell that is no longer a water source must already be
            // paid for. pumpJoules may not trail the summed work of the cells gone by more than
            // 0.01 J, so a pump that removes water before charging fails on that tick.
            if (stage[0] == 0) {
                double removedWork = 0.0;
                for (Map.Entry<BlockPos, Double> wetEntry : originalWater.entrySet()) {
                    if (level.getFluidState(wetEntry.getKey()).is(FluidTags.WATER)
                            && level.getFluidState(wetEntry.getKey()).isSource()) continue;
                    removedWork += wetEntry.getValue() * Math.max(0.0,
                            1000.0 * seaPhysicalHeadM(
                                    wetEntry.getKey().getY(), (double) waterLine, (double) sea)
                            - 101_325.0) * 0.001 / 0.6;
                }
                helper.assertTrue(habitat.pumpJoules() + 0.01 >= removedWork,
                        "water changed before its actual-volume work was paid");
            } else if (chamber[0] != null) {
                double sum = habitat.insideAtm() * 26500.0
                        + chamber[0].insideAtm() * 1000.0;
                near(helper, sourceLitres[0], sum, 1e-7, "finite source plus chamber surface litres");
            }
        });
        // The sequence waits for the habitat to settle, probes the shared air source and builds a
        // chamber fed from the habitat. It then waits for the chamber to fill and checks that
        // unpaid or pure-oxygen fills take nothing.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    helper.assertTrue(habitat.status() == HullControllerBlockEntity.Status.HOLDING,
                            "physical hull is " + habitat.status());
                    // Pump joules must be within 0.01 J of the per-cell sum, and the gas used
                    // exactly 26 500 L, one atmosphere into 26.5 cells of space.
                    near(helper, expected, habitat.pumpJoules(), 0.01,
                            "finite body actual-volume pumping joules");
                    near(helper, 26500.0, initialGas[0] - habitat.gasLitres(), 1e-6,
                            "actual replacement air paid");
                    // 500 L in the room's one 1000 L dry cell gives 0.5 atm. The lower cell must
                    // stay water, with no pumping charged.
                    near(helper, 0.5, partial.insideAtm(), 1e-12,
                            "500 L in the partial room's 1 m³ dry part");
                    helper.assertTrue(partial.drained() == 0L && partial.pumpJoules() == 0.0
                                    && helper.getBlockState(partialLow).is(Blocks.WATER),
                            "a partly flooded vacuum room fabricated dry-space air or drained without it");
                    // Nothing was placed at test y 11, the sea's top, and the reading there must
                    // be exactly zero atm.
                    near(helper, 0.0, Environment.read(level, helper.absolutePos(new BlockPos(9, 11, 9))).pressureAtm(), 0.0, "vacuum above the sea");
                })
                .thenExecute(() -> {
                    // (5, 3, 4) is inside the habitat, beside its east wall at x 6.
                    BlockPos source = helper.absolutePos(new BlockPos(5, 3, 4));
                    // Zero, negative, NaN and infinite requests must each return nothing.
                    for (double refused : new double[] { 0.0, -1.0, Double.NaN, Double.POSITIVE_INFINITY }) {
                        near(helper, 0.0, PressureZones.takeAir(level, source, refused), 0.0, "refused source request");
                    }
                    // All within one tick: the first 1000 L are granted, a huge second request
                    // gets only another 1000 L, and a third gets none. Taking 2000 of 26 500 L
                    // leaves 24 500 L, and 24 500 / 26 500 ≈ 0.92453 atm is what the next check
                    // reads.
                    near(helper, 1000.0, PressureZones.takeAir(level, source, 1000.0), 0.0, "first cabin debit");
                    near(helper, 1000.0, PressureZones.takeAir(level, source, 1_000_000.0), 0.0, "shared rate-limited cabin debit");
                    near(helper, 0.0, PressureZones.takeAir(level, source, 1.0), 0.0, "exhausted shared tick budget");
                    // The 26500 L held, less the 2000 L just taken.
                    near(helper, 0.9245283018867925,
                            Environment.read(level, source).pressureAtm(), 1e-12, "immediate held pressure");
                    // With the bank slot empty, the habitat gets no more air. The litres it holds
                    // now become the total that the tick check conserves.
                    habitat.slots().setStack(0, ItemStack.EMPTY);
                    sourceLitres[0] = habitat.insideAtm() * 26500.0;
                    stage[0] = 1;
                    // A solid 3 by 3 by 3 hull from x 6 to 8 shares the habitat's east wall at x
                    // 6. The chamber's one cell is (7, 3, 4), and its controller at (6, 3, 4) sits
                    // in the shared wall next to the habitat's inside cell at (5, 3, 4).
                    for (int bx = 6; bx <= 8; bx++) for (int by = 2; by <= 4; by++) for (int bz = 3; bz <= 5; bz++) {
                        helper.setBlock(bx, by, bz, PressureContent.PRESSURE_HULL.get());
                    }
                    helper.setBlock(new BlockPos(7, 3, 4), Blocks.AIR);
                    helper.setBlock(new BlockPos(6, 3, 4), PressureContent.CHAMBER_CONTROLLER.get()
                            .defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
                    chamber[0] = helper.getBlockEntity(new BlockPos(6, 3, 4), ChamberBlockEntity.class);
                    controllers.add(chamber[0]);
                    // The target is 1.5 atm of ordinary air, with no oxygen breathing.
                    chamber[0].hold(1.5, false);
                })
                .thenWaitUntil(() -> {
                    // The chamber must reach 1.5 atm, less a 1e-4 allowance, and must have drawn
                    // some joules to get there.
                    helper.assertTrue(chamber[0].insideAtm() >= 1.4999,
                            "finite-source chamber has not filled: " + chamber[0].status());
                    helper.assertTrue(chamber[0].spentJoules() > 0.0, "finite-source compression was free");
                })
                .thenExecute(() -> {
                    double before = habitat.insideAtm();
                    // With the power store emptied, a fill to 2 atm run by one direct work() call
                    // must leave the habitat's pressure exactly as it was.
                    chamber[0].power().setStoredMillijoules(0L);
                    chamber[0].hold(2.0, false);
                    chamber[0].work(level);
                    near(helper, before, habitat.insideAtm(), 0.0,
                            "unaffordable fill must not debit its source");
                    // Power goes back in, an oxygen cylinder goes into slot 0 and the chamber
                    // holds its present pressure on oxygen. After one work() it must report
                    // oxygen, and a take from its inside must return nothing.
                    chamber[0].power().setStoredMillijoules(chamber[0].power().capacityMillijoules());
                    chamber[0].slots().setStack(0, cylinder(GasMix.Gas.OXYGEN, 200.0));
                    chamber[0].hold(chamber[0].insideAtm(), true);
                    chamber[0].work(level);
                    helper.assertTrue(chamber[0].onOxygen(), "oxygen refusal fixture did not report oxygen");
                    near(helper, 0.0, PressureZones.takeAir(level, chamber[0].inside(), 100.0), 0.0,
                            "pure oxygen cannot be relabelled as ordinary air");
                })
                .thenSucceed();
    }

    /**
     * Empties Environment's private static CACHE ThreadLocal through reflection, for the calling
     * thread only. A missing field or denied access surfaces as IllegalStateException and fails
     * the test.
     */
    private static void clearPhysicalColumns() {
        try {
            Field cache = Environment.class.getDeclaredField("CACHE");
            cache.setAccessible(true);
            ((ThreadLocal<?>) cache.get(null)).remove();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * The test body's hydrostatic head from {@code y} up to {@code reference}, both
     * measured from {@code base}; times the water's density it is the pressure at {@code y}.
     */
    private static double seaPhysicalHeadM(double y, double reference, double base) {
        // A height above base maps to 1000 + h and one below maps to 10^6 / (1000 − h). For
        // example, 10 below gives about 990.1, and both forms give 1000 when h is 0.
        double h = y - base;
        double top = reference - base;
        double a = h >= 0.0 ? 1000.0 + h : 1.0e6 / (1000.0 - h);
        double b = top >= 0.0 ? 1000.0 + top : 1.0e6 / (1000.0 - top);
        // With both points at or below base the head is 0.016 × (b² − a²), and with both at or
        // above it is 3.2e7 × (1/a − 1/b). Across base the two parts are added, meeting at 1000,
        // where both have slope 32. For example, y = base + 10 and reference = base + 20 give a =
        // 1010, b = 1020 and 3.2e7 × 10 / 1 030 200 ≈ 310.62. A y above the reference gives a
        // negative head, which the callers' floor at zero absorbs.
        if (b <= 1000.0) return 0.016 * (b * b - a * a);
        if (a >= 1000.0) return 3.2e7 * ((1.0 / a) - (1.0 / b));
        return 0.016 * (1.0e6 - a * a) + 3.2e7 * (0.001 - (1.0 / b));
    }

    /**
     * Checks an absolute, inclusive band. A band of 0 demands exact equality, and a NaN actual
     * always fails because the comparison is false. Locale.ROOT keeps the decimal point a dot in
     * the message.
     */
    private static void near(GameTestHelper helper, double expected, double actual, double within, String what) {
        helper.assertTrue(Math.abs(expected - actual) <= within,
                String.format(Locale.ROOT, "%s: expected %.4f, got %.4f", what, expected, actual));
    }

    /**
     * Formats to three decimals with a dot as separator, for the log lines only.
     */
    private static String f(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /**
     * Looked up with getOptional in the chamber test, so if it is absent the divers simply go
     * without a tank.
     */
    private static final Identifier SCUBA_TANK =
            Identifier.fromNamespaceAndPath("melnevex_environment", "scuba_tank");

    /**
     * Depth of both divers' seas; seaAround turns it into pressure through Physics.seaPressureAtm.
     */
    private static final double BENT_DIVE_M = 60.0;

    /**
     * The SLF4J {} placeholders are filled from args in order.
     */
    private static void log(String message, Object... args) {
        LOGGER.info(message, args);
    }

    /**
     * Initialised last among the static fields, but log() is reached only once tests run, after
     * class initialisation has finished.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
}
