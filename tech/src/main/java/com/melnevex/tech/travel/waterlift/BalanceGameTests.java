/*
 * Registers and runs game tests for the balance water lift. A static block binds function names to
 * test methods, and install hooks the registers and the register listener onto the mod bus.
 * register turns the tick budgets in TESTS into test instances that all build the same structure.
 * Each test method calls lift to lay the floor, place the head and hang both cars, then pool and
 * pipe to feed the head from a pump. Per-tick checks run through onEachTick, while succeedWhen or
 * a step sequence polls the final assertions against values recomputed from BalancePhysics and
 * PlanetFacts. The physical test swaps in its own PlanetFacts and relies on a listener-driven
 * cleanup to put the prior one back.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.Atmosphere;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.steam.FluidPipeBlock;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.travel.lift.LiftKind;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/// The balance lift, run for real.
///
/// A shaft with a head at the top, two hanging cars, and pumps on pools piped to the head. The test
/// sends the lift and checks where the cars end up.
///
/// # What it proves
///
/// That the car at the top fills itself and empties itself at the bottom, that the cars exchange
/// stops with a rider still aboard, and that the ledger balances: the work the water gave is the
/// work spent raising the dry sides, plus what friction and the brake took, plus the motion still
/// in the rope.
///
/// And it proves the stranding rule: water pushed up by a pump on a pool at the bottom is refused
/// as natural head.
public final class BalanceGameTests {

    /**
     * Structure id shared by every registered test here; each TestData names it as the template
     * that is built before the function runs.
     */
    private static final Identifier SHAFTS = id("balance_shafts");
    /**
     * Register for the plain test functions. install always attaches it to the bus, so both names
     * in TESTS have functions whenever this class is installed.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

    /// The same lift on an installed body surface; registered only when the saved-gravity property
    /// is set, in an environment of its own.
    private static final Identifier PHYSICAL = Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "balance");
    /**
     * Register under its own namespace. install attaches it only when the system property is set,
     * so register must check the same property before naming PHYSICAL, or the test would point at
     * a function that was never registered.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> PHYSICAL_FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech_gravity");

    /**
     * Test name to tick budget. The same string keys the function in FUNCTIONS and forms the test
     * id, so a name added here needs a matching FUNCTIONS entry.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "balance_cycle_ledger", 1000,
            "balance_natural_head_only", 400
    );

    /// Where the head and the two pumps sit, in test-local coordinates.
    private static final BlockPos HEAD = new BlockPos(2, 24, 3);
    /**
     * Both pumps stand at x 5, z 5, so pool and pipe lay the same footprint at either height. The
     * high pump at y 26 sits above the head at y 24, and the low one at y 2 sits just above the
     * floor.
     */
    private static final BlockPos HIGH_PUMP = new BlockPos(5, 26, 5);
    private static final BlockPos LOW_PUMP = new BlockPos(5, 2, 5);

    /**
     * Assigned in the static block after the registrations rather than at its declaration.
     */
    private static final Logger LOGGER;

    static {
        // Each supplier returns a method reference, so the registered value is just the test body;
        // the DeferredRegister creates the entries when registration fires on the mod bus.
        FUNCTIONS.register("balance_cycle_ledger", () -> BalanceGameTests::cycleLedger);
        FUNCTIONS.register("balance_natural_head_only", () -> BalanceGameTests::naturalHeadOnly);
        PHYSICAL_FUNCTIONS.register("balance", () -> BalanceGameTests::physical);
        LOGGER = LogUtils.getLogger();
    }

    /**
     * Needs to be called with the mod bus before registration fires, because the registers and the
     * RegisterGameTestsEvent listener are only attached here.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        // Boolean.getBoolean reads a JVM system property and is false when it is absent or not
        // "true".
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            PHYSICAL_FUNCTIONS.register(modBus);
        }
        modBus.addListener(BalanceGameTests::register);
    }

    /**
     * Builds one environment, an empty AllOf, that both plain tests share. Each TestData takes its
     * tick value from TESTS, then 0 setup ticks, marks the test required and uses no rotation.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("water_lifts"), new TestEnvironmentDefinition.AllOf());
        // Function key and test id come from the same id(name), so the instance refers to exactly
        // the function registered under that name.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, SHAFTS, ticks, 0, true, Rotation.NONE))));

        // The physical test has a budget of 1500 ticks, more than the 1000 of the plain trip,
        // because it runs the full trip and then a second zero-force stage.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            Holder<TestEnvironmentDefinition<?>> isolatedEnvironment = event.registerEnvironment(
                    Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "balance_server"),
                    new TestEnvironmentDefinition.AllOf());
            event.registerTest(PHYSICAL,
                    new FunctionGameTestInstance(
                            ResourceKey.create(Registries.TEST_FUNCTION, PHYSICAL),
                            new TestData(isolatedEnvironment, SHAFTS, 1500, 0,
                                    true, Rotation.NONE)));
        }
    }

    /**
     * Every plain id shares the melnevex_tech namespace, the same one FUNCTIONS was created with,
     * so function keys and test ids line up.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /// Build the shaft, hang both cars, and leave the head ready at the top.
    private static BalanceHeadBlockEntity lift(GameTestHelper helper) {
        // A 7 by 7 stone floor at local y 0; the zero-force stage in physical lays the same
        // footprint again underground.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // A tier-2 head facing east; orElseThrow stops the setup if that tier has no head block.
        helper.setBlock(HEAD, BalanceContent.HEADS.block(Tier.T2).orElseThrow().get()
                .defaultBlockState().setValue(BalanceHeadBlock.FACING, Direction.EAST));

        // hang is called twice, hanging car A and then car B. It returns null on success and a
        // refusal message otherwise, and that message is put into the failure text.
        BalanceHeadBlockEntity head = helper.getBlockEntity(HEAD, BalanceHeadBlockEntity.class);
        for (int i = 0; i < 2; i++) {
            Component refused = head.hang(helper.getLevel(), LiftKind.BALANCE);
            helper.assertTrue(refused == null,
                    "car " + (i == 0 ? "A" : "B") + " would not hang: "
                            + (refused == null ? "" : refused.getString()));
        }
        return head;
    }

    /// Build a small pool just under the pump and set the pump on it.
    private static void pool(GameTestHelper helper, BlockPos pump) {
        // y is the pool level, one below the pump. For HIGH_PUMP at y 26, water fills x 5, z 4 and
        // z 5 at y 25, on a stone base at y 24. Stone walls at x 4 and x 6 and at the z 3 and z 6
        // ends close the pool.
        int y = pump.getY() - 1;
        for (int z = 4; z <= 5; z++) {
            helper.setBlock(5, y - 1, z, Blocks.STONE);
            helper.setBlock(4, y, z, Blocks.STONE);
            helper.setBlock(6, y, z, Blocks.STONE);
            helper.setBlock(5, y, z, Blocks.WATER);
        }
        helper.setBlock(5, y, 3, Blocks.STONE);
        helper.setBlock(5, y, 6, Blocks.STONE);
        // The pump goes directly on top of the water block at (5, y, 5).
        helper.setBlock(pump, SteamContent.WATER_PUMP_1.get());
    }

    /// Run a pipe from a pump up to the head.
    private static void pipe(GameTestHelper helper, BlockPos pump) {
        // Route: from the pump at (5, y, 5) west through x 4 and x 3, up the column at x 2 from y
        // to 26, north at y 26 to z 3, then down to (2, 25, 3), directly above the head at (2, 24,
        // 3). For LOW_PUMP the riser spans y 2 to 26 and shares its top with the high pump's pipe.
        FluidPipeBlock pipe = (FluidPipeBlock) SteamContent.FLUID_PIPE_1.get();
        int y = pump.getY();
        helper.setBlock(4, y, 5, pipe);
        helper.setBlock(3, y, 5, pipe);
        // The upper bound of 26 is fixed rather than tied to the pump, so the high pump's run is a
        // single block at y 26 and the low one climbs 25 blocks to meet it.
        for (int up = y; up <= 26; up++) {
            helper.setBlock(2, up, 5, pipe);
        }
        helper.setBlock(2, 26, 4, pipe);
        helper.setBlock(2, 26, 3, pipe);
        helper.setBlock(2, 25, 3, pipe);
    }

    /// The whole trip, with the books open.
    private static void cycleLedger(GameTestHelper helper) {
        // Runs one full trip with a rider on the rising car. It watches every tick and finally
        // checks the exchanged positions, the fill amount and every ledger term against a
        // recomputation.
        BalanceHeadBlockEntity head = lift(helper);
        pool(helper, HIGH_PUMP);
        pipe(helper, HIGH_PUMP);

        BalanceCar a = head.carA();
        BalanceCar b = head.carB();
        helper.assertTrue(a != null && b != null, "the cars did not hang");

        // A passenger on the car that will rise, so the test also checks that they are carried.
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        // The rider is placed kind().floor() above car B's y, which is the same deck offset the
        // per-tick check holds them to.
        rider.snapTo(b.getX(), b.getY() + b.kind().floor(), b.getZ());
        helper.assertTrue(rider.startRiding(b), "the rider could not board car B");

        // A starts at the top and B at the bottom. At success the two must have swapped these
        // heights, and topA - bottomB is the drop.
        double topA = a.getY();
        double bottomB = b.getY();
        long start = helper.getTick();
        // Single-element arrays, because the tick lambdas can only capture effectively final
        // locals; they carry state from tick to tick.
        boolean[] sent = {false};
        double[] water = {0};

        helper.onEachTick(() -> {
            // Waits more than 5 ticks and for a natural verdict, then sends. If send returns
            // false, sent stays false and the send is tried again next tick.
            if (!sent[0] && helper.getTick() - start > 5 && head.verdict().natural()) {
                sent[0] = head.send();
            }
            // Keeps the peak rather than the current amount, because A empties at the bottom and
            // ends at 0; the peak is what gets compared to waterNeeded.
            if (a.water() > water[0]) {
                water[0] = a.water();
            }
            // Only checked while the rider is aboard, so a dismount shows up at the success check
            // instead.
            if (rider.getVehicle() == b) {
                helper.assertTrue(Math.abs(rider.getY() - (b.getY() + b.kind().floor())) < 0.01,
                        "the rider is not standing on car B's deck");
            }
            // With a physical surface installed, brake energy and ledger balance are checked every
            // tick; on the flat case they are checked only at the end.
            if (PlanetFacts.surfaceOf(helper.getLevel()) != null) {
                helper.assertTrue(head.ledger().brakeJ() >= 0
                                && Math.abs(head.ledger().imbalance()) < 1.0e-3,
                        "the numerical lift supplied brake energy or lost its work account");
            }
        });

        // succeedWhen re-evaluates these assertions until they all pass or the tick budget runs
        // out.
        helper.succeedWhen(() -> {
            helper.assertTrue(sent[0], "the lift was never sent: " + head.describe());
            helper.assertTrue(head.status() == BalanceHeadBlockEntity.Status.READY,
                    "the lift is " + head.describe());

            double run = topA - bottomB;

            helper.assertTrue(Math.abs(b.getY() - topA) < 1.0e-3,
                    "car B is at y " + b.getY() + ", not at the top " + topA
                            + " (" + head.describe() + ")");
            helper.assertTrue(Math.abs(a.getY() - bottomB) < 1.0e-3,
                    "car A is at y " + a.getY() + ", not at the bottom " + bottomB);
            helper.assertTrue(rider.getVehicle() == b, "the rider fell off");
            helper.assertTrue(a.water() == 0, "car A did not empty at the bottom: "
                    + a.water() + " L");
            boolean physical = PlanetFacts.surfaceOf(helper.getLevel()) != null;
            // The falling side is one car of LiftKind.BALANCE.kg and the rising side is that plus
            // 80 kg. The physical branch also passes the force per kg at each car's start height.
            double needed = physical
                    ? BalancePhysics.waterNeeded(LiftKind.BALANCE.kg, LiftKind.BALANCE.kg + 80,
                    PlanetFacts.verticalForcePerKg(helper.getLevel(), topA),
                    PlanetFacts.verticalForcePerKg(helper.getLevel(), bottomB))
                    : BalancePhysics.waterNeeded(LiftKind.BALANCE.kg, LiftKind.BALANCE.kg + 80);
            // The peak fill may differ from the computed need by less than 2 L.
            helper.assertTrue(Math.abs(water[0] - needed) < 2.0,
                    "the top car took " + water[0] + " L, not the " + needed + " L it needed");

            // And the rule that all of this is true to: energy, to a thousandth of a joule.
            BalanceLedger l = head.ledger();
            // Flat case: work = mass × 9.81 × run, with litres counted as kilograms. Since the two
            // cars weigh the same, their dry masses cancel and only the extra 80 kg counts. For
            // example, a 20 m run gives 80 × 9.81 × 20 = 15696 J.
            double g = 9.81;
            // The physical branch uses the potential change along each car's actual path, so
            // weight that differs with height is included. Water work is the peak litres times A's
            // change, negated to match how the ledger books it.
            double fallingPotential = PlanetFacts.potentialDifference(helper.getLevel(), topA, a.getY());
            double risingPotential = PlanetFacts.potentialDifference(helper.getLevel(), bottomB, b.getY());
            double waterWork = physical ? -water[0] * fallingPotential
                    : water[0] * g * run;
            double dryWork = physical
                    ? LiftKind.BALANCE.kg * fallingPotential
                            + (LiftKind.BALANCE.kg + 80) * risingPotential
                    : 80 * g * run;
            // Water and raised work must match within 1 J, the balance within 1e-3 J, and leftover
            // motion within 1e-6 J.
            helper.assertTrue(Math.abs(l.waterJ() - waterWork) < 1.0,
                    "the water gave " + l.waterJ() + " J, not " + waterWork);
            helper.assertTrue(Math.abs(l.raisedJ() - dryWork) < 1.0,
                    "the dry sides changed potential by " + l.raisedJ() + " J, not " + dryWork);
            helper.assertTrue(Math.abs(l.imbalance()) < 1.0e-3,
                    "the ledger is off by " + l.imbalance() + " J");
            helper.assertTrue(Math.abs(l.motionJ()) < 1.0e-6,
                    "the cars' motion was not all taken back: " + l.motionJ() + " J");
            // Brake and friction must both be strictly positive, and raised work must be below
            // water work, so the trip cannot have come out even or ahead.
            helper.assertTrue(l.brakeJ() > 0 && l.frictionJ() > 0,
                    "brake " + l.brakeJ() + " J, friction " + l.frictionJ() + " J");
            helper.assertTrue(l.raisedJ() < l.waterJ(),
                    "it raised " + l.raisedJ() + " J on " + l.waterJ() + " J of water");
            helper.assertTrue(l.trips() == 1, "trips: " + l.trips());

            // Logs the ledger terms at one decimal place through fmt, the run to four places and
            // the imbalance in scientific notation.
            LOGGER.info("balance_cycle_ledger: {} L of water fell {} m: water {} J = raised {} J"
                            + " + friction {} J + brake {} J + motion {} J (off by {} J)",
                    Math.round(water[0]), String.format(Locale.ROOT, "%.4f", run),
                    fmt(l.waterJ()), fmt(l.raisedJ()), fmt(l.frictionJ()),
                    fmt(l.brakeJ()), fmt(l.motionJ()),
                    String.format(Locale.ROOT, "%.2e", l.imbalance()));
        });
    }

    /// The stranding rule: two pools piped to the head. While the pump on the low pool is there,
    /// the head must refuse the water; once that pump is removed, the high pool alone counts as
    /// natural head and the head takes its water.
    private static void naturalHeadOnly(GameTestHelper helper) {
        // Two pumps feed the same riser, since both pipes climb the column at x 2. At tick 60 the
        // head must show the low pump as the reason for refusing; the pump is then removed, and
        // success waits for the high pool to count.
        BalanceHeadBlockEntity head = lift(helper);
        pool(helper, HIGH_PUMP);
        pipe(helper, HIGH_PUMP);
        // A second pool, fed by a second pump that the test removes later.
        pool(helper, LOW_PUMP);
        // Runs up x 2 from y 2 and merges with the high pump's pipe, so the head sees both pumps
        // on one network.
        pipe(helper, LOW_PUMP);

        long start = helper.getTick();
        boolean[] removed = {false};
        helper.onEachTick(() -> {
            long t = helper.getTick() - start;
            // Matches tick 60 only, so these checks and the removal happen once; on every other
            // tick the callback does nothing.
            if (t == 60) {
                // With the low pump still in place, the head must refuse.
                helper.assertTrue(head.verdict().sources() >= 2,
                        "the head found " + head.verdict().sources() + " sources on its pipes");
                helper.assertTrue(!head.verdict().natural(),
                        "a pump on a pool at the bottom counted as natural head");
                helper.assertTrue(head.verdict().low() != null
                                && head.verdict().low().kind() == NaturalHead.Kind.PUMP,
                        "the low source was not named: " + head.verdict().low());
                // The tank must still be empty, so a refused verdict must also keep water out of
                // the head.
                helper.assertTrue(head.tank().amount() == 0,
                        "the head took " + head.tank().amount() + " mB of water pushed uphill");
                // Only the pump is replaced by air; the low pool and its pipe stay where they are.
                helper.setBlock(LOW_PUMP, Blocks.AIR);
                removed[0] = true;
            }
        });

        // Once the low pump is gone, the head must take water from the high pool.
        helper.succeedWhen(() -> {
            // Until the removal at tick 60 this assertion fails with "not yet", which keeps
            // succeedWhen polling.
            helper.assertTrue(removed[0], "not yet");
            helper.assertTrue(head.verdict().natural(),
                    "with only the high pool the head's water is still not natural: "
                            + head.describe());
            helper.assertTrue(head.tank().amount() > 0,
                    "the head took no water from the high pool");
        });
    }

    /// The same trip on an installed body surface where weight changes with height, checked tick by
    /// tick; then a second head at the body's zero-force centre, which must refuse to start and hold
    /// its cars still.
    private static void physical(GameTestHelper helper) {
        // Every change made to the world and to PlanetFacts is recorded, so that cleanup can
        // reverse it whether the test passes, fails or is rerun.
        ServerLevel level = helper.getLevel();
        // Saved, possibly as null, so that cleanup can reinstall exactly what was there before.
        PlanetFacts prior = PlanetFacts.installed().orElse(null);
        BodyGeometry geometry = new BodyGeometry(9.410878976096367E10, 100.0);
        // Held in an array so the second stage can replace the surface, and the installed wrapper
        // returns whichever one is current.
        BodySurface[] surface = {new BodySurface(geometry, 0.0)};
        ArrayList<Entity> entities = new ArrayList<>();
        Map<BlockPos, BlockState> underground = new LinkedHashMap<>();
        // The guard makes cleanup run at most once, even if several listener callbacks fire.
        boolean[] cleaned = {false};
        Runnable cleanup = () -> {
            if (cleaned[0]) {
                return;
            }
            cleaned[0] = true;
            // Puts prior back first. Each entity stops riding before it is discarded, and the
            // underground states are written back in the order they were saved, since the map is a
            // LinkedHashMap.
            PlanetFacts.install(prior);
            for (Entity entity : entities) {
                entity.stopRiding();
                entity.discard();
            }
            underground.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
        };
        // The listener ties cleanup to every way the test can end, including being queued for a
        // rerun.
        helper.testInfo.addListener(new GameTestListener() {
            @Override
            public void testStructureLoaded(GameTestInfo info) {
            }

            @Override
            public void testPassed(GameTestInfo info, GameTestRunner runner) {
                cleanup.run();
            }

            @Override
            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                cleanup.run();
            }

            @Override
            public void testAddedForRerun(GameTestInfo original, GameTestInfo copy,
                                          GameTestRunner runner) {
                cleanup.run();
            }
        });
        // A wrapper that passes every query to prior, or answers null when there was none, except
        // surface. For the test's own level, surface returns the fixture surface, so other levels
        // see no change.
        PlanetFacts.install(new PlanetFacts() {
            @Override
            public Column column(Level queried, int x, int z) {
                return prior == null ? null : prior.column(queried, x, z);
            }

            @Override
            public Planet planet(Level queried) {
                return prior == null ? null : prior.planet(queried);
            }

            @Override
            public EnvironmentProfile environment(Level queried) {
                return prior == null ? null : prior.environment(queried);
            }

            @Override
            public Atmosphere upperAtmosphere(Level queried) {
                return prior == null ? null : prior.upperAtmosphere(queried);
            }

            @Override
            public BodySurface surface(Level queried) {
                return queried == level ? surface[0]
                        : prior == null ? null : prior.surface(queried);
            }
        });

        BalanceHeadBlockEntity head = lift(helper);
        pool(helper, HIGH_PUMP);
        pipe(helper, HIGH_PUMP);
        BalanceCar a = head.carA();
        BalanceCar b = head.carB();
        helper.assertTrue(a != null && b != null, "physical test cars did not hang");
        // Both cars and the rider are added to entities, so that cleanup removes them.
        entities.add(a);
        entities.add(b);
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        entities.add(rider);
        rider.snapTo(b.getX(), b.getY() + b.kind().floor(), b.getZ());
        helper.assertTrue(rider.startRiding(b), "physical rider could not board");

        double initialA = a.getY();
        double initialB = b.getY();
        double fallingForce = PlanetFacts.verticalForcePerKg(level, initialA);
        double risingForce = PlanetFacts.verticalForcePerKg(level, initialB);
        // The force per kg at the two start heights must differ by more than 0.5, or the fixture
        // would not test unequal weight.
        helper.assertTrue(Math.abs(fallingForce - risingForce) > 0.5,
                "fixture did not exercise unequal-height physical weight");
        // Uses the cars' own dryKg and sideKg with the force at each height, and the result must
        // fit in car A's tank.
        double expectedWater = BalancePhysics.waterNeeded(
                a.dryKg(), b.sideKg(), fallingForce, risingForce);
        helper.assertTrue(expectedWater <= a.tankL(),
                "test field requires too much water: " + expectedWater);

        boolean[] sent = {false};
        int[] phase = {0};
        int[] observed = {0};
        double[] peakWater = {0};
        double[] previousA = {initialA};
        double[] previousB = {initialB};
        double[] previousWaterJ = {0};
        double[] previousRaisedJ = {0};
        long started = helper.getTick();

        helper.onEachTick(() -> {
            // Once phase becomes 1 for the zero-force stage, the per-tick trip checks stop.
            if (phase[0] != 0) {
                return;
            }
            if (!sent[0] && helper.getTick() - started > 5 && head.verdict().natural()) {
                sent[0] = head.send();
            }
            peakWater[0] = Math.max(peakWater[0], a.water());
            // A's drop this tick. Only ticks where it exceeds 1e-9 count as movement, and observed
            // counts them.
            double distance = previousA[0] - a.getY();
            if (distance > 1.0e-9) {
                observed[0]++;
                // A may move at most 0.15 m per tick, with a small margin; B must rise by the same
                // length within 1e-7.
                helper.assertTrue(distance <= 0.150001,
                        "movement exceeded the governed, bounded tick displacement");
                helper.assertTrue(Math.abs(b.getY() - previousB[0] - distance) < 1.0e-7,
                        "the two cars moved different rope lengths");
                double fall = PlanetFacts.potentialDifference(level, previousA[0], a.getY());
                double rise = PlanetFacts.potentialDifference(level, previousB[0], b.getY());
                // The waterJ gained this tick must equal -peak × fall. For example, with a peak of
                // 100 L and a fall of -1.5 J/kg, waterJ must grow by 150 J.
                helper.assertTrue(Math.abs(head.ledger().waterJ() - previousWaterJ[0]
                                + peakWater[0] * fall) < 1.0e-5,
                        "water work did not use this tick's actual bounded height change");
                // The raisedJ gained this tick must equal dryKg × A's change plus sideKg × B's
                // change, with each taken over that car's own height.
                helper.assertTrue(Math.abs(head.ledger().raisedJ() - previousRaisedJ[0]
                                - a.dryKg() * fall - b.sideKg() * rise) < 1.0e-5,
                        "dry work did not account for both unequal-height cars");
            }
            // Checked on every tick of the trip, whether or not the cars moved.
            helper.assertTrue(head.ledger().brakeJ() >= 0
                            && Math.abs(head.ledger().imbalance()) < 1.0e-3,
                    "physical runtime brake generated energy or the ledger failed to balance");
            // Updated after the checks on every tick, so the next tick compares against this one.
            previousA[0] = a.getY();
            previousB[0] = b.getY();
            previousWaterJ[0] = head.ledger().waterJ();
            previousRaisedJ[0] = head.ledger().raisedJ();
        });

        var zeroHead = new BalanceHeadBlockEntity[]{null};
        var zeroA = new BalanceCar[]{null};
        var zeroB = new BalanceCar[]{null};
        var zeroY = new double[2];
        var zeroWater = new int[]{0};
        // Steps: wait for the finished trip, build a second shaft and try a send at zero force,
        // idle for 30 ticks, confirm nothing changed, then succeed.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    helper.assertTrue(sent[0] && head.status() == BalanceHeadBlockEntity.Status.READY,
                            "physical trip has not finished: " + head.describe());
                    // More than 20 moving ticks are required, so a trip that ends almost at once
                    // cannot pass.
                    helper.assertTrue(observed[0] > 20, "no sustained live movement was observed");
                    helper.assertTrue(Math.abs(a.getY() - initialB) < 1.0e-3
                                    && Math.abs(b.getY() - initialA) < 1.0e-3,
                            "the physical cars did not exchange stops");
                    helper.assertTrue(Math.abs(peakWater[0] - expectedWater) < 2.0,
                            "fill ignored the initial unequal local weights");
                    helper.assertTrue(Math.abs(head.ledger().motionJ()) < 1.0e-6
                                    && head.ledger().trips() == 1,
                            "the completed physical trip retained motion or was not counted");
                })
                .thenExecute(() -> {
                    // Stops the trip checks and replaces the surface with one built with 1.0,
                    // which the wrapper returns from here on.
                    phase[0] = 1;
                    surface[0] = new BodySurface(geometry, 1.0);
                    BlockPos origin = helper.absolutePos(BlockPos.ZERO);
                    // The new base is 40 above the test origin, and the 28-high box above it must
                    // stay inside build height.
                    int bottomY = origin.getY() + 40;
                    helper.assertTrue(bottomY > level.getMinY()
                                    && bottomY + 28 < level.getMaxY(),
                            "the temporary shaft would leave build bounds");
                    BlockPos under = new BlockPos(origin.getX(), bottomY, origin.getZ());
                    // Saves every state in the 7 × 28 × 7 box for cleanup. A block entity aborts
                    // the step, because only block states are saved and restored.
                    for (int x = 0; x < 7; x++) {
                        for (int y = 0; y < 28; y++) {
                            for (int z = 0; z < 7; z++) {
                                BlockPos pos = under.offset(x, y, z);
                                helper.assertTrue(level.getBlockEntity(pos) == null,
                                        "underground fixture would replace a block inventory");
                                underground.put(pos, level.getBlockState(pos));
                            }
                        }
                    }
                    // Clears the box with UPDATE_CLIENTS, then lays the floor with UPDATE_ALL.
                    underground.keySet().forEach(pos -> level.setBlock(
                            pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS));
                    for (int x = 0; x < 7; x++) {
                        for (int z = 0; z < 7; z++) {
                            level.setBlock(under.offset(x, 0, z),
                                    Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                    // The head goes at the same offset from the new base that HEAD has from the
                    // test origin.
                    BlockPos at = under.offset(HEAD);
                    level.setBlock(at,
                            BalanceContent.HEADS.block(Tier.T2).orElseThrow().get()
                                    .defaultBlockState().setValue(BalanceHeadBlock.FACING, Direction.EAST),
                            Block.UPDATE_ALL);
                    zeroHead[0] = (BalanceHeadBlockEntity) level.getBlockEntity(at);
                    helper.assertTrue(zeroHead[0] != null, "zero-force head was not constructed");
                    for (int i = 0; i < 2; i++) {
                        helper.assertTrue(zeroHead[0].hang(level, LiftKind.BALANCE) == null,
                                "zero-force car would not hang");
                    }
                    zeroA[0] = zeroHead[0].carA();
                    zeroB[0] = zeroHead[0].carB();
                    helper.assertTrue(zeroA[0] != null && zeroB[0] != null,
                            "zero-force cars are absent");
                    entities.add(zeroA[0]);
                    entities.add(zeroB[0]);
                    // Both cars are moved to sea level minus one. That height must be no lower
                    // than 64 below min Y, and the force per kg there must be exactly 0.
                    double centreY = level.getSeaLevel() - 1;
                    helper.assertTrue(centreY >= level.getMinY() - 64,
                            "the centre sample would cross the entity void threshold");
                    zeroA[0].setPos(zeroA[0].getX(), centreY, zeroA[0].getZ());
                    zeroB[0].setPos(zeroB[0].getX(), centreY, zeroB[0].getZ());
                    zeroY[0] = zeroA[0].getY();
                    zeroY[1] = zeroB[0].getY();
                    helper.assertTrue(PlanetFacts.verticalForcePerKg(level, zeroY[0]) == 0.0
                                    && PlanetFacts.verticalForcePerKg(level, zeroY[1]) == 0.0,
                            "fixture is not inside the body's exact zero-force centre");
                    // Car A gets 20 L and the head is offered 100 mB. add returns the accepted
                    // amount, which is kept for comparison.
                    zeroA[0].setWater(20.0);
                    zeroWater[0] = zeroHead[0].tank().add(Fluids.WATER, 100);
                    // send must return false and leave the head STALLED.
                    helper.assertTrue(!zeroHead[0].send()
                                    && zeroHead[0].status() == BalanceHeadBlockEntity.Status.STALLED,
                            "a zero-force lift started a free descent");
                }).thenIdle(30)
                .thenExecute(() -> {
                    // After 30 idle ticks, the checks use exact equality: no speed, no movement,
                    // no water moved between car and tank, no water work and no trip.
                    helper.assertTrue(zeroHead[0].speed() == 0.0
                                    && zeroA[0].getY() == zeroY[0]
                                    && zeroB[0].getY() == zeroY[1],
                            "zero-force cars descended while the brake should hold");
                    helper.assertTrue(zeroA[0].water() == 20.0
                                    && zeroB[0].water() == 0.0
                                    && zeroHead[0].tank().amount() == zeroWater[0],
                            "zero-force send filled a car or fabricated/lost water");
                    helper.assertTrue(zeroHead[0].ledger().waterJ() == 0.0
                                    && zeroHead[0].ledger().trips() == 0,
                            "zero force fabricated falling-water work or a trip");
                }).thenSucceed();
    }

    /**
     * One decimal place; Locale.ROOT keeps the decimal separator a dot whatever the server's
     * default locale is.
     */
    private static String fmt(double joules) {
        return String.format(Locale.ROOT, "%.1f", joules);
    }

    /**
     * Private, so the class is never instantiated and serves only as a holder for the static
     * registration and test methods.
     */
    private BalanceGameTests() {
    }
}
