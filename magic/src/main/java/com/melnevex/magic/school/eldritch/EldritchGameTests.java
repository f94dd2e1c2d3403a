/*
 * Registers NeoForge game tests for the Eldritch example spells and for the insight cap. Each test
 * is a function in the test-function registry, wrapped so that it runs with caster progress
 * swapped to NONE and restored afterwards. Each test instance is keyed by the same id as its
 * function. The spell tests lay a stone floor, make a mock player holding every mark and top
 * points in every school, aim it at a target, cast a named example spell and check the resulting
 * condition. The player is always removed in a finally block.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.SpellExamples;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the Eldritch school's examples, and for insight. */
final class EldritchGameTests {

    /**
     * This is the structure id every test instance shares.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "eldritch_glimpse_opens_the_eyes", EldritchGameTests::glimpse,
            "eldritch_unfold_lays_the_pig_open", EldritchGameTests::unfold,
            "eldritch_commune_touches_and_costs_nerve", EldritchGameTests::commune,
            "eldritch_insight_is_capped", EldritchGameTests::insight);

    static {
        // swap returns the previous progress, and the finally block restores it even when an
        // assertion throws, so one test's setting cannot leak into the next.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> h -> {
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                test.accept(h);
            } finally {
                CasterProgress.swap(before);
            }
        }));
    }

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        // Test instances are added from the game-test event, and each refers to a function
        // registered through FUNCTIONS.
        modBus.addListener(EldritchGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One shared environment, built from an empty AllOf, serves every test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("eldritch"),
                new TestEnvironmentDefinition.AllOf());
        // Each instance points at the function with the same id, so every key in TESTS must also
        // be a registered function name.
        TESTS.keySet().forEach(name -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, EMPTY, 20, 0, true, Rotation.NONE))));
    }

    private static void glimpse(GameTestHelper helper) {
        // The feet and look points are relative to the test area; caster converts them with
        // absoluteVec.
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 1.5, 5.5));
        try {
            helper.assertTrue(SpellCaster.cast(player, example("glimpse"), null, true), "Glimpse was not cast");
            helper.assertTrue(Conditions.has(player, EldritchConditions.GLIMPSING.getId()), "Glimpse opened no eyes");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    private static void unfold(GameTestHelper helper) {
        // A pig without free will stays on the line the caster looks along, so the cast can strike
        // it.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            helper.assertTrue(SpellCaster.cast(player, example("unfold"), null, true), "Unfold was not cast");
            helper.assertTrue(Conditions.has(pig, EldritchConditions.UNFOLDED.getId()), "Unfold did not lay the pig open");
        } finally {
            leave(helper, player);
            // The pig is discarded even when an assertion fails, so it does not outlive the test.
            pig.discard();
        }
        helper.succeed();
    }

    private static void commune(GameTestHelper helper) {
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 3, 5.5));
        try {
            // Filling Nerve first gives a known maximum to compare against after the cast.
            Nerve.fill(player);
            float full = Nerve.get(player);
            // Ending any existing star-touched mark first makes sure the later check sees a mark
            // the cast made.
            Conditions.end(player, EldritchConditions.STAR_TOUCHED.getId(), EndReason.REMOVED);
            helper.assertTrue(SpellCaster.cast(player, example("commune"), null, true), "Commune was not cast");
            helper.assertTrue(Conditions.has(player, EldritchConditions.STAR_TOUCHED.getId()), "Commune did not star-touch");
            helper.assertTrue(Nerve.get(player) < full, "Commune cost no Nerve");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    private static void insight(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            // Insight is reset to zero so the sums start from a known value.
            player.setData(Insight.ATTACHMENT, 0.0);
            Insight.add(player, 5);
            helper.assertTrue(Insight.get(player) == 5, "insight did not add up: " + Insight.get(player));
            // Adding far past the cap shows that the stored value stops at MOST instead of
            // summing.
            Insight.add(player, 1000);
            helper.assertTrue(Insight.get(player) == Insight.MOST, "insight passed its cap: " + Insight.get(player));
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    private static com.melnevex.magic.spell.Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        // A missing example fails the test with its id, instead of a null pointer later on.
        if (e == null) throw new IllegalStateException("No example " + id);
        return e.spell();
    }

    /** A mock caster at the top rank in every school, on a stone floor, looking at the point given. */
    private static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        // Lays an 11 by 11 stone floor at y 0 of the test area for the caster and targets to stand
        // on.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        GrimoireState state = GrimoireState.EMPTY;
        for (School s : School.SCHOOLS) {
            // Every mark, plus the points for SoftLimit.TOP in every school, keeps the caster's
            // rank from holding any example back.
            for (Mark m : Mark.values()) state = state.withMark(s, m);
            state = state.withPoints(s, SoftLimit.threshold(SoftLimit.TOP));
        }
        Grimoire.of(player).set(state);
        // Tuft is filled so the cast can pay its costs.
        Tuft.fill(player);
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        // The look is set after the teleport, so it is aimed from the final position.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removing the mock player from the player list keeps it from lingering after the test.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private EldritchGameTests() {
    }
}
