/*
 * Registers four game tests that cast mind spells in a prebuilt room and check who they land on.
 * install puts one test function per CASES entry into a deferred register and adds a listener;
 * when RegisterGameTestsEvent fires, that listener registers two environments and one test per
 * entry, so CASES must be filled before either step runs. Each test lays a stone floor, places its
 * entities and then runs its checks on a later tick. Every test removes its entities and players
 * in a finally or catch block, so a failed assertion does not leave them in the level.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.nerve.Minds;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.school.oneiromancy.DreamConditions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Mind's end-to-end checks: the {@code #melnevex_core:mindless} boundary on
 * mobs actually spawned in a room, Lull sparing players while {@code mind_pvp}
 * is off, and Drowsy diminishing returns 60, 30, 0 ticks.
 */
public final class MindlessGameTests {
    /**
     * Structure loaded for every test; all positions below are relative to it.
     */
    private static final Identifier ROOM = Identifier.fromNamespaceAndPath("melnevex_core", "nerve_room");
    /** The room's floor spans {@code x, z = 0..EDGE}. */
    private static final int EDGE = 6;
    /**
     * Caster and target share z = 3.5 and sit three blocks apart along x, at block centres one
     * block above the floor at y = 0.
     */
    private static final Vec3 CASTER = new Vec3(1.5, 1.0, 3.5);
    private static final Vec3 TARGET = new Vec3(4.5, 1.0, 3.5);

    /**
     * Holds the test functions under the melnevex_magic namespace; filled by
     * MindsTestKit.functions from CASES.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * Insertion order is kept, so tests register in the order listed. Each key serves as the path
     * of both the function id and the test id, and each value's ticks() and pvp() feed the
     * registered TestData.
     */
    private static final Map<String, MindsTestKit.Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("mindless_slime_is_beyond_mind", new MindsTestKit.Case(MindlessGameTests::slime, 60, false));
        CASES.put("mindless_zombie_keeps_its_mind", new MindsTestKit.Case(MindlessGameTests::zombie, 60, false));
        CASES.put("mindless_lull_spares_players_without_mind_pvp",
                new MindsTestKit.Case(MindlessGameTests::sparesPlayers, 40, false));
        // Only this case sets pvp, because it casts Lull from one player at another.
        CASES.put("mindless_lull_drowsy_diminishes", new MindsTestKit.Case(MindlessGameTests::drowsy, 60, true));
    }

    /**
     * The functions are added to the deferred register before it is attached to the bus, and the
     * listener is added last.
     */
    static void install(IEventBus modBus) {
        MindsTestKit.functions(FUNCTIONS, CASES);
        FUNCTIONS.register(modBus);
        modBus.addListener(MindlessGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // An empty AllOf changes nothing, so the plain batch runs with default game rules;
        // sparesPlayers asserts that mind_pvp is then off.
        var plain = event.registerEnvironment(MindsTestKit.id("mindless"), new TestEnvironmentDefinition.AllOf());
        // Both the mod's mind_pvp rule and vanilla PVP are switched on, so player-on-player spells
        // are not blocked by either rule.
        var pvp = event.registerEnvironment(MindsTestKit.id("mindless_pvp"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(CoreNerve.MIND_PVP, true).set(GameRules.PVP, true).build()));
        // Each test takes the pvp or plain environment from its case and the case's ticks as its
        // limit, with no rotation of the room.
        CASES.forEach((name, test) -> event.registerTest(MindsTestKit.id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, MindsTestKit.id(name)),
                        new TestData(test.pvp() ? pvp : plain, ROOM, test.ticks(), 0, true, Rotation.NONE))));
    }

    /** A slime is beyond the mind: Unnerve, Beguile, Fright and Lull are cast and paid for, but none lands. */
    private static void slime(GameTestHelper helper) {
        floor(helper);
        // Spawned without AI so it stays at TARGET while the spells are aimed at it.
        Slime slime = MindsTestKit.plain(helper.spawnWithNoFreeWill(EntityTypes.SLIME, TARGET));
        // The caster looks a quarter block above the slime's feet, low enough to hit a small
        // slime.
        ServerPlayer caster = MindsTestKit.caster(helper, CASTER, TARGET.add(0, 0.25, 0));
        MindsTestKit.master(caster);
        // The checks wait until the slime is present in the level.
        once(helper, List.of(slime), () -> {
            try {
                helper.assertTrue(Minds.mindless(slime), "a slime is not in #melnevex_core:mindless");
                for (String spell : List.of("unnerve", "beguile", "fright", "lull")) {
                    // Refilled before every spell so each cost is measured from a full pool and no
                    // cast fails for lack of tuft.
                    Tuft.fill(caster);
                    float before = Tuft.get(caster);
                    helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example(spell), null, true),
                            spell + " was not cast at the slime");
                    // A spell that finds no mind must still charge its cost; this tells a real
                    // miss from a cast that silently did nothing.
                    helper.assertTrue(Tuft.get(caster) < before, spell + " at a slime cost no tuft (a Lull on the undead does)");
                }
                helper.assertTrue(!MindConditions.has(slime, MindConditions.UNNERVED), "Unnerve reached a slime");
                helper.assertTrue(!MindConditions.has(slime, MindConditions.BEGUILED) && Bonds.of(slime).isEmpty(),
                        "Beguile charmed a slime");
                helper.assertTrue(!MindConditions.has(slime, MindConditions.DREAD), "Fright frightened a slime");
                helper.assertTrue(!DreamConditions.has(slime, DreamConditions.LULLED), "Lull put a slime to sleep");
            } finally {
                // Cleanup runs even when an assertion throws, and succeed is reached only when no
                // assertion threw.
                MindsTestKit.leave(helper, caster);
                slime.discard();
            }
            helper.succeed();
        });
    }

    /** A zombie is not in the mindless tag, so Unnerve, Fright and Beguile all land on it. */
    private static void zombie(GameTestHelper helper) {
        floor(helper);
        Zombie zombie = MindsTestKit.plain(helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, TARGET));
        // A helmet keeps the zombie from burning in daylight while the test runs.
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        // Aimed one block up, at the zombie's body rather than its feet.
        ServerPlayer caster = MindsTestKit.caster(helper, CASTER, TARGET.add(0, 1, 0));
        MindsTestKit.master(caster);
        once(helper, List.of(zombie), () -> {
            try {
                helper.assertTrue(!Minds.mindless(zombie), "a zombie is in #melnevex_core:mindless");
                Tuft.fill(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("unnerve"), null, true),
                        "Unnerve was not cast at the zombie");
                helper.assertTrue(MindConditions.has(zombie, MindConditions.UNNERVED), "Unnerve did not reach the zombie");
                Tuft.fill(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("fright"), null, true),
                        "Fright was not cast at the zombie");
                helper.assertTrue(MindConditions.has(zombie, MindConditions.DREAD), "Fright did not frighten the zombie");
                Tuft.fill(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("beguile"), null, true),
                        "Beguile was not cast at the zombie");
                // Beguile counts as landed only if the zombie also has a bond to this caster.
                helper.assertTrue(MindConditions.has(zombie, MindConditions.BEGUILED)
                        && Bonds.boundTo(zombie, caster), "Beguile did not charm the zombie");
            } finally {
                MindsTestKit.leave(helper, caster);
                zombie.discard();
            }
            helper.succeed();
        });
    }

    /** {@code mind_pvp} is off: Lull does not reach a player. */
    private static void sparesPlayers(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = MindsTestKit.caster(helper, CASTER, TARGET.add(0, 1, 0));
        ServerPlayer target = MindsTestKit.player(helper, "unlulled", TARGET);
        MindsTestKit.master(caster);
        MindsTestKit.later(helper, 3, () -> {
            try {
                // Guards the premise, so a pass means Lull was stopped by mind_pvp rather than by
                // a wrong environment.
                helper.assertTrue(!helper.getLevel().getGameRules().get(CoreNerve.MIND_PVP),
                        "mind_pvp is on in the plain batch");
                // Re-places the caster facing the target, since the players may have moved since
                // they were placed.
                MindsTestKit.stand(helper, caster, CASTER, TARGET.add(0, 1, 0));
                Tuft.fill(caster);
                // Whether the cast reports success is not checked; the test only cares that no
                // Drowsy or Lulled reaches the target.
                SpellCaster.cast(caster, MindsTestKit.example("lull"), null, true);
                helper.assertTrue(!DreamConditions.has(target, DreamConditions.DROWSY)
                        && !DreamConditions.has(target, DreamConditions.LULLED), "Lull reached a player with mind_pvp off");
            } finally {
                MindsTestKit.leave(helper, caster, target);
            }
            helper.succeed();
        });
    }

    /**
     * Three Lulls on a player leave them Drowsy for 60, 30 and 0 ticks —
     * diminishing returns. Drowsy is Slowness II and Mining Fatigue I, a hit
     * ends it, and a Drowsy player cannot keep sprinting.
     */
    private static void drowsy(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = MindsTestKit.player(helper, "luller", CASTER);
        ServerPlayer target = MindsTestKit.player(helper, "drowsy", TARGET);
        MindsTestKit.master(caster);
        // Array holder so both scheduled bodies can record the three Drowsy durations, which are
        // compared only at the end.
        long[] lasted = new long[3];
        MindsTestKit.later(helper, 3, () -> {
            try {
                MindsTestKit.stand(helper, caster, CASTER, TARGET.add(0, 1, 0));
                lasted[0] = lull(helper, caster, target);
                helper.assertTrue(DreamConditions.has(target, DreamConditions.DROWSY)
                        && !DreamConditions.has(target, DreamConditions.LULLED),
                        "the first Lull did not leave the player Drowsy (and awake)");
                // The modifiers are looked up by the ids built by modifier, so a missing one reads
                // as null and fails the check below.
                AttributeModifier slow = target.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(modifier("slow"));
                AttributeModifier fatigue = target.getAttribute(Attributes.BLOCK_BREAK_SPEED).getModifier(modifier("fatigue"));
                // Amounts are doubles, so they are compared within 1e-6 rather than for exact
                // equality.
                helper.assertTrue(slow != null && Math.abs(slow.amount() - -0.3) < 1.0e-6, "Drowsy is not Slowness II: " + slow);
                helper.assertTrue(fatigue != null && Math.abs(fatigue.amount() - -0.7) < 1.0e-6,
                        "Drowsy is not Mining Fatigue I: " + fatigue);
                // A hit ends Drowsy and takes its attribute modifiers with it.
                target.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 1.0F);
                helper.assertTrue(!DreamConditions.has(target, DreamConditions.DROWSY), "a hit did not end Drowsy");
                helper.assertTrue(target.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(modifier("slow")) == null,
                        "Drowsy's slowness outlived it");
                // Recast after the hit ended the first Drowsy; this duration should be the
                // diminished one.
                lasted[1] = lull(helper, caster, target);
                // Sprinting is switched on here so the next body can check that Drowsy stops it.
                target.setSprinting(true);
            } catch (RuntimeException e) {
                MindsTestKit.leave(helper, caster, target);
                throw e;
            }
        });
        // 3 ticks on: the second Drowsy must still hold.
        MindsTestKit.later(helper, 6, () -> {
            try {
                helper.assertTrue(DreamConditions.has(target, DreamConditions.DROWSY),
                        "the second Drowsy ended within 3 ticks");
                helper.assertTrue(!target.isSprinting(), "a Drowsy player kept sprinting");
                // With Drowsy removed, a third Lull within the window must not make them Drowsy again.
                Conditions.end(target, DreamConditions.DROWSY.getId(), EndReason.REMOVED);
                lasted[2] = lull(helper, caster, target);
                helper.assertTrue(!DreamConditions.has(target, DreamConditions.DROWSY),
                        "the third Lull within the window still made them Drowsy");
                // Allows a tick or two lost between applying and reading: for example 60, 31, 0 or
                // 58, 28, 0 pass, while 57 for the first or any nonzero third fails.
                helper.assertTrue(lasted[0] >= 58 && Math.abs(lasted[1] - 30) <= 2 && lasted[2] == 0,
                        "Drowsy did not diminish 60, 30, 0 ticks: " + lasted[0] + ", " + lasted[1] + ", " + lasted[2]);
            } finally {
                MindsTestKit.leave(helper, caster, target);
            }
            helper.succeed();
        });
    }

    /** Fills the caster's tuft, casts Lull, and returns the ticks of Drowsy left on the target, or 0. */
    private static long lull(GameTestHelper helper, ServerPlayer caster, ServerPlayer target) {
        Tuft.fill(caster);
        helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("lull"), null, true),
                "Lull was not cast at the player");
        // Remaining time is measured against the current game time; with no Drowsy present the
        // result is 0, which is what the third Lull must produce.
        return Conditions.get(target, DreamConditions.DROWSY.getId())
                .map(c -> c.remaining(helper.getLevel().getGameTime())).orElse(0L);
    }

    private static Identifier modifier(String suffix) {
        // For example, "slow" gives Drowsy's id with "_slow" appended to its path, the id of the
        // movement-speed modifier.
        return DreamConditions.DROWSY.getId().withSuffix("_" + suffix);
    }

    /** Runs {@code body} once all of {@code entities} exist, under {@link CasterProgress#NONE}. */
    private static void once(GameTestHelper helper, List<? extends Entity> entities, Runnable body) {
        // One-element array as a mutable flag inside the lambda; onEachTick keeps firing, so the
        // flag makes the body run at most once.
        boolean[] started = {false};
        helper.onEachTick(() -> {
            if (started[0]) {
                return;
            }
            for (Entity e : entities) {
                // If any entity is not yet in the level, this tick is skipped and the check
                // repeats on the next one.
                if (helper.getLevel().getEntity(e.getUUID()) == null) {
                    return;
                }
            }
            started[0] = true;
            // swap returns the previous value, which the finally restores even if the body throws,
            // so later code sees the progress it had before.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                body.run();
            } finally {
                CasterProgress.swap(before);
            }
        });
    }

    private static void floor(GameTestHelper helper) {
        // Inclusive bounds, so EDGE = 6 lays a 7 by 7 floor of 49 stone blocks under both
        // positions at y = 0.
        for (int x = 0; x <= EDGE; x++) {
            for (int z = 0; z <= EDGE; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /**
     * Holds only static test code and is never instantiated.
     */
    private MindlessGameTests() {}
}
