/*
 * Helpers shared by the Mind school's game tests. functions and tests turn one map of named cases
 * into both the registered test functions and the test instances, so both calls must be given the
 * same names. Each body runs with CasterProgress swapped to NONE and restored afterward, and later
 * does the same for delayed steps. The remaining helpers build the scene: a stone floor, mobs
 * reset to their kind's health, players with full tuft and Nerve placed and turned, every school
 * mastered, example spells looked up by id, and players removed at the end.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.testkit.TestPlayers;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The shared kit of the Mind school's game tests: real players, plain mobs, and the test plumbing. */
public final class MindsTestKit {

    /** The structure the Mind tests stand in. */
    private static final Identifier PEN = id("pen");

    /**
     * One test: its body, its time limit in ticks, and whether it runs where
     * minds may be turned on players.
     */
    public record Case(Consumer<GameTestHelper> body, int ticks, boolean pvp) {
    }

    /** Add each case's function to the register, run as an open caster. */
    public static void functions(DeferredRegister<Consumer<GameTestHelper>> functions, Map<String, Case> cases) {
        // Each function is registered under its case's name, which tests reuses for the
        // TEST_FUNCTION key, so the two calls must get the same map.
        cases.forEach((name, test) -> functions.register(name, () -> helper -> {
            // The prior progress is restored in finally, so a failing assertion still puts the
            // game's own progress back for other tests.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                test.body().accept(helper);
            } finally {
                CasterProgress.swap(before);
            }
        }));
    }

    /** Register the cases' tests, in a plain environment or one with mind and player harm allowed. */
    public static void tests(RegisterGameTestsEvent event, String group, Map<String, Case> cases) {
        // Each group gets two environments, named group and group_pvp, and each case picks one by
        // its pvp flag.
        Holder<TestEnvironmentDefinition<?>> plain = event.registerEnvironment(id(group),
                new TestEnvironmentDefinition.AllOf());
        // The pvp environment sets both the mind-on-players rule and the game's PVP rule to true.
        Holder<TestEnvironmentDefinition<?>> pvp = event.registerEnvironment(id(group + "_pvp"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(CoreNerve.MIND_PVP, true).set(GameRules.PVP, true).build()));
        // Every test stands in the pen structure with the case's tick limit, zero setup ticks, the
        // required flag set, and no rotation.
        cases.forEach((name, test) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(test.pvp() ? pvp : plain, PEN, test.ticks(), 0, true, Rotation.NONE))));
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /** A stone floor across the working area. */
    public static void floor(GameTestHelper helper) {
        // Covers x and z from 0 to 10 inclusive at y 0, in coordinates relative to the test.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** A mob as its kind comes: unnamed, its health at its kind's own, and full. */
    public static <T extends Mob> T plain(T mob) {
        mob.setCustomName(null);
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        // Removing every max-health modifier lets MobRank read the mob at its kind's base rather
        // than as an elite or champion; health is then set to the new maximum.
        if (health != null) health.removeModifiers();
        mob.setHealth(mob.getMaxHealth());
        return mob;
    }

    /** A real player standing at a spot, with full tuft and Nerve. The label only names the test's player. */
    public static ServerPlayer player(GameTestHelper helper, String label, Vec3 at) {
        // Only the block containing at is used, so a fractional position is lost until stand
        // teleports the player.
        ServerPlayer player = TestPlayers.survivor(helper, BlockPos.containing(at));
        Tuft.fill(player);
        Nerve.fill(player);
        return player;
    }

    /** A real player standing at {@code feet} and looking at {@code look}. */
    public static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        ServerPlayer player = player(helper, "caster", feet);
        stand(helper, player, feet, look);
        return player;
    }

    /** Move a player to {@code feet} and turn them to {@code look}. */
    public static void stand(GameTestHelper helper, ServerPlayer player, Vec3 feet, Vec3 look) {
        // Coordinates are test-relative and converted to absolute. Velocity, yaw and pitch start
        // at zero, and lookAt then turns the eyes.
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
    }

    /** Every school at the top rank, so no gate refuses a test spell. */
    public static void master(ServerPlayer player) {
        GrimoireState state = GrimoireState.EMPTY;
        for (School s : School.SCHOOLS) {
            // Each school gets every mark, plus the points threshold of the top soft limit.
            for (Mark m : Mark.values()) state = state.withMark(s, m);
            state = state.withPoints(s, SoftLimit.threshold(SoftLimit.TOP));
        }
        // The built state replaces the player's whole grimoire state.
        Grimoire.of(player).set(state);
    }

    /** A shipped example spell; an unknown id fails loudly. */
    public static Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        // A null lookup becomes an exception naming the id, so a mistyped id fails the test at
        // once.
        if (e == null) throw new IllegalStateException("No example " + id);
        return e.spell();
    }

    /** Run a step after {@code ticks}, as an open caster like the body: the game's own progress is back by then. */
    public static void later(GameTestHelper helper, int ticks, Runnable step) {
        helper.runAfterDelay(ticks, () -> {
            // The swap is made again here because the body's swap was already undone when the body
            // returned.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                step.run();
            } finally {
                CasterProgress.swap(before);
            }
        });
    }

    /** Take the players out of the game. */
    public static void leave(GameTestHelper helper, ServerPlayer... players) {
        // Removal goes through the server's player list, taking each player off the server.
        for (ServerPlayer p : players) helper.getLevel().getServer().getPlayerList().remove(p);
    }

    private MindsTestKit() {
    }
}
