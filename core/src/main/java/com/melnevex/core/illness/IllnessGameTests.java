/*
 * Runs two in-server tests on the common cold and influenza, which must already be registered as
 * illnesses. The static block registers the test bodies as functions. install binds that register
 * and the listener to the mod bus, and the listener declares each test under an IllnessSystem id
 * in one shared environment. Each test runs on a temporary survival player that is removed
 * afterwards, whether or not the test passed.
 */
package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.testkit.TestPlayers;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-server tests of illness: a sure exposure incubates hidden, and an honest recovery leaves
 * immunity that turns the next exposure away.
 */
final class IllnessGameTests {
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");
    /**
     * Keys are both the test names and the function names, so register finds each body by name.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "illness_incubates_hidden", IllnessGameTests::incubates,
            "illness_recovery_immunises", IllnessGameTests::immunises);

    static {
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private IllnessGameTests() {}

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(IllnessGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(
                IllnessSystem.id("illnesses"), new TestEnvironmentDefinition.AllOf());
        TESTS.keySet().forEach(name -> event.registerTest(
                IllnessSystem.id(name), new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, IllnessSystem.id(name)),
                        new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    /** A certain exposure to the common cold incubates: held, hidden, at stage 0, not yet spreading. */
    private static void incubates(GameTestHelper helper) {
        run(helper, player -> {
            // orElseThrow fails the test at once if the cold is not registered.
            Illness cold = Illnesses.get(CoreIllnesses.COMMON_COLD).orElseThrow();
            // A chance of 1.0 always passes the roll, since nextDouble stays below 1.0. Only
            // immunity, an existing condition, an immune type or a blocking condition could refuse
            // it.
            helper.assertTrue(Illnesses.expose(player, cold, Origin.unknown(player), 1.0), "a sure exposure missed");
            Condition c = Conditions.get(player, CoreIllnesses.COMMON_COLD).orElseThrow();
            // Stage 0 and hidden only follow a positive incubation, so this relies on the
            // registered cold having a minimum incubation above 0.
            helper.assertTrue(c.hidden() && c.stage() == 0 && !c.contagious(),
                    "the cold did not incubate: " + c);
            // symptomsAt is the exposure time plus the incubation, so it is later than now
            // whenever the illness incubates.
            helper.assertTrue(Illnesses.state(c).symptomsAt() > helper.getLevel().getGameTime(),
                    "the cold shows at once");
        });
    }

    /** A cured influenza that showed symptoms leaves immunity; the next exposure is turned away. */
    private static void immunises(GameTestHelper helper) {
        run(helper, player -> {
            // Applied directly rather than through expose, so no illness state is stored. state
            // then falls back to the illness's registered immunity.
            Conditions.apply(player, CoreIllnesses.INFLUENZA_KIND.get(), 1, 2000, Origin.unknown(player));
            Conditions.end(player, CoreIllnesses.INFLUENZA, EndReason.CURED);
            // Expects ending the condition as CURED to leave immunity.
            helper.assertTrue(Illnesses.immune(player, CoreIllnesses.INFLUENZA), "recovery left no immunity");
            Illness flu = Illnesses.get(CoreIllnesses.INFLUENZA).orElseThrow();
            // Immunity is checked before the roll, so even a sure exposure must be refused.
            helper.assertTrue(!Illnesses.expose(player, flu, Origin.unknown(player), 1.0),
                    "an immune player caught influenza again");
        });
    }

    private static void run(GameTestHelper helper, Consumer<ServerPlayer> body) {
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            body.accept(player);
            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }
}
