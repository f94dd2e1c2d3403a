package com.melnevex.core.hazard;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The hazard work, run in the world.
 *
 * <p>Each test builds its scene, submits a hazard against it, waits for the damage queue to drain and then checks what
 * broke and what stood, some of them against the {@link HazardLedger}.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class HazardGameTests {
    /** The room every test is built inside. */
    private static final Identifier ROOM = CoreHazards.id("hazard_room");

    /** A wind travelling east. */
    private static final double EAST = 1.0;

    /** The test functions and the body each runs. */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "hazard_wind_hut", HazardGameTests::windHut,
            "hazard_braced_planks", HazardGameTests::bracedPlanks,
            "hazard_underground_room", HazardGameTests::undergroundRoom,
            "hazard_shake_drops_loose", HazardGameTests::shakeDropsLoose,
            "hazard_rules_off", HazardGameTests::rulesOff,
            // these are told apart only by the environment they run in
            "hazard_gentle", HazardGameTests::sparesStructure,
            "hazard_grace", HazardGameTests::sparesStructure);

    /**
     * Holds only static members and is never constructed.
     */
    private HazardGameTests() {}

    /** Registers the functions themselves. */
    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // Each body is registered under the same id that test() later points its function key at,
        // so the two names have to match.
        TESTS.forEach((name, test) ->
                event.register(Registries.TEST_FUNCTION, CoreHazards.id(name), () -> test));
    }

    /** Registers the tests and the worlds they run in. */
    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        // A world is defined by what it allows, so each needs its own environment.
        Holder<TestEnvironmentDefinition<?>> full = rules(event, "hazards_full", 2, 0);
        // With natural hazards 0, HazardDamage.submit is expected to refuse the hazard outright,
        // which rulesOff checks.
        Holder<TestEnvironmentDefinition<?>> off = rules(event, "hazards_off", 0, 0);
        Holder<TestEnvironmentDefinition<?>> gentle = rules(event, "hazards_gentle", 1, 0);
        // 10000 grace days keeps this world inside its grace period for the whole run, so it
        // should behave like the gentle world.
        Holder<TestEnvironmentDefinition<?>> grace = rules(event, "hazards_grace", 2, 10_000);

        // These four share the full environment; the remaining three each need their own
        // environment.
        for (String name : List.of("hazard_wind_hut", "hazard_braced_planks",
                "hazard_underground_room", "hazard_shake_drops_loose")) {
            event.registerTest(CoreHazards.id(name), test(full, name));
        }
        event.registerTest(CoreHazards.id("hazard_rules_off"), test(off, "hazard_rules_off"));
        event.registerTest(CoreHazards.id("hazard_gentle"), test(gentle, "hazard_gentle"));
        event.registerTest(CoreHazards.id("hazard_grace"), test(grace, "hazard_grace"));
    }

    private static Holder<TestEnvironmentDefinition<?>> rules(
            RegisterGameTestsEvent event, String name, int hazards, int graceDays) {
        // HAZARDS_UNLOADED is set to false in every environment so it is the same in all of them
        // and never explains a difference between tests.
        return event.registerEnvironment(CoreHazards.id(name),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(HazardRules.NATURAL_HAZARDS, hazards)
                        .set(HazardRules.GRACE_DAYS, graceDays)
                        .set(HazardRules.HAZARDS_UNLOADED, false)
                        .build()));
    }

    private static GameTestInstance test(Holder<TestEnvironmentDefinition<?>> environment, String name) {
        // The function key is built from the same name, so each instance runs the body stored
        // under that name in TESTS.
        TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                environment, Level.OVERWORLD, ROOM, 200, 0, true, Rotation.NONE, false, 1, 1, true, 0);
        return new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, CoreHazards.id(name)), data);
    }

    /**
     * Windward glass breaks out, the leeward glass and the furniture do not.
     *
     * <p>The ledger has to hold the two broken panes, and nothing else.
     */
    private static void windHut(GameTestHelper h) {
        // A five by five hut, walls three high, with a floor and a roof.
        for (int x = 7; x <= 11; x++) {
            // The floor at y 0 and the roof at y 4 cover the whole 5 by 5 area; only the edge
            // columns get walls between them.
            for (int z = 7; z <= 11; z++) {
                h.setBlock(x, 0, z, Blocks.OAK_PLANKS);
                h.setBlock(x, 4, z, Blocks.OAK_PLANKS);
                // Only the ring at x or z equal to 7 or 11 is walled, which leaves a 3 by 3 hollow
                // inside from x 8 to 10 and z 8 to 10.
                if (x == 7 || x == 11 || z == 7 || z == 11) {
                    for (int y = 1; y <= 3; y++) {
                        h.setBlock(x, y, z, Blocks.OAK_PLANKS);
                    }
                }
            }
        }

        // The wind blows towards +x, so this pane in the x 7 wall is the first thing it meets.
        h.setBlock(7, 2, 9, Blocks.GLASS); // windward pane in the west wall
        h.setBlock(11, 2, 8, Blocks.GLASS); // leeward pane in the east wall
        h.setBlock(9, 4, 9, Blocks.GLASS); // a pane in the roof
        // This pane stands inside the hut, away from the walls, so nothing should expose it to the
        // wind.
        h.setBlock(10, 1, 10, Blocks.GLASS);
        h.setBlock(8, 1, 8, Blocks.CHEST); // furniture in the lee

        // Each test uses its own event id, so ledger lookups never pick up breaks from another
        // test.
        long event = 9101;
        // Every non-air block in the room is offered to the hazard, so the test also shows that
        // the planks and the chest are turned down.
        int queued = submitAll(h, event, HazardCause.WIND, 30.0, EAST, 0.0);
        h.assertTrue(queued > 0, "nothing was queued");

        h.succeedWhen(() -> {
            // All assertions are retried each tick until they pass, and draining comes first so
            // that no block is checked while work is still queued.
            drained(h);
            h.assertBlockNotPresent(Blocks.GLASS, 7, 2, 9); // windward pane
            h.assertBlockNotPresent(Blocks.GLASS, 9, 4, 9); // roof pane
            h.assertBlockPresent(Blocks.GLASS, 11, 2, 8); // leeward pane
            h.assertBlockPresent(Blocks.GLASS, 10, 1, 10); // inside the hut
            h.assertBlockPresent(Blocks.CHEST, 8, 1, 8); // lee of the west wall
            h.assertBlockPresent(Blocks.OAK_PLANKS, 7, 1, 9); // the windward wall itself holds
            h.assertBlockPresent(Blocks.OAK_PLANKS, 9, 4, 8); // the roof

            // the ledger holds exactly the two broken panes
            List<HazardLedger.Break> broke = HazardLedger.get(h.getLevel()).breaks(event);
            // A size of exactly 2 means the roof pane and the windward pane were recorded, and
            // nothing else that broke.
            h.assertTrue(broke.size() == 2 && broke.stream().allMatch(b -> b.previous().is(Blocks.GLASS)),
                    "the ledger should hold the two panes of glass: " + broke);
        });
    }

    /**
     * A brace saves planks against the wind where bare planks break and drop as an item.
     *
     * <p>Removing a braced block takes the brace with it.
     */
    private static void bracedPlanks(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos braced = new BlockPos(4, 1, 4);
        BlockPos bare = new BlockPos(4, 1, 8);
        BlockPos gone = new BlockPos(4, 1, 12);

        for (BlockPos p : List.of(braced, bare, gone)) {
            h.setBlock(p, Blocks.OAK_PLANKS);
        }
        // Braces are keyed by absolute position, while setBlock and the block assertions take
        // positions relative to the test.
        h.assertTrue(HazardBraces.brace(level, h.absolutePos(braced)), "could not brace the planks");
        h.assertTrue(HazardBraces.brace(level, h.absolutePos(gone)), "could not brace the second planks");
        // Clearing the block has to remove its brace, otherwise a later block placed here would
        // start out braced.
        h.setBlock(gone, Blocks.AIR);
        h.assertFalse(HazardBraces.isBraced(level, h.absolutePos(gone)), "the brace outlived its block");

        long event = 9102;
        for (BlockPos p : List.of(braced, bare)) {
            // At 60 the force is high enough to break the bare planks, so the braced planks
            // surviving shows the brace is what saved them.
            h.assertTrue(HazardDamage.submit(level, event, h.absolutePos(p), HazardCause.WIND, 60.0, EAST, 0.0),
                    "not queued");
        }

        h.succeedWhen(() -> {
            drained(h);
            h.assertBlockPresent(Blocks.OAK_PLANKS, braced); // braced, and standing
            h.assertTrue(HazardBraces.isBraced(level, h.absolutePos(braced)), "the brace came off standing planks");
            h.assertBlockNotPresent(Blocks.OAK_PLANKS, bare); // unbraced: broke
            // The radius of 4 allows for the dropped item moving a little away from its block.
            h.assertItemEntityPresent(Items.OAK_PLANKS, bare, 4.0); // and dropped as an item
        });
    }

    /** Glass in an underground room is spared even where it faces the wind; glass on top of the ground is not. */
    private static void undergroundRoom(GameTestHelper h) {
        // A block of stone with a five by three by five room inside it and a doorway in the west face.
        for (int x = 6; x <= 12; x++) {
            // The stone fills x and z from 6 to 12 and y from 0 to 7, so the room carved from 7 to
            // 11 keeps a one-block shell on every side.
            for (int y = 0; y <= 7; y++) {
                for (int z = 6; z <= 12; z++) {
                    h.setBlock(x, y, z, Blocks.STONE);
                }
            }
        }
        for (int x = 7; x <= 11; x++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = 7; z <= 11; z++) {
                    h.setBlock(x, y, z, Blocks.AIR);
                }
            }
        }
        // The doorway is two blocks high in the west face, at x 6 facing the east-bound wind, so
        // the wind can reach the pane at x 7.
        h.setBlock(6, 1, 9, Blocks.AIR); // the doorway
        h.setBlock(6, 2, 9, Blocks.AIR);

        h.setBlock(7, 1, 9, Blocks.GLASS); // just inside the doorway: the wind blows straight through
        // y 8 sits just above the top of the stone at y 7, so this pane is on the surface.
        h.setBlock(9, 8, 9, Blocks.GLASS); // on top of the stone

        ServerLevel level = h.getLevel();

        // the exposure layer has to say what the assertions rely on, or the rest is not worth reading
        h.assertTrue(HazardExposure.exposedToWind(level, h.absolutePos(new BlockPos(7, 1, 9)), EAST, 0.0),
                "the glass by the door should face the wind");
        // Both checks have to pass before anything is submitted, so a failure here points at
        // exposure rather than at damage.
        h.assertTrue(HazardExposure.underground(level, h.absolutePos(new BlockPos(7, 1, 9))), "the room is not underground");

        long event = 9103;
        for (BlockPos p : List.of(new BlockPos(7, 1, 9), new BlockPos(9, 8, 9))) {
            // The result is not asserted here, because a spared block may be refused at submit
            // instead of later in the queue.
            HazardDamage.submit(level, event, h.absolutePos(p), HazardCause.WIND, 60.0, EAST, 0.0);
        }

        h.succeedWhen(() -> {
            drained(h);
            h.assertBlockPresent(Blocks.GLASS, 7, 1, 9); // underground, so spared though it faces the wind
            h.assertBlockNotPresent(Blocks.GLASS, 9, 8, 9); // on the surface: broken
        });
    }

    /**
     * A shake breaks sand with nothing under it and a hanging lantern, while gravel resting on stone holds.
     *
     * <p>The lantern drops as its item and the ledger records exactly what broke.
     */
    private static void shakeDropsLoose(GameTestHelper h) {
        // This dirt is there so the sand can be placed with support, and is then removed without
        // letting the sand fall.
        h.setBlock(4, 1, 4, Blocks.DIRT); // the dirt that will be removed from under the sand
        h.setBlock(4, 2, 4, Blocks.SAND); // with the dirt gone: nothing under it
        h.setBlock(4, 0, 8, Blocks.STONE); // gravel with a support under it
        h.setBlock(4, 1, 8, Blocks.GRAVEL);
        // A hanging lantern needs this block above it, so it is placed first.
        h.setBlock(8, 4, 4, Blocks.STONE); // a ceiling for the lantern
        h.setBlock(8, 3, 4, Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true));

        ServerLevel level = h.getLevel();
        // remove the dirt without neighbour updates, so the sand stays where it is until the shake
        h.runAfterDelay(5, () -> {
            // Flag 18 is UPDATE_CLIENTS together with UPDATE_KNOWN_SHAPE, so neighbours get no
            // updates and the sand is not set falling.
            level.setBlock(h.absolutePos(new BlockPos(4, 1, 4)), Blocks.AIR.defaultBlockState(), 18);
            // If the sand had already fallen, the shake would have nothing to act on.
            h.assertBlockPresent(Blocks.SAND, 4, 2, 4);

            long event = 9104;
            for (BlockPos p : List.of(new BlockPos(4, 2, 4), new BlockPos(4, 1, 8), new BlockPos(8, 3, 4))) {
                // This uses the QUAKE overload without any wind direction; 7.0 is the intensity
                // passed to the shake roll.
                HazardDamage.submit(level, event, h.absolutePos(p), HazardCause.QUAKE, 7.0);
            }

            h.succeedWhen(() -> {
                drained(h);
                h.assertBlockNotPresent(Blocks.SAND, 4, 2, 4); // nothing under it: shaken loose
                h.assertBlockPresent(Blocks.GRAVEL, 4, 1, 8); // supported
                h.assertBlockNotPresent(Blocks.LANTERN, 8, 3, 4); // the hanging lantern
                // the lantern drops as its item
                h.assertItemEntityPresent(Items.LANTERN, new BlockPos(8, 3, 4), 4.0);
                // Gravel is not counted here, so this count of 2 is the sand and the lantern.
                h.assertTrue(HazardLedger.get(level).breaks(event).size() == 2,
                        "the ledger should hold the sand and the lantern");
            });
        });
    }

    /** A world with the rules off is spared whatever the hazard. */
    private static void rulesOff(GameTestHelper h) {
        h.setBlock(4, 1, 4, Blocks.GLASS);
        boolean queued = HazardDamage.submit(
                h.getLevel(), 9105, h.absolutePos(new BlockPos(4, 1, 4)), HazardCause.WIND, 60.0, EAST, 0.0);
        // When submit refuses, nothing is queued, so there is no queue to wait on and a fixed
        // delay is used instead.
        h.assertFalse(queued, "a hazard was queued with natural_hazards 0");
        // After 10 ticks anything that had been queued would have had time to act.
        h.runAfterDelay(10, () -> {
            h.assertBlockPresent(Blocks.GLASS, 4, 1, 4);
            h.succeed();
        });
    }

    /**
     * A wind spares structure such as glass but still takes a flower.
     *
     * <p>Run as both {@code hazard_gentle} (natural hazards 1) and {@code hazard_grace} (natural hazards 2 with 10000
     * grace days): the world asserts identically in each.
     */
    private static void sparesStructure(GameTestHelper h) {
        h.setBlock(4, 1, 4, Blocks.GLASS); // structure the wind reaches
        h.setBlock(4, 0, 8, Blocks.DIRT); // ground for the flower
        // The dirt at y 0 gives the poppy ground to stand on.
        h.setBlock(4, 1, 8, Blocks.POPPY); // not structure

        ServerLevel level = h.getLevel();
        for (BlockPos p : List.of(new BlockPos(4, 1, 4), new BlockPos(4, 1, 8))) {
            // Both blocks have to be accepted here, so keeping the glass depends on the rules in
            // force and not on submit refusing it.
            h.assertTrue(HazardDamage.submit(level, 9106, h.absolutePos(p), HazardCause.WIND, 30.0, EAST, 0.0),
                    "not queued");
        }

        h.succeedWhen(() -> {
            drained(h);
            h.assertBlockPresent(Blocks.GLASS, 4, 1, 4); // structure spared
            h.assertBlockNotPresent(Blocks.POPPY, 4, 1, 8); // the flower went
        });
    }

    /** Queues the hazard against every non-air block in the room, returning how many were queued. */
    private static int submitAll(GameTestHelper h, long event, HazardCause cause, double force, double dirX,
            double dirZ) {
        // The scan covers relative x and z from 0 to 18 and y from 0 to 15, which takes in every
        // block that windHut builds.
        int n = 0;
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 19; z++) {
                    BlockPos abs = h.absolutePos(new BlockPos(x, y, z));
                    // Air is skipped, so the count only includes blocks that submit actually
                    // accepted.
                    if (!h.getLevel().getBlockState(abs).isAir()
                            && HazardDamage.submit(h.getLevel(), event, abs, cause, force, dirX, dirZ)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    private static void drained(GameTestHelper h) {
        // The queue is checked across the whole level, so this only reads 0 once every queued
        // block there has been handled.
        h.assertTrue(HazardDamage.pending(h.getLevel()) == 0, "hazard damage still queued");
    }
}
