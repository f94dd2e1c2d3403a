package com.melnevex.core.material;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for methane hydrate and brine. */
final class SeaFloorGameTests {

    private SeaFloorGameTests() {
    }

    /**
     * Every test runs in this one structure; the floor and pools are laid by the test itself, on
     * top of it.
     */
    private static final Identifier ROOM =
            Identifier.fromNamespaceAndPath("melnevex_core", "nerve_room");

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    /** Each test's name and its timeout in ticks. */
    private static final Map<String, Integer> TESTS = Map.of(
            "sea_floor_hydrate_melts_by_lava", 40,
            "sea_floor_hydrate_fizzes_in_air", 1300,
            "sea_floor_brine_floats_a_body", 100);

    /** Every hydrate release, whatever let it go, since the listener was added. */
    private static final AtomicInteger RELEASES = new AtomicInteger();

    static {
        // Each name here must also appear in TESTS, or the function is registered but no test runs
        // it.
        FUNCTIONS.register("sea_floor_hydrate_melts_by_lava", () -> SeaFloorGameTests::meltsByLava);
        FUNCTIONS.register("sea_floor_hydrate_fizzes_in_air", () -> SeaFloorGameTests::fizzesInAir);
        FUNCTIONS.register("sea_floor_brine_floats_a_body", () -> SeaFloorGameTests::brineFloats);
    }

    /**
     * Both steps are needed: the register puts the functions in the registry, the listener turns
     * them into tests.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(SeaFloorGameTests::register);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private static void register(RegisterGameTestsEvent event) {
        // The counter is only ever compared with a reading taken inside the same test, so releases
        // from earlier tests or other places only raise the baseline and never fail a test.
        NeoForge.EVENT_BUS.addListener(HydrateReleaseEvent.class, e -> RELEASES.incrementAndGet());
        // An empty environment: each test lays its own stone floor.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("sea_floor"), new TestEnvironmentDefinition.AllOf());
        // The map keys have to match the names registered as functions above, since the test looks
        // its function up under the same id.
        TESTS.forEach((name, ticks) ->
                event.registerTest(id(name),
                        new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                                new TestData<>(environment, ROOM, ticks, 0, true, Rotation.NONE))));
    }

    /** The floor every test stands on. */
    private static void floor(GameTestHelper helper) {
        // A 7 by 7 stone floor, x and z from 0 to 6 at y 0; the tests place their blocks at y 1 on
        // it.
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 6; z++) {
            helper.setBlock(x, 0, z, Blocks.STONE);
        }
    }

    /** Beside lava, hydrate is unstable and one random tick turns it to water, releasing its gas. */
    private static void meltsByLava(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(new BlockPos(3, 1, 3));
        BlockPos lava = at.east();
        try {
            // Lava goes in after the hydrate, so the hydrate's state is taken with the lava
            // already beside it.
            level.setBlockAndUpdate(at, SeaFloorBlocks.METHANE_HYDRATE.get().defaultBlockState());
            level.setBlockAndUpdate(lava, Blocks.LAVA.defaultBlockState());
            helper.assertTrue(!MethaneHydrateBlock.stable(level, at), "hydrate holds beside lava");
            // Force the random tick rather than wait for one.
            int before = RELEASES.get();
            BlockState state = level.getBlockState(at);
            state.randomTick(level, at, level.getRandom());
            helper.assertTrue(level.getBlockState(at).is(Blocks.WATER),
                    "hydrate beside lava left " + level.getBlockState(at) + ", not water");
            helper.assertTrue(RELEASES.get() > before, "hydrate melted without letting its gas go");
        } finally {
            // Lava is cleared before the hydrate spot, and in finally, so a failed assertion still
            // leaves the room empty.
            level.setBlockAndUpdate(lava, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        }
        helper.succeed();
    }

    /**
     * Hydrate placed on the open floor at the surface is unstable: it has to
     * go in time, letting its gas go.
     */
    private static void fizzesInAir(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        BlockPos at = helper.absolutePos(new BlockPos(3, 1, 3));
        // Read before placing, so a release set off by the placement itself still counts.
        int before = RELEASES.get();
        level.setBlockAndUpdate(at, SeaFloorBlocks.METHANE_HYDRATE.get().defaultBlockState());
        helper.assertTrue(!MethaneHydrateBlock.stable(level, at), "hydrate holds in open air at the surface");
        // Forces a random tick each tick while the hydrate stands, rather than wait for one, up to
        // the test's timeout.
        helper.onEachTick(() -> {
            BlockState state = level.getBlockState(at);
            if (state.is(SeaFloorBlocks.METHANE_HYDRATE.get())) {
                state.randomTick(level, at, level.getRandom());
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(!level.getBlockState(at).is(SeaFloorBlocks.METHANE_HYDRATE.get()),
                    "the hydrate is still there");
            helper.assertTrue(RELEASES.get() > before, "the hydrate went without letting its gas go");
        });
    }

    /** A body placed in a pool of brine has to rise more than 0.9 blocks. */
    private static void brineFloats(GameTestHelper helper) {
        floor(helper);
        // Brine fills the inner 5 by 5, x and z 1 to 5, leaving a stone rim of the floor around
        // it.
        for (int x = 1; x <= 5; x++) for (int z = 1; z <= 5; z++) {
            helper.setBlock(x, 1, z, SeaFloorBlocks.BRINE.get());
        }
        // The zombie starts at the pool's centre on the floor, so any rise over 0.9 blocks comes
        // from the brine.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(3, 1, 3));
        double start = zombie.getY();
        helper.succeedWhen(() -> helper.assertTrue(zombie.getY() > start + 0.9,
                "the zombie is still in the brine at " + zombie.getY()));
    }
}
