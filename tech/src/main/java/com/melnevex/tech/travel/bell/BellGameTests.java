/*
 * Registers and runs the diving bell's gametests: two are always registered under the
 * melnevex_tech namespace, and a third is registered in a separate namespace only when the system
 * property melnevex.test.savedGravity is "true". Every test builds the same scene with build: a
 * stone well around a one-block water column, a Pulley hoist with crank, brake, counterweight and
 * a tier-2 pump, and a bell hung from the Pulley. board then seats a mock player on the bell.
 * Per-tick callbacks record what they see into one-element arrays, which lambdas may change, and
 * succeedWhen or sequence steps read those records. The gravity test swaps the installed
 * PlanetFacts for the duration of the test and restores it through a listener.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Weather;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.lift.CounterweightBlockEntity;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.lift.LiftHeadBlockEntity;
import com.melnevex.tech.travel.lift.LiftKind;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/** The Diving Bell's gametests. */
public final class BellGameTests {

    /**
     * Must be given the mod event bus. The gravity functions are registered under the same
     * property check that register uses, so a gravity test instance is only added when its
     * function also exists.
     */
    public static void install(IEventBus modBus) {
        // Registering the DeferredRegister on the bus is what adds the function entries, so tests
        // can resolve their function keys.
        FUNCTIONS.register(modBus);
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            GRAVITY_FUNCTIONS.register(modBus);
        }
        modBus.addListener(BellGameTests::register);
    }

    /**
     * Uses the same namespace as id(), so the ResourceKey built in register points at these
     * entries.
     */
    private static final DeferredRegister<java.util.function.Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /**
     * Keeps the gravity test's function and environment apart from the tests listed in TESTS.
     */
    private static final String GRAVITY_NAMESPACE = "melnevex_tech_gravity";

    private static final DeferredRegister<java.util.function.Consumer<GameTestHelper>>
            GRAVITY_FUNCTIONS = DeferredRegister.create(Registries.TEST_FUNCTION, GRAVITY_NAMESPACE);

    static {
        // Entry names must match the keys of TESTS, because register rebuilds each function key
        // from the test name through id.
        FUNCTIONS.register("bell_air_squeezes", () -> BellGameTests::airSqueezes);
        FUNCTIONS.register("bell_pump_tops_up", () -> BellGameTests::pumpTopsUp);
        // This entry is not in TESTS; register adds its test separately, behind the property
        // check.
        GRAVITY_FUNCTIONS.register("physical_bell_air", () -> BellGameTests::physicalBellAir);
    }

    /** The tests, and how many ticks each may take. */
    private static final Map<String, Integer> TESTS = Map.of(
            "bell_air_squeezes", 800,
            "bell_pump_tops_up", 1200);

    /**
     * Both listed tests share one environment, "bells", which is an AllOf with no members. Each
     * test runs in the WELL structure, with the tick limit taken from TESTS, 0 setup ticks,
     * required set to true and no rotation.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(id("bells"),
                new TestEnvironmentDefinition.AllOf());
        // Each test id and its function key are the same name, e.g.
        // melnevex_tech:bell_pump_tops_up with a 1200-tick limit.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(env, WELL, ticks, 0, true, Rotation.NONE))));

        // Same property check as install; if they disagreed, a test would name a function that was
        // never registered.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            Identifier physical = Identifier.fromNamespaceAndPath(
                    GRAVITY_NAMESPACE, "physical_bell_air");
            // Gets its own environment in the gravity namespace instead of sharing "bells".
            Holder<TestEnvironmentDefinition<?>> isolated = event.registerEnvironment(
                    Identifier.fromNamespaceAndPath(GRAVITY_NAMESPACE, "bell"),
                    new TestEnvironmentDefinition.AllOf());
            // Uses the same well structure with a 600-tick limit.
            event.registerTest(physical, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, physical),
                    new TestData(isolated, WELL, 600, 0, true, Rotation.NONE)));
        }
    }

    /** Where the Pulley sits; the crank, brake, counterweight and pump stand around it. */
    private static final BlockPos HEAD = new BlockPos(2, 39, 2);
    /** The top of the well's water column. */
    private static final int WATER_TOP = 34;

    /**
     * The structure every test loads; build then places its blocks at positions relative to the
     * test's origin.
     */
    private static final Identifier WELL = id("bell_well");

    /**
     * Each test logs its measured figures once it passes.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** Assembles a dive: the well, the hoist, and the bell hung on the Pulley.
     *  {@code counterKg} is what the counterweight hangs. */
    private static DivingBell build(GameTestHelper helper, int counterKg) {
        // The well: a 5x5 stone floor, then a stone shaft with a water column in the middle.
        for (int x = 0; x < 5; x++) {
            // Fills relative y 0 with stone across the full 5x5 footprint.
            for (int z = 0; z < 5; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // Covers relative y 1 through 34. In each layer a 3x3 ring of stone surrounds water at (2,
        // y, 2), which gives a 34-block water column. The outer x/z 0 and 4 columns above the
        // floor are left as the structure has them.
        for (int y = 1; y <= WATER_TOP; y++) {
            for (int x = 1; x <= 3; x++) {
                for (int z = 1; z <= 3; z++) {
                    boolean shaft = x == 2 && z == 2;
                    helper.setBlock(x, y, z, shaft ? Blocks.WATER : Blocks.STONE);
                }
            }
        }
        // The hoist: pulley at the head, with crank, brake and counterweight beside it.
        helper.setBlock(HEAD, LiftContent.PULLEY.get());
        helper.setBlock(HEAD.east(), LiftContent.CRANK.get());
        helper.setBlock(HEAD.south(), LiftContent.BRAKE.get());
        helper.setBlock(HEAD.west(), LiftContent.COUNTERWEIGHT.get());

        // orElseThrow stops the setup with an exception if no tier-2 pump block is registered.
        helper.setBlock(HEAD.north(), BellContent.PUMPS.block(Tier.T2).orElseThrow().get());

        // The counterweight's cobble, in stacks of up to 64.
        SimpleContainer items = ((CounterweightBlockEntity) helper
                .getBlockEntity(HEAD.west(), CounterweightBlockEntity.class)).items();
        // Fills one slot per 64-cobble stack. For counterKg 120 the slots hold 64 and 56; for 240
        // they hold 64, 64, 64 and 48.
        int slot = 0;
        for (int kg = counterKg; kg > 0; kg -= 64) {
            items.setItem(slot++, new ItemStack(Items.COBBLESTONE, Math.min(64, kg)));
        }

        LiftHeadBlockEntity head = (LiftHeadBlockEntity) helper
                .getBlockEntity(HEAD, LiftHeadBlockEntity.class);
        // hang returns null when it succeeds and a message when it refuses; the assertion below
        // shows that message.
        Component refused = head.hang(helper.getLevel(), LiftKind.BELL);
        helper.assertTrue(refused == null, "the bell would not hang: "
                + (refused == null ? "" : refused.getString()));
        // assertTrue throws when it fails, so the cast on the return line only runs once the car
        // is known to be a DivingBell.
        helper.assertTrue(head.car() instanceof DivingBell,
                "the Pulley hung a " + head.car() + ", not a Diving Bell");
        return (DivingBell) head.car();
    }

    /** Puts a player on the bell: standing on the car's floor, then riding it. */
    private static Player board(GameTestHelper helper, LiftCar car) {
        // A new survival-mode mock player, separate from any player used to work blocks.
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        // Places the player at the car's x and z, raised by the car kind's floor offset, so the
        // player stands on the car before mounting.
        rider.snapTo(car.getX(), car.getY() + car.kind().floor(), car.getZ());
        helper.assertTrue(rider.startRiding(car), "the rider could not board the bell");
        return rider;
    }

    /** The world y of the well's floor. */
    private static double floorY(GameTestHelper helper) {
        // Relative (2, 1, 2) is the lowest water block; absolutePos converts it to world
        // coordinates for comparison with bell.getY().
        return helper.absolutePos(new BlockPos(2, 1, 2)).getY();
    }

    /** The world y just above the well's water. */
    private static double surfaceY(GameTestHelper helper) {
        // Relative y 35 (WATER_TOP + 1) is the first block above the water, so depths are measured
        // from it.
        return helper.absolutePos(new BlockPos(2, WATER_TOP + 1, 2)).getY();
    }

    private static void airSqueezes(GameTestHelper helper) {
        // Hangs 120 of cobble as counterweight, against the 240 used by the other tests.
        DivingBell bell = build(helper, 120);
        Player rider = board(helper, bell);

        // Work the brake to let the bell down.
        helper.useBlock(HEAD.south(), helper.makeMockPlayer(GameType.SURVIVAL));

        // Each tick the bell is wet, check the pocket and note the depth at which
        // the rider can no longer breathe.
        double floor = floorY(helper);
        double surface = surfaceY(helper);
        // Holds the previous wet tick's values. NaN means nothing has been recorded yet, so the
        // two growth checks are skipped on the first wet tick.
        double[] last = {Double.NaN, Double.NaN}; // {pocket, surface-equivalent air}
        // Holds the surface-equivalent air seen on the first wet tick; the final check compares
        // against it to show that breathing spent air.
        double[] firstDry = {Double.NaN};
        boolean[] flooded = {false};
        double[] floodedAt = {Double.NaN};
        // Ticks when the bell is not wet return early, so nothing is recorded before the rim
        // reaches the water.
        helper.onEachTick(() -> {
            if (!bell.wet()) {
                return;
            }
            BellAir.Pocket p = bell.pocket();
            double air = bell.air();
            // Boyle's bookkeeping: the pocket at its own pressure IS the air.
            helper.assertTrue(Math.abs(p.airL() * p.atm() - air) < 1e-3 * air,
                    "Boyle's law broke: " + p.airL() + " L at " + p.atm() + " atm holds " + air
                            + " surface L");
            // Breathing only spends: with nobody pumping the air never grows.
            if (!Double.isNaN(last[1])) {
                // Allows growth of at most 1e-6 L between ticks, which absorbs rounding.
                helper.assertTrue(air <= last[1] + 1e-6,
                        "the air grew from " + last[1] + " to " + air
                                + " surface L with nobody pumping");
            }
            // The pocket never grows on the way down.
            if (!Double.isNaN(last[0])) {
                // Pocket volume can only shrink or hold while the bell descends, since pressure
                // rises with depth.
                helper.assertTrue(p.airL() <= last[0] + 1e-6,
                        "the air grew from " + last[0] + " to " + p.airL() + " L going down");
            }
            last[0] = p.airL();
            last[1] = air;
            // Runs only once, on the first wet tick, because after that firstDry is no longer NaN.
            if (Double.isNaN(firstDry[0])) {
                firstDry[0] = air;
            }
            // The flag latches on the first tick the rider cannot breathe. The depth is the
            // surface y minus the bell's y; for example, a surface at y 100 and a bell at y 70
            // record 30 m.
            if (!flooded[0] && !p.riderBreathes()) {
                flooded[0] = true;
                floodedAt[0] = surface - bell.getY();
            }
        });
        // succeedWhen re-runs these assertions each tick until they all pass or the 800-tick limit
        // runs out, so a bell still descending just retries.
        helper.succeedWhen(() -> {
            // The bell must rest at the floor's world y within 1e-6.
            helper.assertTrue(Math.abs(bell.getY() - floor) < 1e-6,
                    "the bell is at y " + bell.getY() + ", not on the floor " + floor);
            BellAir.Pocket p = bell.pocket();
            helper.assertTrue(p.share() < 0.3, "34 m down the bell is still "
                    + Math.round(p.share() * 100) + "% air");
            // The water reached the rider's eyes on the way down, at about 30 m.
            helper.assertTrue(flooded[0], "the rider could still breathe on the bell's own air 34 m down");
            // The recorded flooding depth must fall strictly between 27 and 33 m.
            helper.assertTrue(floodedAt[0] > 27.0 && floodedAt[0] < 33.0,
                    "the water reached the rider's eyes " + floodedAt[0] + " m down, not about 30");
            // Flooded means drowning, not ejected: the rider is still aboard.
            helper.assertTrue(rider.getVehicle() == bell, "the rider fell out of the bell");
            // Strictly less than the first wet reading, so at least some air was spent during the
            // dive.
            helper.assertTrue(bell.air() < firstDry[0], "breathing used no air");
            LOGGER.info("bell_air_squeezes: sealed {} surface L; the water reached the rider's"
                            + " eyes {} m down; on the floor {} atm, {}% air",
                    Math.round(firstDry[0]),
                    String.format(java.util.Locale.ROOT, "%.2f", floodedAt[0]),
                    String.format(java.util.Locale.ROOT, "%.2f", p.atm()),
                    Math.round(p.share() * 100));
        });
    }

    private static void pumpTopsUp(GameTestHelper helper) {
        // Uses a 240-cobble counterweight (four slots) and skips the brake by placing the bell at
        // the floor directly.
        DivingBell bell = build(helper, 240);
        double floor = floorY(helper);
        // Start the bell straight at the floor.
        bell.setPos(bell.getX(), floor, bell.getZ());
        Player rider = board(helper, bell);
        Player pumper = helper.makeMockPlayer(GameType.SURVIVAL);

        // Tick times below are counted from this start, so t is 0 on the first callback of the
        // test.
        long start = helper.getTick();
        int[] strokes = {0};
        int[] airAtStart = {-1};
        boolean[] full = {false};
        helper.onEachTick(() -> {
            long t = helper.getTick() - start;
            // Fires on one tick only. It replaces the bell's air with the amount
            // BellAir.surfaceAtWaterRise computes for this rise at the bell's present rim pressure
            // and metres per atmosphere.
            if (t == 2L) {
                // Leave only the air that lets the water rise about two metres into the bell.
                bell.setAirForTest(BellAir.surfaceAtWaterRise(2.0075000000000003, bell.rimAtm(), bell.metresPerAtm()));
            }
            // Takes the rider's breath baseline three ticks after the air was set, so the t == 20
            // check can compare against it.
            if (t == 5L) {
                airAtStart[0] = rider.getAirSupply();
            }
            // By tick 20 the rider must be under water and must have lost breath since tick 5,
            // which shows the low air actually drowned them.
            if (t == 20L) {
                // On its own air, 34 m down the rider is under water.
                helper.assertTrue(bell.wet() && !bell.pocket().riderBreathes(),
                        "34 m down on its own air the rider should be under water: "
                                + Math.round(bell.pocket().share() * 100) + "% air at "
                                + bell.pocket().atm() + " atm");
                helper.assertTrue(rider.getAirSupply() < airAtStart[0],
                        "the rider held their breath for nothing: air " + rider.getAirSupply());
            }
            // Pump every fourth tick until the bell is full.
            if (t > 20L && !full[0] && t % 4 == 0) {
                helper.useBlock(HEAD.north(), pumper);
                strokes[0]++;
            }
            // Latches once no water rises inside the bell (within 1e-9) after tick 20. Once it is
            // set, the pump branch above stops.
            if (!full[0] && bell.pocket().waterRise() <= 1e-9 && t > 20L) {
                full[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(full[0], "the pump has not filled the bell: "
                    + Math.round(bell.pocket().share() * 100) + "% after " + strokes[0]
                    + " strokes");
            // Full means the bell holds as much surface air as fills it at the rim pressure.
            double rim = bell.rimAtm();
            // The air must land within 40 L of what BellAir.fullAt gives for the current rim
            // pressure.
            helper.assertTrue(Math.abs(bell.air() - BellAir.fullAt(rim)) < 40,
                    "the bell holds " + bell.air() + " L, not the "
                            + BellAir.fullAt(rim) + " surface L that fill it at " + rim + " atm");
            // And the rider breathes.
            helper.assertTrue(bell.pocket().riderBreathes(), "full, and the rider still cannot breathe");
            // Only passes once the rider's breath has refilled to its maximum, which succeedWhen
            // keeps retrying for.
            helper.assertTrue(rider.getAirSupply() == rider.getMaxAirSupply(),
                    "the rider's breath is back to only " + rider.getAirSupply());
            // The generic environment read at the rider's eyes reports the pocket's
            // own pressure, and the well above it still reads water.
            BlockPos eyes = BlockPos.containing(rider.getX(), rider.getEyeY(), rider.getZ());
            // Environment.read is the shared lookup, not a method of the bell, so these checks
            // show that the pocket is visible outside the bell.
            Reading reading = Environment.read(helper.getLevel(), eyes);
            helper.assertTrue(reading.medium() == Reading.Medium.AIR,
                    "the environment at the rider's eyes reads " + reading.medium());
            // The reading must match the pocket's pressure within 0.01 atm.
            helper.assertTrue(Math.abs(reading.pressureAtm() - bell.pocket().atm()) < 0.01,
                    "it reads " + reading.pressureAtm() + " atm, the bell holds "
                            + bell.pocket().atm());
            helper.assertTrue(reading.pressureAtm() > 4.0,
                    "34 m down the bell's air should be over 4 atm: " + reading.pressureAtm());
            // The well above the bell is still water.
            Reading beside = Environment.read(helper.getLevel(), helper.absolutePos(new BlockPos(2, 20, 2)));
            helper.assertTrue(beside.medium() == Reading.Medium.WATER,
                    "the well above the bell reads " + beside.medium());
            // Logs stroke count, air, rim pressure and the reading at the rider's eyes.
            LOGGER.info("bell_pump_tops_up: {} strokes filled the bell to {} surface L at {} atm;"
                            + " the rider's eyes read {} at {} atm",
                    strokes[0], Math.round(bell.air()),
                    String.format(java.util.Locale.ROOT, "%.2f", rim), reading.medium(),
                    String.format(java.util.Locale.ROOT, "%.2f", reading.pressureAtm()));
        });
    }

    private static void physicalBellAir(GameTestHelper helper) {
        // Kept so the test provider can pass other levels through to the provider that was
        // installed before, and so cleanup can reinstall it.
        java.util.Optional<PlanetFacts> previous =
                PlanetFacts.installed();
        double radius = 100.0;
        // With a radius of 100 this gives 32 × 100 × 100 = 320,000, which is scaled by the
        // constant before it goes to BodyGeometry.
        double gm = 32.0 * radius * radius;
        BodySurface surface = new BodySurface(
                new BodyGeometry(gm / 1.0626e-6, radius), 500.0);
        net.minecraft.world.level.Level fixture = helper.getLevel();
        // An array so a later step can switch the fixture level to VACUUM while the installed
        // provider reads the current value.
        EnvironmentProfile[] environment = {EnvironmentProfile.LEGACY_TERRAN};
        // Filled in once the bell and cabin exist, so the listener can release them whichever way
        // the test ends.
        DivingBell[] cleanupBell = new DivingBell[1];
        com.melnevex.tech.pressure.HabitatBlockEntity[] cleanupCabin = new
                com.melnevex.tech.pressure.HabitatBlockEntity[1];
        // Cleanup runs on pass, failure or rerun. It releases the cabin's zone, discards the bell
        // and reinstalls the earlier provider, or null if there was none.
        helper.testInfo.addListener(new GameTestListener() {
            private void cleanup() {
                if (cleanupCabin[0] != null) cleanupCabin[0].releaseZone();
                if (cleanupBell[0] != null) cleanupBell[0].discard();
                PlanetFacts.install(previous.orElse(null));
            }
            public void testStructureLoaded(GameTestInfo info) {}
            public void testPassed(GameTestInfo info, GameTestRunner runner) { cleanup(); }
            public void testFailed(GameTestInfo info, GameTestRunner runner) { cleanup(); }
            public void testAddedForRerun(GameTestInfo original, GameTestInfo copy,
                    GameTestRunner runner) { cleanup(); }
        });
        // Only the test level gets the test surface and environment; other levels, and every
        // column query, go to the earlier provider, or get null when there was none.
        PlanetFacts.install(new PlanetFacts() {
            @Override public Column column(net.minecraft.world.level.Level level,
                    int x, int z) {
                return previous.map(inner -> inner.column(level, x, z)).orElse(null);
            }
            @Override public BodySurface surface(net.minecraft.world.level.Level level) {
                return level == fixture ? surface : previous.map(inner ->
                        inner.surface(level)).orElse(null);
            }
            @Override public EnvironmentProfile environment(
                    net.minecraft.world.level.Level level) {
                return level == fixture ? environment[0] : previous.map(inner ->
                        inner.environment(level)).orElse(null);
            }
        });
        // Built after the provider is installed, so the bell starts out under the test surface and
        // environment.
        DivingBell bell = build(helper, 240);
        cleanupBell[0] = bell;
        // Requires exactly 0.0 right after hanging; air comes only from the first ticks that
        // follow.
        helper.assertTrue(bell.air() == 0.0,
                "a new numerical bell has not invented its initial air");
        double waterTop = surfaceY(helper);
        // The rim is placed 8 m below the top of the water for the wet checks.
        double submerged = waterTop - 8.0;
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(() -> {
                    // After two idle ticks a dry bell must have drawn some air from the fixture's
                    // atmosphere.
                    helper.assertTrue(!bell.wet() && bell.air() > 0.0,
                            "a dry bell fills from a compatible atmosphere");
                    bell.setPos(bell.getX(), submerged, bell.getZ());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    helper.assertTrue(bell.wet(), "the bell's rim is submerged");
                    // The salt flag is read at the bell's column at the water-top height, and it
                    // picks the water density.
                    boolean salt = Environment.facts(fixture,
                            bell.blockPosition().getX(), bell.blockPosition().getZ()).salt((int) waterTop);
                    double density = salt ? 1027.0 : 1000.0;
                    // Expected rim pressure is the atmosphere at the water top (as height above
                    // sea level) times the weather factor, plus density × the potential difference
                    // between rim and water top ÷ 101325 Pa per atm.
                    double expectedRim = PlanetFacts.pressureAtm(fixture,
                            waterTop - fixture.getSeaLevel()) * Weather.pressureFactor(fixture) +
                            density * surface.potentialDifference(
                                    submerged - fixture.getSeaLevel(),
                                    waterTop - fixture.getSeaLevel()) / 101325.0;
                    helper.assertTrue(Math.abs(bell.rimAtm() - expectedRim) < 2e-6,
                            "the live rim pressure follows saved potential, not fixed metres per atmosphere");
                    double rise = 1.25;
                    // The pressure at a water surface 1.25 m above the rim is the rim pressure
                    // minus the hydrostatic head of that 1.25 m, worked out from the same
                    // potential.
                    double interfaceAtm = bell.rimAtm() - density *
                            surface.potentialDifference(submerged - fixture.getSeaLevel(),
                                    submerged + rise - fixture.getSeaLevel()) / 101325.0;
                    // The arithmetic counts 1000 L per metre of air over 2.5 m. With a rise of
                    // 1.25 that is 1250 L of pocket at the interface pressure, stored as surface
                    // litres.
                    double held = (2.5 - rise) * 1000.0 * interfaceAtm;
                    bell.setAirForTest(held);
                    BellAir.Pocket pocket = bell.pocket();
                    // Setting exactly that amount of air must make the pocket solve back to the
                    // same 1.25 m rise, within 1e-10.
                    helper.assertTrue(Math.abs(pocket.waterRise() - rise) < 1e-10,
                            "the live pocket finds the actual water-air interface");
                    helper.assertTrue(Math.abs(pocket.atm() - interfaceAtm) < 1e-10,
                            "the pocket pressure is evaluated at its interface");
                    helper.assertTrue(Math.abs(pocket.airL() * pocket.atm() - held) < 1e-8,
                            "the pocket conserves local pressure times volume");
                    // Reads the pressure at the block above the pump as the intake pressure, which
                    // limits what one stroke may add.
                    double intake = Environment.read(fixture, helper.absolutePos(HEAD.north().above()))
                            .pressureAtm();
                    bell.pump();
                    double added = bell.air() - held;
                    // One stroke must add some air, but no more than 40 × the intake pressure; at
                    // 1 atm intake that is at most 40 L.
                    helper.assertTrue(added > 0.0 && added <= 40.0 * intake + 1e-8,
                            "a physical stroke retains only actual intake air");
                    helper.assertTrue(bell.pocket().atm() <= 6.5,
                            "a stroke respects the hand pump's pressure ceiling");

                    // Air, and then position, are restored after the centre check so the vacuum
                    // step starts from the submerged state.
                    double beforeCentre = bell.air();
                    // The body's centre lies centreDepthMetres below sea level.
                    double centreY = fixture.getSeaLevel() - surface.centreDepthMetres();
                    bell.setPos(bell.getX(), centreY, bell.getZ());
                    // Exact equality: gravity at the body's centre must be 0.0.
                    helper.assertTrue(PlanetFacts.gravityMS2(fixture, centreY) == 0.0,
                            "the saved finite centre has zero gravity");
                    // Same interface arithmetic as at the rim, but with potentials measured from
                    // the centre depth.
                    double centreInterfaceAtm = bell.rimAtm() - density *
                            surface.potentialDifference(-surface.centreDepthMetres(),
                                    -surface.centreDepthMetres() + rise) / 101325.0;
                    bell.setAirForTest((2.5 - rise) * 1000.0 * centreInterfaceAtm);
                    helper.assertTrue(Math.abs(bell.pocket().waterRise() - rise) < 1e-10,
                            "the centre pocket uses finite potential rather than terrestrial compression");
                    bell.setPos(bell.getX(), submerged, bell.getZ());
                    bell.setAirForTest(beforeCentre);

                    // From here the installed provider reports VACUUM for the fixture level.
                    environment[0] = EnvironmentProfile.VACUUM;
                    double beforeVacuum = bell.air();
                    bell.pump();
                    // Exact equality: a pump stroke from a vacuum intake leaves the stock
                    // unchanged.
                    helper.assertTrue(bell.air() == beforeVacuum,
                            "an empty vacuum intake supplies no air and preserves existing stock");
                    // Saves the bell to a tag with the level's registries; DISCARDING ignores any
                    // problems reported while saving.
                    TagValueOutput out = TagValueOutput.createWithContext(
                            ProblemReporter.DISCARDING, fixture.registryAccess());
                    bell.saveWithoutId(out);
                    // A new bell is made under the vacuum environment, so its 0.0 start shows that
                    // the loaded air comes only from the tag.
                    DivingBell restored = new DivingBell(BellContent.DIVING_BELL.get(), fixture);
                    helper.assertTrue(restored.air() == 0.0,
                            "a fresh vacuum bell begins empty");
                    restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                            fixture.registryAccess(), out.buildResult()));
                    // Exact equality is required after loading.
                    helper.assertTrue(restored.air() == beforeVacuum,
                            "saved air_l survives loading under the physical vacuum provider exactly");
                    // Built inside this step, and stored for the cleanup listener before the
                    // sequence waits on it.
                    cleanupCabin[0] = cabin(helper);
                })
                .thenWaitUntil(() -> helper.assertTrue(cleanupCabin[0].holding(),
                        "the cylinder-supplied cabin is not holding air yet"))
                .thenExecute(() -> {
                    com.melnevex.tech.pressure.HabitatBlockEntity cabin = cleanupCabin[0];
                    // Relative y 37 is the cabin's lowest interior layer, above the well, so the
                    // bell is dry and inside the cabin.
                    bell.setPos(bell.getX(), helper.absolutePos(new BlockPos(2, 37, 2)).getY() + 0.1,
                            bell.getZ());
                    // Starts from no air, so everything the bell holds after one tick came from
                    // the cabin.
                    bell.setAirForTest(0.0);
                    // Cabin gas as pressure × volume × 1000, so that the difference can be
                    // compared with bell.air().
                    double roomBefore = cabin.insideAtm() * cabin.space().volume() * 1000.0;
                    bell.tick();
                    double roomAfter = cabin.insideAtm() * cabin.space().volume() * 1000.0;
                    helper.assertTrue(!bell.wet() && bell.air() > 0.0,
                            "a dry bell can use actual cabin air in a vacuum world");
                    // The cabin's loss must equal the bell's gain within 1e-8, so the refill takes
                    // air from the cabin rather than making it.
                    helper.assertTrue(Math.abs(roomBefore - roomAfter - bell.air()) < 1e-8,
                            "dry refill debits every retained litre from the finite cabin");
                    helper.assertTrue(com.melnevex.tech.pressure.PressureZones.airCompatible(
                            Environment.read(fixture, bell.blockPosition())),
                            "the cabin supplies the bell's actual AIR mixture");
                })
                .thenSucceed();
    }

    private static com.melnevex.tech.pressure.HabitatBlockEntity cabin(GameTestHelper helper) {
        // Builds only the shell of x 0–4, y 36–41, z 0–4, which leaves a 3×4×3 interior. The hoist
        // blocks at relative y 39 fall inside it.
        for (int x = 0; x < 5; x++)
            for (int y = 36; y <= 41; y++)
                for (int z = 0; z < 5; z++)
                    if (x == 0 || x == 4 || y == 36 || y == 41 || z == 0 || z == 4)
                        helper.setBlock(x, y, z, com.melnevex.tech.pressure.PressureContent.PRESSURE_HULL.get());
        // Sits in the west wall, replacing a hull block, and faces east into the cabin.
        BlockPos controller = new BlockPos(0, 38, 2);
        helper.setBlock(controller,
                com.melnevex.tech.pressure.PressureContent.HABITAT_CONTROLLER.get().defaultBlockState()
                        .setValue(net.minecraft.world.level.block.AbstractFurnaceBlock.FACING,
                                net.minecraft.core.Direction.EAST));
        com.melnevex.tech.pressure.HabitatBlockEntity cabin = (com.melnevex.tech.pressure
                .HabitatBlockEntity) helper.getBlockEntity(controller,
                com.melnevex.tech.pressure.HabitatBlockEntity.class);
        // Refills the controller's power to capacity every tick, so the cabin's behaviour never
        // depends on running out of power.
        helper.onEachTick(() -> cabin.power().setStoredMillijoules(
                cabin.power().capacityMillijoules()));
        ItemStack supply = new ItemStack(com.melnevex.tech.pressure.PressureContent.GAS_CYLINDER.get());
        com.melnevex.tech.pressure.GasItems.set(supply, new com.melnevex.core.environment
                .BreathingGas(0.2095, 0.0, 200.0, 200.0));
        // insertForTest must report 1 for the cylinder to be accepted.
        helper.assertTrue(cabin.insertForTest(supply) == 1,
                "the finite cabin accepts its actual air supply");
        return cabin;
    }

    /**
     * Only static members; no instances are made.
     */
    private BellGameTests() {}
}
