/*
 * Game tests that build a small rail car on a 36-block track, assemble it into a vessel, and check
 * how it drives and how it is set down. install attaches the test-function registers to the mod
 * bus and adds register, which turns each entry of TESTS into a test instance on the shared course
 * structure. A third test, which swaps in saved planet physics, is added to both registries only
 * when the melnevex.test.savedGravity system property is true. Each test function calls build for
 * a fresh car, then checks it from per-tick hooks and a success condition.
 */
package com.melnevex.tech.vessel.train;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.core.space.Atmosphere;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.tech.vessel.EngineBlockEntity;
import com.melnevex.tech.vessel.VesselAssembler;
import com.melnevex.tech.vessel.VesselContent;
import com.melnevex.tech.vessel.VesselControls;
import com.melnevex.tech.vessel.VesselEntity;
import com.melnevex.tech.vessel.Yard;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the train: a car assembled on a straight track drives to its end, and a
 * car carrying a chest can be set down again with its cargo intact.
 */
public final class TrainGameTests {

    /**
     * Structure every registered test loads. The course is drawn by build, so this only sets where
     * the test area sits.
     */
    private static final Identifier COURSE = Identifier.fromNamespaceAndPath("melnevex_tech", "train_course");
    /**
     * Suppliers are added in the static block, but they only reach the game's registry once
     * install calls register on the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");
    // Registered only when the system property melnevex.test.savedGravity is set.
    private static final DeferredRegister<Consumer<GameTestHelper>> PHYSICAL_FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech_gravity");
    /**
     * Used both as the test instance id and as the key of its test function, so the two
     * registrations must agree on this name.
     */
    private static final Identifier PHYSICAL_TRAIN =
            Identifier.fromNamespaceAndPath("melnevex_tech_gravity", "train");

    // Test name to its timeout in ticks.
    private static final Map<String, Integer> TESTS = Map.of(
            "train_drives_to_end_of_track", 600,
            "train_sets_down_with_its_cargo", 100);

    /** The {@code z} of the plane the rail and the car stand on. */
    private static final int Z = 3;
    /** The rail runs along {@code x} from {@code 1} to {@code LENGTH}. */
    private static final int LENGTH = 36;

    static {
        // Each key here must match a TESTS key, because register builds the function key from the
        // same name through id.
        FUNCTIONS.register("train_drives_to_end_of_track", () -> TrainGameTests::drivesToEnd);
        FUNCTIONS.register("train_sets_down_with_its_cargo", () -> TrainGameTests::setsDownWithCargo);
        // Added unconditionally, but this register only reaches the bus when install sees the
        // system property.
        PHYSICAL_FUNCTIONS.register("train", () -> TrainGameTests::physicalTrain);
    }

    /** Registers the test functions and the test registration listener on the mod bus. */
    public static void install(IEventBus modBus) {
        // Must run before the bus fires its registry events, so install has to be called during
        // mod construction.
        FUNCTIONS.register(modBus);
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case. Any
        // other value or no value leaves the physical test out.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) PHYSICAL_FUNCTIONS.register(modBus);
        // The listener registers test instances that point at function keys, so the matching
        // function register above must also be on the bus.
        modBus.addListener(TrainGameTests::register);
    }

    /**
     * Registers one shared environment, then one test per TESTS entry. Each test uses COURSE and
     * the entry's timeout, for example 600 ticks for train_drives_to_end_of_track, with zero setup
     * ticks and no rotation.
     */
    private static void register(RegisterGameTestsEvent event) {
        // AllOf with no members adds no setup of its own, so the environment only groups these
        // tests.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("trains"), new TestEnvironmentDefinition.AllOf());
        TESTS.forEach((name, ticks) -> {
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    new TestData(environment, COURSE, ticks, 0, true, Rotation.NONE)));
        });

        // The physical train test exists only when the system property is set.
        if (Boolean.getBoolean("melnevex.test.savedGravity")) {
            // This separate environment and the test below reuse COURSE with a 600-tick limit
            // under the melnevex_tech_gravity namespace.
            Holder<TestEnvironmentDefinition<?>> physical =
                    event.registerEnvironment(Identifier.fromNamespaceAndPath("melnevex_tech_gravity",
                            "train_server"), new TestEnvironmentDefinition.AllOf());
            event.registerTest(PHYSICAL_TRAIN, new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, PHYSICAL_TRAIN),
                    new TestData(physical, COURSE, 600, 0, true, Rotation.NONE)));
        }
    }

    /**
     * Every regular test and environment id lives in the melnevex_tech namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_tech", path);
    }

    /**
     * Drives a chest-carrying car through three phases on a vacuum test level with a saved body
     * surface. The car is weightless and unpowered up to tick 10, then weightless with forward
     * power, and from tick 25 it falls under the chart force. The energy the car gains is checked
     * against the fuel it burns on every entity tick. At the end the car is set down and its chest
     * contents are verified.
     */
    private static void physicalTrain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Kept so cleanup can put the prior facts back, and so the override below can pass other
        // levels and queries on to them.
        final var previous = PlanetFacts.installed().orElse(null);
        var surface = new BodySurface(
                new BodyGeometry(3.764351590438547E12, 1000), 1600);
        // A one-slot array lets the listener, created before the car exists, see the car once
        // build returns. A build that fails still leaves null here, and cleanup then only restores
        // the facts.
        var fixture = new VesselEntity[1];
        // Added before anything is built or installed, so a failure at any later step still
        // reaches cleanup.
        helper.testInfo.addListener(new GameTestListener() {
            private boolean cleaned;

            @Override public void testStructureLoaded(GameTestInfo info) { }

            @Override public void testAddedForRerun(GameTestInfo original,
                    GameTestInfo copy,
                    GameTestRunner runner) { cleanup(); }

            @Override public void testPassed(GameTestInfo info,
                    GameTestRunner runner) { cleanup(); }

            @Override public void testFailed(GameTestInfo info,
                    GameTestRunner runner) { cleanup(); }

            // Restores the previous planet facts and removes the car and its yard blocks.
            private void cleanup() {
                // Rerun, pass and fail can each call this for one run, and the flag limits the
                // work to the first call.
                if (cleaned) return;
                cleaned = true;
                PlanetFacts.install(previous);
                var car = fixture[0];
                if (car == null || car.isRemoved()) return;
                ServerLevel yard = car.yard();
                List<BlockPos> locals = new ArrayList<>();
                // Local positions are copied out before discard, because the yard blocks are
                // cleared only after the entity is gone.
                car.shape().forEach((pos, state) -> locals.add(pos.immutable()));
                if (yard != null) {
                    Yard.force(yard, car.getUUID(), car.plot(), car.shape().box(), false);
                }
                car.discard();
                if (yard != null) {
                    for (BlockPos local : locals) {
                        // Each local block is mapped through toYard to its yard cell and set to
                        // air with the listed update flags, before the plot is given back.
                        yard.setBlock(car.toYard(local), Blocks.AIR.defaultBlockState(), 2 | 16 | 32 | 256 | 512);
                    }
                    Yard.Plots.of(level.getServer()).give(car.plot());
                }
            }
        });
        // Only the test level gets the saved surface and the vacuum profile. Any other level, and
        // the other three queries, go to the previous facts, or yield null when there were none.
        PlanetFacts.install(new PlanetFacts() {
            @Override public BodySurface surface(Level world) {
                return world == level ? surface : previous == null ? null : previous.surface(world);
            }
            @Override public EnvironmentProfile environment(Level world) {
                return world == level ? EnvironmentProfile.VACUUM
                        : previous == null ? null : previous.environment(world);
            }
            @Override public Atmosphere upperAtmosphere(Level world) {
                return previous == null ? null : previous.upperAtmosphere(world);
            }
            @Override public Planet planet(Level world) {
                return previous == null ? null : previous.planet(world);
            }
            @Override public Column column(Level world, int x, int z) {
                return previous == null ? null : previous.column(world, x, z);
            }
        });

        VesselEntity car = build(helper, true);
        fixture[0] = car;
        // The cast on the next line depends on this check passing, because a failed assertTrue
        // throws.
        helper.assertTrue(car.motion() instanceof TrainMotion, "assembled car did not use the train runtime");
        TrainMotion motion = (TrainMotion) car.motion();
        ServerLevel yard = car.yard();
        helper.assertTrue(yard != null, "fixture has no vessel yard");
        helper.assertTrue(yard.getBlockEntity(car.toYard(new BlockPos(1, 0, 0))) instanceof EngineBlockEntity,
                "engine did not move into the yard");
        // The engine was built at x 5, one block east of the helm at x 4, so local (1, 0, 0) puts
        // the car's local origin at the helm.
        EngineBlockEntity engine = (EngineBlockEntity) yard.getBlockEntity(car.toYard(new BlockPos(1, 0, 0)));
        Vec3 start = car.position();
        // One above the rail block's y is its top face, which the car's y must match to within
        // 1e-9 on every tick.
        double railTop = helper.absolutePos(new BlockPos(0, 1, 0)).getY() + 1;
        // The car mass is floored at 100 kg for the energy bound.
        double mass = Math.max(100, car.massKg());
        // Computed once from the start height. The traction check below uses this value on every
        // tick after gravity is turned on.
        double chartG = surface.verticalForcePerKg(start.y - level.getSeaLevel());
        var air = PlanetState.of(level, start.x, start.y, start.z);
        // A density of exactly zero shows that PlanetState reads the vacuum profile installed
        // above, not ambient air.
        helper.assertTrue(air != null && air.densityKgM3() == 0,
                "physical vacuum was replaced with ambient air");
        helper.assertTrue(Math.abs(car.gravity() - surface.gravityAtHeight(start.y - level.getSeaLevel())) < 1e-10,
                "vessel gravity did not use the saved body's mass and radius");
        // Starts the weightless phase. The per-tick hook turns gravity back on at tick 25.
        car.setNoGravity(true);
        car.driveForTest(VesselControls.NONE);
        // Single-slot arrays hold the previous tick's values so the lambda can update them between
        // calls.
        final double[] fuel = {engine.fuelSecondsAtFull()};
        final double[] speed = {0};
        final double initialFuel = fuel[0];
        final Vec3[] position = {start};
        final int[] tick = {car.tickCount};
        final boolean[] moving = {false};

        // Once per entity tick: the energy gained may not exceed the fuel burnt.
        helper.onEachTick(() -> {
            // Game-test ticks and entity ticks need not line up, so a hook call with no new entity
            // tick is skipped. Any other gap fails below.
            if (car.isRemoved() || car.tickCount == tick[0]) return;
            helper.assertTrue(car.tickCount == tick[0] + 1,
                    "per-tick energy observation missed an entity tick");
            double nowFuel = engine.fuelSecondsAtFull();
            double nowSpeed = motion.speed();
            // Each fuel-second burnt counts as 150 000 J, and fuel that rises counts as zero. For
            // example, fuel falling from 10.00 to 9.95 supplies 0.05 × 150 000 = 7 500 J.
            double suppliedJ = Math.max(0, fuel[0] - nowFuel) * 150_000.0;
            // For example, a 100 kg car going from 0 to 0.5 m/s gains 0.5 × 100 × 0.25 = 12.5 J.
            double kineticGain = 0.5 * mass * (nowSpeed * nowSpeed - speed[0] * speed[0]);
            // While weightless the height term is dropped. Otherwise it is the mass times the
            // surface's potential difference between last tick's height and this tick's height
            // above sea level.
            double potentialGain = car.isNoGravity() ? 0
                    : mass * surface.potentialDifference(
                    position[0].y - level.getSeaLevel(), car.getY() - level.getSeaLevel());
            helper.assertTrue(kineticGain + potentialGain <= suppliedJ + 1.0e-5,
                    "the train gained " + (kineticGain + potentialGain)
                            + " J from " + suppliedJ + " actual engine J");
            // No move between two entity ticks may exceed 2 blocks; the extra millionth absorbs
            // rounding.
            helper.assertTrue(car.position().distanceTo(position[0]) <= 2.000001,
                    "the real pose jumped farther than one motion tick");
            // The entity position must equal the motion's track pose and stay on the rail top and
            // the starting z plane.
            helper.assertTrue(car.position().distanceTo(motion.pose(level).position()) < 1e-9
                            && Math.abs(car.getY() - railTop) < 1e-9
                            && Math.abs(car.getZ() - start.z) < 1e-9,
                    "track cursors and the real vessel pose disagree");

            if (car.isNoGravity()) {
                // With no weight there must be no traction, so the car must keep a speed of zero
                // at its start position even after power is applied.
                helper.assertTrue(car.gravity() == 0 && nowSpeed == 0
                                && car.position().distanceTo(start) < 1e-12,
                        "a zero-weight car gained flat-track traction or drifted from rest");
                // Fuel must stay unchanged only up to tick 10, while no controls are held.
                if (car.tickCount <= 10) helper.assertTrue(nowFuel == fuel[0],
                        "the unpowered car consumed engine fuel");
            } else {
                // Speed may rise by at most 0.3 × chartG / 20 per tick. For example, with chartG
                // at 9.8 the limit is 0.147 m/s each tick.
                helper.assertTrue(nowSpeed - speed[0] <= 0.3 * chartG / 20.0 + 1e-9,
                        "flat-track traction used legacy gravity instead of the saved chart force");
                moving[0] |= nowSpeed > 0;
            }

            // These values are stored only after all checks, so the next tick compares against
            // this tick.
            tick[0] = car.tickCount;
            fuel[0] = nowFuel;
            speed[0] = nowSpeed;
            position[0] = car.position();
            // Forward power starts at entity tick 10 and stays on for the rest of the test.
            if (car.tickCount == 10) car.driveForTest(new VesselControls(true, false, false, false, false, false));
            // Ticks 10 to 25 are powered but weightless. Fuel must have dropped by tick 25, before
            // gravity gives the engine traction.
            if (car.tickCount == 25) {
                helper.assertTrue(nowFuel < initialFuel,
                        "the zero-weight traction phase never drew real engine fuel");
                car.setNoGravity(false);
            }
        });
        helper.succeedWhen(() -> {
            // 26 blocks is the least distance that counts as crossing the 36-block rail.
            helper.assertTrue(moving[0] && car.getX() - start.x > 26,
                    "the physical car has not traversed the real course");
            helper.assertTrue(motion.stopped() && Math.abs(motion.speed()) < 1e-9
                            && "end_of_track".equals(car.status()),
                    "the real train has not stopped at the track end");
            // The chest stood at x 3, y 3, one block west of the helm and one block above it,
            // which is local (-1, 1, 0). The pose maps that cell's centre to the world block where
            // it should reappear.
            BlockPos cargo = BlockPos.containing(car.pose().toWorld(
                    Vec3.atCenterOf(new BlockPos(-1, 1, 0))));
            // Release is attempted only once the car has stopped at the track end, and the chest
            // is then looked up at the stopped pose.
            var said = VesselAssembler.release(car);
            helper.assertTrue(car.isRemoved(), "physical train could not be set down: " + said.getString());
            helper.assertTrue(level.getBlockEntity(cargo)
                            instanceof ChestBlockEntity,
                    "cargo chest was not restored at the stopped pose");
            var box = (ChestBlockEntity)
                    level.getBlockEntity(cargo);
            helper.assertTrue(box.getItem(0).is(Items.IRON_INGOT) && box.getItem(0).getCount() == 37
                            && box.getItem(5).is(Items.COAL) && box.getItem(5).getCount() == 12,
                    "the physical journey lost cargo");
        });
    }

    /** Lays the stone bed and the track, builds the car on it and assembles it into a vessel. Positions are relative to the test. */
    private static VesselEntity build(GameTestHelper helper, boolean chest) {
        // The stone bed covers x 0 to 39 and z 0 to 5, wider and longer than the rail at z 3.
        for (int x = 0; x < LENGTH + 4; x++) {
            for (int z = 0; z < Z + 3; z++) helper.setBlock(x, 0, z, Blocks.STONE);
        }

        // Plane z = Z: the rail along the whole bed, the bogies under the car, the car itself.
        for (int x = 1; x <= LENGTH; x++) helper.setBlock(x, 1, Z, VesselContent.TRACK.get());
        // The car stands at y 2 from x 2 to 6, in this order: bogie, planks, east-facing helm,
        // engine, bogie.
        helper.setBlock(2, 2, Z, VesselContent.BOGIE.get());
        helper.setBlock(3, 2, Z, Blocks.OAK_PLANKS);
        helper.setBlock(4, 2, Z, VesselContent.HELM.get().defaultBlockState().setValue(
                HorizontalDirectionalBlock.FACING, Direction.EAST));
        helper.setBlock(5, 2, Z, VesselContent.ENGINE.get());
        helper.setBlock(6, 2, Z, VesselContent.BOGIE.get());
        ((EngineBlockEntity) helper.getBlockEntity(new BlockPos(5, 2, Z), EngineBlockEntity.class))
                .insert(new ItemStack(Items.COAL, 8));

        // The chest sits above the planks at x 3, which the physical test's local (-1, 1, 0)
        // points at.
        if (chest) {
            // A loaded chest on top of the planks.
            helper.setBlock(3, 3, Z, Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.NORTH));
            var box = (ChestBlockEntity)
                    helper.getBlockEntity(new BlockPos(3, 3, Z),
                            ChestBlockEntity.class);
            box.setItem(0, new ItemStack(Items.IRON_INGOT, 37));
            box.setItem(5, new ItemStack(Items.COAL, 12));
        }

        // Assemble from the helm, then expect exactly one vessel within the course.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Assembly starts from the helm block and uses a mock survival player; its message is
        // shown only if no car appears.
        var said = VesselAssembler.assemble(helper.getLevel(), helper.absolutePos(new BlockPos(4, 2, Z)), player);
        // The box spans from the test origin to the lower corner of (40, 8, 6) in test
        // coordinates, which covers the bed and the car.
        var found = helper.getLevel().getEntitiesOfClass(VesselEntity.class,
                new AABB(
                        Vec3.atLowerCornerOf(helper.absolutePos(BlockPos.ZERO)),
                        Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(LENGTH + 4, 8, Z + 3)))));
        helper.assertTrue(found.size() == 1, "no train car was built: " + said.getString());
        // The helm position must be air, showing the blocks were taken off the world into the
        // vessel.
        helper.assertBlockPresent(Blocks.AIR, new BlockPos(4, 2, Z));
        return found.getFirst();
    }

    /**
     * Gives the car forward power and holds it for the whole test.
     *
     * <p>The car must stay on the rails every tick, and succeeds once it has gone more than
     * 26 blocks and stopped at the end of the track.</p>
     */
    private static void drivesToEnd(GameTestHelper helper) {
        // No chest is built here, so assembly covers only the bogies, planks, helm and engine.
        VesselEntity car = build(helper, false);
        double startX = car.getX();

        // Controls are set once and never changed, so the car runs under forward power until the
        // rail ends.
        car.driveForTest(new VesselControls(true, false, false, false, false, false));

        // Every tick the car must sit on top of the rail.
        double railY = helper.absolutePos(new BlockPos(0, 1, 0)).getY();
        // The allowed gap of 0.05 is much looser than the 1e-9 the physical test demands.
        helper.onEachTick(() -> helper.assertTrue(Math.abs(car.getY() - (railY + 1.0)) < 0.05,
                "the car left the rails: y " + car.getY() + ", rail top " + (railY + 1.0)));

        helper.succeedWhen(() -> {
            helper.assertTrue(car.getX() - startX > 26, "the car only went " + (car.getX() - startX) + " blocks");
            // Below 0.001 m/s counts as stopped, and the status must read end_of_track.
            helper.assertTrue("end_of_track".equals(car.status()) && Math.abs(car.speedMs()) < 0.001,
                    "the car has not stopped at the end of the track (" + car.status() + ", " + car.speedMs() + " m/s)");
        });
    }

    /** Builds a car with a loaded chest, sets it down, and finds the chest again with its cargo. */
    private static void setsDownWithCargo(GameTestHelper helper) {
        // No controls are set, so the checks below read the helm and the chest at the positions
        // where build placed them.
        VesselEntity car = build(helper, true);
        // Release is attempted five ticks after assembly.
        helper.runAfterDelay(5, () -> {
            var said = VesselAssembler.release(car);
            helper.assertTrue(car.isRemoved(), "the car was not set down: " + said.getString());
            // The helm must come back where it stood.
            helper.assertBlockPresent(VesselContent.HELM.get(), new BlockPos(4, 2, Z));
            // getBlockEntity with the chest class fails the test itself when no chest came back at
            // x 3, y 3.
            var box = (ChestBlockEntity)
                    helper.getBlockEntity(new BlockPos(3, 3, Z), ChestBlockEntity.class);
            helper.assertTrue(box.getItem(0).is(Items.IRON_INGOT) && box.getItem(0).getCount() == 37
                            && box.getItem(5).is(Items.COAL) && box.getItem(5).getCount() == 12,
                    "the chest lost cargo on the way");
            // Finishing is explicit because this test has no succeedWhen condition; without it the
            // test would time out after 100 ticks.
            helper.succeed();
        });
    }
}
