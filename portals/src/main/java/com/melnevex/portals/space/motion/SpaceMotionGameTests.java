/*
 * Registers and runs two game tests, each on a temporary planet dimension that is deleted when the
 * test ends. The vacuum test checks three things: flying creative and spectator players still
 * steer and climb in vacuum, and non-flying players steer only on the ground, where in midair they
 * keep their speed with no drag. The orbit test launches a stone item at circular speed above the
 * air line and checks its height and its ground track. Registration has two phases:
 * registerFunctions binds the function ids, and registerTests attaches them to test instances that
 * share a peaceful environment.
 */
package com.melnevex.portals.space.motion;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.mojang.authlib.GameProfile;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Game tests for vacuum flight control and item orbits. */
public final class SpaceMotionGameTests {

    private static final String NAMESPACE = "melnevex_portals_space";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Each test name serves as both its function id and its test id, and VACUUM_CONTROL is also
     * the planet's world name.
     */
    private static final String ORBIT = "item_keeps_orbit";

    private static final String VACUUM_CONTROL = "vacuum_flight_control";
    /**
     * ORBIT_TICKS is the number of ticks the orbit is measured over; it also sets the orbit test's
     * timeout and the span of force-loaded chunks.
     */
    private static final int ORBIT_TICKS = 200;
    /**
     * Launch height in blocks above the rounded-up space line, so the item starts clear of the
     * air.
     */
    private static final int ABOVE_AIR = 50;

    private SpaceMotionGameTests() {}

    static void registerFunctions(RegisterEvent event) {
        // Uses the same skip condition as registerTests, so no test instance ever refers to an
        // unregistered function.
        if (PlanetBench.enabled() || Bench.ON) return;
        event.register(Registries.TEST_FUNCTION, helper -> {
            helper.register(id(ORBIT), (Consumer<GameTestHelper>) SpaceMotionGameTests::itemKeepsOrbit);
            helper.register(id(VACUUM_CONTROL),
                    (Consumer<GameTestHelper>) SpaceMotionGameTests::vacuumFlightControl);
        });
    }

    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return;
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("space"), new TestEnvironmentDefinition.SetDifficulty(Difficulty.PEACEFUL)
        );
        // The timeout of ORBIT_TICKS * 30 = 6000 ticks leaves a wide margin beyond the 200
        // measured ticks.
        event.registerTest(id(ORBIT), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(ORBIT)),
                new TestData<>(environment, EMPTY_STRUCTURE, ORBIT_TICKS * 30, 0, true, Rotation.NONE)
        ));
        // The timeout is 60 * 20 = 1200 ticks, one minute at 20 ticks a second.
        event.registerTest(id(VACUUM_CONTROL), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(VACUUM_CONTROL)),
                new TestData<>(environment, EMPTY_STRUCTURE, 60 * 20, 0, true, Rotation.NONE)
        ));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }

    /** Creative/spectator flight in true vacuum must steer; non-flying players cannot steer midair. */
    private static void vacuumFlightControl(GameTestHelper helper) {
        PlanetSettings settings = PlanetSettings.tall(20260929L, 8,
                PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0)
                .withLayout(SurfaceLayout.COMPACT)
                .withProfile(SurfaceProfile.AIRLESS_REGOLITH)
                .withCaves(false).withStructures(false);
        // orElseThrow ends the test at once if the planet cannot be made; in that case no listener
        // is added, because nothing needs deleting.
        ServerLevel planet = (ServerLevel) PlanetWorlds.create(
                helper.getLevel().getServer(), VACUUM_CONTROL, settings).orElseThrow();
        // Removes the planet whether the test passes, fails or is queued for a rerun; the removed
        // flag makes cleanup run once even if several callbacks fire.
        helper.testInfo.addListener(new GameTestListener() {
            private boolean removed;

            @Override public void testStructureLoaded(GameTestInfo info) {}

            @Override public void testPassed(GameTestInfo info, GameTestRunner runner) { cleanup(); }

            @Override public void testFailed(GameTestInfo info, GameTestRunner runner) { cleanup(); }

            @Override
            public void testAddedForRerun(GameTestInfo original, GameTestInfo copy, GameTestRunner runner) {
                cleanup();
            }

            private void cleanup() {
                if (removed) return;
                removed = true;
                remove(helper, planet);
            }
        });
        // The later midair checks only mean something if the level really is a vacuum.
        helper.assertTrue(PlanetFacts.isVacuum(planet),
                "the test level must have authoritative vacuum conditions");
        double floorY = planet.getSeaLevel() + 100;
        // Chunk (2, 2) spans blocks 32 to 47, which covers the pad at 37 to 41, so it is loaded
        // before the blocks are set.
        planet.getChunk(2, 2);
        // Builds a 5 by 5 stone floor just below floorY with 12 air blocks cleared above it, so
        // the player column at 39.5 has ground to stand on at floorY and open space at floorY + 6.
        for (int x = 37; x <= 41; x++) for (int z = 37; z <= 41; z++) {
            planet.setBlock(new BlockPos(x, (int) floorY - 1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = (int) floorY; y < floorY + 12; y++) {
                planet.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (GameType mode : new GameType[] { GameType.CREATIVE, GameType.SPECTATOR }) {
            // The finally block discards the player even when an assertion throws.
            Player player = movementPlayer(planet, mode);
            try {
                reset(player, floorY + 6, false);
                helper.assertTrue(player.getAbilities().flying
                                && !SpaceMotion.coasts(player)
                                && SpaceMotion.air(player) == 1
                                && SpaceMotion.dragAir(player) == 1,
                        mode + " flight must keep ordinary steering and drag in vacuum");
                helper.assertTrue(player.getAttributeValue(Attributes.AIR_DRAG_MODIFIER) == 1
                                && player.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0,
                        mode + " must exercise the real movement attributes");
                // From rest, each of the four horizontal unit inputs must move both the position
                // and the velocity more than 0.01 along that input.
                for (Vec3 input : new Vec3[] {
                        new Vec3(0, 0, 1), new Vec3(0, 0, -1),
                        new Vec3(1, 0, 0), new Vec3(-1, 0, 0) }) {
                    reset(player, floorY + 6, false);
                    Vec3 before = player.position();
                    player.travel(input);
                    helper.assertTrue(player.position().subtract(before).dot(input) > 0.01
                                    && player.getDeltaMovement().dot(input) > 0.01,
                            mode + " travel from rest swallowed steering input " + input);
                }
                // The vertical velocity is set to three times the flying speed, up and then down;
                // after one forward travel, the height must still change by more than 0.1 in that
                // direction and the velocity must keep more than 0.05 of it.
                for (int direction : new int[] { -1, 1 }) {
                    reset(player, floorY + 6, false);
                    double climb = direction * player.getAbilities().getFlyingSpeed() * 3;
                    player.setDeltaMovement(0, climb, 0);
                    double beforeY = player.getY();
                    player.travel(new Vec3(0, 0, 1));
                    helper.assertTrue(direction * (player.getY() - beforeY) > 0.1
                                    && direction * player.getDeltaMovement().y > 0.05,
                            mode + " travel swallowed the vertical flight impulse " + direction);
                }
            } finally {
                player.discard();
            }
        }
        for (GameType mode : new GameType[] { GameType.CREATIVE, GameType.SURVIVAL }) {
            Player player = movementPlayer(planet, mode);
            try {
                // Flying is switched off here because movementPlayer turns it on for creative.
                player.getAbilities().flying = false;
                // On the pad at floorY, forward input must move z past its start of 39.5.
                reset(player, floorY, true);
                player.travel(new Vec3(0, 0, 1));
                helper.assertTrue(player.getZ() > 39.51 && player.getDeltaMovement().z > 0,
                        mode + " grounded travel must steer without air");

                reset(player, floorY + 6, false);
                helper.assertTrue(SpaceMotion.air(player) == 0 && SpaceMotion.dragAir(player) == 0,
                        mode + " nonflying air control and drag must remain absent in vacuum");
                player.travel(new Vec3(0, 0, 1));
                // Exact equality is used because with no air control, forward input in midair must
                // leave z at 39.5 and the velocity at zero.
                helper.assertTrue(player.getZ() == 39.5 && player.getDeltaMovement().z == 0,
                        mode + " nonflying midair travel fabricated aerodynamic steering");

                reset(player, floorY + 6, false);
                // Worked case: with z velocity 0.2 and no input, one travel must move z from 39.5
                // to 39.7 and keep the velocity at 0.2, so no horizontal drag is applied.
                player.setDeltaMovement(0, 0, 0.2);
                player.travel(Vec3.ZERO);
                helper.assertTrue(Math.abs(player.getZ() - 39.7) < 1.0e-9
                                && Math.abs(player.getDeltaMovement().z - 0.2) < 1.0e-9,
                        mode + " nonflying vacuum travel must retain horizontal inertia without drag");
            } finally {
                player.discard();
            }
        }
        helper.succeed();
    }

    /**
     * The anonymous Player subclass reports the requested game mode and answers false to client
     * authority; the abilities are then set from that mode.
     */
    private static Player movementPlayer(ServerLevel planet, GameType mode) {
        Player player = new Player(planet, new GameProfile(UUID.randomUUID(), "vacuum-movement")) {
            @Override public GameType gameMode() { return mode; }

            @Override public boolean isClientAuthoritative() { return false; }
        };
        mode.updatePlayerAbilities(player.getAbilities());
        player.getAbilities().flying = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        // Spectators get noPhysics, so they move without block collision.
        player.noPhysics = mode == GameType.SPECTATOR;
        return player;
    }

    /**
     * Puts the player at the column centre (39.5, 39.5) with zero yaw and pitch, sets the ground
     * flag and zeroes the velocity, so each check starts from rest.
     */
    private static void reset(Player player, double y, boolean grounded) {
        player.absSnapTo(39.5, y, 39.5, 0, 0);
        player.setOnGround(grounded);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** An item launched at circular speed above the air keeps its height and the expected ground track. */
    private static void itemKeepsOrbit(GameTestHelper helper) {
        PlanetSettings settings = PlanetSettings.square(20260927L, 128, PlanetSettings.Terrain.FLAT,
                PlanetSettings.Climate.TEMPERATE, 0);

        Optional<ServerLevel> made = PlanetWorlds.create(helper.getLevel().getServer(), "space_orbit", settings);
        if (made.isEmpty()) {
            helper.fail("the planet was not made");
            return;
        }
        ServerLevel planet = made.get();
        // Delete the test planet when the test ends.
        helper.runBeforeTestEnd(() -> remove(helper, planet));

        // A null frame means the planet does not loop; the planet is removed before failing.
        PlanetFrame frame = SpaceMotion.frame(planet);
        if (frame == null) {
            remove(helper, planet);
            helper.fail("the planet has no frame: it does not loop");
            return;
        }
        SpaceBands bands = new SpaceBands(frame);
        // Rounds the space line up and adds ABOVE_AIR, so the launch height is a whole number.
        double y0 = Math.ceil(bands.spaceLine()) + ABOVE_AIR;
        // x0 = 512.5 and z0 = 1024.5, the centres of their blocks.
        double x0 = (double) ((512 + 512) / 2) + 0.5;
        double z0 = (double) ((1024 + 1024) / 2) + 0.5;
        ItemEntity item = new ItemEntity(planet, x0, y0, z0, new ItemStack(Items.STONE));
        item.setUnlimitedLifetime();

        // The item's gravity is already weakened at y0, so dividing by the frame's scale recovers
        // the surface value; the assertion below expects this to be 0.04.
        double surface = item.getGravity() / frame.gravityScale(y0);
        double speed = frame.circularSpeed(y0, surface);
        // Projects the flight speed onto the surface: at a centre distance of twice the radius,
        // the ground point moves at half the flight speed.
        double groundPerTick = speed * frame.radius() / frame.centreDistance(y0);
        // These checks run before anything is force-loaded; if one throws, the planet is removed
        // and the exception is rethrown.
        try {
            helper.assertTrue(frame.gravityScale(y0) < 1, "gravity is not weaker above the world top");
            helper.assertTrue(Math.abs(surface - 0.04) < 1.0e-9,
                    "the item's gravity is not vanilla's 0.04 weakened by the frame: "
                            + surface);
            helper.assertTrue(groundPerTick < speed,
                    "the ground point does not move slower than the item flies");
        } catch (RuntimeException e) {
            remove(helper, planet);
            throw e;
        }

        // The item is only ticked while its chunk is loaded, so force-load the chunks
        // along its path, with a margin.
        int row = ((int) Math.floor(z0)) >> 4;
        // With z0 = 1024.5 the row is chunk 64, and the run starts at chunk 512 >> 4 - 1 = 31; it
        // ends one chunk past 1.5 times the expected track over ORBIT_TICKS, so the item stays in
        // loaded chunks.
        int first = (((int) Math.floor(x0)) >> 4) - 1;
        int last = (((int) Math.floor(x0 + groundPerTick * ORBIT_TICKS * 1.5)) >> 4) + 1;
        for (int cx = first; cx <= last; cx++) {
            planet.getChunk(cx, row);
            // getChunk loads each chunk first, and forcing keeps it loaded for the whole test.
            planet.setChunkForced(cx, row, true);
        }

        // The launch velocity is along +x only, which matches the x-only ground-track check below.
        item.setDeltaMovement(speed, 0, 0);
        planet.addFreshEntity(item);

        // A one-element array lets the tick lambda update the largest height error, measured only
        // over ticks 1 to ORBIT_TICKS.
        double[] worst = { 0 };
        helper.onEachTick(() -> {
            if (item.tickCount <= 0 || item.tickCount > ORBIT_TICKS) return;
            worst[0] = Math.max(worst[0], Math.abs(item.getY() - y0));
        });
        // succeedWhen re-evaluates these assertions on later ticks until they all pass or the test
        // times out.
        helper.succeedWhen(() -> {
            helper.assertTrue(item.isAlive(), "the item is gone");
            helper.assertTrue(item.tickCount >= ORBIT_TICKS,
                    "the item has ticked " + item.tickCount + " times");
            double height = frame.height(y0);
            // The allowed height error is 1 percent of the frame's height at y0.
            helper.assertTrue(worst[0] < height * 0.01, String.format(Locale.ROOT,
                    "the orbit did not keep its height: off by up to %.3f blocks at "
                            + "%.0f above the sea",
                    worst[0], height));
            // The x offset is compared with groundPerTick times the current tickCount, within 2
            // percent; tickCount can exceed ORBIT_TICKS by the time this runs.
            double travelled = item.getX() - x0;
            double expected = groundPerTick * item.tickCount;
            helper.assertTrue(Math.abs(travelled - expected) < expected * 0.02, String.format(Locale.ROOT,
                    "the ground point moved %.2f blocks in %d ticks, not %.2f "
                            + "(flying at %.3f blocks a tick)",
                    travelled, item.tickCount, expected, speed));
            // runBeforeTestEnd also calls remove, so the second call returns early once the
            // dimension is gone.
            remove(helper, planet);
        });
    }

    private static void remove(GameTestHelper helper, ServerLevel planet) {
        // The early return when the server no longer has this dimension makes repeated calls
        // harmless.
        if (helper.getLevel().getServer().getLevel(planet.dimension()) == null) return;
        var problem = PortalCommandHooks.manager(
        ).delete(helper.getLevel().getServer(), planet.dimension().identifier(), true);
        // delete returns a problem description if removal fails, and the test is then failed with
        // it.
        if (problem.isPresent()) helper.fail("the planet was not removed: " + problem.get());
    }
}
