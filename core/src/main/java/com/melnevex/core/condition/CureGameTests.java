/*
 * Registers three in-server tests of cures along with a three-stage test condition kind and two
 * item cures for it, so the tests need nothing from the rest of the content. The static block
 * turns each entry of TESTS into a test function. install binds both registers and the test
 * listener to the mod bus, and the listener then declares one test per name. Each test runs
 * through run, which spawns a survival player, makes it sick at a chosen stage and feeds it an
 * item through Cures.apply. The test then checks the returned count, whether the condition is
 * still held, its stage, and the end recorded for it.
 */
package com.melnevex.core.condition;

import com.melnevex.core.testkit.TestPlayers;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-server tests of cures: a cure ends what it treats and records what cured it; an easing cure
 * only lowers the stage; a cure outside its stages leaves the condition alone.
 */
final class CureGameTests {
    /**
     * Structure id given to every test's TestData below.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    /**
     * Holds the test bodies under the same names as TESTS, so register can build each test's
     * function key from its name.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");
    /** The kinds the tests cure; registered below, so the tests need no other content. */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");
    /**
     * Three stages, so the tests can place the condition above, inside and below each cure's stage
     * range.
     */
    private static final DeferredHolder<ConditionKind, ConditionKind> SICK_KIND = KINDS.register("gametest_cure_sick",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT).stages(3).build());
    /**
     * A DeferredHolder knows its id before the registry fires, so install can name this kind in
     * cures before the kind itself is bound.
     */
    private static final Identifier SICK = SICK_KIND.getId();
    /**
     * Map.of rejects duplicate names and gives no fixed iteration order, so tests register in no
     * particular order.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "cure_ends_and_records", CureGameTests::ends,
            "cure_eases_a_stage", CureGameTests::eases,
            "cure_keeps_to_its_stages", CureGameTests::stages);

    static {
        // Each supplier hands back the same Consumer instance every time it is asked.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private CureGameTests() {}

    /**
     * Must run once during mod construction, while the mod bus still accepts registers and
     * listeners.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        KINDS.register(modBus);
        modBus.addListener(CureGameTests::register);
        // A bread ends it outright from stage 1 to 2; a carrot eases it, from stage 2 up.
        Cures.register(Cure.item(id("gametest_bread_cures"), Identifier.withDefaultNamespace("bread"))
                .kind(SICK).upToStage(2).build());
        Cures.register(Cure.item(id("gametest_carrot_eases"), Identifier.withDefaultNamespace("carrot"))
                .kind(SICK).fromStage(2).eases().build());
    }

    private static void register(RegisterGameTestsEvent event) {
        // All tests share one environment, an AllOf with nothing in it.
        var environment = event.registerEnvironment(id("cures"), new TestEnvironmentDefinition.AllOf());
        // Each test is given a limit of 40 ticks and no setup ticks, is marked required, and is
        // not rotated.
        TESTS.keySet().forEach(name -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    /**
     * Stage 1 lies within the bread's stage limit, so the only held condition should be cured and
     * the count should be exactly 1.
     */
    private static void ends(GameTestHelper helper) {
        run(helper, player -> {
            sick(player, 1);
            ItemStack bread = new ItemStack(Items.BREAD);
            helper.assertTrue(Cures.apply(player, bread) == 1, "the bread cured nothing");
            helper.assertTrue(!Conditions.has(player, SICK), "the bread left the condition");
            // Assumes the first recent entry is the end this cure just recorded.
            RecentEnd end = ConditionData.get(player).recent().getFirst();
            // Cures.apply passes the stack's hover name as what cured it, so the recorded text
            // must match the bread's hover name.
            helper.assertTrue(end.id().equals(SICK) && end.reason() == EndReason.CURED
                            && end.by().map(Component::getString).orElse("").equals(bread.getHoverName().getString()),
                    "the cure was not recorded: " + end);
        });
    }

    /**
     * From stage 3, one easing carrot should leave stage 2: a single step down, not a cure.
     */
    private static void eases(GameTestHelper helper) {
        run(helper, player -> {
            sick(player, 3);
            Cures.apply(player, new ItemStack(Items.CARROT));
            int stage = Conditions.get(player, SICK).map(Condition::stage).orElse(0);
            helper.assertTrue(stage == 2, "the carrot left the stage at " + stage);
        });
    }

    /**
     * Stage 3 lies past the bread's limit, and stage 1 lies below the carrot's first stage, so
     * both uses must change nothing and return 0.
     */
    private static void stages(GameTestHelper helper) {
        run(helper, player -> {
            sick(player, 3);
            helper.assertTrue(Cures.apply(player, new ItemStack(Items.BREAD)) == 0 && Conditions.has(player, SICK),
                    "the bread cured past its stages");
            // The stage-3 condition is ended first, so the next apply makes a new condition at
            // stage 1 rather than meeting the old one.
            Conditions.end(player, SICK, EndReason.REMOVED);
            sick(player, 1);
            helper.assertTrue(Cures.apply(player, new ItemStack(Items.CARROT)) == 0
                            && Conditions.get(player, SICK).map(Condition::stage).orElse(0) == 1,
                    "the carrot eased below its stages");
        });
    }

    /**
     * Passes 2000 as the length, far more than the 40-tick test limit, so the condition cannot run
     * out during a test.
     */
    private static void sick(ServerPlayer player, int stage) {
        Conditions.apply(player, SICK_KIND.get(), stage, 2000, Origin.unknown(player));
    }

    /**
     * A failed assertTrue throws before succeed is reached. The finally block removes the player
     * even then, so no test player stays in the server's player list.
     */
    private static void run(GameTestHelper helper, Consumer<ServerPlayer> body) {
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            body.accept(player);
            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
