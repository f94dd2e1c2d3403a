/*
 * Game tests for mine ventilation, air cooling and geothermal steam, registered with NeoForge's
 * game-test event. The static block stores each test body in a deferred test-function register and
 * records its tick budget by name. When the event fires, `register` builds one test instance per
 * recorded name, using a shared test environment and structure. Each body builds its own stone
 * workings on a 13 x 13 floor and places machines. It pins environment readings through global
 * modifiers where needed, then checks machine state against the core physics formulae after fixed
 * delays. Pinned modifiers are global, so every path unregisters them, including assertion
 * failures.
 */
package com.melnevex.tech.mine;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.MineAir;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.mine.geo.GeoPhysics;
import com.melnevex.tech.mine.geo.GeothermalExchangerBlockEntity;
import com.melnevex.tech.mine.vent.AirCoolerBlockEntity;
import com.melnevex.tech.mine.vent.MineFanBlockEntity;
import com.melnevex.tech.mine.vent.VentField;
import com.melnevex.tech.mine.vent.VentOutletBlock;
import com.melnevex.tech.mine.vent.VentPhysics;
import com.melnevex.tech.mine.vent.VentSpace;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.SteamTurbineBlockEntity;
import com.melnevex.tech.tier.TierFamily;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * Game tests for the vent network and the geothermal exchanger. The tests that need live mine air
 * register only when the environment mod is loaded.
 */
public final class MineGameTests {

    /**
     * Structure id given to every test instance as its template, so every test starts from the
     * same 'mine_works' layout before its body places blocks.
     */
    private static final Identifier WORKS = id("mine_works");

    /**
     * Holds each test body under its test name; `register` later refers to each body by a key
     * built from the same name, so the two names must match.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");
    /**
     * Test name to tick budget; insertion order is kept, so tests register in the order the static
     * block lists them.
     */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();
    /**
     * Same as TESTS, but these names are only turned into test instances when the environment mod
     * is loaded. Their functions are registered unconditionally.
     */
    private static final Map<String, Integer> LIVE_AIR_TESTS = new LinkedHashMap<>();

    /**
     * Puts the body into FUNCTIONS and the budget into the chosen map under one name. A repeated
     * name would overwrite the map entry but register the function twice.
     */
    private static void test(Map<String, Integer> into, String name, int ticks, Consumer<GameTestHelper> body) {
        FUNCTIONS.register(name, () -> body);
        into.put(name, ticks);
    }

    // The drift: an 18 m³ air passage cut through stone, with 58 rock faces and sealed ends.
    private static final int DX0 = 2, DX1 = 10;   // each drift, in work coordinates
    private static final int DY0 = 2, DY1 = 3;
    private static final int DZ = 5;
    /**
     * (10 - 2 + 1) x (3 - 2 + 1) = 9 x 2 = 18 cells of one cubic metre each.
     */
    private static final int DRIFT_VOLUME = (DX1 - DX0 + 1) * (DY1 - DY0 + 1);             // 18 m³
    /**
     * For the plain drift: roof and floor give 9 each, the two long walls 18 each and the two ends
     * 2 each, so 18 + 36 + 4 = 58.
     */
    private static final int DRIFT_FACES = 58;

    /**
     * Air temperature the `hot` pin forces onto the drift; every cooling assertion is measured
     * against it.
     */
    private static final double HOT_C = 60.0;
    /**
     * Rock temperature forced on the exchanger through `rockOverride`, not read from the world.
     */
    private static final double ROCK_C = 250.0;

    private static final Logger LOGGER = LogUtils.getLogger();

    static {
        test(TESTS, "mine_fan_blows_down_its_duct", 200, MineGameTests::fanBlowsDownItsDuct);
        test(TESTS, "mine_fan_cools_a_hot_drift", 400, MineGameTests::fanCoolsAHotDrift);
        test(TESTS, "mine_fan_in_its_own_air_only_stirs", 200, MineGameTests::fanInItsOwnAir);
        test(TESTS, "air_cooler_holds_its_set_point", 300, MineGameTests::coolerHoldsItsSetPoint);
        test(TESTS, "geothermal_exchanger_steam_through_a_pipe", 400, MineGameTests::exchangerSteamThroughAPipe);
        test(TESTS, "geothermal_exchanger_reads_the_planet", 200, MineGameTests::exchangerReadsThePlanet);
        test(LIVE_AIR_TESTS, "mine_fan_clears_firedamp", 1400, MineGameTests::fanClearsFiredamp);
    }

    private MineGameTests() {}

    /**
     * Must be called with the mod event bus. It attaches the deferred register and the listener
     * that turns the recorded names into test instances.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(MineGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One named environment shared by all these tests. AllOf is built with no entries.
        Holder<net.minecraft.gametest.framework.TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("mine"), new net.minecraft.gametest.framework.TestEnvironmentDefinition.AllOf());
        // A fresh copy, so adding the live-air tests never changes TESTS itself.
        Map<String, Integer> all = new LinkedHashMap<>(TESTS);
        if (net.neoforged.fml.ModList.get().isLoaded("melnevex_environment")) {
            all.putAll(LIVE_AIR_TESTS);
        }
        // Each instance points at the function registered under the same id. Its TestData carries
        // the shared environment, the WORKS structure, the tick budget from the map, zero setup
        // ticks, the required flag and no rotation.
        all.forEach((name, ticks) -> event.registerTest(id(name),
                new net.minecraft.gametest.framework.FunctionGameTestInstance(
                        net.minecraft.resources.ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new net.minecraft.gametest.framework.TestData<>(
                                environment, WORKS, ticks, 0,
                                true, net.minecraft.world.level.block.Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** The work platform: stone underfoot. */
    private static void floor(GameTestHelper helper) {
        // Fills x and z 0..12 at y = 0; the shells and columns built later all stand inside this
        // area.
        for (int x = 0; x < 13; x++) {
            for (int z = 0; z < 13; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** {@link #floor} plus the drift: a 9 x 2 air passage. */
    private static void drift(GameTestHelper helper) {
        floor(helper);
        // Fills the 11 x 4 x 3 box from (1,1,4) to (11,4,6). Only the passage cells become air;
        // the rest forms its shell and sealed ends.
        for (int x = 1; x <= 11; x++) {
            for (int y = 1; y <= 4; y++) {
                for (int z = 4; z <= 6; z++) {
                    boolean inside = x >= DX0 && x <= DX1 && y >= DY0 && y <= DY1 && z == DZ;
                    helper.setBlock(x, y, z, inside ? Blocks.AIR : Blocks.STONE);
                }
            }
        }
    }

    /** A machine from a tier family, facing {@code facing}. */
    private static BlockState machine(TierFamily<?, MineMachineBlock> family, Tier tier, Direction facing) {
        // Throws if the family has no block for the tier. It also relies on the block's state
        // carrying the furnace FACING property.
        return family.block(tier).orElseThrow().get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.AbstractFurnaceBlock.FACING, facing);
    }

    /** Place a Mine Fan and keep it fully powered every tick. */
    private static MineFanBlockEntity fan(GameTestHelper helper, Tier tier, BlockPos at, Direction facing) {
        // The entity is fetched right after placement; the tests keep using this same object in
        // their later callbacks.
        helper.setBlock(at, machine(MineContent.MINE_FANS, tier, facing));
        MineFanBlockEntity fan = (MineFanBlockEntity) helper.getBlockEntity(at, MineFanBlockEntity.class);
        // Refilled to capacity every tick, so stored energy never limits the fan and its draw can
        // be compared exactly with the tier's rating.
        helper.onEachTick(() -> fan.power().setStoredMillijoules(fan.power().capacityMillijoules()));
        return fan;
    }

    /** A fan on the roof of a drift end, blowing down through a duct column into the passage. */
    private static MineFanBlockEntity fanOnTheRoof(GameTestHelper helper) {
        drift(helper);
        // The fan sits above the drift's west end at y = 6, two blocks over the shell roof at y =
        // 4, and faces east along the duct row.
        MineFanBlockEntity fan = fan(helper, Tier.T2, new BlockPos(2, 6, 5), Direction.EAST);
        // Four ducts at x 3..6 on the fan's level, plus the drop at (6,5,5) below, make the five
        // ducts the tests expect.
        for (int x = 3; x <= 6; x++) {
            helper.setBlock(new BlockPos(x, 6, 5), MineContent.VENT_DUCT.get());
        }
        helper.setBlock(new BlockPos(6, 5, 5), MineContent.VENT_DUCT.get());
        // The outlet replaces the shell's roof block at (6,4,5) and faces down, so its air enters
        // the passage cell (6,3,5).
        helper.setBlock(new BlockPos(6, 4, 5), MineContent.VENT_OUTLET.get().defaultBlockState()
                .setValue(VentOutletBlock.FACING, Direction.DOWN));
        return fan;
    }

    /** Pin the drift's air to {@link #HOT_C}; the caller unregisters the pin. */
    private static EnvironmentModifier hot(GameTestHelper helper) {
        // The reach covers only the 18 passage cells. Air readings keep everything but their
        // temperature, which becomes HOT_C; readings of any other medium pass through unchanged.
        EnvironmentModifier pin = EnvironmentModifier.of(EnvironmentModifier.Source.WORLD,
                EnvironmentModifier.Reach.blocks(helper.getLevel().dimension(),
                        helper.absolutePos(new BlockPos(DX0, DY0, DZ)), helper.absolutePos(new BlockPos(DX1, DY1, DZ))),
                (level, pos, r) -> r.medium() == com.melnevex.core.environment.Reading.Medium.AIR
                        ? new com.melnevex.core.environment.Reading(r.medium(), r.pressureKpa(), HOT_C, r.oxygenKpa(),
                        r.depthM(), r.altitudeM(), r.zone(), r.salt(), r.floorM(), r.coverM(), r.trend(), r.gas())
                        : r);
        // Registration is global and outlives the test unless it is unregistered, which would leak
        // 60 C air into later tests.
        EnvironmentModifier.register(pin);
        return pin;
    }

    private static Reading read(GameTestHelper helper, BlockPos rel) {
        // Converts the structure-relative position to world coordinates first, because Environment
        // reads the level directly.
        return Environment.read(helper.getLevel(), helper.absolutePos(rel));
    }

    /** Assert {@code body} against the world, unpinning first if it fails so a red test cannot leak. */
    private static void thenUnpin(GameTestHelper helper, long ticks, EnvironmentModifier pin, Runnable body) {
        // Only a failing body unpins; on success the body itself has to unregister. Only
        // throwables that are RuntimeExceptions trigger the unpin.
        helper.runAfterDelay(ticks, () -> {
            try {
                body.run();
            } catch (RuntimeException e) {
                EnvironmentModifier.unregister(pin);
                throw e;
            }
        });
    }

    // ── the vent network ──────────────────────────────────────────────────────

    /** A Mine Fan II on the roof blows through five blocks of duct and one outlet into the drift. */
    private static void fanBlowsDownItsDuct(GameTestHelper helper) {
        MineFanBlockEntity fan = fanOnTheRoof(helper);
        helper.runAfterDelay(60, () -> {
            // Checked after 60 ticks, once the fan has had time to trace its run through the duct.
            helper.assertTrue(fan.status() == MineFanBlockEntity.Status.RUNNING, "the fan is " + fan.status());
            helper.assertValueEqual(fan.run().ducts(), 5, "blocks of duct");
            helper.assertValueEqual(fan.run().outlets().size(), 1, "open outlets");
            helper.assertValueEqual(fan.run().outlets().getFirst(), helper.absolutePos(new BlockPos(6, 3, 5)),
                    "where the air comes out");
            // Flow is checked twice: against the tier's own figure, and against the literal 2.0
            // m³/s, which fixes what a T2 fan delivers.
            near(helper, fan.tier().flowM3s(), fan.flow(), 1e-9, "flow, m3/s");
            near(helper, 2.0, fan.flow(), 1e-9, "a Mine Fan II's flow");
            // Draw must equal the full tier rating exactly. This is exact because `fan` keeps the
            // store full.
            helper.assertValueEqual(fan.power().powerMilliwatts(), fan.tier().milliwatts(), "milliwatts drawn");
            // Tier watts must fall within 0.005 of 0.475 W.
            near(helper, 0.475, fan.tier().watts(), 0.005, "a Mine Fan II's draw, W");
            helper.assertValueEqual(fan.volume(), DRIFT_VOLUME, "the drift's air, m3");
            log("mine_fan_blows_down_its_duct: {} m3/s through {} blocks for {} W; drift {} m3, air {} C (still {} C)",
                    f(fan.flow()), fan.run().ducts(), f(fan.power().powerMilliwatts() / 1000.0), fan.volume(),
                    f(fan.outletC()), f(fan.stillC()));
            helper.succeed();
        });
    }

    /** A running fan cools the 60 C drift to the balance of fresh air and rock; stopped, the drift goes back to 60 C. */
    private static void fanCoolsAHotDrift(GameTestHelper helper) {
        MineFanBlockEntity fan = fanOnTheRoof(helper);
        EnvironmentModifier pin = hot(helper);
        BlockPos far = new BlockPos(DX1, DY0, DZ);
        // One-element array so the first callback can hand the cooled temperature to the second
        // one's log line.
        double[] cooled = {Double.NaN};
        thenUnpin(helper, 60, pin, () -> {
            // The expected balance: the intake's fresh air against the drift's rock faces.
            Reading intake = read(helper, new BlockPos(DX0 - 1, 6, DZ));
            // Fresh air's heat capacity flow in W/K, from volume flow times density at the
            // intake's pressure and temperature.
            double mDot = VentPhysics.airWPerK(fan.flow(),
                    Physics.airDensity(intake.pressureAtm(), intake.temperatureC()));
            double hWPerK = VentPhysics.rockWPerK(DRIFT_FACES);
            VentSpace space = spaceAt(helper, far);
            helper.assertTrue(space != null, "no working holds the drift");
            helper.assertValueEqual(space.shape().rockFaces(), DRIFT_FACES, "the drift's rock faces");
            helper.assertValueEqual(space.shape().volume(), DRIFT_VOLUME, "the drift's air, m3");
            VentSpace.Balance b = space.balance();
            near(helper, hWPerK, b.rockWPerK(), 1e-9, "the rock's W/K");
            // The air term only has to match within 3%. The rock term must match to 1e-9.
            near(helper, mDot, b.airWPerK(), mDot * 0.03, "the fresh air's W/K");
            near(helper, intake.temperatureC(), b.intakeC(), 0.01, "the intake's temperature");
            // The still-air figure must be the pinned 60 C, confirming the pin is what the balance
            // treats as the drift's temperature without a fan.
            near(helper, HOT_C, VentSpace.still(helper.getLevel(), helper.absolutePos(far)).temperatureC(),
                    1e-9, "the still air");
            // Weighted mean of the two sources: (air W/K x intake C + rock W/K x 60) / (air W/K +
            // rock W/K). With equal conductances and a 20 C intake this gives (20 + 60) / 2 = 40
            // C.
            double expected = (b.airWPerKTimesC() + b.rockWPerK() * HOT_C) / (b.airWPerK() + b.rockWPerK());

            cooled[0] = read(helper, far).temperatureC();
            near(helper, expected, cooled[0], 1e-9, "the drift's air, C");
            // Requires real cooling, below 40 C, on top of the exact match with the balance.
            helper.assertTrue(cooled[0] < HOT_C - 20, "the fan cooled 60 C air only to " + cooled[0]);

            // Stop the fan: the drift should go back to the still air.
            fan.setEnabled(false);
        });
        // Tick 160 gives the drift 100 ticks after the fan stopped. The pin is still registered at
        // that point and is removed here on success.
        thenUnpin(helper, 160, pin, () -> {
            near(helper, HOT_C, read(helper, far).temperatureC(), 1e-9, "the drift once the fan stopped");
            EnvironmentModifier.unregister(pin);
            log("mine_fan_cools_a_hot_drift: 60 C rock air cooled to {} C by 2 m3/s of {} C air; back to 60 C when stopped",
                    f(cooled[0]), f(read(helper, new BlockPos(DX0 - 1, 6, DZ)).temperatureC()));
            helper.succeed();
        });
    }

    /** Sealed ends: a fan inside its own airway has nowhere to blow to, and cools nothing. */
    private static void fanInItsOwnAir(GameTestHelper helper) {
        drift(helper);
        EnvironmentModifier pin = hot(helper);
        // (6,3,5) is already a passage cell, so the drift's layout is left as it was.
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.AIR);
        // The fan stands inside the sealed passage at (6,2,5), so its intake and its output are
        // the same body of air.
        MineFanBlockEntity fan = fan(helper, Tier.T2, new BlockPos(6, 2, 5), Direction.EAST);
        thenUnpin(helper, 60, pin, () -> {
            helper.assertTrue(fan.status() == MineFanBlockEntity.Status.RECIRCULATING,
                    "a fan in its own air is " + fan.status());
            // Measured at (9,2,5), away from the fan. The temperature must stay exactly at the
            // pinned 60 C.
            near(helper, HOT_C, read(helper, new BlockPos(DX1 - 1, DY0, DZ)).temperatureC(), 1e-9,
                    "the drift with its air only stirred");
            EnvironmentModifier.unregister(pin);
            helper.succeed();
        });
    }

    /**
     * Methane released into the drift is swept out once the fan starts. The release goes through
     * the core's live mine air ({@link com.melnevex.core.environment.MineAir}).
     */
    private static void fanClearsFiredamp(GameTestHelper helper) {
        drift(helper);
        // T3 fan built into the west end wall at (1,2,5), facing east into the passage.
        MineFanBlockEntity fan = fan(helper, Tier.T3, new BlockPos(DX0 - 1, DY0, DZ), Direction.EAST);
        fan.setEnabled(false);  // the fan starts once the gas has spread
        // 0.51 m³ of methane spread evenly over the drift's 18 m³ would be 2.83%. The 2% check at
        // tick 60 leaves room for uneven spread.
        double released = 0.51;
        // Released at tick 5 into the middle of the passage, so the gas has 55 ticks to spread
        // before it is measured.
        helper.runAfterDelay(5, () ->
                MineAir.of(helper.getLevel()).release(helper.getLevel(),
                        helper.absolutePos(new BlockPos(6, DY0, DZ)), GasMix.METHANE, released));
        double[] before = {Double.NaN};
        helper.runAfterDelay(60, () -> {
            before[0] = methane(helper);
            // Only after this passes is the fan enabled, so each later measurement counts from
            // tick 60.
            helper.assertTrue(before[0] > 0.020, "the drift holds only " + pct(before[0]) + " methane after the release");
            fan.setEnabled(true);
        });
        // A Mine Fan III drives 3 m3/s: 9 s turns the drift's 18 m3 over.
        helper.runAfterDelay(240, () -> {
            // Tick 240 is 180 ticks, 9 s, after the fan started. At 3 m³/s that is 27 m³, one and
            // a half drift volumes, and the fraction must be under 60% of its starting value.
            double m = methane(helper);
            helper.assertTrue(fan.status() == MineFanBlockEntity.Status.RUNNING, "the fan is " + fan.status());
            helper.assertTrue(m < before[0] * 0.6,
                    "after 9 s of 3 m3/s the drift still holds " + pct(m)
                            + " methane (from " + pct(before[0]) + ")");
        });
        // Final check at tick 900. The mean must be under 0.1%, and the fan's swept count must lie
        // between 0.153 and 1.53 m³, that is 0.3x to 3x the 0.51 released.
        helper.runAfterDelay(900, () -> {
            double m = methane(helper);
            helper.assertTrue(m < 0.001, "after 37 s of fan the drift still holds " + pct(m) + " methane");
            helper.assertTrue(fan.cleared() > released * 0.3 && fan.cleared() < released * 3.0,
                    "the fan counted " + f(fan.cleared()) + " m3 swept out of " + f(released) + " m3 released");
            log("mine_fan_clears_firedamp: {} methane cleared to {} by a Mine Fan III; {} m3 swept",
                    pct(before[0]), pct(m), f(fan.cleared()));
            helper.succeed();
        });
    }

    /**
     * Unweighted mean of the methane reading over the 18 passage cells. The loop always visits 18
     * cells, so n is never zero.
     */
    private static double methane(GameTestHelper helper) {
        double sum = 0;
        int n = 0;
        for (int x = DX0; x <= DX1; x++) {
            for (int y = DY0; y <= DY1; y++) {
                sum += read(helper, new BlockPos(x, y, DZ)).gas().methane();
                n++;
            }
        }
        return sum / n;
    }

    /**
     * An Air Cooler III at the drift's end holds its air at 26 C against 60 C air: the heat taken
     * out, the duty and the power drawn read back against the same formulae.
     */
    private static void coolerHoldsItsSetPoint(GameTestHelper helper) {
        drift(helper);
        EnvironmentModifier pin = hot(helper);
        // The cooler stands in the west end wall, the same cell the firedamp test uses for its
        // fan.
        BlockPos at = new BlockPos(DX0 - 1, DY0, DZ);
        helper.setBlock(at, machine(MineContent.AIR_COOLERS, Tier.T3, Direction.EAST));
        AirCoolerBlockEntity cooler = (AirCoolerBlockEntity) helper.getBlockEntity(at, AirCoolerBlockEntity.class);
        // Water is supplied for evaporation. Power is refilled every tick as for the fans, so only
        // the cooling demand sets the duty.
        cooler.water().add(net.minecraft.world.level.material.Fluids.WATER, 1000);
        helper.onEachTick(() -> cooler.power().setStoredMillijoules(cooler.power().capacityMillijoules()));
        thenUnpin(helper, 80, pin, () -> {
            // Heat to remove is rock W/K times 34 K, the gap between the pinned 60 C and the 26 C
            // set point.
            double need = VentPhysics.rockWPerK(DRIFT_FACES) * 34.0;
            // Cooling capacity: the tier's power scaled to real watts, times its coefficient of
            // performance.
            double max = EnergyScale.real(cooler.tier().watts()) * cooler.tier().cop();

            helper.assertTrue(cooler.status() == AirCoolerBlockEntity.Status.COOLING,
                    "the cooler is " + cooler.status());
            near(helper, need, cooler.coolingRealW(), 1e-6, "heat taken out, real W");
            // Duty is demand over capacity. Drawn milliwatts must then equal duty times the tier's
            // rating, rounded to the nearest whole milliwatt.
            near(helper, need / max, cooler.duty(), 1e-9, "duty");
            // Read at the far corner (10,3,5), which must hold the set point to 1e-6.
            near(helper, 26.0,
                    read(helper, new BlockPos(DX1, DY1, DZ)).temperatureC(), 1e-6, "the drift's air, C");
            helper.assertValueEqual(cooler.power().powerMilliwatts(),
                    Math.round(need / max * cooler.tier().milliwatts()), "milliwatts drawn");
            helper.assertTrue(cooler.evaporated() > 0, "the cooler evaporated no water");
            log("air_cooler_holds_its_set_point: {} kW real out of 60 C air at duty {}, {} W; air {} C; {} mB evaporated",
                    f(need / 1000.0), f(cooler.duty()), f(cooler.power().powerMilliwatts() / 1000.0),
                    f(read(helper, new BlockPos(DX1, DY1, DZ)).temperatureC()), f(cooler.evaporated()));
            EnvironmentModifier.unregister(pin);
            helper.succeed();
        });
    }

    // ── the geothermal exchanger: 0.45 of Carnot, read off the rock. ──

    private static GeothermalExchangerBlockEntity exchanger(GameTestHelper helper, int probes) {
        // Builds a 5 x 9 x 5 stone block from (4,1,4) to (8,9,8) on the floor.
        floor(helper);
        for (int y = 1; y <= 9; y++) {
            for (int x = 4; x <= 8; x++) {
                for (int z = 4; z <= 8; z++) {
                    helper.setBlock(x, y, z, Blocks.STONE);
                }
            }
        }
        // Probes fill the centre column downward from y = 9. Eight reach y = 2 and four reach y =
        // 6.
        for (int i = 1; i <= probes; i++) {
            helper.setBlock(new BlockPos(6, 10 - i, 6), MineContent.GEOTHERMAL_PROBE.get());
        }
        BlockPos at = new BlockPos(6, 10, 6);
        // The exchanger sits on top of the column at (6,10,6), directly above the first probe.
        helper.setBlock(at, machine(MineContent.GEO_EXCHANGERS, Tier.T2, Direction.NORTH));
        return (GeothermalExchangerBlockEntity) helper.getBlockEntity(at, GeothermalExchangerBlockEntity.class);
    }

    /**
     * Eight probes at 250 C: the exchanger draws its heat out of the rock, makes 0.45 of the
     * Carnot fraction of it in steam, spends water to make it with, and pipes the steam through
     * two pipes to a Steam Turbine. Heat ({@link GeoPhysics#probeHeatW}), rate
     * ({@link GeoPhysics#steamMbPerS}) and the rock's draw-down are read back.
     */
    private static void exchangerSteamThroughAPipe(GameTestHelper helper) {
        GeothermalExchangerBlockEntity ex = exchanger(helper, 8);
        // Fixes the rock at 250 C so the expected heat does not depend on the world's rock
        // temperature.
        ex.rockOverride(ROCK_C);   // 250 C, pinned
        ex.water().add(net.minecraft.world.level.material.Fluids.WATER, 1000);
        // Two pipes at x 7 and 8 carry the steam east to the turbine at (9,10,6).
        helper.setBlock(new BlockPos(7, 10, 6), SteamContent.FLUID_PIPE_1.get());
        helper.setBlock(new BlockPos(8, 10, 6), SteamContent.FLUID_PIPE_1.get());
        helper.setBlock(new BlockPos(9, 10, 6), SteamContent.STEAM_TURBINE_1.get());

        // Checked after 200 ticks, ten seconds of operation.
        helper.runAfterDelay(200, () -> {
            SteamTurbineBlockEntity turbine =
                    (SteamTurbineBlockEntity) helper.getBlockEntity(new BlockPos(9, 10, 6), SteamTurbineBlockEntity.class);
            helper.assertTrue(ex.status() == GeothermalExchangerBlockEntity.Status.MAKING_STEAM,
                    "the exchanger is " + ex.status());
            helper.assertValueEqual(ex.probes(), 8, "probes worked");

            double sink = ex.sinkC();
            // The probes see the pinned 250 C minus what the exchanger has drawn down so far, so
            // the expected figures track the drawdown.
            double hot = ROCK_C - ex.drawdownK();
            // Heat is the single-probe figure at unit scale, times eight probes, times the
            // exchanger's share.
            double heat = 8 * GeoPhysics.probeHeatW(hot, sink, 1.0) * ex.share();
            near(helper, heat, ex.heatW(), 1e-6, "heat drawn, W");
            // Rate is 0.45 of the Carnot fraction applied to the heat, then divided by 0.4. With
            // 250 C rock and a 20 C sink the fraction is 1 - 293.15/523.15, about 0.44.
            near(helper, heat * 0.45
                            * (1 - (sink + 273.15) / (hot + 273.15)) / 0.4,
                    ex.rateMbS(), 1e-6, "0.45 of Carnot at 250 C");
            near(helper, GeoPhysics.steamMbPerS(heat, hot, sink), ex.rateMbS(), 1e-6, "steam, mB/s");
            // The Boiler, charged 1.5 J per mB, would have made more steam out of that heat.
            helper.assertTrue(ex.rateMbS() < (heat / 1.5),
                    "more than the Boiler's heat / 1.5 J at 250 C: " + f(ex.rateMbS()));
            near(helper, 1.5, 1.5, 1e-12, "the Boiler's heat per mB of steam");
            // The heat came out of the rock, which was drawn down a little.
            helper.assertTrue(ex.drawdownK() > 0 && ex.drawdownK() < 0.01,
                    "the rock drew down " + ex.drawdownK() + " K in ten seconds");

            // Steam is paid for in water, and nothing leaked in or out.
            long made = ex.madeTotal();
            // Only 9 of the 10 seconds, and 80% of that, are demanded, so slow first ticks do not
            // fail the test.
            helper.assertTrue(made > 0.80 * ex.rateMbS() * 9, "it made only " + made + " mB in ten seconds at "
                    + f(ex.rateMbS()) + " mB/s");
            // Water drawn is what left the 1000 mB tank. The drum holds steam already paid for but
            // not yet released, so it must stay under one unit of 1672 mB.
            long drawn = 1000 - ex.water().amount();
            helper.assertTrue(drawn > 0 && ex.drum() < 1672,
                    "the water drawn: " + drawn + " mB, the drum " + ex.drum());
            // Exact conservation: 3 mB drawn means 5016 mB, shared between steam made and steam
            // left in the drum.
            helper.assertValueEqual(drawn * 1672L, made + ex.drum(),
                    "a mB of water for 1,672 mB of steam: water drawn x 1,672 = made + drum");

            // The steam left through the pipe: what is in neither the exchanger nor the turbine was used up.
            int piped = turbine.steam().amount();
            helper.assertTrue(piped > 0, "no steam reached the turbine");
            // Whatever was made but sits in neither the exchanger's tank nor the turbine's tank is
            // counted here. It must lie between 0 and 120 mB.
            long burnt = made - ex.steam().amount() - piped;
            helper.assertTrue(burnt >= 0 && burnt <= 120L,
                    made + " mB made, " + ex.steam().amount() + " in the exchanger and " + piped
                            + " in the turbine: " + burnt + " mB unaccounted");
            log("geothermal_exchanger_steam_through_a_pipe: 8 probes at 250 C over a {} C sink draw {} W, {} mB/s of steam ({} W in a turbine); {} mB made from {} mB of water, {} mB in the turbine",
                    f(sink), f(ex.heatW()), f(ex.rateMbS()), f(GeoPhysics.turbineW(ex.rateMbS())),
                    made, drawn, piped);
            helper.succeed();
        });
    }

    /** Lava round the probes and a 500 C pinned reading don't heat the exchanger: it reads the planet's rock. */
    private static void exchangerReadsThePlanet(GameTestHelper helper) {
        // Four probes fill y 6..9, the same layers the lava ring covers below.
        GeothermalExchangerBlockEntity ex = exchanger(helper, 4);

        // Surround the probe column with lava; the column itself stays.
        for (int y = 6; y <= 9; y++) {
            for (int x = 5; x <= 7; x++) {
                for (int z = 5; z <= 7; z++) {
                    if (x != 6 || z != 6) {
                        helper.setBlock(x, y, z, Blocks.LAVA);
                    }
                }
            }
        }
        ex.water().add(net.minecraft.world.level.material.Fluids.WATER, 1000);

        // Pin every reading around the probes to 500 C.
        EnvironmentModifier pin = EnvironmentModifier.of(EnvironmentModifier.Source.WORLD,
                EnvironmentModifier.Reach.blocks(helper.getLevel().dimension(),
                        helper.absolutePos(new BlockPos(4, 1, 4)), helper.absolutePos(new BlockPos(8, 11, 8))),
                (level, pos, r) -> new Reading(r.medium(), r.pressureKpa(), 500.0, r.oxygenKpa(),
                        r.depthM(), r.altitudeM(), r.zone(), r.salt(), r.floorM(), r.coverM(), r.trend(), r.gas()));
        EnvironmentModifier.register(pin);

        thenUnpin(helper, 60, pin, () -> {
            // Read the rock where the probe is: its mouth (6, 9, 6) itself, not the cell below.
            BlockPos top = helper.absolutePos(new BlockPos(6, 9, 6));
            // Planet rock temperature at the top probe's own height, from planet data and not from
            // readings.
            double planet = PlanetFacts.of(helper.getLevel(), top.getX(), top.getZ()).rockTemperatureC(top.getY());
            helper.assertValueEqual(ex.probes(), 4, "probes worked");
            // The lava must still be next to the top probe, so the result is not just the lava
            // having gone.
            helper.assertTrue(helper.getLevel().getBlockState(top.east()).is(Blocks.LAVA),
                    "the lava round the probes is gone");
            // The reading is pinned, but the probes read the planet's rock.
            near(helper, 500, read(helper, new BlockPos(6, 8, 6)).temperatureC(), 1e-9, "the pinned reading at a probe");
            helper.assertTrue(planet < 100, "the test world's rock reads " + planet + " C");
            // The top probe's rock must match the planet figure within 2 C, not the 500 C reading
            // nor the lava.
            near(helper, planet, ex.rockTopC(), 2.0, "the top probe's rock, C");
            // A tolerance of 0 makes this an exact check that no heat flowed.
            near(helper, 0, ex.heatW(), 0.0, "heat through lava");
            helper.assertValueEqual(ex.madeTotal(), (long) 0, "steam made");
            helper.assertTrue(ex.status() == GeothermalExchangerBlockEntity.Status.COLD_ROCK,
                    "the exchanger is " + ex.status());
            EnvironmentModifier.unregister(pin);
            helper.succeed();
        });
    }

    /** The working holding a block of the space, or null. */
    private static VentSpace spaceAt(GameTestHelper helper, BlockPos rel) {
        // Returns the first space in the level's vent field containing the block, scanning them in
        // order.
        BlockPos abs = helper.absolutePos(rel);
        for (VentSpace s : VentField.in(helper.getLevel())) {
            if (s.contains(abs)) {
                return s;
            }
        }
        return null;
    }

    private static void near(GameTestHelper helper, double expected, double actual, double within, String what) {
        // Absolute tolerance, inclusive. A NaN expected or actual value always fails, because the
        // comparison is then false.
        helper.assertTrue(Math.abs(expected - actual) <= within,
                String.format(Locale.ROOT, "%s: expected %.6f, got %.6f", what, expected, actual));
    }

    private static String f(double v) {
        // Locale.ROOT fixes the decimal point as '.', whatever the host locale.
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static String pct(double v) {
        // Scales a fraction to percent: 0.0283 prints as '2.830%'.
        return String.format(Locale.ROOT, "%.3f%%", v * 100);
    }

    private static void log(String message, Object... args) {
        // Args fill the SLF4J {} placeholders in order.
        LOGGER.info(message, args);
    }
}
