package com.melnevex.tech.travel.lift;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Behaviour tests for the lift.
 *
 * <p>Each test builds a lift into an empty structure — a 5×5 pad with a pulley, crank and
 * brake above it, or a headframe with an electric winch — hangs a real
 * {@link LiftCar car entity} on it, and drives the lift the way a player would: a player in
 * the car, the crank used, the brake on. The assertions are about where the entity is and
 * what it did to the energy ledger, over the whole trip.
 */
public final class LiftGameTests {
    /** The structure every lift test runs in. */
    private static final Identifier SHAFT = Identifier.fromNamespaceAndPath("melnevex_tech", "lift_shaft");

    /**
     * Holds the test functions under the melnevex_tech namespace; each test below is keyed by the
     * same name, so the entries here and in TESTS must stay matched or a test points at a missing
     * function.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");
    /**
     * Test name to its tick budget. The winch trips get the most time because the cage is wound
     * the whole height of the shaft, twice for the round trip.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "lift_rider_rides_down", 400,
            "lift_crank_winds_up", 600,
            "lift_stops_at_obstruction", 400,
            "lift_winch_pays_to_lift", 1200,
            "lift_winch_round_trip", 1600,
            "lift_no_free_energy", 600);

    /** Where every lift assembly's headframe sits in a test shaft. */
    private static final BlockPos HEAD = new BlockPos(2, 22, 2);

    static {
        // These names must equal the keys of TESTS, since register() builds each test's function
        // key from its own name.
        FUNCTIONS.register("lift_rider_rides_down", () -> LiftGameTests::riderRidesDown);
        FUNCTIONS.register("lift_crank_winds_up", () -> LiftGameTests::crankWindsUp);
        FUNCTIONS.register("lift_stops_at_obstruction", () -> LiftGameTests::stopsAtObstruction);
        FUNCTIONS.register("lift_winch_pays_to_lift", () -> LiftGameTests::winchPaysToLift);
        FUNCTIONS.register("lift_winch_round_trip", () -> LiftGameTests::winchRoundTrip);
        FUNCTIONS.register("lift_no_free_energy", () -> LiftGameTests::noFreeEnergy);
    }

    private LiftGameTests() {}

    /** Registers the test functions and their tests on the mod bus. */
    public static void install(IEventBus modBus) {
        // The functions have to be in the registry before the tests that refer to them are
        // registered.
        FUNCTIONS.register(modBus);
        modBus.addListener(LiftGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One shared environment for every lift test; AllOf with nothing in it sets no conditions.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("lifts"), new TestEnvironmentDefinition.AllOf());
        // Every test runs in the same SHAFT structure, with its own tick limit from TESTS,
        // unrotated, and the 0 and true passed as they stand.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, SHAFT, ticks, 0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    // —— rigs ——

    /** A 5×5 stone pad with a lift assembly above it; returns the head. */
    private static LiftHeadBlockEntity build(GameTestHelper helper, boolean hands) {
        // The pad sits at row 0, so the car's resting floor is row 1, the row bottomY() reads.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // A hand rig gets a pulley, a crank to the east and a brake to the south; a powered rig
        // gets a headframe and a winch to the east. Both get the counterweight to the west, where
        // box() looks for it.
        if (hands) {
            helper.setBlock(HEAD, LiftContent.PULLEY.get());
            helper.setBlock(HEAD.east(), LiftContent.CRANK.get());
            helper.setBlock(HEAD.south(), LiftContent.BRAKE.get());
        } else {
            helper.setBlock(HEAD, LiftContent.HEADFRAME.get());
            helper.setBlock(HEAD.east(), LiftContent.ELECTRIC_WINCH.get());
        }
        helper.setBlock(HEAD.west(), LiftContent.COUNTERWEIGHT.get());
        // Pulley and headframe are both read as a LiftHeadBlockEntity, so the tests drive either
        // rig through one type.
        return helper.getBlockEntity(HEAD, LiftHeadBlockEntity.class);
    }

    private static CounterweightBlockEntity box(GameTestHelper helper) {
        return helper.getBlockEntity(HEAD.west(), CounterweightBlockEntity.class);
    }

    /** Hang a car of the given kind and return it. */
    private static LiftCar hang(GameTestHelper helper, LiftHeadBlockEntity head, LiftKind kind) {
        // hang() returns null on success and a reason when it refuses; the message shows that
        // reason, and an empty string when there is none.
        Component refused = head.hang(helper.getLevel(), kind);
        helper.assertTrue(refused == null, "the car would not hang: " + (refused == null ? "" : refused.getString()));
        return head.car();
    }

    /** A player in the car, mounted on it as a survival player would be. */
    private static Player board(GameTestHelper helper, LiftCar car) {
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        // Put the player on the deck before mounting, so assertAboard's 0.01 check holds from the
        // first tick.
        rider.snapTo(car.getX(), car.getY() + car.kind().floor(), car.getZ());
        helper.assertTrue(rider.startRiding(car), "the rider could not board the car");
        return rider;
    }

    /** The rider is on the car and standing on its deck. */
    private static void assertAboard(GameTestHelper helper, LiftCar car, Player rider) {
        helper.assertTrue(rider.getVehicle() == car, "the rider fell off the car at y " + rider.getY()
                + " (car at " + car.getY() + ")");
        // The rider has to stand at the car's y plus the kind's floor height, not just be mounted.
        helper.assertTrue(Math.abs(rider.getY() - (car.getY() + car.kind().floor())) < 0.01,
                "the rider is not standing on the deck: rider y " + rider.getY()
                        + ", deck " + (car.getY() + car.kind().floor()));
    }

    private static double bottomY(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(2, 1, 2)).getY();
    }

    // —— the tests ——

    /**
     * A rider in the car presses down and rides it to the bottom; they are on the car and
     * standing on its deck the whole way and when it stops at the floor.
     */
    private static void riderRidesDown(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, true);
        // 120 cobblestone in the counterweight. The crank test uses 125, so the two tests set the
        // balance apart by five items.
        box(helper).items().setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        box(helper).items().setItem(1, new ItemStack(Items.COBBLESTONE, 56));
        LiftCar car = hang(helper, head, LiftKind.PLATFORM);
        Player rider = board(helper, car);
        // Presses down for the rider. The lift runs on its own until the floor, and nobody uses
        // the crank.
        car.pressForTest(-1, 0);
        double floor = bottomY(helper);
        // Checked every tick, so a single tick with the rider off the car or off the deck fails
        // the test.
        helper.onEachTick(() -> assertAboard(helper, car, rider));
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - floor) < 1.0e-6, "the car is at y " + car.getY()
                    + ", not on the floor at " + floor + " (lift " + head.status().key()
                    + ", " + LiftHeadBlockEntity.signedKg(head.imbalanceKg()) + " kg)");
            assertAboard(helper, car, rider);
        });
    }

    /**
     * An operator uses the crank every four ticks and winds the car, with a rider on it, from
     * the bottom to the top; the rider reaches the top still standing on the car.
     */
    private static void crankWindsUp(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, true);
        box(helper).items().setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        box(helper).items().setItem(1, new ItemStack(Items.COBBLESTONE, 61));
        LiftCar car = hang(helper, head, LiftKind.PLATFORM);
        double top = car.getY();
        // The car is hung at the top, which is recorded as the goal, then moved down to the floor
        // to start.
        car.setPos(car.getX(), bottomY(helper), car.getZ());
        Player rider = board(helper, car);
        Player operator = helper.makeMockPlayer(GameType.SURVIVAL);
        long start = helper.getTick();
        helper.onEachTick(() -> {
            // Counted from this test's start tick, so the crank is used on the first tick and then
            // every four ticks.
            if ((helper.getTick() - start) % 4 == 0) {
                helper.useBlock(HEAD.east(), operator);
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - top) < 1.0e-6, "the car is at y " + car.getY()
                    + ", not at the top " + top + " (lift " + head.status().key() + ")");
            assertAboard(helper, car, rider);
        });
    }

    /**
     * A block placed in the shaft once the platform is on its way down stops it on top of
     * the block: the lift reports itself blocked at that row and stays stopped, with the
     * rider still aboard.
     */
    private static void stopsAtObstruction(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, true);
        LiftCar car = hang(helper, head, LiftKind.PLATFORM);
        Player rider = board(helper, car);
        // Uses the brake with a second mock player; after that the car is expected to be moving
        // down.
        helper.useBlock(HEAD.south(), helper.makeMockPlayer(GameType.SURVIVAL));
        double stop = helper.absolutePos(new BlockPos(2, 11, 2)).getY();
        int[] stoppedFor = {0};
        long start = helper.getTick();
        helper.onEachTick(() -> {
            // Ten ticks in, the lift must already be going DOWN before the stone goes in at row
            // 10. The car should then come to rest on it at row 11.
            if (helper.getTick() - start == 10) {
                helper.assertTrue(head.status() == LiftHeadBlockEntity.Status.DOWN, "the car did not set off: "
                        + head.status().key());
                helper.setBlock(2, 10, 2, Blocks.STONE);
            }
            assertAboard(helper, car, rider);
            // Counts the ticks spent BLOCKED; at least 20 are needed before success, so a stop
            // that is only passing does not count.
            if (head.status() == LiftHeadBlockEntity.Status.BLOCKED) {
                stoppedFor[0]++;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(head.status() == LiftHeadBlockEntity.Status.BLOCKED,
                    "the lift is " + head.status().key() + ", not blocked");
            helper.assertTrue(Math.abs(car.getY() - stop) < 1.0e-6, "the car stopped at y " + car.getY()
                    + ", not on the block at " + stop);
            // The reported row is an absolute world y, so it is compared with the absolute
            // position of the placed block.
            helper.assertTrue(head.blockedRow()
                            == helper.absolutePos(new BlockPos(2, 10, 2)).getY(),
                    "it reported row " + head.blockedRow());
            helper.assertTrue(stoppedFor[0] >= 20, "it has been stopped for " + stoppedFor[0] + " ticks");
        });
    }

    /**
     * The winch lifts the cage to the top, spending at least the energy of the lifted weight
     * and no more than 1.45 times it.
     */
    private static void winchPaysToLift(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, false);
        // 360 kg fills slots 0 to 5 as five stacks of 64 and one of 40.
        fill(helper, 360);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        double top = car.getY();
        double bottom = bottomY(helper);
        car.setPos(car.getX(), bottom, car.getZ());
        WinchBlockEntity winch = helper.getBlockEntity(HEAD.east(), WinchBlockEntity.class);
        // 12,000,000 mJ is 12,000 J in store; the checks read stored() in joules.
        winch.power().setStoredMillijoules(12_000_000);
        double before = winch.stored();
        head.goTo(top);
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - top) < 1.0e-6, "the cage is at y " + car.getY()
                    + ", not at the top " + top + " (lift " + head.status().key()
                    + ", store " + Math.round(winch.stored()) + " J)");
            double used = before - winch.stored();
            // Energy of the lifted weight: 392.4 J for each block of rise. Over a 20-block rise
            // that is 7,848 J, so the test passes between 7,848 J and 11,379.6 J.
            double lift = 392.40000000000003 * (top - bottom);
            helper.assertTrue(used >= lift, "it lifted " + Math.round(lift)
                    + " J of weight on only " + Math.round(used) + " J");
            helper.assertTrue(used <= lift * 1.45,
                    "it used " + Math.round(used) + " J to lift " + Math.round(lift) + " J: too lossy");
        });
    }

    /**
     * Up and down on one charge: the winch pays to lift, the ledger holds the raised weight
     * at the top, and coming down gives part of it back — more than 30% of it, never more
     * than it, and never more than was paid — leaving the ledger nearly empty.
     */
    private static void winchRoundTrip(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, false);
        fill(helper, 360);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        double top = car.getY();
        double bottom = bottomY(helper);
        car.setPos(car.getX(), bottom, car.getZ());
        WinchBlockEntity winch = helper.getBlockEntity(HEAD.east(), WinchBlockEntity.class);
        winch.power().setStoredMillijoules(12_000_000);
        // Index 0 is the store before the climb, index 1 the store at the top, and index 2 the
        // ledger at the top.
        double[] used = new double[3];
        helper.startSequence()
                .thenExecute(() -> {
                    used[0] = winch.stored();
                    head.goTo(top);
                })
                .thenWaitUntil(() -> helper.assertTrue(Math.abs(car.getY() - top) < 1.0e-6,
                        "the cage did not reach the top: y " + car.getY()
                                + " (lift " + head.status().key() + ", store " + Math.round(winch.stored()) + " J)"))
                .thenExecute(() -> {
                    used[1] = winch.stored();
                    used[2] = head.ledger().joules();
                    head.goTo(bottom);
                })
                .thenWaitUntil(() -> helper.assertTrue(Math.abs(car.getY() - bottom) < 1.0e-6,
                        "the cage did not come back down: y " + car.getY()))
                .thenExecute(() -> {
                    double paid = used[0] - used[1];
                    double raised = used[2];
                    // Energy still waiting to be returned counts as given back, with millijoules
                    // turned into joules.
                    double back = (winch.stored() - used[1]) + winch.givingBackMillijoules() / 1000.0;
                    double weight = 392.40000000000003 * (top - bottom);
                    // The ledger at the top must match the raised weight within 2%.
                    helper.assertTrue(Math.abs(raised - weight) < weight * 0.02,
                            "the ledger holds " + Math.round(raised) + " J, not the " + Math.round(weight)
                                    + " J the lift raised");
                    helper.assertTrue(back > 0.3 * raised,
                            "it got back only " + Math.round(back) + " J of " + Math.round(raised) + " J");
                    helper.assertTrue(back <= raised,
                            "it got back " + Math.round(back) + " J, more than the " + Math.round(raised) + " J it raised");
                    helper.assertTrue(back < paid, "the round trip made energy: paid " + Math.round(paid)
                            + " J, got back " + Math.round(back) + " J");
                    // Once the cage is back down the ledger should be close to empty, under 10 J.
                    helper.assertTrue(head.ledger().joules() < 10,
                            "the ledger kept " + head.ledger().joules() + " J after it came back down");
                })
                .thenSucceed();
    }

    /**
     * Lowering a cage that was never raised by the winch gives the winch back no more than
     * a joule.
     */
    private static void noFreeEnergy(GameTestHelper helper) {
        LiftHeadBlockEntity head = build(helper, false);
        // The counterweight is loaded before the cage is hung. Nothing was lifted by the winch, so
        // lowering should give almost nothing back.
        fill(helper, 300);
        LiftCar car = hang(helper, head, LiftKind.CAGE);
        double bottom = bottomY(helper);
        WinchBlockEntity winch = helper.getBlockEntity(HEAD.east(), WinchBlockEntity.class);
        winch.power().setStoredMillijoules(6_000_000);
        double before = winch.stored();
        head.goTo(bottom);
        helper.succeedWhen(() -> {
            helper.assertTrue(Math.abs(car.getY() - bottom) < 1.0e-6, "the cage is at y " + car.getY()
                    + ", not at the bottom " + bottom + " (lift " + head.status().key() + ")");
            // Store gain plus the amount still waiting to be returned; the test allows up to 1 J
            // of slack.
            double gained = (winch.stored() - before) + winch.givingBackMillijoules() / 1000.0;
            helper.assertTrue(gained <= 1.0, "lowering weight it never raised gave back "
                    + Math.round(gained) + " J");
        });
    }

    /** Put {@code kg} of cobblestone into the counterweight, in stacks of up to 64. */
    private static void fill(GameTestHelper helper, int kg) {
        SimpleContainer items = box(helper).items();
        int slot = 0;
        // Fills slot after slot; the last slot gets the remainder, so 300 kg is four stacks of 64
        // and one of 44.
        while (kg > 0) {
            items.setItem(slot, new ItemStack(Items.COBBLESTONE, Math.min(64, kg)));
            kg -= 64;
            slot++;
        }
    }
}
