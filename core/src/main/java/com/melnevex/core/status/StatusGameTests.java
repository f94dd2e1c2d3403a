/*
 * Registers a fixed set of status tests with the game-test framework in two steps: loading the
 * class puts one test function per name into the TEST_FUNCTION register, and install attaches that
 * register and a listener to the mod bus. On RegisterGameTestsEvent, the listener creates one game
 * test per name, all in a shared environment, and each points back to its function by the same id.
 * Every test body goes through run, which gives it a fresh survivor player. The body drives
 * CoreStatuses, Conditions, Cures and StatusMemory directly and asserts on the outcome, then the
 * player is removed.
 */
package com.melnevex.core.status;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RadiationSickness;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.testkit.TestPlayers;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-server tests of the status conditions: sugar rush and crash, the scurvy diet clock, sleeplessness, Iron Stomach, mutations, rabies and willow bark tea.
 */
final class StatusGameTests {
    /**
     * The structure every test is given; the tests place no blocks and only work on the player.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");
    /**
     * Each key is used both as the function's registry name and as the test's id, which is how a
     * test finds its function. Map.of rejects duplicate keys when the class loads, and its
     * iteration order doesn't matter because every registration is by name.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "status_sugar_rush_then_crash", StatusGameTests::sugar,
            "status_scurvy_diet_clock", StatusGameTests::scurvy,
            "status_bed_ends_sleepless", StatusGameTests::sleepless,
            "status_iron_stomach_after_five", StatusGameTests::ironStomach,
            "status_mutations_come_once", StatusGameTests::mutations,
            "status_rabies_refuses_drink", StatusGameTests::rabies,
            "status_willow_tea_eases_fever", StatusGameTests::tea);

    static {
        // This runs when the class loads, so every function is already queued before install hands
        // FUNCTIONS to the bus. Each supplier returns the same consumer instance.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private StatusGameTests() {}

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(StatusGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment is shared by all the tests; an AllOf with no parts adds no setup.
        var environment = event.registerEnvironment(
                CoreStatuses.id("statuses"), new TestEnvironmentDefinition.AllOf());
        // The TestData gives each test a 40-tick limit, no setup ticks, marks it required and uses
        // no rotation. The bodies finish and call succeed in the same tick, well inside the limit.
        TESTS.keySet().forEach(name -> event.registerTest(
                CoreStatuses.id(name), new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, CoreStatuses.id(name)),
                        new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    // Sugar.

    private static void sugar(GameTestHelper helper) {
        run(helper, player -> {
            // All sweets are timed one tick apart from now, so they fall well inside
            // StatusMath.SWEET_WINDOW of 1800 ticks.
            long now = helper.getLevel().getGameTime();
            for (int i = 0; i < 3; i++) {
                CoreStatuses.sweet(player, now + i);
            }
            // Three sweets are one short of StatusMath.SWEETS_FOR_RUSH (4), so no rush is expected
            // yet.
            helper.assertTrue(!Conditions.has(player, CoreStatuses.SUGAR_RUSH),
                    "three sweets already brought a rush");

            CoreStatuses.sweet(player, now + 3);
            helper.assertTrue(Conditions.has(player, CoreStatuses.SUGAR_RUSH), "four sweets brought no rush");

            // The rush running out leaves a crash behind, and water cures the crash.
            Conditions.end(player, CoreStatuses.SUGAR_RUSH, EndReason.EXPIRED);
            helper.assertTrue(Conditions.has(player, CoreStatuses.SUGAR_CRASH), "the rush ran out without a Crash");
            // A plain potion stack with no contents set stands for water here.
            Cures.apply(player, new ItemStack(Items.POTION));
            helper.assertTrue(!Conditions.has(player, CoreStatuses.SUGAR_CRASH), "water did not end the Crash");
        });
    }

    // Scurvy.

    private static void scurvy(GameTestHelper helper) {
        run(helper, player -> {
            long now = helper.getLevel().getGameTime();
            // Three days without fresh food is stage 1.
            StatusMemory.update(player, t -> t.putLong(StatusMemory.LAST_FRESH, now - 72_000 - 1));
            helper.assertTrue(scurvyStage(player) == 1,
                    "three days without fresh food report stage " + scurvyStage(player));

            // 120,001 ticks is past five days, so stage 2 is expected.
            StatusMemory.update(player, t -> t.putLong(StatusMemory.LAST_FRESH, now - 120_000 - 1));
            helper.assertTrue(scurvyStage(player) == 2,
                    "five days report stage " + scurvyStage(player));

            // Fresh hunger scales the diet clock: without it there is no Scurvy.
            var hunger = player.getAttribute(PlayerTraits.FRESH_HUNGER);
            helper.assertTrue(hunger != null, "players have no fresh hunger");
            // A zero base value is expected to switch Scurvy off entirely, like the zero-appetite
            // rule in StatusMath.scurvyStage.
            hunger.setBaseValue(0.0);
            helper.assertTrue(scurvyStage(player) == 0,
                    "no fresh hunger still reports Scurvy");

            // Hunger is restored before the apple so that the later stage 0 comes from the reset
            // and not from a zero appetite.
            hunger.setBaseValue(1.0);
            helper.assertTrue(scurvyStage(player) == 2,
                    "fresh hunger restored, five days still stand");

            // Fresh food resets the diet clock.
            CoreStatuses.eaten(player, new ItemStack(Items.APPLE));
            helper.assertTrue(scurvyStage(player) == 0,
                    "an apple did not reset the diet clock: stage " + scurvyStage(player));
        });
    }

    /**
     * The Scurvy stage the diet provider reports, read through a sink that records stages instead of applying them; the last recorded stage counts.
     */
    private static int scurvyStage(ServerPlayer player) {
        List<Integer> stages = new ArrayList<>();
        // The sink only records Scurvy stages. It still returns a Condition built from the
        // arguments so that the provider gets a value back, and the plain put overload ignores
        // what it receives.
        new CoreStatuses.DietProvider().collect(player, new ConditionProvider.Sink() {
            @Override
            public Condition put(Identifier kind, int stage, float severity, Component until, Origin origin) {
                if (kind.equals(CoreStatuses.SCURVY)) {
                    stages.add(stage);
                }
                return Condition.of(kind, Polarity.BANE, origin, player.level().getGameTime(), -1)
                        .withStage(stage);
            }

            @Override
            public void put(Condition condition) {}
        });
        // An empty list means the provider reported no Scurvy at all, which counts as stage 0.
        return stages.isEmpty() ? 0 : stages.getLast();
    }

    // Sleep.

    private static void sleepless(GameTestHelper helper) {
        run(helper, player -> {
            // Three nights awake matches StatusMath.SLEEPLESS_NIGHTS. Sleepless is applied
            // directly, so the test checks only what slept does.
            StatusMemory.update(player, t -> t.putInt(StatusMemory.NIGHTS_AWAKE, 3));
            Conditions.apply(player, CoreStatuses.SLEEPLESS_KIND.get(), 1, -1, Origin.unknown(player));
            CoreStatuses.slept(player);
            helper.assertTrue(!Conditions.has(player, CoreStatuses.SLEEPLESS), "a bed did not end Sleepless");
            // The fallback of -1 makes a missing key fail the check instead of passing as 0.
            helper.assertTrue(StatusMemory.getInt(player, StatusMemory.NIGHTS_AWAKE, -1) == 0,
                    "the nights awake were not reset");
        });
    }

    // The fifth food poisoning brings Iron Stomach.

    private static void ironStomach(GameTestHelper helper) {
        run(helper, player -> {
            // Starting from three, the test expects the first round to bring the count to four and
            // the second to five, which is StatusMath.IRON_STOMACH_AFTER.
            StatusMemory.update(player, t -> t.putInt(StatusMemory.FOOD_POISONINGS, 3));
            poisonAndCure(player);
            helper.assertTrue(!CoreStatuses.ironStomach(player), "Iron Stomach came after four");
            poisonAndCure(player);
            helper.assertTrue(CoreStatuses.ironStomach(player),
                    "the fifth food poisoning left no Iron Stomach");
        });
    }

    /**
     * One food poisoning, applied and then cured.
     */
    private static void poisonAndCure(ServerPlayer player) {
        Conditions.apply(player, CoreIllnesses.FOOD_POISONING_KIND.get(), 1, 600, Origin.unknown(player));
        // The cure is given no source item.
        Conditions.cure(player, CoreIllnesses.FOOD_POISONING, null);
    }

    // Mutations: one dose, three different rolls, then no more.

    private static void mutations(GameTestHelper helper) {
        run(helper, player -> {
            RadiationSickness.dose(player, 1.5, Origin.unknown(player));
            double peak = Conditions.get(player, RadiationSickness.ID)
                    .map(RadiationSickness::peakOf).orElse(0.0);
            // The assertion only checks that the sickness keeps a recorded peak of at least 0.75
            // after the dose.
            helper.assertTrue(peak >= 0.75, "the dose's peak was not kept: " + peak);

            // A set makes the order of the rolls irrelevant; exactly three members means no
            // mutation repeated.
            Set<Identifier> got = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                got.add(CoreStatuses.mutate(player, Origin.unknown(player)));
            }
            helper.assertTrue(got.equals(Set.of(CoreStatuses.NIGHT_EYES,
                            CoreStatuses.THICK_HIDE, CoreStatuses.GLOW)),
                    "three rolls gave " + got);
            // After the three, the next roll is expected to return null.
            helper.assertTrue(CoreStatuses.mutate(player, Origin.unknown(player)) == null,
                    "a fourth mutation came");

            // Ending the family removes every mutation.
            Conditions.endFamily(player, Family.MUTATION, EndReason.CURED);
            helper.assertTrue(!Conditions.has(player, CoreStatuses.GLOW), "ending the family kept Glow");
        });
    }

    // Rabies and water.

    private static void rabies(GameTestHelper helper) {
        run(helper, player -> {
            ItemStack water = new ItemStack(Items.POTION);
            Conditions.apply(player, CoreStatuses.RABIES_KIND.get(), 1, 2000,
                    Origin.unknown(player));
            helper.assertTrue(!CoreStatuses.refusesDrink(player, water),
                    "early Rabies already refuses water");

            // The stage is raised in place, so the same Rabies now counts as late.
            Conditions.update(player, CoreStatuses.RABIES, c -> c.withStage(3));
            helper.assertTrue(CoreStatuses.refusesDrink(player, water), "late Rabies drank water");
            // Bread checks that the refusal covers drinks only.
            helper.assertTrue(!CoreStatuses.refusesDrink(player, new ItemStack(Items.BREAD)),
                    "late Rabies refused bread");
        });
    }

    // Willow bark tea eases Tick Fever by one stage.

    private static void tea(GameTestHelper helper) {
        run(helper, player -> {
            // Tick Fever starts at stage 2, so easing it by one stage should leave stage 1.
            Conditions.apply(player, CoreStatuses.TICK_FEVER_KIND.get(), 2, 2000,
                    Origin.unknown(player));
            Cures.apply(player, new ItemStack(CoreStatuses.WILLOW_BARK_TEA.get()));
            int stage = Conditions.get(player, CoreStatuses.TICK_FEVER)
                    .map(Condition::stage).orElse(0);
            // A missing condition reads as 0 and fails, just like a tea that did nothing.
            helper.assertTrue(stage == 1, "the tea left Tick Fever at stage " + stage);
        });
    }

    // Harness.

    /**
     * Runs the body with a fresh survivor and removes the player from the player list afterwards, whether the body passed or not.
     */
    private static void run(GameTestHelper helper, Consumer<ServerPlayer> body) {
        ServerPlayer player = survivor(helper);
        // A failed assertion throws out of accept, which skips succeed, and the finally block
        // still removes the player.
        try {
            body.accept(player);
            helper.succeed();
        } finally {
            // Removing the player keeps test survivors from piling up on the server across tests.
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    /** A survivor test player at (1, 1, 1). */
    private static ServerPlayer survivor(GameTestHelper helper) {
        return TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
    }
}
