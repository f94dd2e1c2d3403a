/*
 * Runs an opt-in game test that makes a temporary flat planet dimension, installs a SolarLight
 * provider feeding scripted flux to that level only, and checks sky light, monster burning, sky
 * darkening, real daylight detectors and weather against expected numbers. check builds the
 * fixture and chains steps through a shared one-element scene array that later steps swap. A
 * listener registered before any change restores the earlier provider, the frozen world clock and
 * removes the dimension, whether the test passes, fails or is queued for rerun. The helper methods
 * below read environment attributes, stored skylight and detector power, or reshape blocks around
 * the detector.
 */
package com.melnevex.portals.gametest;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.SolarLight;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.space.system.CelestialEngine;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;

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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockState;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Opt-in live test of positional solar exposure, daylight detectors and weather.
 * Runs only in a fresh disposable world under build/.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PhysicalDaylightGameTests {
    /**
     * One id names both the registered test function and the game test, so the ResourceKey built
     * in tests resolves to the function registered in functions.
     */
    private static final Identifier TEST = Identifier.fromNamespaceAndPath(
            "melnevex_portals_daylight", "live_exposure");
    /** Full-exposure flux reference. */
    private static final double REFERENCE = 1361.0;
    /**
     * Straight down; every sample returned by Exposure reports this direction.
     */
    private static final Vec3d PRIMARY_DOWN = new Vec3d(0.0, -1.0, 0.0);

    private PhysicalDaylightGameTests() {}

    /**
     * Registers the test function, but only when the system property is true and neither benchmark
     * mode is on; the same guard in tests keeps the two registrations in step.
     */
    @SubscribeEvent
    static void functions(RegisterEvent event) {
        if (!Boolean.getBoolean("melnevex.test.physicalDaylight")
                || PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION, registry -> registry.register(TEST,
                PhysicalDaylightGameTests::check));
    }

    @SubscribeEvent
    static void tests(RegisterGameTestsEvent event) {
        if (!Boolean.getBoolean("melnevex.test.physicalDaylight")
                || PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // The AllOf environment is built with no arguments, so it lists no extra environment
        // definitions.
        var environment = event.registerEnvironment(
                Identifier.fromNamespaceAndPath("melnevex_portals_daylight", "server"),
                new TestEnvironmentDefinition.AllOf());
        // The test uses the default empty structure and has a 3600-tick limit; the fixture is
        // built in its own dimension, not in the test structure.
        event.registerTest(TEST, new FunctionGameTestInstance(ResourceKey.create(
                Registries.TEST_FUNCTION, TEST),
                new TestData(environment, Identifier.withDefaultNamespace("empty"),
                        3600, 0, true, Rotation.NONE)));
    }

    /** Injected flux: columns with x >= 40 or z >= 42 get right; the rest are
     *  split at heightSplit into lowerLeft and upperLeft. */
    private record Exposure(long sequence, double heightSplit,
            double lowerLeft, double upperLeft, double right) implements SolarLight.Scene {
        /**
         * Columns are chosen by x and z first, so height matters only on the left side: at (34, y,
         * 38) a point below heightSplit gets lowerLeft, and at (44, y, 38) any height gets right.
         */
        @Override
        public SolarLight.Sample read(double x, double y, double z) {
            double flux = x >= 40.0 || z >= 42.0 ? right : y >= heightSplit ? upperLeft : lowerLeft;
            return new SolarLight.Sample(true, 100.0, sequence, PRIMARY_DOWN, flux, flux, 0.125);
        }
    }

    /**
     * Sets up in one tick, then each later step waits on or acts on the shared scene; a failed
     * assertion inside thenWaitUntil is retried on the next tick until the time limit.
     */
    private static void check(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The world path counts as disposable if any one of its elements is named build, ignoring
        // case.
        boolean disposable = false;
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        for (Path part : root) {
            if (part.toString().equalsIgnoreCase("build")) disposable = true;
        }
        // Refuse to run outside a fresh disposable world under build/.
        helper.assertTrue(disposable && !CelestialEngine.active(server),
                "select live_exposure alone in a verified-new disposable universe under build/");

        // Kept so cleanup can reinstall it and so the new provider can pass other levels through
        // to it.
        SolarLight.Provider previous =
                SolarLight.installed().orElse(null);
        // Flat terrain with no structures or caves keeps the fixture columns empty apart from the
        // blocks placed below.
        PlanetSettings settings = PlanetSettings
                .tall(20_260_930L, 8, PlanetSettings.Terrain.FLAT,
                        PlanetSettings.Climate.TEMPERATE, 0)
                .withLayout(SurfaceLayout.COMPACT)
                .withStructures(false)
                .withCaves(false)
                .withTraversableCentre(false);
        ServerLevel level = (ServerLevel) PlanetWorlds.create(server, "physical_daylight",
                settings).orElseThrow();
        // The clock is saved before it is changed so the listener can restore both its state and
        // its paused flag.
        Holder<WorldClock> clock = level.dimensionType().defaultClock().orElseThrow();
        ClockState savedClock = server.clockManager().getInstance(clock).packState();
        // A one-element array lets the provider lambda and the step lambdas share a scene they can
        // replace; null there means no scene for this level.
        SolarLight.Scene[] scene = new SolarLight.Scene[] {null};
        // All four positions sit in chunk (2, 2), since 32 to 47 shift down by 4 to 2; high is 5
        // blocks above bright, past the split at y + 4.
        int y = level.getMaxY() - 8;
        BlockPos bright = new BlockPos(34, y, 38);
        BlockPos dark = new BlockPos(44, y, 38);
        BlockPos high = bright.above(5);
        BlockPos south = new BlockPos(34, y, 44);

        // Registered before any world change, so a failure in a later assertion still restores the
        // state.
        helper.testInfo.addListener(new GameTestListener() {
            private boolean cleaned;
            @Override public void testStructureLoaded(GameTestInfo test) {}
            @Override public void testPassed(GameTestInfo test, GameTestRunner runner) {
                cleanup();
            }
            @Override public void testFailed(GameTestInfo test, GameTestRunner runner) {
                cleanup();
            }
            @Override public void testAddedForRerun(GameTestInfo previousTest,
                    GameTestInfo nextTest, GameTestRunner runner) {
                cleanup();
            }
            // The cleaned flag keeps the restore to a single run if more than one listener
            // callback fires.
            private void cleanup() {
                if (cleaned) return;
                cleaned = true;
                SolarLight.install(previous);
                // Restore the clock state saved before the test.
                server.clockManager().getInstance(clock).loadFrom(savedClock);
                server.clockManager().setPaused(clock, savedClock.paused());
                // The dimension is removed only while the server still has it, and the forced
                // chunk is released first.
                if (server.getLevel(level.dimension()) != null) {
                    level.setChunkForced(2, 2, false);
                    Optional<String> problem = PortalCommandHooks.manager()
                            .delete(server, level.dimension().identifier(), true);
                    if (problem.isPresent()) {
                        helper.fail("temporary daylight planet was not removed: "
                                + problem.get());
                    }
                }
            }
        });

        // Only the fixture level sees the scripted scene; other levels get the earlier provider's
        // capture, or null when there was none.
        SolarLight.install(target -> target == level ? scene[0]
                : previous == null ? null : previous.capture(target));
        // Time is pinned at 18000 and paused so every exposure change below happens at one fixed
        // calendar point.
        server.clockManager().setTotalTicks(clock, 18_000L);
        server.clockManager().setPaused(clock, true);
        level.setRainLevel(0.0F);
        level.setThunderLevel(0.0F);
        level.updateSkyBrightness();
        // Checks that the planet got the Compact height range and that local time is off for this
        // level.
        helper.assertTrue(level.getMinY() == -512 && level.getMaxY() == 511
                && !LocalTime.isLocal(level),
                "fixture must exercise Compact and localTime=false");
        level.getChunk(2, 2); // load the fixture chunk
        level.setChunkForced(2, 2, true); // and keep it loaded for the test
        // Clears a 16 by 16 shaft over a stone floor at y - 1, covering chunk (2, 2), so every
        // column is open to the sky.
        for (int x = 32; x < 48; x++) for (int z = 32; z < 48; z++) {
            level.setBlockAndUpdate(new BlockPos(x, y - 1, z), Blocks.STONE.defaultBlockState());
            for (int column = y; column <= level.getMaxY(); column++) {
                level.setBlockAndUpdate(new BlockPos(x, column, z), Blocks.AIR.defaultBlockState());
            }
        }
        // Blocks the server thread for 5 ms on each tick while the test runs.
        helper.onEachTick(() -> LockSupport.parkNanos(5_000_000L));

        // heightSplit is y + 4, so bright and dark (at y) fall below it and high (at y + 5) above;
        // bright gets full flux, high a quarter, dark and south zero.
        Exposure physical = new Exposure(20L, high.getY() - 1,
                REFERENCE, REFERENCE * 0.25, 0.0);
        // Detectors are placed only once the chunk ticks entities and both spots store skylight
        // 15, so later power readings start from a lit column.
        helper.startSequence().thenWaitUntil(() -> {
            helper.assertTrue(level.isPositionEntityTicking(bright),
                    "detector chunk is still preparing");
            helper.assertTrue(level.getChunk(2, 2).isLightCorrect()
                            && stored(level, bright) == 15 && stored(level, dark) == 15,
                    "open-sky lighting is still preparing");
        }).thenExecute(() -> {
            attributes(helper, level, scene, physical, bright, dark, high, south);
            level.setBlockAndUpdate(bright, Blocks.DAYLIGHT_DETECTOR.defaultBlockState());
            level.setBlockAndUpdate(dark, Blocks.DAYLIGHT_DETECTOR.defaultBlockState());
        }).thenWaitUntil(() -> helper.assertTrue(power(level, bright) == 15
                && power(level, dark) == 0,
                "real detector ticker has not produced bright=15/dark=0 at calendar midnight"
        )).thenExecute(() -> {
            // All three regions drop to zero flux with a new sequence number; the calendar check
            // shows this changes exposure without moving the clock.
            scene[0] = new Exposure(21L, high.getY() - 1, 0.0, 0.0, 0.0);
            helper.assertTrue(LocalTime.clockTicks(level) == 18_000L,
                    "physical exposure changed the calendar");
        }).thenWaitUntil(() -> helper.assertTrue(power(level, bright) == 0,
                "real detector ticker has not reacted to a total eclipse"
        )).thenExecute(() -> scene[0] = physical
        ).thenWaitUntil(() -> helper.assertTrue(power(level, bright) == 15,
                "detector did not recover after eclipse")
        ).thenExecute(() -> room(level, bright, true)
        ).thenWaitUntil(() -> helper.assertTrue(stored(level, bright) == 0
                        && power(level, bright) == 0,
                "sealed roof did not remove stored skylight and detector power")
        ).thenExecute(() -> invert(level, bright, true)
        ).thenWaitUntil(() -> helper.assertTrue(power(level, bright) == 15,
                "real inverted detector did not invert the roof's zero exposure")
        ).thenExecute(() -> room(level, bright, false)
        ).thenWaitUntil(() -> helper.assertTrue(stored(level, bright) == 15
                        && power(level, bright) == 0,
                "inverted detector did not recover after removing the roof")
        ).thenExecute(() -> {
            // Rain is set with no thunder, and the check runs one tick later, after the weather
            // has been applied.
            invert(level, bright, false);
            level.setRainLevel(1.0F);
            level.setThunderLevel(0.0F);
        }).thenExecuteAfter(1, () -> weather(helper, level, bright, false)
        ).thenWaitUntil(() -> detectorWeather(helper, level, bright)
        ).thenExecute(() -> {
            // With rain and thunder both at 1, expectedWeather counts no rain share, since rain
            // minus thunder is 0.
            level.setRainLevel(1.0F);
            level.setThunderLevel(1.0F);
        }).thenExecuteAfter(1, () -> weather(helper, level, bright, true)
        ).thenWaitUntil(() -> detectorWeather(helper, level, bright)
        ).thenExecute(() -> LogUtils.getLogger().info("PHYSICALDAYLIGHT PASS: Compact positional exposure, "
                + "frozen-clock checkpoints, legacy, detector ticker/roof/inversion/weather")
        ).thenSucceed();
    }

    /**
     * Snapshot of sky level, sky light factor, burning and darkness; record equality compares all
     * four.
     */
    private record Legacy(float sky, float factor, boolean burns, int darkness) {}

    private static Legacy legacy(ServerLevel level, BlockPos pos) {
        return new Legacy(sky(level, pos),
                level.environmentAttributes().getValue(
                        EnvironmentAttributes.SKY_LIGHT_FACTOR, Vec3.atCenterOf(pos)),
                burns(level, pos), LocalTime.skyDarken(level, pos));
    }

    /**
     * Runs at a single game tick, so every exposure read here comes from the scene swaps alone.
     */
    private static void attributes(GameTestHelper helper, ServerLevel level,
            SolarLight.Scene[] scene, Exposure physical, BlockPos bright, BlockPos dark,
            BlockPos high, BlockPos south) {
        BlockPos[] positions = {bright, dark, high, south};
        Legacy[] baseline = new Legacy[positions.length];
        // Both clocks are recorded so the end of the method can show that neither moved while
        // scenes were swapped.
        long game = level.getGameTime();
        long calendar = LocalTime.clockTicks(level);
        helper.assertTrue(calendar == 18_000L && LocalTime.timeOfDay(level, bright.getX()) == 18_000,
                "fixture is not at calendar midnight");
        for (int i = 0; i < positions.length; i++) {
            baseline[i] = legacy(level, positions[i]);
            helper.assertTrue(baseline[i].sky() == 4.0F && baseline[i].darkness() == 11
                            && !baseline[i].burns(),
                    "legacy midnight was not dark at " + positions[i]);
        }

        // With a pending scene, all four points must read the same dark midnight values as the
        // legacy baseline.
        scene[0] = SolarLight.PENDING;
        for (BlockPos pos : positions) assertExposure(helper, level, pos, 4.0F, 11, false);
        scene[0] = physical;
        // Same chunk and altitude on opposite sides of x = 40: opposite results.
        assertExposure(helper, level, bright, 15.0F, 0, true);
        assertExposure(helper, level, dark, 4.0F, 11, false);
        // Higher altitude receives the upper flux.
        assertExposure(helper, level, high, 6.75F, 8, false);
        // z >= 42 falls in the unlit region.
        assertExposure(helper, level, south, 4.0F, 11, false);
        helper.assertTrue(burns(level, bright) && !burns(level, dark),
                "opposite exposures in one chunk collapsed together");

        // Full flux must give an unattenuated sky-light factor.
        helper.assertTrue(level.environmentAttributes().getValue(
                        EnvironmentAttributes.SKY_LIGHT_FACTOR, Vec3.atCenterOf(bright)) == 1.0F,
                "primary direction or visibleFraction attenuated aggregate flux twice");

        // Replacing the scene changes exposure without advancing either clock.
        scene[0] = new Exposure(22L, high.getY() - 1,
                REFERENCE * 0.5, REFERENCE * 0.5, REFERENCE * 0.5);
        // The expected values fit sky = 4 + 11 * flux / REFERENCE with darkness = (int) (15 -
        // sky): half flux gives 9.5 and 5, a quarter gives 6.75 and 8.
        assertExposure(helper, level, bright, 9.5F, 5, false);
        scene[0] = new Exposure(23L, high.getY() - 1, REFERENCE, REFERENCE, REFERENCE);
        assertExposure(helper, level, bright, 15.0F, 0, true);
        helper.assertTrue(level.getGameTime() == game
                        && LocalTime.clockTicks(level) == calendar,
                "checkpoint invalidation must be demonstrated without advancing either clock");

        // A null scene restores the legacy values.
        scene[0] = null;
        // After setting the scene to null, each point must equal its saved baseline exactly.
        for (int i = 0; i < positions.length; i++) {
            helper.assertTrue(legacy(level, positions[i]).equals(baseline[i]),
                    "null binding did not restore exact legacy attributes/darkness at " + positions[i]);
        }
        // Rebind the physical scene for the detector checks.
        scene[0] = physical;
    }

    /**
     * Reads each value again for the message, so a failure shows what was seen.
     */
    private static void assertExposure(GameTestHelper helper, ServerLevel level,
            BlockPos pos, float expectedSky, int expectedDarkness, boolean expectedBurns) {
        helper.assertTrue(sky(level, pos) == expectedSky
                        && LocalTime.skyDarken(level, pos) == expectedDarkness
                        && burns(level, pos) == expectedBurns,
                "wrong full-XYZ exposure at " + pos + ": sky=" + sky(level, pos)
                        + ", darkness=" + LocalTime.skyDarken(level, pos)
                        + ", burns=" + burns(level, pos));
    }

    private static float sky(ServerLevel level, BlockPos pos) {
        return level.environmentAttributes().getValue(
                EnvironmentAttributes.SKY_LIGHT_LEVEL, Vec3.atCenterOf(pos));
    }

    private static boolean burns(ServerLevel level, BlockPos pos) {
        return level.environmentAttributes().getValue(
                EnvironmentAttributes.MONSTERS_BURN, Vec3.atCenterOf(pos));
    }

    /**
     * Skylight stored by the light engine, apart from any scene.
     */
    private static int stored(ServerLevel level, BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos);
    }

    /**
     * Returns -1 when the block is not a daylight detector, which no power assertion accepts.
     */
    private static int power(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.DAYLIGHT_DETECTOR)
                ? state.getValue(DaylightDetectorBlock.POWER) : -1;
    }

    /**
     * Sets power to 7, which matches neither 0 nor 15, so the waits after an inversion pass only
     * once the ticker has written a new value.
     */
    private static void invert(ServerLevel level, BlockPos pos, boolean inverted) {
        level.setBlockAndUpdate(pos, level.getBlockState(pos)
                .setValue(DaylightDetectorBlock.INVERTED, inverted)
                .setValue(DaylightDetectorBlock.POWER, 7));
    }

    /**
     * Places or clears a 5 by 5 shell: a roof two blocks above pos and walls on the outer ring at
     * heights 0 and 1, leaving the 3 by 3 interior around the detector open.
     */
    private static void room(ServerLevel level, BlockPos pos, boolean present) {
        BlockState state = (present ? Blocks.STONE : Blocks.AIR).defaultBlockState();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level.setBlockAndUpdate(pos.offset(dx, 2, dz), state);
                // Only the outer ring gets wall blocks, so the detector and the air beside it are
                // not overwritten.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    for (int dy = 0; dy < 2; dy++) {
                        level.setBlockAndUpdate(pos.offset(dx, dy, dz), state);
                    }
                }
            }
        }
    }

    /**
     * Starts from 15, the level bright has under full flux, and moves toward 4 by rain then
     * thunder.
     */
    private static double expectedWeather(ServerLevel level) {
        double thunder = level.getThunderLevel(1.0F);
        // Only rain above the thunder level counts as plain rain, so thunder does not add rain on
        // top.
        double rain = Math.max(0.0, level.getRainLevel(1.0F) - thunder);
        double afterRain = 15.0 + (4.0 - 15.0) * 0.3125 * rain;
        // Rain 1 and thunder 0 give 15 - 11 * 0.3125 = 11.5625; rain 1 and thunder 1 give 15 - 11
        // * 0.52734375 = 9.19921875.
        return afterRain + (4.0 - afterRain) * 0.52734375 * thunder;
    }

    private static void weather(GameTestHelper helper, ServerLevel level, BlockPos pos,
            boolean thunder) {
        helper.assertTrue(level.canHaveWeather() && level.getRainLevel(1.0F) > 0.9
                        && (!thunder || level.getThunderLevel(1.0F) > 0.9),
                "built-in fixture weather is not active");
        // Read after one tick, once the weather levels set in the previous step apply.
        float finalSky = sky(level, pos);
        helper.assertTrue(Math.abs(finalSky - expectedWeather(level)) < 2.0e-5
                        && finalSky < 15.0F,
                "weather must attenuate physical light after exposure: actual="
                        + finalSky + ", expected=" + expectedWeather(level));
        // Darkness must follow the weathered sky, for example (int) (15 - 11.5625) = 3 in plain
        // rain.
        helper.assertTrue(LocalTime.skyDarken(level, pos)
                        == (int) (15.0F - finalSky),
                "Compact physical darkness did not include final built-in weather attenuation");
    }

    private static void detectorWeather(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        // Scales stored skylight by the weathered sky above 4 over the 11-step range: 15 * 7.5625
        // / 11 rounds to 10 in rain, and 15 * 5.19921875 / 11 rounds to 7 in thunder.
        int expected = Math.round(stored(level, pos) * (sky(level, pos) - 4.0F) / 11.0F);
        helper.assertTrue(power(level, pos) == expected && expected < 15,
                "actual detector ticker ignored final weather: power="
                        + power(level, pos) + ", expected=" + expected);
    }
}
