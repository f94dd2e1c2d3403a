/*
 * Registers and runs GameTests for the lift shafts: each test builds a stone floor and the head
 * machinery in code, hangs a car, drives it, and checks its position, status and energy accounts.
 * install must be called with the mod bus so the function registers attach and the
 * RegisterGameTestsEvent listener runs; that listener then binds each function name to a test
 * instance that uses the shared shaft structure. The names in TESTS have to match those registered
 * in the static block, because each test instance points at the function with the same identifier.
 * The physical cycle is added only when the melnevex.test.savedGravity property is true, and it
 * swaps the global PlanetFacts adapter for the duration of the test.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;

import java.util.Map;
import java.util.function.Consumer;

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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * GameTests for the lift shafts. The structures are built in code and the
 * tests assert state. The regular tests share the {@code lifts} environment;
 * the physical cycle installs its own planetary adapter and runs in the
 * isolated {@code melnevex_tech_gravity:lift} environment.
 */
public final class LiftGameTests {

    /**
     * Structure every test instance uses, the physical cycle included; the blocks the tests rely
     * on are placed by build rather than taken from it.
     */
    private static final Identifier SHAFT =
            Identifier.fromNamespaceAndPath("melnevex_tech", "lift_shaft");
    /**
     * Holds the regular test functions under melnevex_tech; their paths have to match the TESTS
     * keys so id(name) resolves to a registered function.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");
    /**
     * A separate namespace and register keep the physical cycle out of the registry unless install
     * attaches GRAVITY_FUNCTIONS to the bus.
     */
    private static final String GRAVITY_NAMESPACE = "melnevex_tech_gravity";
    private static final DeferredRegister<Consumer<GameTestHelper>> GRAVITY_FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, GRAVITY_NAMESPACE);

    /**
     * Test name to the tick limit handed to TestData; a test that has not succeeded by then fails.
     * Map.of gives no fixed iteration order, so registration order can vary between runs.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "lift_rider_rides_down", 400,
            "lift_crank_winds_up", 600,
            "lift_stops_at_obstruction", 400,
            "lift_winch_pays_to_lift", 1200,
            "lift_winch_round_trip", 1600,
            "lift_no_free_energy", 600);

    /**
     * Relative position of the lift head, centred over the 5 by 5 floor and 21 rows above the
     * bottom landing at row 1 that bottomY reads.
     */
    private static final BlockPos HEAD = new BlockPos(2, 22, 2);

    static {
        // Each entry supplies a method reference lazily; nothing reaches the registry until the
        // register is attached to the mod bus in install.
        FUNCTIONS.register("lift_rider_rides_down", () -> LiftGameTests::riderRidesDown);
        FUNCTIONS.register("lift_crank_winds_up", () -> LiftGameTests::crankWindsUp);
        FUNCTIONS.register("lift_stops_at_obstruction", () -> LiftGameTests::stopsAtObstruction);
        FUNCTIONS.register("lift_winch_pays_to_lift", () -> LiftGameTests::winchPaysToLift);
        FUNCTIONS.register("lift_winch_round_trip", () -> LiftGameTests::winchRoundTrip);
        FUNCTIONS.register("lift_no_free_energy", () -> LiftGameTests::noFreeEnergy);
        GRAVITY_FUNCTIONS.register("physical_lift_cycle", () -> LiftGameTests::physicalLiftCycle);
    }

    private LiftGameTests() {
    }

    /**
     * Must run while the mod bus still accepts registrations, or neither the functions nor the
     * test listener get added.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        // The gravity test is registered only when the
        // melnevex.test.savedGravity system property is set.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            // Mirrors the property check in register: if only one side saw the property, a test
            // would point at a function that was never registered, or the function would have no
            // test.
            GRAVITY_FUNCTIONS.register(modBus);
        }
        modBus.addListener(LiftGameTests::register);
    }

    /**
     * Registers one shared environment for the six regular tests, then a test instance per TESTS
     * entry with zero setup ticks, marked required and unrotated.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("lifts"), new TestEnvironmentDefinition.AllOf());
        // The test key and the function key share the identifier id(name), which is how each
        // instance finds its body.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(environment, SHAFT, ticks, 0, true, Rotation.NONE))));

        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            Identifier physical = Identifier.fromNamespaceAndPath(
                    GRAVITY_NAMESPACE, "physical_lift_cycle");
            // The physical cycle gets an environment of its own rather than the shared lifts one,
            // because it replaces the installed PlanetFacts adapter while it runs.
            Holder<TestEnvironmentDefinition<?>> isolated = event.registerEnvironment(
                    Identifier.fromNamespaceAndPath(GRAVITY_NAMESPACE, "lift"),
                    new TestEnvironmentDefinition.AllOf());
            // The longest limit, 2400 ticks, covers three powered ascents, one descent and the
            // idle steps in between.
            event.registerTest(physical, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, physical),
                    new TestData<>(isolated, SHAFT, 2400, 0, true, Rotation.NONE)));
        }
    }

    /**
     * Every regular function, test and the shared environment live in the melnevex_tech namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /** Floor of stone, the head of heavy machinery above it. */
    private static LiftHeadBlockEntity build(GameTestHelper helper, boolean hands) {
        // A 5 by 5 stone floor at row 0 gives the bottom landing at row 1 something to stand on.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // Hand-powered heads get a pulley with the crank to its east and the brake to its south;
        // otherwise a headframe with the electric winch to its east. The counterweight goes west
        // in both cases, and box reads it from there.
        if (hands) {
            helper.setBlock(HEAD, LiftContent.PULLEY.get());
            helper.setBlock(HEAD.east(), LiftContent.CRANK.get());
            helper.setBlock(HEAD.south(), LiftContent.BRAKE.get());
        } else {
            helper.setBlock(HEAD, LiftContent.HEADFRAME.get());
            helper.setBlock(HEAD.east(), LiftContent.ELECTRIC_WINCH.get());
        }
        helper.setBlock(HEAD.west(), LiftContent.COUNTERWEIGHT.get());
        return (LiftHeadBlockEntity) helper.getBlockEntity(HEAD, LiftHeadBlockEntity.class);
    }

    /**
     * The counterweight block entity west of the head; tests load cobblestone into its container
     * to set its mass.
     */
    private static CounterweightBlockEntity box(GameTestHelper helper) {
        return (CounterweightBlockEntity) helper.getBlockEntity(
                HEAD.west(), CounterweightBlockEntity.class);
    }

    /**
     * head.hang returns null when the car was hung and a reason Component when it was refused; the
     * reason goes into the failure message, and the car is then read back from the head.
     */
    private static LiftCar hang(GameTestHelper helper, LiftHeadBlockEntity head, LiftKind kind) {
        Component refused = head.hang(helper.getLevel(), kind);
        helper.assertTrue(refused == null, "the car would not hang: "
                + (refused == null ? "" : refused.getString()));
        return head.car();
    }

    /**
     * The mock rider is placed at deck height, the car's y plus its kind's floor offset, before
     * boarding, so assertAboard's deck check starts out true.
     */
    private static Player board(GameTestHelper helper, LiftCar car) {
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        rider.snapTo(car.getX(), car.getY() + car.kind().floor(), car.getZ());
        helper.assertTrue(rider.startRiding(car), "the rider could not board the car");
        return rider;
    }

    /**
     * Checks both that the rider's vehicle is this exact car and that the rider stands within 0.01
     * of the deck height.
     */
    private static void assertAboard(GameTestHelper helper, LiftCar car, Player rider) {
        helper.assertTrue(rider.getVehicle() == car, "the rider fell off the car at y "
                + rider.getY() + " (car at " + car.getY() + ")");
        helper.assertTrue(Math.abs(rider.getY() - (car.getY() + car.kind().floor())) < 0.01,
                "the rider is not standing on the deck: rider y " + rider.getY()
                        + ", deck " + (car.getY() + car.kind().floor()));
    }

    /**
     * Absolute y of relative row 1, directly above the stone floor: the bottom landing the tests
     * drive to.
     */
    private static double bottomY(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(2, 1, 2)).getY();
    }

    // 1. With a person aboard, the platform goes down to the bottom landing,
    // and the person never leaves it.
    private static void riderRidesDown(GameTestHelper helper) {
        // Hand-powered head; the counterweight gets 64 + 56 = 120 cobblestone, five fewer than in
        // crankWindsUp, and the car is then pushed off downward.
        LiftHeadBlockEntity head = build(helper, true);
        box(helper).items().setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        box(helper).items().setItem(1, new ItemStack(Items.COBBLESTONE, 56));
        LiftCar car = hang(helper, head, LiftKind.PLATFORM);
        Player rider = board(helper, car);
        // The test relies on this negative push to set the car moving down; success needs the car
        // within 1e-6 of the landing.
        car.pressForTest(-1, 0);
        double floor = bottomY(helper);

        // Runs every tick, so the test fails on the first tick the rider leaves the deck, not only
        // at the end.
        helper.onEachTick(() -> assertAboard(helper, car, rider));
        // Polled each tick until it passes or the 400 tick limit runs out; the failure message
        // reports the lift status and the signed imbalance.
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - floor) < 1.0e-6,
                    "the car is at y " + car.getY() + ", not on the floor at " + floor
                            + " (lift " + head.status().key() + ", "
                            + LiftHeadBlockEntity.signedKg(head.imbalanceKg()) + " kg)");
            assertAboard(helper, car, rider);
        });
    }

    // 2. From the bottom, the crank winds the platform up to the top, and the
    // rider goes with it.
    private static void crankWindsUp(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, true);
        box(helper).items().setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        box(helper).items().setItem(1, new ItemStack(Items.COBBLESTONE, 61));
        LiftCar car = hang(helper, head, LiftKind.PLATFORM);
        // The height the car hangs at after hang is taken as the top; the car is then moved by
        // hand to the bottom landing.
        double top = car.getY();
        car.setPos(car.getX(), bottomY(helper), car.getZ());
        Player rider = board(helper, car);
        // A second mock player works the crank, so the rider stays on the deck.
        Player operator = helper.makeMockPlayer(GameType.SURVIVAL);

        long start = helper.getTick();
        helper.onEachTick(() -> {
            // Uses the crank once every 4 ticks counted from the start of the test, at offsets 0,
            // 4, 8 and so on.
            if ((helper.getTick() - start) % 4 == 0) {
                helper.useBlock(HEAD.east(), operator);
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - top) < 1.0e-6,
                    "the car is at y " + car.getY() + ", not at the top " + top
                            + " (lift " + head.status().key() + ")");
            assertAboard(helper, car, rider);
        });
    }

    // 3. Something solid enters the shaft: the car stops just above it
    // instead of phasing through.
    private static void stopsAtObstruction(GameTestHelper helper) {
        // No counterweight load here; the brake is used once, and the lift has to report DOWN by
        // tick 10 for the test to continue.
        LiftHeadBlockEntity head = build(helper, true);
        LiftCar car = hang(helper, head, LiftKind.PLATFORM);
        Player rider = board(helper, car);
        helper.useBlock(HEAD.south(), helper.makeMockPlayer(GameType.SURVIVAL));

        // The car should come to rest one row above the stone placed at row 10, at the absolute y
        // of row 11.
        double stop = helper.absolutePos(new BlockPos(2, 11, 2)).getY();
        // Single-element arrays let the tick lambda count and remember state across calls.
        int[] stoppedFor = {0};
        StringBuilder transitions = new StringBuilder();
        LiftHeadBlockEntity.Status[] previousStatus = {null};
        long start = helper.getTick();
        helper.onEachTick(() -> {
            // At exactly tick 10 after the start, the car must already be moving down; only then
            // is stone placed at (2, 10, 2) in its path.
            if (helper.getTick() - start == 10) {
                helper.assertTrue(head.status() == LiftHeadBlockEntity.Status.DOWN,
                        "the car did not set off: " + head.status().key());
                helper.setBlock(2, 10, 2, Blocks.STONE);
            }
            assertAboard(helper, car, rider);
            // Logs each status change as tick offset, status, car y and the path's bottom; the log
            // only appears in the failure message.
            if (head.status() != previousStatus[0]) {
                transitions.append(helper.getTick() - start).append(':')
                        .append(head.status().key())
                        .append("@y=").append(car.getY())
                        .append(" bottom=").append(head.path() == null ? "none" : head.path().bottom())
                        .append(' ');
                previousStatus[0] = head.status();
            }
            if (head.status() == LiftHeadBlockEntity.Status.BLOCKED) {
                stoppedFor[0]++;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(head.status() == LiftHeadBlockEntity.Status.BLOCKED,
                    "the lift is " + head.status().key() + ", not blocked: " + transitions);
            helper.assertTrue(Math.abs(car.getY() - stop) < 1.0e-6,
                    "the car stopped at y " + car.getY() + ", not on the block at " + stop);
            // The reported blocked row must be the obstruction's row, not the row the car stopped
            // on.
            helper.assertTrue(head.blockedRow() == helper.absolutePos(
                    new BlockPos(2, 10, 2)).getY(), "it reported row " + head.blockedRow());
            // At least 20 ticks in BLOCKED show the car stays stopped and does not creep on once
            // halted.
            helper.assertTrue(stoppedFor[0] >= 20,
                    "it has been stopped for " + stoppedFor[0] + " ticks");
        });
    }

    // 4. The electric winch, lifting only: to carry weight up it has to be
    // paid, so the energy it spends covers at least the work of lifting,
    // losing at most a bounded share on top.
    private static void winchPaysToLift(GameTestHelper helper) {
        // Electric head with 360 cobblestone in the counterweight, which fill spreads as 5 × 64 +
        // 40 over slots 0 to 5.
        LiftHeadBlockEntity head = build(helper, false);
        fill(helper, 360);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        double top = car.getY();
        double bottom = bottomY(helper);
        car.setPos(car.getX(), bottom, car.getZ());

        WinchBlockEntity winch = (WinchBlockEntity) helper.getBlockEntity(
                HEAD.east(), WinchBlockEntity.class);
        // 12,000,000 mJ is 12,000 J in the store, read back in joules by stored().
        winch.power().setStoredMillijoules(12_000_000);
        double before = winch.stored();

        // Only the ascent is measured; success is polled until the cage reaches the recorded top.
        head.goTo(top);
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - top) < 1.0e-6,
                    "the cage is at y " + car.getY() + ", not at the top " + top
                            + " (lift " + head.status().key()
                            + ", store " + Math.round(winch.stored()) + " J)");
            // What left the store has to cover at least the lifting work, and
            // not by much more than that.
            double used = before - winch.stored();
            // The lifting work is forty times the potential difference over the shaft, converted
            // by EnergyScale.game into the store's units so it can be compared with what left the
            // store.
            double lift = EnergyScale.game(40.0 * PlanetFacts.potentialDifference(
                    car.level(), bottom, top));
            // Spending must lie between one and 1.45 times that work; with 1000 J of work,
            // anything from 1000 J to 1450 J passes.
            helper.assertTrue(used >= lift, "it lifted " + Math.round(lift)
                    + " J of weight on only " + Math.round(used) + " J");
            helper.assertTrue(used <= lift * 1.45, "it used " + Math.round(used)
                    + " J to lift " + Math.round(lift) + " J: too lossy");
        });
    }

    // 5. The cage goes up under the winch and comes back down through the
    // same electrical store. Afterwards the ledger has to match the raised
    // weight, part of it has to come back, and the round trip must not make
    // energy.
    private static void winchRoundTrip(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, false);
        fill(helper, 360);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        double top = car.getY();
        double bottom = bottomY(helper);
        car.setPos(car.getX(), bottom, car.getZ());

        WinchBlockEntity winch = (WinchBlockEntity) helper.getBlockEntity(
                HEAD.east(), WinchBlockEntity.class);
        winch.power().setStoredMillijoules(12_000_000);
        // Slots hold the store before the ascent, the store at the top, and the ledger at the top.
        double[] used = new double[3];

        // The sequence runs its steps in order; each wait step is polled every tick until its
        // assertion stops throwing.
        helper.startSequence()
                .thenExecute(() -> {
                    used[0] = winch.stored();
                    head.goTo(top);
                })
                // Waiting on the position rather than on the state helps when
                // it fails: a timeout then says how high it got, where a
                // status message does not.
                .thenWaitUntil(() -> helper.assertTrue(Math.abs(car.getY() - top) < 1.0e-6,
                        "the cage did not reach the top: y " + car.getY()
                                + " (lift " + head.status().key()
                                + ", store " + Math.round(winch.stored()) + " J)"))
                .thenExecute(() -> {
                    // Both are read at the top before the descent starts, so paid covers only the
                    // ascent and back only the descent.
                    used[1] = winch.stored();
                    used[2] = head.ledger().joules();
                    // The descent is driven by the same winch, so anything recovered flows into
                    // the same store the ascent paid from.
                    head.goTo(bottom);
                })
                .thenWaitUntil(() -> helper.assertTrue(Math.abs(car.getY() - bottom) < 1.0e-6,
                        "the cage did not come back down: y " + car.getY()))
                .thenExecute(() -> {
                    // paid is the drop in the store over the ascent, in game joules; raised is the
                    // ledger, which holds unscaled work and is compared to weight before any
                    // conversion.
                    double paid = used[0] - used[1];
                    double raised = used[2];
                    // What came back into the store, counting what the winch
                    // is still giving back.
                    double back = winch.stored() - used[1]
                            + winch.givingBackMillijoules() / 1000.0;
                    // Same forty-times-potential work as in winchPaysToLift, kept unscaled so it
                    // matches the ledger's units.
                    double weight = 40.0 * PlanetFacts.potentialDifference(car.level(), bottom, top);

                    // The ledger holds the work of raising the weight.
                    helper.assertTrue(Math.abs(raised - weight) < weight * 0.02,
                            "the ledger holds " + Math.round(raised)
                                    + " J, not the " + Math.round(weight) + " J the lift raised");
                    // Part of the raised energy comes back, never more than
                    // was raised.
                    double gameRaised = EnergyScale.game(raised);
                    // Recovery must exceed 30 percent of the raised work and stay at or below all
                    // of it, both in game joules.
                    helper.assertTrue(back > 0.3 * gameRaised, "it got back only "
                            + back + " game J of " + gameRaised + " game J");
                    helper.assertTrue(back <= gameRaised, "it got back " + back
                            + " game J, more than the " + gameRaised + " game J it raised");
                    // The round trip loses energy overall.
                    helper.assertTrue(back < paid, "the round trip made energy: paid "
                            + Math.round(paid) + " J, got back " + Math.round(back) + " J");
                    // The descent spends the credit.
                    helper.assertTrue(head.ledger().joules() < 10.0,
                            "the ledger kept " + head.ledger().joules()
                                    + " J after it came back down");
                })
                .thenSucceed();
    }

    // 6. Lowering weight that was never raised gives nothing back to the
    // store.
    private static void noFreeEnergy(GameTestHelper helper) {
        // The cage starts where it hangs with no ascent paid, so its ledger has nothing to release
        // on the way down.
        LiftHeadBlockEntity head = build(helper, false);
        fill(helper, 300);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        double bottom = bottomY(helper);

        WinchBlockEntity winch = (WinchBlockEntity) helper.getBlockEntity(
                HEAD.east(), WinchBlockEntity.class);
        // 6,000 J in the store; any rise beyond 1 J, counting what the winch is still giving back,
        // fails the test.
        winch.power().setStoredMillijoules(6_000_000);
        double before = winch.stored();

        head.goTo(bottom);
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - bottom) < 1.0e-6,
                    "the cage is at y " + car.getY() + ", not at the bottom " + bottom
                            + " (lift " + head.status().key() + ")");
            double gained = winch.stored() - before + winch.givingBackMillijoules() / 1000.0;
            helper.assertTrue(gained <= 1.0, "lowering weight it never raised gave back "
                    + Math.round(gained) + " J");
        });
    }

    // 7. Under an installed planetary model, the lift's accounting uses the
    // model's potential: the ledger holds the exact potential work, the drive
    // pays it in game energy, lowering recovers only part of it, and credit
    // is cleared when the load changes or the car is moved by hand.
    private static void physicalLiftCycle(GameTestHelper helper) {
        // The adapter in place before the test, or null when none was installed; cleanup
        // reinstalls exactly this.
        PlanetFacts previous = PlanetFacts.installed().orElse(null);
        // A frozen body model for the test level only; other levels fall back
        // to the previously installed adapter.
        BodySurface surface = new BodySurface(
                new BodyGeometry(6.022962544701675E11, 100.0), 500.0);
        Level fixture = helper.getLevel();
        // column delegates to the previous adapter, or returns null without one; surface answers
        // with the frozen body only for this test's level.
        PlanetFacts installed = new PlanetFacts() {
            @Override
            public PlanetFacts.Column column(Level level, int x, int z) {
                return previous == null ? null : previous.column(level, x, z);
            }

            @Override
            public BodySurface surface(Level level) {
                return level == fixture ? surface
                        : previous == null ? null : previous.surface(level);
            }
        };

        // Filled in after hang, so the listener, built before the car exists, can still discard
        // it.
        LiftCar[] cleanupCar = new LiftCar[1];
        // Passed, failed and rerun each call cleanup, so the previous adapter is restored and the
        // car discarded on every outcome those callbacks report.
        helper.testInfo.addListener(new GameTestListener() {
            private void cleanup() {
                PlanetFacts.install(previous);
                if (cleanupCar[0] != null) {
                    cleanupCar[0].discard();
                }
            }

            public void testStructureLoaded(GameTestInfo info) {
            }

            public void testPassed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            public void testAddedForRerun(GameTestInfo original, GameTestInfo copy,
                    GameTestRunner runner) {
                cleanup();
            }
        });
        // Installed only after the listener is in place, so a failure in the steps that follow
        // still restores the previous adapter.
        PlanetFacts.install(installed);
        LiftHeadBlockEntity head = build(helper, false);
        fill(helper, 360);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        cleanupCar[0] = car;
        double top = car.getY();
        double bottom = bottomY(helper);
        car.setPos(car.getX(), bottom, car.getZ());

        WinchBlockEntity winch = (WinchBlockEntity) helper.getBlockEntity(
                HEAD.east(), WinchBlockEntity.class);
        winch.power().setStoredMillijoules(6_000_000);
        double[] energy = new double[3];

        // The SI work the ledger must hold after an ascent; it has to be positive or the later
        // assertions would say nothing.
        double expected = 40.0 * PlanetFacts.potentialDifference(fixture, bottom, top);
        helper.assertTrue(expected > 0.0, "the fixture has positive potential over its shaft");
        double insideY = fixture.getSeaLevel() - 250;
        // A central difference with a 0.001 step each side: the two potential differences from
        // insideY combine to the potential at insideY + 0.001 minus that at insideY - 0.001,
        // divided by 0.002, which the adapter's vertical force must match within 1e-6.
        double derivative = (PlanetFacts.potentialDifference(fixture, insideY, insideY + 0.001)
                - PlanetFacts.potentialDifference(fixture, insideY, insideY - 0.001)) / 0.002;
        helper.assertTrue(Math.abs(PlanetFacts.verticalForcePerKg(fixture, insideY)
                - derivative) < 1.0e-6,
                "the adapter uses the compressed chart's potential derivative");
        double gravity = PlanetFacts.gravityMS2(fixture, insideY);
        double verticalForce = PlanetFacts.verticalForcePerKg(fixture, insideY);
        // At the same depth, radial gravity and vertical force per kilogram must differ by more
        // than 0.01, so the lift cannot be using plain gravity in place of the vertical force.
        helper.assertTrue(Math.abs(gravity - verticalForce) > 0.01,
                "radial gravity alone is not vertical lifting force");

        // A reloaded drive keeps its pending bill and pays it once.
        WinchBlockEntity pending = new WinchBlockEntity(winch.getBlockPos(), winch.getBlockState());
        // A separate winch not placed in the level, holding 100,000 mJ, which is 100 J, with a 40
        // game W draw pending.
        pending.power().setStoredMillijoules(100_000);
        pending.draw(EnergyScale.real(40.0));
        // Saved with full metadata and rebuilt through loadStatic, the same round trip a chunk
        // reload takes.
        CompoundTag pendingTag = pending.saveWithFullMetadata(
                fixture.registryAccess());
        BlockEntity loadedPending =
                BlockEntity.loadStatic(
                        pending.getBlockPos(), pending.getBlockState(), pendingTag,
                        fixture.registryAccess());
        helper.assertTrue(loadedPending instanceof WinchBlockEntity,
                "the pending drive reloads");
        WinchBlockEntity pendingBack = (WinchBlockEntity) loadedPending;
        // The pending draw must survive the reload unchanged in available watts.
        helper.assertTrue(pendingBack.availableWatts() == pending.availableWatts(),
                "reloading does not forgive a pending bill");
        pendingBack.serverTick(helper.getLevel(), pending.getBlockState());
        // One tick is a twentieth of a second, so 40 W costs 40 × 0.05 = 2 J, taking the store
        // from 100 J to 98 J.
        helper.assertTrue(Math.abs(pendingBack.stored() - 98.0) < 1.0e-9,
                "the reloaded 40 game W bill costs exactly 2 game J");

        helper.startSequence()
                .thenExecute(() -> {
                    energy[0] = winch.stored();
                    head.goTo(top);
                })
                .thenWaitUntil(() -> helper.assertTrue(car.getY() == top,
                        "the physical cage has not reached its exact top"))
                .thenIdle(2)
                .thenExecute(() -> {
                    // Read two idle ticks after arrival; paid is the drop in the store, which must
                    // be at least the game-scaled work and under 1.5 times it.
                    energy[1] = winch.stored();
                    energy[2] = head.ledger().joules();
                    // The ledger must match the SI work within a relative 1e-8.
                    helper.assertTrue(Math.abs(energy[2] - expected)
                                    < expected * 1.0e-8,
                            "the head ledger holds exact SI potential work");
                    double paid = energy[0] - energy[1];
                    helper.assertTrue(paid >= EnergyScale.game(expected),
                            "the real drive pays the physical work in game J");
                    helper.assertTrue(paid < 1.5 * EnergyScale.game(expected),
                            "the drive converts the work once");
                    // The head is rebuilt from its saved tag; the restored ledger must keep the
                    // joules, the height, and both the car and counter masses.
                    CompoundTag saved = head.saveWithFullMetadata(
                            fixture.registryAccess());
                    BlockEntity back =
                            BlockEntity.loadStatic(
                                    head.getBlockPos(), head.getBlockState(), saved,
                                    fixture.registryAccess());
                    helper.assertTrue(back instanceof LiftHeadBlockEntity,
                            "the head reloads");
                    LiftLedger restored = ((LiftHeadBlockEntity) back).ledger();
                    helper.assertTrue(restored.joules() == head.ledger().joules()
                                    && restored.height() == top
                                    && restored.carKg() == head.carKg()
                                    && restored.counterKg() == head.counterKg(),
                            "credit reloads with its load and position");
                    head.goTo(bottom);
                })
                .thenWaitUntil(() -> helper.assertTrue(car.getY() == bottom,
                        "the physical cage has not returned to its exact bottom"))
                .thenIdle(2)
                .thenExecute(() -> {
                    // Lowering releases the physical potential credit as real
                    // motor output, so losses now make the return smaller than
                    // the initial paid climb.
                    double recovered = winch.stored() - energy[1]
                            + winch.givingBackMillijoules() / 1000.0;
                    helper.assertTrue(recovered > 0.0
                                    && recovered < EnergyScale.game(expected),
                            "lowering recovers only part of paid potential work");
                    helper.assertTrue(recovered < energy[0] - energy[1],
                            "the actual electrical round trip loses energy");
                    // Below 1e-6 rather than exactly zero, which leaves room for rounding in the
                    // credit spent on the way down.
                    helper.assertTrue(head.ledger().joules() < 1.0e-6,
                            "the downward leg spends the whole potential credit");

                    head.goTo(top);
                })
                .thenWaitUntil(() -> helper.assertTrue(car.getY() == top,
                        "the second paid ascent has not reached the top"))
                .thenExecute(() -> {
                    helper.assertTrue(head.ledger().joules() > 0.0,
                            "the second ascent earned recovery credit");
                    // The container is emptied first because fill only overwrites the slots it
                    // reaches; 300 cobblestone then fill slots 0 to 4 as 4 × 64 + 44.
                    box(helper).items().clearContent();
                    fill(helper, 300);
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    // Changing the counterweight starts the books over: the
                    // previous mass cannot carry forward as recovered motor
                    // credit.
                    helper.assertTrue(head.ledger().joules() == 0.0,
                            "changing the counterweight cannot retain another load's credit");
                    // The ledger is already zero, so moving the car back by hand here clears
                    // nothing that the check above has not already confirmed.
                    car.setPos(car.getX(), bottom, car.getZ());
                    head.goTo(top);
                })
                .thenWaitUntil(() -> helper.assertTrue(car.getY() == top,
                        "the changed load has not completed a paid ascent"))
                .thenExecute(() -> {
                    helper.assertTrue(head.ledger().joules() > 0.0,
                            "the changed load's paid ascent earns its own credit");
                    // Moved by hand while holding credit; two idle ticks later the ledger must be
                    // back at exactly zero.
                    car.setPos(car.getX(), bottom, car.getZ());
                })
                .thenIdle(2)
                .thenExecute(() -> {
                    helper.assertTrue(head.ledger().joules() == 0.0,
                            "manual relocation clears paid credit");
                    // At the body's centre the field is zero; the head has to
                    // read it at the car's position, not at its own block.
                    car.setPos(car.getX(), fixture.getSeaLevel()
                            - surface.centreDepthMetres(), car.getZ());
                    head.serverTick(helper.getLevel(), head.getBlockState());
                    helper.assertTrue(head.verticalForcePerKg() == 0.0,
                            "the head reads the car's exact zero centre field, not its own block height");
                    // Returned to the bottom landing before the sequence succeeds.
                    car.setPos(car.getX(), bottom, car.getZ());
                })
                .thenSucceed();
    }

    /**
     * Fills consecutive slots from 0 with up to 64 cobblestone each until kg is used up; 360 gives
     * 5 × 64 + 40 over slots 0 to 5, and zero or less sets nothing.
     */
    private static void fill(GameTestHelper helper, int kg) {
        SimpleContainer items = box(helper).items();
        int slot = 0;
        while (kg > 0) {
            items.setItem(slot, new ItemStack(Items.COBBLESTONE, Math.min(64, kg)));
            // kg can go negative on the last slot, which ends the loop; the last stack already
            // took min(64, kg).
            kg -= 64;
            slot++;
        }
    }
}
