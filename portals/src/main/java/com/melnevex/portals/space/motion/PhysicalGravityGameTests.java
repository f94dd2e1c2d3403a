/*
 * Runs a real-server game test, gated by the system property melnevex.test.savedGravity and
 * skipped when either benchmark mode is on, that creates a fresh planet level and checks that its
 * gravity comes from the saved body geometry. `check` first confirms that the level's bounds, the
 * saved definition, the bound geometry and the frame all agree. `checkQueries` and `checkSunlight`
 * then compare gravity, potential, pressure and starlight against independent calculations. A tick
 * sequence waits for a forced chunk, runs `checkEntities`, builds a water basin and checks that a
 * vanilla boat floats where gravity and buoyancy balance. The `entities` and `edits` lists fill up
 * during the run, and a listener undoes them whether the test passes or fails.
 */
package com.melnevex.portals.space.motion;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Weather;
import com.melnevex.core.perf.Bench;
import com.melnevex.core.space.celestial.BodyDefinition;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.time.PhysicalDaylight;
import com.melnevex.core.time.SolarLight;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.free.PlanetPose;
import com.melnevex.portals.space.free.SystemState;
import com.melnevex.portals.space.free.worlds.BodyWorlds;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The real-server universal-gravity proof: a generated body drives vanilla's native item and
 * living acceleration from its saved numerical geometry. */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PhysicalGravityGameTests {
    /**
     * The same key names both the test function and the test instance, so the two registrations
     * below must use this one identifier.
     */
    private static final Identifier TEST = Identifier.fromNamespaceAndPath("melnevex_portals_gravity", "saved_body");

    private PhysicalGravityGameTests() {
    }

    @SubscribeEvent
    static void functions(RegisterEvent event) {
        // Both handlers apply the same gate and must stay in step, so the test is never registered
        // without its function.
        if (!Boolean.getBoolean("melnevex.test.savedGravity")
                || PlanetBench.enabled() || Bench.ON) {
            return;
        }
        event.register(Registries.TEST_FUNCTION,
                registry -> registry.register(TEST, PhysicalGravityGameTests::check));
    }

    @SubscribeEvent
    static void tests(RegisterGameTestsEvent event) {
        if (!Boolean.getBoolean("melnevex.test.savedGravity")
                || PlanetBench.enabled() || Bench.ON) {
            return;
        }
        // An `AllOf` with no members adds no setup requirement to the test environment.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                Identifier.fromNamespaceAndPath("melnevex_portals_gravity", "server"),
                new TestEnvironmentDefinition.AllOf());
        // The test uses the empty structure, a 2400-tick timeout, no setup ticks, counts as
        // required and has no rotation.
        event.registerTest(TEST, new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, TEST),
                new TestData(environment, Identifier.withDefaultNamespace("empty"),
                        2400, 0, true, Rotation.NONE)));
    }

    private static void check(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // Precondition: the celestial engine must still be inactive and the home anchor still
        // preset, so this run is the one that creates the first real planet.
        helper.assertTrue(!CelestialEngine.active(server)
                        && SystemWorld.home(server).anchor().preset(),
                "run saved_body alone in a fresh vanilla test universe, "
                        + "before another planet anchors home");
        Identifier worldId = Identifier.fromNamespaceAndPath("melnevex_portals_gravity",
                "test_planet");
        // The traversable centre is required, because the frame assertion and the
        // zero-gravity-at-centre check in `checkEntities` both depend on it.
        PlanetSettings settings = PlanetSettings.tall(20260929L, 128,
                        PlanetSettings.Terrain.FLAT, PlanetSettings.Climate.TEMPERATE, 0)
                .withLayout(SurfaceLayout.COMPACT)
                .withStructures(false).withTraversableCentre(true);
        ServerLevel level = (ServerLevel) PlanetWorlds.createWithId(server, worldId, settings)
                .orElseThrow();
        // Both lists are shared with the listener's cleanup, so every entity spawned and every
        // block changed must be recorded here.
        List<Entity> entities = new ArrayList<>();
        List<BlockEdit> edits = new ArrayList<>();
        // Chunk (2,2) spans blocks 32 to 47 on x and z, which covers the item and pig at 33.5, the
        // basin from 34 to 44 and the boat at 39.5.
        ChunkPos edgeChunk = new ChunkPos(2, 2);
        // Each server tick parks the thread for 20 ms, so every test tick takes at least that much
        // wall time.
        helper.onEachTick(() -> LockSupport.parkNanos(20_000_000L));
        helper.testInfo.addListener(new GameTestListener() {
            public void testStructureLoaded(GameTestInfo info) {
            }

            public void testAddedForRerun(GameTestInfo original, GameTestInfo copy,
                                          GameTestRunner runner) {
            }

            public void testPassed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            public void testFailed(GameTestInfo info, GameTestRunner runner) {
                cleanup();
            }

            private void cleanup() {
                for (Entity entity : entities) {
                    entity.discard();
                }
                // Restoring in reverse order means that, if a position was ever recorded twice,
                // its earliest captured state is the one written last.
                for (int i = edits.size() - 1; i >= 0; i--) {
                    BlockEdit edit = edits.get(i);
                    // `UPDATE_CLIENTS` sends the change to clients without triggering neighbour
                    // updates.
                    level.setBlock(edit.position(), edit.state(), Block.UPDATE_CLIENTS);
                }
                // Releases the force-load set before the tick sequence, so the chunk is not pinned
                // after the test.
                level.setChunkForced(edgeChunk.x(), edgeChunk.z(), false);
            }
        });
        helper.assertTrue(level.getMinY() == SurfaceLayout.COMPACT.minY()
                        && level.getMaxY() == SurfaceLayout.COMPACT.maxY(),
                "the runtime level did not retain Compact bounds");
        // Real creation must start the authored universe and save this body as its home.
        helper.assertTrue(CelestialEngine.active(server)
                        && SystemWorld.home(server).anchor().source()
                        .equals(worldId.toString()),
                "creating the first real planet did not activate and save the numerical home");
        // An unbound level yields a null id, so the definition stays null and the assertion below
        // fails instead of throwing.
        String bodyId = BodyWorlds.get().bodyOf(level);
        BodyDefinition definition = bodyId == null
                ? null : CelestialEngine.definition(server, 0, bodyId);
        BodyGeometry geometry = BodyWorlds.geometryOf(level);
        // Exact double equality is deliberate: the bound geometry must carry the saved mass and
        // radius unchanged.
        helper.assertTrue(definition != null && geometry != null
                        && geometry.massKg() == definition.massKg()
                        && geometry.radiusMetres() == definition.radiusMetres(),
                "bound geometry is missing or differs from the saved numerical definition");
        PlanetFrame frame = SpaceMotion.frame(level);
        BodySurface surface = PlanetFacts.surfaceOf(level);
        helper.assertTrue(frame != null && frame.traversableCentre()
                        && frame.surface() != null && frame.surface().equals(surface)
                        && frame.physical().equals(geometry),
                "frame and shared physical surface disagree with the saved body");
        level.setRainLevel(0.0F); // assert the physical pressure component itself
        level.setThunderLevel(0.0F);
        checkQueries(helper, level, frame, surface);
        // The lambdas below cannot reassign a local variable, so a one-element array carries the
        // boat from the spawn step to the later steps.
        Boat[] boatHolder = new Boat[1];
        // `basin` places its top water layer at `sourceTop - 1` and air from `sourceTop` upward,
        // 24 blocks above sea level.
        int sourceTop = level.getSeaLevel() + 24;
        // The chunk is forced before the sequence starts, and the first step waits until the
        // boat's column is entity-ticking.
        level.setChunkForced(edgeChunk.x(), edgeChunk.z(), true);
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        level.getChunkSource().getChunkNow(edgeChunk.x(), edgeChunk.z()) != null
                                && level.isPositionEntityTicking(
                                        new BlockPos(39, sourceTop, 39)),
                        "the temporary entity chunk is still preparing"))
                .thenExecute(() -> {
                    checkEntities(helper, level, frame, entities);
                    // A source-block lake, not a magical horizontal field, lets vanilla propose
                    // standard fluid buoyancy from zero anomalous horizontal speed.
                    basin(level, sourceTop, edits);
                    // Spawning at `sourceTop - 0.2` places the boat inside the top water block,
                    // just below the air line.
                    Boat boat = EntityTypes.OAK_BOAT.create(level, EntitySpawnReason.COMMAND);
                    helper.assertTrue(boat != null, "the vanilla boat could not be created");
                    boat.absSnapTo(39.5D, sourceTop - 0.2D, 39.5D, 0.0F, 0.0F);
                    boat.setDeltaMovement(Vec3.ZERO);
                    entities.add(boat);
                    helper.assertTrue(level.addFreshEntity(boat),
                            "the real boat was not admitted to the level");
                    boatHolder[0] = boat;
                    // Unless the body's pull exceeds the boat's native 0.04, an unscaled buoyancy
                    // term could not be told apart from correct behaviour.
                    helper.assertTrue(boat.getGravity() > 0.04D,
                            "the saved test body's pull must exceed the boat's native .04 to "
                                    + "expose unscaled buoyancy");
                })
                .thenWaitUntil(() -> {
                    Boat boat = boatHolder[0];
                    // Sixty server ticks give the boat time to settle before its height and speed
                    // are compared.
                    helper.assertTrue(boat != null && boat.tickCount >= 60,
                            "the real server has not ticked the boat for sixty ticks");
                })
                .thenExecute(() -> {
                    Boat boat = boatHolder[0];
                    BlockPos topWater = new BlockPos(39, sourceTop - 1, 39);
                    // The water surface is the top block's y plus the fluid's height within that
                    // block.
                    float waterHeight = topWater.getY()
                            + level.getFluidState(topWater).getHeight(level, topWater);
                    // The boat passes if it rests 0.65 of its bounding-box height below the
                    // surface, within 0.08 blocks, with a vertical speed under 0.03.
                    double expectedY = waterHeight - 0.65D * boat.getBbHeight();
                    helper.assertTrue(boat.isAlive()
                                    && level.getEntity(boat.getUUID()) == boat,
                            "the source-water boat was lost or replaced while floating");
                    helper.assertTrue(Math.abs(boat.getY() - expectedY) < 0.08D
                                    && Math.abs(boat.getDeltaMovement().y) < 0.03D,
                            "physical downward gravity and vanilla buoyancy did not balance at "
                                    + "the source-water surface: y=" + boat.getY()
                                    + ", vy=" + boat.getDeltaMovement().y
                                    + ", expected y=" + expectedY);
                })
                .thenSucceed();
    }

    /** Checks gravity and potential at sample heights, and pressure in an unloaded column, against
     * an independent calculation from the saved geometry. */
    private static void checkQueries(GameTestHelper helper, ServerLevel level, PlanetFrame frame,
                                     BodySurface surface) {
        // Recomputes the physics independently from the saved geometry, so any disagreement with
        // the surface and shared queries fails the test.
        BodyGeometry geometry = surface.geometry();
        double earthRadius = geometry.radiusMetres();
        // `gm` is a fixed factor times the saved mass, and every expected gravity and potential
        // below is built from it.
        double gm = 1.0626e-06 * geometry.massKg();
        // This is the planet's radius in blocks, from the frame centre up to sea level.
        double surfaceRadius = (double) level.getSeaLevel() - frame.centreY();
        // The samples are the centre, half depth, one block down, the surface, 100 up, the world
        // top and the space line, all as heights above sea level.
        double[] samples = {-surfaceRadius, -surfaceRadius / 2.0, -1.0, 0.0, 100.0,
                frame.worldTop() - frame.seaLevel(),
                new SpaceBands(frame).spaceLine() - frame.seaLevel()};
        for (double altitude : samples) {
            // Heights at or above sea level add metres to the radius. Depths are mapped
            // nonlinearly instead: at `-surfaceRadius` the factor `1 - a²/s²` is 0, giving
            // distance 0, and at `-surfaceRadius/2` the distance is `R / (1 + s/(2R)) * 0.75`.
            double distance = altitude >= 0.0
                    ? earthRadius + altitude
                    : earthRadius / (1.0 - altitude / earthRadius)
                            * (1.0 - altitude * altitude / (surfaceRadius * surfaceRadius));
            // Inside the radius gravity grows linearly with distance, the profile of a
            // uniform-density sphere. Outside it falls as inverse square, and the two meet at `R`
            // with value `gm/R²`.
            double expectedGravity = distance == 0.0 ? 0.0
                    : distance < earthRadius
                            ? gm / earthRadius / earthRadius * (distance / earthRadius)
                            : gm / distance / distance;
            // Potential is measured from the surface. Inside it is `0.5*gm/R*(d²/R² - 1)`,
            // reaching `-gm/(2R)` at the centre; outside it is `gm/R*(d-R)/d`, which tends to
            // `gm/R`. Both expressions are zero at `d = R`.
            double expectedPotential = distance <= earthRadius
                    ? gm / earthRadius * 0.5 * (distance / earthRadius - 1.0)
                            * (distance / earthRadius + 1.0)
                    : gm / earthRadius * ((distance - earthRadius) / distance);
            // Each height is checked on the surface object and again through the shared
            // `PlanetFacts` path, so the two cannot drift apart.
            near(helper, surface.gravityAtHeight(altitude), expectedGravity,
                    "surface gravity at height " + altitude);
            near(helper, PlanetFacts.gravityMS2(level, frame.seaLevel() + altitude),
                    expectedGravity, "shared gravity at height " + altitude);
            near(helper, surface.potentialDifference(0.0, altitude), expectedPotential,
                    "surface potential at height " + altitude);
            near(helper, PlanetFacts.potentialDifference(level, frame.seaLevel(),
                    frame.seaLevel() + altitude), expectedPotential,
                    "shared signed potential at height " + altitude);
            // Swapping start and end must exactly negate the potential difference.
            near(helper, PlanetFacts.potentialDifference(level,
                    frame.seaLevel() + altitude, frame.seaLevel()), -expectedPotential,
                    "reverse journey potential at height " + altitude);
        }
        // A remote open 100 m pressure column straddles currently-unloaded chunks. The query must
        // integrate saved barometric potential, not read this temporary view's localized pressure.
        BlockPos remoteAir = new BlockPos(frame.blocksX() / 2 + 8,
                frame.seaLevel() + 100, frame.blocksZ() / 2 + 8);
        ChunkPos remoteChunk = ChunkPos.containing(remoteAir);
        // It must start unloaded, and the check after the queries proves that pressure reads did
        // not load it.
        helper.assertTrue(level.getChunkSource().getChunkNow(remoteChunk.x(), remoteChunk.z())
                        == null, "the remote pressure column must start unloaded");
        // Optional local weather would add its own pressure and sky terms, so it must be absent
        // for the exact comparisons below.
        helper.assertTrue(LocalWeather.of(level, remoteAir) == null,
                "run this test without optional local weather");
        EnvironmentProfile env = PlanetFacts.environmentOf(level);
        // Barometric formula: surface pressure over 101 325 Pa is one atmosphere, scaled by
        // `exp(-M*Δφ/(R_gas*T))`. Here `Δφ` is the outside potential at 100 m, `gm/R *
        // 100/(R+100)`, and `R_gas` is the molar gas constant.
        double expectedFactor = env.pressurePa() / 101_325.0 * Math.exp(
                -env.meanMolarMassKg() * (gm / earthRadius * (100.0 / (earthRadius + 100.0)))
                        / 8.314_462_618_153_24 / env.temperatureK());
        Reading remote = Environment.read(level, remoteAir);
        helper.assertTrue(remote.medium() == Reading.Medium.AIR,
                "the remote pressure query did not sample open air");
        // The expected value also multiplies in `Weather.pressureFactor`, because the reading
        // combines the static profile with that factor.
        near(helper, remote.pressureAtm(),
                expectedFactor * Weather.pressureFactor(level, remoteAir),
                "unloaded air pressure from saved potential");
        checkSunlight(helper, level, frame, remoteAir);
        // Rounding the space line up gives the first whole block at or above it, which must read
        // as exact vacuum with a still, empty sky.
        BlockPos boundary = new BlockPos(remoteAir.getX(),
                (int) Math.ceil(new SpaceBands(frame).spaceLine()), remoteAir.getZ());
        Reading vacuum = Environment.read(level, boundary);
        helper.assertTrue(vacuum.pressureAtm() == 0.0D
                        && vacuum.airDensityKgM3() == 0.0D
                        && PlanetFacts.pressureAtm(level, boundary.getY() - frame.seaLevel()) == 0.0D
                        && vacuum.sky().windMs() == 0.0D
                        && vacuum.sky().precipitation() == 0.0D
                        && vacuum.sky().cloud() == 0.0D,
                "the numerical space boundary must be exact vacuum without optional weather");
        helper.assertTrue(level.getChunkSource().getChunkNow(remoteChunk.x(), remoteChunk.z())
                        == null,
                "physical pressure queries loaded or generated the remote terrain");
    }

    private static void checkSunlight(GameTestHelper helper, ServerLevel level,
                                      PlanetFrame frame, BlockPos position) {
        MinecraftServer server = level.getServer();
        String bodyId = BodyWorlds.get().bodyOf(level);
        StarSystem catalogue = CelestialEngine.catalogue(server, 0);
        SystemSnapshot snapshot = CelestialEngine.snapshot(server, 0);
        SolarLight.Scene scene = SolarLight.capture(level);
        // The numerical surface must already have a live scene, not `null` and not the `PENDING`
        // placeholder.
        helper.assertTrue(scene != null && scene != SolarLight.PENDING,
                "the numerical surface has no live stellar scene");
        double x = position.getX() + 0.5D;
        double y = position.getY() + 0.5D;
        double z = position.getZ() + 0.5D;
        SolarLight.Sample sample = scene.read(x, y, z);
        // The light sample must carry the same sequence and epoch as the server snapshot, so the
        // expected direction is computed for the same instant.
        helper.assertTrue(sample.ready() && sample.sequence() == snapshot.sequence()
                        && sample.epochSeconds() == snapshot.epochSeconds(),
                "stellar light did not retain the server checkpoint");
        // Both the state and the pose receive `epochSeconds * 20`, so they are evaluated at the
        // same instant as the snapshot.
        SystemState systemState = new SystemState(catalogue)
                .at(snapshot.epochSeconds() * 20.0D, snapshot);
        int bodyIndex = systemState.indexOf(bodyId);
        PlanetPose pose = PlanetPose.of(systemState, bodyIndex, frame, 0,
                snapshot.epochSeconds() * 20.0D);
        // Negating the block's position in the system frame points it toward the system origin.
        // Normalising makes it a unit direction.
        Vec3d directionToStar = pose.toSystem(x, y, z).negate().normalise();
        // The result is the local east, up and south components that the sample's
        // `towardStarLocal` is compared against.
        double[] expectedStar = pose.systemToLocal(x, z, directionToStar);
        near(helper, sample.towardStarLocal().x(), expectedStar[0], "actual stellar east direction");
        near(helper, sample.towardStarLocal().y(), expectedStar[1], "actual stellar elevation direction");
        near(helper, sample.towardStarLocal().z(), expectedStar[2], "actual stellar south direction");
        // Fluxes must be finite and non-negative, and the visible fraction must lie between 0 and
        // 1 inclusive.
        helper.assertTrue(Double.isFinite(sample.normalFluxWm2())
                        && Double.isFinite(sample.horizontalFluxWm2())
                        && sample.normalFluxWm2() >= 0.0D
                        && sample.horizontalFluxWm2() >= 0.0D
                        && sample.visibleFraction() >= 0.0D && sample.visibleFraction() <= 1.0D,
                "the actual system published an invalid incident-light measurement");
        Vec3 eyePoint = new Vec3(x, y, z);
        // Expected sky level and lightmap factor are derived only from readiness and horizontal
        // flux, the same inputs the level's attributes are expected to use.
        double expectedSkyLevel = PhysicalDaylight.skyLevel(sample.ready(),
                sample.horizontalFluxWm2());
        double expectedLightmap = PhysicalDaylight.skyFactor(sample.ready(),
                sample.horizontalFluxWm2());
        nearLight(helper, level.environmentAttributes().getValue(
                        EnvironmentAttributes.SKY_LIGHT_LEVEL, eyePoint),
                expectedSkyLevel, "actual numerical surface sky level");
        nearLight(helper, level.environmentAttributes().getValue(
                        EnvironmentAttributes.SKY_LIGHT_FACTOR, eyePoint),
                expectedLightmap, "actual numerical surface lightmap factor");

        // Advancing the overworld clock by 6000 ticks must leave both the captured scene and the
        // sky level unchanged, which shows the clock does not drive this daylight.
        Holder.Reference<WorldClock> overworldClock = level.registryAccess()
                .get(WorldClocks.OVERWORLD).orElseThrow();
        long totalTicks = level.clockManager().getInstance(overworldClock).totalTicks();
        try {
            level.clockManager().setTotalTicks(overworldClock, totalTicks + 6_000L);
            helper.assertTrue(SolarLight.capture(level) == scene
                            && SolarLight.read(level, x, y, z).equals(sample),
                    "editing the level clock replaced numerical stellar light");
            nearLight(helper, level.environmentAttributes().getValue(
                            EnvironmentAttributes.SKY_LIGHT_LEVEL, eyePoint),
                    expectedSkyLevel, "calendar edit must not change numerical surface daylight");
        } finally {
            // The `finally` block restores the original tick count even when an assertion fails,
            // so later checks see an unchanged clock.
            level.clockManager().setTotalTicks(overworldClock, totalTicks);
        }

        ServerLevel unboundOverworld = helper.getLevel();
        // The vanilla test level has no bound body, so `SolarLight` must return `null` for it.
        helper.assertTrue(SolarLight.read(unboundOverworld, x, y, z) == null,
                "a numerical universe must leave its unbound vanilla level on the legacy sky path");
    }

    private static void checkEntities(GameTestHelper helper, ServerLevel level, PlanetFrame frame,
                                      List<Entity> entities) {
        // The entities are tested 100 blocks above sea level, inside the forced chunk but away
        // from the basin.
        double testY = level.getSeaLevel() + 100.0D;
        ItemEntity item = new ItemEntity(level, 33.5D, testY, 33.5D,
                new ItemStack(Items.DIAMOND));
        item.setUnlimitedLifetime();
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        helper.assertTrue(pig != null, "the living entity could not be created");
        pig.setNoAi(true);
        pig.absSnapTo(33.5D, testY, 34.5D, 0.0F, 0.0F);
        entities.add(item);
        entities.add(pig);
        helper.assertTrue(level.addFreshEntity(item) && level.addFreshEntity(pig),
                "test entities were not admitted to the real level");

        // The shared gravity in m/s² is divided by 400 (20 ticks per second, squared) to give
        // blocks per tick squared; for example, 9.81 becomes about 0.0245.
        double expectedGravity = PlanetFacts.gravityMS2(level, testY) / 400.0D;
        near(helper, item.getGravity(), expectedGravity, "item universal numerical gravity");
        near(helper, pig.getGravity(), expectedGravity, "living universal numerical gravity");
        helper.assertTrue(expectedGravity > 0.0D, "the gravity fixture must have positive pull");

        // Fluid-specific vertical acceleration is added to the gravity-derived fall vector. Using a
        // zero initial vector makes the expected displacement exactly fluidMotionScale * gravity.
        item.setDeltaMovement(Vec3.ZERO);
        item.setFluidMovement(0.99D);
        // Because the starting vector is zero, the new vertical speed divided by gravity must
        // equal 0.0125 to within 1e-8.
        helper.assertTrue(Math.abs(item.getDeltaMovement().y / expectedGravity - 0.0125D)
                        < 1.0e-8D,
                "actual item fluid lift no longer follows the body's pull");

        // With NoGravity set, both gravity and fluid lift must be exactly zero.
        item.setNoGravity(true);
        pig.setNoGravity(true);
        helper.assertTrue(item.getGravity() == 0.0D && pig.getGravity() == 0.0D,
                "explicit NoGravity was overwritten");
        item.setDeltaMovement(Vec3.ZERO);
        item.setFluidMovement(0.99D);
        helper.assertTrue(item.getDeltaMovement().y == 0.0D,
                "NoGravity item received a fluid acceleration");
        // The flag is cleared again so that the centre check below tests position, not the flag.
        item.setNoGravity(false);

        // At the frame centre the distance is zero, so gravity and therefore fluid lift must be
        // exactly zero.
        item.absSnapTo(33.5D, frame.centreY(), 33.5D, 0.0F, 0.0F);
        item.setDeltaMovement(Vec3.ZERO);
        helper.assertTrue(item.getGravity() == 0.0D,
                "the real bound item must have exact zero gravity at the centre");
        item.setFluidMovement(0.99D);
        helper.assertTrue(item.getDeltaMovement().y == 0.0D,
                "the centre created buoyancy from zero gravity");
        // Discarding here removes the entities early; they also stay in `entities`, so the
        // listener still discards them if an assertion fails first.
        item.discard();
        pig.discard();
    }

    /**
     * Builds an 11 by 11 column over x and z from 34 to 44 and y from `levelY - 4` to `levelY +
     * 3`. It has a stone floor, stone walls below `levelY`, a 9 by 9 pool three blocks deep ending
     * at `levelY - 1`, and air above. Every position's prior state is recorded before it is
     * overwritten.
     */
    private static void basin(ServerLevel level, int levelY, List<BlockEdit> edits) {
        for (int y = levelY - 4; y <= levelY + 3; y++) {
            for (int x = 34; x <= 44; x++) {
                for (int z = 34; z <= 44; z++) {
                    BlockPos position = new BlockPos(x, y, z);
                    edits.add(new BlockEdit(position, level.getBlockState(position)));
                    boolean wall = x == 34 || x == 44 || z == 34 || z == 44;
                    BlockState state = y == levelY - 4
                            ? Blocks.STONE.defaultBlockState()
                            : wall && y < levelY
                                    ? Blocks.STONE.defaultBlockState()
                                    : y < levelY ? Blocks.WATER.defaultBlockState()
                                            : Blocks.AIR.defaultBlockState();
                    level.setBlock(position, state, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * The tolerance is the larger of 1e-10 absolute and 1e-10 relative; for example, an expected
     * 9.8 allows about 9.8e-10. A NaN or infinite actual value always fails.
     */
    private static void near(GameTestHelper helper, double actual, double expected, String what) {
        helper.assertTrue(Double.isFinite(actual)
                        && Math.abs(actual - expected) <= Math.max(1.0e-10D,
                                Math.abs(expected) * 1.0e-10D),
                what + ": " + actual + " != " + expected);
    }

    /**
     * Light values use a looser fixed tolerance of 1e-5, with no relative term.
     */
    private static void nearLight(GameTestHelper helper, double actual, double expected, String what) {
        helper.assertTrue(Double.isFinite(actual) && Math.abs(actual - expected) < 1.0e-5D,
                what + ": " + actual + " != " + expected);
    }

    /**
     * Records a position and its state before `basin` changed it, so the cleanup can write it
     * back.
     */
    private record BlockEdit(BlockPos position, BlockState state) {
    }
}
