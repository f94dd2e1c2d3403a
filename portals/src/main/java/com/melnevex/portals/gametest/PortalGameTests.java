/*
 * Registers the portal GameTest functions in a deferred register, and registers the tests that run
 * them when the game-test event fires. Which functions exist is decided once, when the class
 * loads, from LevelBench. When it is on, there is one long bench test. Otherwise there are the two
 * plane crossing tests. install must be given the mod bus so the register is attached and the
 * event listener added. PlanetBench being on suppresses every test. Bench.ON suppresses only the
 * plane tests.
 */
package com.melnevex.portals.gametest;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.gametest.plane.PlaneFlowGameTests;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The portal GameTests registered from the mod bus: fluids and containers across plane doorways,
 * or, when it is switched on, the levels bench alone. Nothing runs during a generation benchmark.
 */
public final class PortalGameTests {
    /**
     * One namespace for both functions and tests: id() gives a test the same identifier as the
     * function it runs.
     */
    private static final String NAMESPACE = "melnevex_portals_plane";
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /** Matches the fixtures' own release three ticks before it. */
    private static final int MAX_TICKS = 600;
    /** The levels bench measures for minutes. */
    private static final int BENCH_TICKS = 72_000;

    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, NAMESPACE);

    /**
     * Each name must match a function registered in the static block, because each test finds its
     * function under the same id.
     */
    private static final String[] TESTS = {"fluids_cross", "containers_cross"};

    static {
        // Read once at class load, so switching the bench later changes neither the functions nor
        // the tests.
        if (LevelBench.enabled()) {
            FUNCTIONS.register("levels_bench", () -> LevelBench::run);
        } else {
            FUNCTIONS.register("fluids_cross", () -> PlaneFlowGameTests::fluidsCross);
            FUNCTIONS.register("containers_cross", () -> PlaneFlowGameTests::containersCross);
        }
    }

    private PortalGameTests() {
    }

    public static void install(IEventBus bus) {
        FUNCTIONS.register(bus);
        bus.addListener(PortalGameTests::register);
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, name);
    }

    /**
     * The checks run in order: planet bench, then levels bench, then Bench.ON. With Bench.ON
     * alone, the plane functions stay registered but no test uses them.
     */
    private static void register(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled()) {
            return;
        }
        if (LevelBench.enabled()) {
            Holder<TestEnvironmentDefinition<?>> bench =
                    event.registerEnvironment(id("bench"), new TestEnvironmentDefinition.AllOf());
            // Same shape as the plane tests, but with its own environment and the much longer tick
            // limit.
            event.registerTest(id("levels_bench"), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id("levels_bench")),
                    new TestData<>(bench, EMPTY_STRUCTURE, BENCH_TICKS, 0, true, Rotation.NONE)));
            return;
        }
        // Diagnostic benching runs no tests at all.
        if (Bench.ON) {
            return;
        }
        // Every plane test shares this one environment. The empty structure, zero setup ticks,
        // required flag and no rotation are the same for all of them.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("plane"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    new TestData<>(environment, EMPTY_STRUCTURE, MAX_TICKS, 0, true, Rotation.NONE)));
        }
    }
}
