/*
 * Registers two in-server tests and a test-only condition kind through DeferredRegisters; install
 * must be given the mod event bus so that the registers and the test listener are attached. Each
 * test spawns a survival player, sets its toxin attribute, applies VENOM through Conditions.apply
 * and checks the outcome. The player is removed afterwards whether the test passed or threw.
 */
package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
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
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-server tests of resistance on conditions: enough resistance keeps a condition off and leaves
 * a blocked recent end; less softens it and holds back the stages it would block.
 */
final class ConditionResistGameTests {
    /**
     * The structure id given to every test's TestData.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");
    /** A toxin of strength 40 at stage 1 (50 at 2, 60 at 3). */
    private static final DeferredHolder<ConditionKind, ConditionKind> VENOM = KINDS.register("gametest_resist_venom",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT).stages(3)
                    .resist(ResistRule.of(ResistKind.TOXIN, 40.0)).build());
    /**
     * Each name serves as both the test function id and the test id; Map.of refuses duplicate
     * names when the class loads.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "resist_blocks_condition", ConditionResistGameTests::blocks,
            "resist_softens_and_holds", ConditionResistGameTests::softens);

    static {
        // Runs when the class loads, before install attaches FUNCTIONS to the bus; each supplier
        // hands back the same Consumer.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private ConditionResistGameTests() {}

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        KINDS.register(modBus);
        modBus.addListener(ConditionResistGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(id("resist"), new TestEnvironmentDefinition.AllOf());
        // Every test shares the one environment, with a 40-tick limit, no setup ticks, marked
        // required and unrotated.
        TESTS.keySet().forEach(name -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    private static void blocks(GameTestHelper helper) {
        run(helper, player -> {
            // 45 points beat the strength of 40 checked at stage 1 (level 0), so apply returns
            // empty and the player never holds the venom.
            toxin(player, 45.0);
            helper.assertTrue(Conditions.apply(player, VENOM.get(), 1, 400, Origin.unknown(player)).isEmpty()
                            && !Conditions.has(player, VENOM.getId()),
                    "toxin 45 did not keep off a strength-40 venom");
            // Expects the first recent end to be the venom's, ended with EndReason.RESISTED.
            RecentEnd end = ConditionData.get(player).recent().stream().findFirst().orElse(null);
            helper.assertTrue(end != null && end.id().equals(VENOM.getId()) && end.reason() == EndReason.RESISTED,
                    "the blocked venom left no recent end: " + end);
        });
    }

    private static void softens(GameTestHelper helper) {
        run(helper, player -> {
            // 25 falls short of 40, so the venom lands, but with a non-zero reading recorded,
            // which makes its factor fall below 1.
            toxin(player, 25.0);
            Condition c = Conditions.apply(player, VENOM.get(), 1, 400, Origin.unknown(player)).orElse(null);
            helper.assertTrue(c != null && ConditionResist.factor(c) < 1.0,
                    "toxin 25 did not soften the venom: " + c);
            // The attribute is raised after landing: openStage reads this live value, while factor
            // and stageTicks keep using the recorded 25.
            player.getAttribute(ResistKind.TOXIN.attribute()).setBaseValue(55.0);
            // 55 blocks stage 2 (strength 50), so the venom is held at stage 1.
            helper.assertTrue(ConditionResist.openStage(player, c, 3) == 1,
                    "toxin 55 did not hold the venom below stage 2");
            // The recorded factor is below 1, so 100 ticks stretch beyond 100.
            helper.assertTrue(ConditionResist.stageTicks(100, c) > 100, "the stages did not slow");
        });
    }

    private static void toxin(ServerPlayer player, double points) {
        AttributeInstance toxin = player.getAttribute(ResistKind.TOXIN.attribute());
        // A player without the attribute is left as it is; the assertions that follow would then
        // fail with their messages.
        if (toxin != null) {
            toxin.setBaseValue(points);
        }
    }

    private static void run(GameTestHelper helper, Consumer<ServerPlayer> body) {
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            body.accept(player);
            // succeed is reached only when no assertion threw; the finally block removes the
            // player from the server's player list either way.
            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
