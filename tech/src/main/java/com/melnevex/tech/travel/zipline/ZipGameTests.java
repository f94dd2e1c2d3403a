/*
 * Registers and runs game tests for zip lines that build a stone course with anchor posts, string
 * a line between two anchors, hook a mock player on and let the server tick carry the ride. Each
 * test function is registered by name in a deferred register, and the RegisterGameTestsEvent
 * handler then creates a test instance whose function key is built from that same name. The riding
 * tests check speed and position every tick through onEachTick and poll their end state through
 * succeedWhen. The gravity test is wired in only when a system property is set, and it swaps the
 * installed PlanetFacts for the length of the test.
 */
package com.melnevex.tech.travel.zipline;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.travel.rope.RopeContent;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.Set;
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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The ride, run against the real tick. Lines are strung and ridden through the real handlers,
 * and the tests assert that the rider is put on the floor when the line ends rather than left
 * holding a rope end high up.
 *
 * <p>{@code melnevex_tech_gravity:zip} is registered only when the system property
 * {@code melnevex.test.savedGravity} is set. Its planet is installed for the test and the
 * previous one is put back when the test ends.
 */
public final class ZipGameTests {
    /**
     * Holds the default test functions under the melnevex_tech namespace, the same namespace id()
     * uses, so the keys built in register resolve to these entries.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");
    /**
     * Holds the gravity-dependent function in a separate namespace so it can reach the mod bus
     * only on request.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> PHYSICAL_FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech_gravity");
    /**
     * Used both as the function key and as the test id, so the gravity test instance points at the
     * function registered as zip.
     */
    private static final Identifier PHYSICAL_ZIP =
            Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "zip");
    private static final Logger LOGGER = LogUtils.getLogger();

    static {
        // Each name must match a key in TESTS, because register builds the function key from the
        // TESTS name.
        FUNCTIONS.register("zip_ride_end_to_end", () -> ZipGameTests::rideEndToEnd);
        FUNCTIONS.register("zip_crosses_seam", () -> ZipGameTests::crossesSeam);
        FUNCTIONS.register("zip_stops_at_obstruction", () -> ZipGameTests::stopsAtObstruction);
        FUNCTIONS.register("zip_stringing", () -> ZipGameTests::stringing);
        // Added to the register unconditionally, but it only becomes a registry entry if install
        // attaches PHYSICAL_FUNCTIONS to the bus.
        PHYSICAL_FUNCTIONS.register("zip", () -> ZipGameTests::physicalRide);
    }

    /**
     * Must be called with the mod event bus during mod construction, before the registries and the
     * test event fire, so that the functions exist when register looks them up.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        // Boolean.getBoolean is true only when the property is set to the text true (case
        // ignored), so an absent or other value leaves the gravity test out.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            PHYSICAL_FUNCTIONS.register(modBus);
        }
        // Runs register when RegisterGameTestsEvent is posted, which turns the registered
        // functions into runnable test instances.
        modBus.addListener(ZipGameTests::register);
    }

    private static final Identifier COURSE = id("zip_course");

    /**
     * Maps each test name to the tick count given to its TestData; the obstruction test gets 600
     * because it must also wait out the hold behind the block.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "zip_ride_end_to_end", 400,
            "zip_crosses_seam", 400,
            "zip_stops_at_obstruction", 600,
            "zip_stringing", 100);

    private static void register(RegisterGameTestsEvent event) {
        // One shared environment with an empty AllOf, so these tests add no environment setup of
        // their own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("zip_lines"),
                new TestEnvironmentDefinition.AllOf());
        // The test id and its function key share the same name, and every test uses the COURSE
        // structure, no rotation, and the tick count from the map.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, COURSE, ticks, 0, true, Rotation.NONE))));
        // Gated by the same property as install, so a test instance is never registered whose
        // function was not put on the bus.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            Holder<TestEnvironmentDefinition<?>> physical = event.registerEnvironment(
                    Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "zip_server"),
                    new TestEnvironmentDefinition.AllOf());
            event.registerTest(PHYSICAL_ZIP, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, PHYSICAL_ZIP),
                    new TestData(physical, COURSE, 600, 0, true, Rotation.NONE)));
        }
    }

    /**
     * Every default test and function id lives in the melnevex_tech namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    // -- the course: a slope of roughly 17%, in the structure block ----------------------------------

    private static final BlockPos UPPER = new BlockPos(2, 9, 3);
    /**
     * The line falls 6 blocks over 34 in x, about 0.176, which is the roughly 17% slope the tests
     * rely on for speed.
     */
    private static final BlockPos LOWER = new BlockPos(36, 3, 3);
    /**
     * Line B sits 6 blocks over in z, so its anchors at z 9 still fall inside the 12-block-wide
     * floor.
     */
    private static final int SEAM_DZ = 6;

    /**
     * Lays a 40 by 12 stone floor at relative y 0, then a stone post and an anchor for the given
     * tier at each end, shifted dz blocks in z; it can be called twice to build parallel lines on
     * the same floor.
     */
    private static void course(GameTestHelper helper, int dz, Tier tier) {
        for (int x = 0; x < 40; x++) {
            for (int z = 0; z < 12; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // A post under each anchor, so the anchors are the tops of columns.
        var anchor = (Block) ZipContent.ANCHORS.block(tier).orElseThrow().get();
        // Fills y 1 up to just below the anchor, so the anchor rests on top of an unbroken column.
        for (int y = 1; y < UPPER.getY(); y++) {
            helper.setBlock(UPPER.getX(), y, UPPER.getZ() + dz, Blocks.STONE);
        }
        for (int y = 1; y < LOWER.getY(); y++) {
            helper.setBlock(LOWER.getX(), y, LOWER.getZ() + dz, Blocks.STONE);
        }
        helper.setBlock(UPPER.offset(0, 0, dz), anchor);
        helper.setBlock(LOWER.offset(0, 0, dz), anchor);
    }

    /** String the line between the two anchors at the given lateral offset. */
    private static ZipLines.Survey string(GameTestHelper helper, int dz) {
        // Anchor positions are relative to the structure and are made absolute here, since
        // ZipLines works in world coordinates.
        return ZipLines.string(helper.getLevel(),
                helper.absolutePos(UPPER.offset(0, 0, dz)), helper.absolutePos(LOWER.offset(0, 0, dz)));
    }

    /** A player on the line, hooked on at the upper anchor. */
    private static ZipTrolley hook(GameTestHelper helper, Player rider, int dz) {
        // Hooks the rider on at the upper anchor, where the ride starts; a null return means
        // hooking failed, and the assertion below stops the test with a message.
        var trolley = ZipLines.hookForTest(helper.getLevel(),
                helper.absolutePos(UPPER.offset(0, 0, dz)), rider);
        helper.assertTrue(trolley != null, "the rider could not hook on");
        return trolley;
    }

    // -- assertions ---------------------------------------------------------

    /** Where the rider's feet must end up: 1.5 m short of the lower tie, 2.2 m below the line. */
    private static Vec3 endFeet(GameTestHelper helper, int dz) {
        // The ties are the points on the anchors where the line is attached, so the end is
        // measured along the real line and not between block corners.
        var from = ZipAnchorBlockEntity.tie(helper.absolutePos(UPPER.offset(0, 0, dz)));
        var to = ZipAnchorBlockEntity.tie(helper.absolutePos(LOWER.offset(0, 0, dz)));
        var d = to.subtract(from);
        // Walks from the upper tie toward the lower one for the full length minus 1.5 m, then
        // drops 2.2 m, the hang depth also checked in rideEndToEnd; on a 34.5 m line that is a
        // point 33 m along, 2.2 m below the line.
        return from.add(d.normalize().scale(d.length() - 1.5)).subtract(0, 2.2, 0);
    }

    /**
     * The end has been reached. The rider is off the line, stands on the floor under where the
     * line ends, has no fall distance, and is not hurt.
     */
    private static void assertSetDown(GameTestHelper helper, Player rider, int dz) {
        // Still being a passenger means the trolley never let go of the rider.
        helper.assertTrue(!rider.isPassenger(),
                "the rider is still on the line at " + rider.position());
        Vec3 feet = endFeet(helper, dz);
        // The floor level: the top of the stone layer, at relative y 1.
        var under = helper.absolutePos(new BlockPos(0, 1, 0));
        // Relative y 1 is the top face of the stone layer laid by course, so an exact match means
        // the rider stands on the floor.
        double floor = under.getY();
        helper.assertTrue(Math.abs(rider.getY() - floor) < 1.0E-6,
                "the rider is at y " + rider.getY() + ", not on the floor at " + floor);
        // Only the horizontal distance is compared with endFeet; height has already been checked
        // against the floor, because the feet point hangs in the air below the line.
        helper.assertTrue(Math.hypot(rider.getX() - feet.x, rider.getZ() - feet.z) < 1.0,
                "the rider was set down at " + rider.position() + ", not under the end of the line " + feet);
        // Zero fall distance and full health together show the rider was set down and not dropped.
        helper.assertTrue(rider.fallDistance == 0.0,
                "the rider has fallen " + rider.fallDistance + " m");
        helper.assertTrue(rider.getHealth() == rider.getMaxHealth(),
                "the rider was hurt: " + rider.getHealth());
    }

    // -- the races ----------------------------------------------------------

    private static void physicalRide(GameTestHelper helper) {
        Level level = helper.getLevel();
        // Saved so that cleanup can put it back, and so the replacement can pass through to it for
        // every other level; it may be null when nothing was installed.
        PlanetFacts previous = PlanetFacts.installed().orElse(null);
        // The gravity surface used only for this test level; the same instance feeds the energy
        // check below.
        BodySurface surface = new BodySurface(new BodyGeometry(3.764351590438547E12, 1_000), 1_600);
        // One-element arrays let the listener, created before the entities exist, see the trolley
        // and rider once they are made.
        ZipTrolley[] ride = new ZipTrolley[1];
        Player[] passenger = new Player[1];
        // The listener runs cleanup on pass, fail and rerun, so the replaced PlanetFacts never
        // outlives the test and no trolley or mock player is left in the level.
        helper.testInfo.addListener(new GameTestListener() {
            @Override public void testStructureLoaded(GameTestInfo info) {
            }

            @Override public void testAddedForRerun(GameTestInfo original, GameTestInfo copy, GameTestRunner runner) {
                cleanup();
            }

            @Override public void testPassed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            @Override public void testFailed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            private void cleanup() {
                if (ride[0] != null) {
                    // Passengers are ejected before discarding so the rider is not removed along
                    // with the vehicle.
                    ride[0].ejectPassengers();
                    ride[0].discard();
                }
                if (passenger[0] != null) {
                    passenger[0].discard();
                }
                PlanetFacts.install(previous);
            }
        });
        // Must be installed before the line is strung and hooked, because the anchor field and the
        // trolley read the planet while they are being set up.
        PlanetFacts.install(new PlanetFacts() {
            @Override public BodySurface surface(Level world) {
                // Answers with the test surface only for this test's level; every other level goes
                // to the previous facts, or gets null if there were none.
                return world == level ? surface : previous == null ? null : previous.surface(world);
            }

            @Override public EnvironmentProfile environment(Level world) {
                // Vacuum on the test level means no air drag, which the field check after hooking
                // depends on.
                return world == level ? EnvironmentProfile.VACUUM
                        : previous == null ? null : previous.environment(world);
            }

            @Override public Column column(Level world, int x, int z) {
                // Columns are not overridden for any level and are always taken from the previous
                // facts.
                return previous == null ? null : previous.column(world, x, z);
            }
        });
        course(helper, 0, Tier.T1);
        helper.assertTrue(string(helper, 0).ok(), "physical line would not string");
        var rider = helper.makeMockPlayer(GameType.SURVIVAL);
        passenger[0] = rider;
        ZipTrolley trolley = hook(helper, rider, 0);
        ride[0] = trolley;
        // Rebuilds the field the anchor computes for this trolley's origin and direction, so its
        // values can be set against what the running trolley sees.
        var field = ZipAnchorBlockEntity.field(level, trolley.origin(), trolley.dir());
        // A density of zero at the trolley's position shows the vacuum from the installed facts
        // reached the line.
        helper.assertTrue(field != null && field.densityKgM3(trolley.along()) == 0,
                "vacuum was replaced with terrestrial drag");
        // Height is measured from sea level, the same reference used for the potential each tick.
        double initialHeight = trolley.getY() - level.getSeaLevel();
        double[] fastest = {0};
        helper.onEachTick(() -> {
            if (trolley.isRemoved()) {
                return;
            }
            fastest[0] = Math.max(fastest[0], trolley.speed());
            double potential = surface.potentialDifference(initialHeight, trolley.getY() - level.getSeaLevel());
            // Speed squared over two is kinetic energy per kilogram, and adding the potential
            // difference from the starting height must stay within a 1e-8 margin, so the trolley
            // never runs faster than the height it has lost allows.
            helper.assertTrue(0.5 * trolley.speed() * trolley.speed() + potential <= 1.0E-8,
                    "the real trolley made kinetic energy beyond its saved height potential");
            // The field's vertical force at the trolley's distance along the line must equal the
            // force PlanetFacts gives at its actual height, within 1e-10.
            helper.assertTrue(Math.abs(field.verticalForcePerKg(trolley.along())
                            - PlanetFacts.verticalForcePerKg(level, trolley.getY())) < 1.0E-10,
                    "preview and runtime use different heights");
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(trolley.isRemoved(), "physical ride has not finished");
            // A top speed above 1 shows the ride moved, and below 7.5, under the terrestrial
            // ride's bound, shows the low gravity took effect.
            helper.assertTrue(fastest[0] > 1.0 && fastest[0] < 7.5,
                    "saved low gravity was not reflected in the real ride: " + fastest[0]);
            assertSetDown(helper, rider, 0);
        });
    }

    /** A full ride down one line. It has to reach the end above 7.5 m/s without passing the T1 governor. */
    private static void rideEndToEnd(GameTestHelper helper) {
        // The game test framework calls this, and it must finish within the 400 ticks set in
        // TESTS.
        course(helper, 0, Tier.T1);
        var survey = string(helper, 0);
        helper.assertTrue(survey.ok(), "the line would not string: " + survey.problem());

        var rider = helper.makeMockPlayer(GameType.SURVIVAL);
        var trolley = hook(helper, rider, 0);

        double[] fastest = {0};
        // The per-tick check stops once the trolley is removed, since a removed entity's speed and
        // position no longer describe the ride.
        helper.onEachTick(() -> {
            if (trolley.isRemoved()) {
                return;
            }
            fastest[0] = Math.max(fastest[0], trolley.speed());
            // The T1 governor limit is 8 m/s; the extra millionth lets rounding error through
            // without hiding a real overshoot.
            helper.assertTrue(trolley.speed() <= 8.000001,
                    "over the T1 governor: " + trolley.speed() + " m/s");
            if (rider.isPassenger()) {
                // While riding, the rider's y must be exactly 2.2 m below the trolley, the same
                // hang depth endFeet assumes.
                helper.assertTrue(Math.abs(rider.getY() - (trolley.getY() - 2.2)) < 1.0e-6,
                        "the rider is not hanging under the trolley");
            }
        });
        helper.succeedWhen(() -> {
            // succeedWhen retries this every tick until every assertion passes or the time limit
            // runs out, so a failure here just means not yet.
            helper.assertTrue(trolley.isRemoved(), "the trolley is still on the line at "
                    + trolley.along() + " m of " + trolley.end());
            helper.assertTrue(fastest[0] > 7.5, "it only reached " + fastest[0] + " m/s on a 17% line");
            assertSetDown(helper, rider, 0);
            LOGGER.info("zip_ride_end_to_end: top speed {} m/s, set down at {} with fall distance {} and health {}",
                    fastest[0], rider.position(), rider.fallDistance, rider.getHealth());
        });
    }

    /** A ride moved across a seam onto a parallel line mid-ride must carry on and finish there. */
    private static void crossesSeam(GameTestHelper helper) {
        // Builds both lines on one floor, line B offset by SEAM_DZ in z, and strings each before
        // the ride starts.
        course(helper, 0, Tier.T1);
        course(helper, SEAM_DZ, Tier.T1);
        helper.assertTrue(string(helper, 0).ok(), "line A would not string");
        helper.assertTrue(string(helper, SEAM_DZ).ok(), "line B would not string");

        var rider = helper.makeMockPlayer(GameType.SURVIVAL);
        var trolley = hook(helper, rider, 0);

        // The lateral position of line B: the middle of its anchor block.
        double lineB = helper.absolutePos(UPPER.offset(0, 0, SEAM_DZ)).getZ() + 0.5;
        // Array holders let the tick lambda remember whether the move happened and the distance
        // along at that moment.
        boolean[] wrapped = {false};
        double[] at = {0};

        helper.onEachTick(() -> {
            if (trolley.isRemoved()) {
                return;
            }
            // The trolley is moved once, the first tick it is more than 10 m along; it keeps its x
            // and y and changes only z.
            if (!wrapped[0] && trolley.along() > 10.0) {
                wrapped[0] = true;
                at[0] = trolley.along();
                // Move it across the seam onto line B; the ride must go on there and finish at
                // line B's lower anchor.
                trolley.teleportTo(helper.getLevel(), trolley.getX(), trolley.getY(),
                        trolley.getZ() + SEAM_DZ, Set.of(), trolley.getYRot(), trolley.getXRot(), false);
            } else if (wrapped[0]) {
                // The else-if skips the tick of the move itself; from the next tick on, the
                // trolley must sit within 1 mm of line B's middle.
                helper.assertTrue(Math.abs(trolley.getZ() - lineB) < 1.0e-3,
                        "after the seam the trolley is at z " + trolley.getZ() + ", not on line B at " + lineB);
                // Its distance along the line must not fall below where it was moved, so the ride
                // carried on and did not restart on line B.
                helper.assertTrue(trolley.along() >= at[0], "the trolley went back up the line");
                if (rider.isPassenger()) {
                    helper.assertTrue(Math.abs(rider.getZ() - lineB) < 1.0e-3,
                            "the rider was left behind at z " + rider.getZ());
                }
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(wrapped[0], "the ride never reached the seam");
            helper.assertTrue(trolley.isRemoved(), "the trolley is still riding at " + trolley.along() + " m");
            // The ride must end under line B, so set-down is measured with SEAM_DZ.
            assertSetDown(helper, rider, SEAM_DZ);
        });
    }

    /**
     * Something in the way at speed. The trolley must be held behind it, must never have been
     * inside it, and must finish the trip when the block is gone.
     */
    private static void stopsAtObstruction(GameTestHelper helper) {
        course(helper, 0, Tier.T1);
        helper.assertTrue(string(helper, 0).ok(), "the line would not string");

        var rider = helper.makeMockPlayer(GameType.SURVIVAL);
        var trolley = hook(helper, rider, 0);

        // The wall sits at relative x 24, between the two anchors on line A's z, ahead of a
        // trolley travelling toward higher x.
        final BlockPos wall = new BlockPos(24, 4, UPPER.getZ());
        int[] held = {0};
        boolean[] placed = {false};
        boolean[] cleared = {false};
        double[] stoppedAt = {0};

        helper.onEachTick(() -> {
            if (trolley.isRemoved()) {
                return;
            }
            // Once it has built up some speed, put a block on the line ahead of it.
            if (!placed[0] && trolley.along() > 3.0) {
                placed[0] = true;
                helper.setBlock(wall, Blocks.STONE);
            }
            if (placed[0] && !cleared[0]) {
                // No part of the rider may pass into the wall.
                double x = rider.getBoundingBox().maxX;
                // The ride runs toward higher x, so the rider's leading edge is its box's maxX,
                // which must not pass the wall's west face at its block x.
                helper.assertTrue(x <= helper.absolutePos(wall).getX() + 1.0e-6,
                        "the rider passed into the block: its front at x " + x);
                // Only ticks with speed exactly zero more than 5 m along are counted, and the
                // count need not be unbroken.
                if (trolley.speed() == 0 && trolley.along() > 5.0) {
                    held[0]++;
                    stoppedAt[0] = trolley.along();
                }
                // Let it be held for a moment, and then put the way back. The trolley must finish
                // the same trip and be set down on the floor like any other.
                if (held[0] >= 40) {
                    cleared[0] = true;
                    helper.setBlock(wall, Blocks.AIR);
                }
            }
        });
        helper.succeedWhen(() -> {
            // Held must reach 40, which also shows the wall was cleared, since the clearing step
            // runs at that same count.
            helper.assertTrue(held[0] >= 40, "it was held only " + held[0] + " ticks");
            helper.assertTrue(trolley.isRemoved(), "after the block went, the trolley did not finish: at "
                    + trolley.along() + " m");
            assertSetDown(helper, rider, 0);
        });
    }

    /** Strung the way a player strings it, with rope from the player's inventory. */
    private static void stringing(GameTestHelper helper) {
        course(helper, 0, Tier.T1);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Slot 0 holds 10 rope items and slot 1 one coil; the later assertion expects 42 minus the
        // line's length to be left after stringing.
        player.getInventory().setItem(0, new ItemStack(RopeContent.ROPE_ITEM.get(), 10));
        player.getInventory().setItem(1, new ItemStack(RopeContent.ROPE_COIL.get(), 1));

        var up = helper.absolutePos(UPPER);
        var down = helper.absolutePos(LOWER);
        // finish strings the line using the player's own rope, the way a player would, and not
        // through the string helper the other tests use.
        helper.assertTrue(ZipLines.finish(helper.getLevel(), up, down, player), "the line did not string");

        var survey = ZipLines.survey(helper.getLevel(), up, down, ZipTier.of(Tier.T1));
        // The length is rounded up to whole metres, the unit the rope is counted in; the course's
        // line must come to 35.
        int metres = (int) Math.ceil(survey.length());
        helper.assertTrue(metres == 35, "the line is " + metres + " m");
        // With a 35 m line, 42 - 35 leaves 7 m of rope expected in the inventory.
        helper.assertTrue(ZipLines.ropeHeld(player.getInventory()) == 42 - metres,
                "rope left: " + ZipLines.ropeHeld(player.getInventory()));

        var upper = (ZipAnchorBlockEntity) helper.getBlockEntity(UPPER, ZipAnchorBlockEntity.class);
        // The upper anchor is expected to hold the rope and to record the line's full rounded
        // length.
        helper.assertTrue(upper.upper() && upper.rope() == metres, "the upper anchor holds " + upper.rope() + " m");
        helper.assertTrue(((ZipAnchorBlockEntity) helper.getBlockEntity(LOWER, ZipAnchorBlockEntity.class)).linked(),
                "the lower anchor has no line");

        // A level line will not string at all.
        helper.setBlock(new BlockPos(2, 12, 9), (Block) ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get());
        // Both extra anchors are at relative y 12, so the line between them has no drop at all.
        helper.setBlock(new BlockPos(30, 12, 9), (Block) ZipContent.ANCHORS.block(Tier.T1).orElseThrow().get());
        var flat = ZipLines.survey(helper.getLevel(),
                helper.absolutePos(new BlockPos(2, 12, 9)), helper.absolutePos(new BlockPos(30, 12, 9)),
                ZipTier.of(Tier.T1));
        // The survey must reject it with the problem code too_flat.
        helper.assertTrue("too_flat".equals(flat.problem()), "a level line was " + flat.problem());

        // A line with a block in its path will not string either.
        helper.setBlock(new BlockPos(20, 5, 3), Blocks.STONE);
        // The stone at (20, 5, 3) is between the two anchors on line A's path, so surveying the
        // same pair again must now report blocked.
        var blocked = ZipLines.survey(helper.getLevel(), up, down, ZipTier.of(Tier.T1));
        helper.assertTrue("blocked".equals(blocked.problem()), "a line over a post was " + blocked.problem());
        // Every check here runs during the first tick, so the test passes at once and does not
        // wait out its 100 ticks.
        helper.succeed();
    }

    /**
     * Only static test functions and registration; it is never instantiated.
     */
    private ZipGameTests() {
    }
}
