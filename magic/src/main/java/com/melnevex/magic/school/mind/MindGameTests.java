/*
 * In-world game tests for the Mind school. Each test builds a floor, spawns mobs or fake players
 * at fixed spots and runs its checks in callbacks handed to MindsTestKit.later. The checks cover
 * charming, fear, Nerve attacks and afflictions, Heartstring rewards, the campfire, commanding
 * tamed creatures, and Steady and Rally. Every case is stored by name in one ordered map, which
 * install hands to the kit twice: once to fill the test-function register and once to list the
 * tests when NeoForge asks for them. The map must be fully filled before install runs, which the
 * static block guarantees.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.nerve.NerveKinds;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.lore.Lore;
import com.melnevex.magic.lore.LoreState;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** In-world tests for the Mind school. */
public final class MindGameTests {

    /**
     * Register for test functions under the mod's namespace; it stays empty until install passes
     * it to MindsTestKit.functions.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * Insertion-ordered, so anything that walks the cases sees them in the order they are declared
     * below. The number in each Case is at least the largest delay its method passes to later:
     * afflictions waits up to 275 and gets 320, campfire waits 140 and gets 160, and the rest wait
     * 3. Unnerve, the only case marked true, is also the only one that spawns two players.
     */
    private static final Map<String, MindsTestKit.Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("mind_beguile_charms_and_mind_40_blocks",
                new MindsTestKit.Case(MindGameTests::beguile, 40, false));
        CASES.put("mind_fright_dreads_and_mind_60_blocks",
                new MindsTestKit.Case(MindGameTests::fright, 40, false));
        CASES.put("mind_unnerve_and_daunt_diminish",
                new MindsTestKit.Case(MindGameTests::unnerve, 40, true));
        CASES.put("mind_afflictions_shaken_to_recovered",
                new MindsTestKit.Case(MindGameTests::afflictions, 320, false));
        CASES.put("mind_heartstring_from_company",
                new MindsTestKit.Case(MindGameTests::heartstring, 20, false));
        CASES.put("mind_campfire_meets_mind",
                new MindsTestKit.Case(MindGameTests::campfire, 160, false));
        CASES.put("mind_command_sends_your_creatures",
                new MindsTestKit.Case(MindGameTests::command, 30, false));
        CASES.put("mind_steady_and_rally",
                new MindsTestKit.Case(MindGameTests::steadyAndRally, 30, false));
    }

    /**
     * Takes the mod event bus, not NeoForge.EVENT_BUS, because both the DeferredRegister and
     * RegisterGameTestsEvent are handled there.
     */
    static void install(IEventBus modBus) {
        // Fills the register before it is attached to the bus, so its entries exist when the
        // registry event fires; adding entries after that point is refused by DeferredRegister.
        MindsTestKit.functions(FUNCTIONS, CASES);
        FUNCTIONS.register(modBus);
        // Registers the tests under the batch name "minds" from the same CASES map, so test names
        // and function ids cannot drift apart.
        modBus.addListener((RegisterGameTestsEvent event) -> MindsTestKit.tests(event, "minds", CASES));
    }

    // Beguile charms a pillager into a bonded ally; Mind 40 blocks it.
    // Casting anything else ends the charm and leaves the mob Resentful.
    private static void beguile(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // The open pillager keeps its default Mind resistance and serves as the control against
        // the firm one.
        Pillager open = MindsTestKit.plain(helper.spawnWithNoFreeWill(EntityTypes.PILLAGER,
                new Vec3(7.5, 1, 2.5)));
        Pillager firm = MindsTestKit.plain(helper.spawnWithNoFreeWill(EntityTypes.PILLAGER,
                new Vec3(7.5, 1, 8.5)));
        // Only the firm pillager gets Mind 40, so any difference in outcome between the two comes
        // from the resistance.
        firm.getAttribute(ResistKind.MIND.attribute()).setBaseValue(40.0D);

        // Places the caster at the open pillager's row, looking at height 1.4 at its position, so
        // the cast lands on that pillager.
        ServerPlayer caster = MindsTestKit.caster(helper, new Vec3(2.5, 1, 2.5), new Vec3(7.5, 1.4, 2.5));
        MindsTestKit.master(caster);

        // Everything runs in one callback, and the finally block below removes the caster and both
        // pillagers even when an assertion throws. succeed is reached only when no assertion
        // threw.
        MindsTestKit.later(helper, 3, () -> {
            try {
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("beguile"), null, true),
                        "Beguile was not cast");
                helper.assertTrue(MindConditions.has(open, MindConditions.BEGUILED),
                        "Beguile did not charm the pillager");
                helper.assertTrue(Bonds.boundTo(open, caster) && Allegiance.allied(open, caster),
                        "the charmed pillager is not the caster's ally");
                helper.assertTrue(Charms.held(caster).contains(open), "the charm is not held");

                // Now to the firm one, with the resistance switched on.
                MindsTestKit.stand(helper, caster, new Vec3(2.5, 1, 8.5), new Vec3(7.5, 1.4, 8.5));
                // Refills Tuft before each later cast so a cost paid by the previous cast cannot
                // refuse this one.
                Tuft.fill(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("beguile"), null, true),
                        "Beguile was not cast at the firm pillager");
                helper.assertTrue(!MindConditions.has(firm, MindConditions.BEGUILED)
                                && Bonds.of(firm).isEmpty(),
                        "Mind 40 did not block the charm");
                // Beguiling the firm pillager failed, yet the charm on the open one must still
                // hold.
                helper.assertTrue(MindConditions.has(open, MindConditions.BEGUILED),
                        "a charm that missed let the first one go");

                // Casting another spell ends the charm and its bond.
                Tuft.fill(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("steady"), null, true),
                        "Steady was not cast");
                helper.assertTrue(!MindConditions.has(open, MindConditions.BEGUILED),
                        "casting something else did not end the charm");
                helper.assertTrue(Bonds.of(open).isEmpty(), "the charm's bond outlived it");
                helper.assertTrue(MindConditions.has(open, MindConditions.RESENTFUL),
                        "the pillager is not Resentful after the charm");

                // And a Resentful mob is not charmed again.
                MindsTestKit.stand(helper, caster, new Vec3(2.5, 1, 2.5), new Vec3(7.5, 1.4, 2.5));
                // The result is not asserted because either a refused cast or one that fails on
                // the Resentful mob satisfies the check below; only the absence of the condition
                // matters.
                SpellCaster.cast(caster, MindsTestKit.example("beguile"), null, true);
                helper.assertTrue(!MindConditions.has(open, MindConditions.BEGUILED),
                        "a Resentful mob was charmed again");
            } finally {
                MindsTestKit.leave(helper, caster);
                open.discard();
                firm.discard();
            }
            helper.succeed();
        });
    }

    // Fright costs 4 Nerve and inflicts Dread; Mind 60 blocks it,
    // and it is refused when the caster has too little Nerve.
    private static void fright(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        Pillager open = MindsTestKit.plain(helper.spawnWithNoFreeWill(EntityTypes.PILLAGER,
                new Vec3(7.5, 1, 2.5)));
        Pillager firm = MindsTestKit.plain(helper.spawnWithNoFreeWill(EntityTypes.PILLAGER,
                new Vec3(7.5, 1, 8.5)));
        firm.getAttribute(ResistKind.MIND.attribute()).setBaseValue(60.0D);

        // This test uses MindsTestKit.player rather than MindsTestKit.caster, and aims the caster
        // with stand inside the callback instead.
        ServerPlayer caster = MindsTestKit.player(helper, "fright", new Vec3(2.5, 1, 2.5));
        MindsTestKit.master(caster);
        // Replaces the caster's lore with a single full grasp of the Dread glyph.
        Lore.set(caster, LoreState.EMPTY.withGrasp(MindGlyphs.DREAD.get(), 1.0F));

        MindsTestKit.later(helper, 3, () -> {
            try {
                MindsTestKit.stand(helper, caster, new Vec3(2.5, 1, 2.5), new Vec3(7.5, 1.4, 2.5));
                Nerve.fill(caster);
                // Nerve is filled once and read into full; every later cost check compares against
                // this value, and Nerve is not refilled between casts.
                float full = Nerve.get(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("fright"), null, true),
                        "Fright was not cast");
                helper.assertTrue(MindConditions.has(open, MindConditions.DREAD),
                        "Fright did not frighten the pillager");
                // Allows a 0.2 slack on the 4-point cost. For example, a full value of 100 must
                // end between 95.8 and 96.2.
                helper.assertTrue(Math.abs(full - Nerve.get(caster) - 4.0F) < 0.2F,
                        "Fright cost " + (full - Nerve.get(caster)) + " Nerve");

                // Mind 60 blocks the Dread.
                MindsTestKit.stand(helper, caster, new Vec3(2.5, 1, 8.5), new Vec3(7.5, 1.4, 8.5));
                // Only Tuft is refilled here, so the Nerve drop keeps adding up across both
                // Frights.
                Tuft.fill(caster);
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("fright"), null, true),
                        "Fright was not cast at the firm pillager");
                helper.assertTrue(!MindConditions.has(firm, MindConditions.DREAD),
                        "Mind 60 did not block Dread");
                // Cumulative check: two casts at 4 each make about 8, with 0.3 slack. This shows
                // that a Fright blocked by Mind 60 is still paid for.
                helper.assertTrue(Math.abs(full - Nerve.get(caster) - 8.0F) < 0.3F,
                        "the second Fright was not paid for");

                // Down at two Nerve the spell is refused and costs nothing.
                Nerve.set(caster, 2.0F);
                helper.assertTrue(!SpellCaster.cast(caster, MindsTestKit.example("fright"), null, true),
                        "Fright was cast with 2 Nerve");
                helper.assertTrue(Math.abs(Nerve.get(caster) - 2.0F) < 0.1F,
                        "a refused Fright took Nerve");
            } finally {
                MindsTestKit.leave(helper, caster);
                open.discard();
                firm.discard();
            }
            helper.succeed();
        });
    }

    // Unnerve takes 12, then 6, then nothing; the caster pays 3 Nerve each time.
    // Daunt on a player diminishes 40, 20, 0 ticks.
    private static void unnerve(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        ServerPlayer caster = MindsTestKit.player(helper, "unnerver", new Vec3(2.5, 1, 5.5));
        ServerPlayer target = MindsTestKit.player(helper, "unnerved", new Vec3(7.5, 1, 5.5));
        MindsTestKit.master(caster);

        MindsTestKit.later(helper, 3, () -> {
            try {
                MindsTestKit.stand(helper, caster, new Vec3(2.5, 1, 5.5), new Vec3(7.5, 1.5, 5.5));
                Nerve.fill(caster);
                Nerve.fill(target);
                // t0 and c0 are the starting Nerve of the target and the caster, used for the
                // totals checked after the loop.
                float t0 = Nerve.get(target);
                float c0 = Nerve.get(caster);
                float[] lost = new float[3];
                for (int i = 0; i < 3; i++) {
                    // Reads the target's Nerve fresh on each pass, so lost[i] is the drop caused
                    // by that single cast.
                    float before = Nerve.get(target);
                    Tuft.fill(caster);
                    helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("unnerve"), null, true),
                            "Unnerve " + (i + 1) + " was not cast");
                    lost[i] = before - Nerve.get(target);
                }
                // Expects diminishing returns: about 12, then about 6 (each within 0.2), then
                // under 0.05 on the third cast.
                helper.assertTrue(Math.abs(lost[0] - 12.0F) < 0.2F
                                && Math.abs(lost[1] - 6.0F) < 0.2F
                                && lost[2] < 0.05F,
                        "Unnerve did not diminish 12, 6, 0: " + lost[0] + ", " + lost[1] + ", " + lost[2]);
                // Three casts at 3 Nerve each make about 9 in total, with 0.3 slack.
                helper.assertTrue(Math.abs(c0 - Nerve.get(caster) - 9.0F) < 0.3F,
                        "the caster did not pay 3 Nerve each time");
                // The whole loss must stay under 18.3, which is 12 + 6 plus tolerance, so the
                // third cast cannot have taken a meaningful amount.
                helper.assertTrue(t0 - Nerve.get(target) < 18.3F, "Unnerve took more than 18 in all");

                // Fright only Daunts a player; it never frightens one.
                int[] daunts = new int[3];
                for (int i = 0; i < 3; i++) {
                    Tuft.fill(caster);
                    helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("fright"), null, true),
                            "Fright " + (i + 1) + " was not cast at a player");
                    // Remaining Daunt ticks at the current game time; an absent Daunt counts as 0.
                    // The Optional<Long> is unboxed to long and then narrowed to int.
                    daunts[i] = (int) (long) Conditions.get(target, MindConditions.DAUNT.getId())
                            .map(c -> c.remaining(helper.getLevel().getGameTime())).orElse(0L);
                    // Ends the Daunt after each read, so the next Fright starts with no Daunt on
                    // the target. The shrinking length must therefore come from repeated casts,
                    // not from a Daunt that is still running.
                    Conditions.end(target, MindConditions.DAUNT.getId(), EndReason.REMOVED);
                }
                // The first Daunt may have lost up to two ticks (40 to 38), the second must be
                // within 2 of 20, and the third must be exactly 0.
                helper.assertTrue(daunts[0] >= 38 && Math.abs(daunts[1] - 20) <= 2 && daunts[2] == 0,
                        "Daunt did not diminish 40, 20, 0 ticks: " + daunts[0] + ", " + daunts[1] + ", " + daunts[2]);
                helper.assertTrue(!MindConditions.has(target, MindConditions.DREAD),
                        "a player was frightened like a mob");
            } finally {
                MindsTestKit.leave(helper, caster, target);
            }
            helper.succeed();
        });
    }

    /**
     * Follows one Nerve episode across four callbacks: a Panic forms after an attack, Clear-Eyed
     * pauses it and stops the attack-speed modifier, Nerve at zero overwhelms, and by the last
     * callback every affliction has cleared. Each failing callback calls leave before fail, so the
     * player is removed even when the test stops early.
     */
    private static void afflictions(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        ServerPlayer p = MindsTestKit.player(helper, "shaken", new Vec3(5.5, 1, 5.5));
        // One-element array so the callback at 30 can store Panic's end time and the callback at
        // 75 can read it; lambdas can only capture effectively final locals.
        final long[] endsAt = new long[1];

        MindsTestKit.later(helper, 3, () -> {
            // Starts Nerve at 50 so that a 20-point attack is expected to land in the band the
            // failure message calls Shaken, where a Panic should form.
            Nerve.set(p, 50.0F);
            Nerve.attack(p, 20.0F, MindsTestKit.id("gametest_attack"),
                    Component.literal("Something"), Origin.unknown(p));
            if (!MindConditions.has(p, MindConditions.PANIC)) {
                MindsTestKit.leave(helper, p);
                helper.fail("no affliction formed at Shaken (Nerve " + Nerve.get(p)
                        + ", " + Nerve.band(p) + ")");
            }
        });

        MindsTestKit.later(helper, 30, () -> {
            // Panic is detected through its attack-speed modifier on the player, read before
            // Clear-Eyed is applied.
            boolean shaking = p.getAttribute(Attributes.ATTACK_SPEED)
                    .getModifier(Afflictions.PANIC_MODIFIER) != null;
            // Panic's end tick before the pause, or -1 when there is no Panic.
            endsAt[0] = Conditions.get(p, MindConditions.PANIC.getId())
                    .map(c -> c.endsAt()).orElse(-1L);
            // Clear-Eyed pauses the episode.
            ConditionKinds.get(NerveKinds.CLEAR_EYED).ifPresent(k -> Conditions.apply(p, k, 1, 400,
                    Origin.ability(NerveKinds.CLEAR_EYED,
                            net.minecraft.network.chat.Component.literal("Clear-Eyed"), p)));
            if (!shaking || !Nerve.clearEyed(p)) {
                MindsTestKit.leave(helper, p);
                helper.fail("Panic's hands do not shake (" + shaking + "), or Clear-Eyed did not take ("
                        + Nerve.clearEyed(p) + ")");
            }
        });

        MindsTestKit.later(helper, 75, () -> {
            // If the callbacks run at ticks 30 and 75, a paused Panic has its end pushed back by
            // about 45 ticks. The check demands at least 35, and also that the modifier is gone
            // while Clear-Eyed holds.
            long now = Conditions.get(p, MindConditions.PANIC.getId()).map(c -> c.endsAt()).orElse(-1L);
            boolean shaking = p.getAttribute(Attributes.ATTACK_SPEED)
                    .getModifier(Afflictions.PANIC_MODIFIER) != null;
            if (now - endsAt[0] < 35L || shaking) {
                MindsTestKit.leave(helper, p);
                helper.fail("Clear-Eyed did not pause Panic: its end moved "
                        + (now - endsAt[0]) + " ticks, hands shaking " + shaking);
            }
            // With Clear-Eyed gone, Nerve at zero overwhelms.
            Conditions.end(p, NerveKinds.CLEAR_EYED, EndReason.REMOVED);
            Nerve.set(p, 0.0F);
            if (!Nerve.overwhelmed(p)) {
                MindsTestKit.leave(helper, p);
                helper.fail("Nerve at 0 did not overwhelm");
            }
        });

        // Long after the overwhelm, the player must have fully recovered: not overwhelmed, no
        // condition for any Affliction value, and no Panic modifier left.
        MindsTestKit.later(helper, 275, () -> {
            try {
                helper.assertTrue(!Nerve.overwhelmed(p), "still Overwhelmed");
                // Loops over every Affliction value, so a new affliction is covered without
                // changing the test.
                for (MindRules.Affliction a : MindRules.Affliction.values()) {
                    helper.assertTrue(!MindConditions.has(p, MindConditions.of(a)),
                            a + " did not clear when the episode passed");
                }
                helper.assertTrue(p.getAttribute(Attributes.ATTACK_SPEED)
                                .getModifier(Afflictions.PANIC_MODIFIER) == null,
                        "Panic's hands still shake");
            } finally {
                MindsTestKit.leave(helper, p);
            }
            helper.succeed();
        });
    }

    // Taming gives a Heartstring and meets Mind.
    // The same wolf gives only one.
    private static void heartstring(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new Vec3(6.5, 1, 5.5));
        ServerPlayer p = MindsTestKit.player(helper, "tamer", new Vec3(4.5, 1, 5.5));
        MindsTestKit.later(helper, 3, () -> {
            try {
                // Posts the tame event directly rather than taming the wolf, so only the listeners
                // run and the wolf stays untamed.
                NeoForge.EVENT_BUS.post(new AnimalTameEvent(wolf, p));
                // Exactly one Heartstring must be carried after the first event.
                helper.assertTrue(RuneDeskMenu.carried(p, MindContent.HEARTSTRING.get()) == 1,
                        "taming gave no Heartstring");
                Grimoire book = Grimoire.of(p);
                helper.assertTrue(book.met(School.MIND) && book.has(School.MIND, Mark.PRACTISED),
                        "the first Heartstring did not give Met and Practised");
                // The same wolf again gives nothing.
                NeoForge.EVENT_BUS.post(new AnimalTameEvent(wolf, p));
                helper.assertTrue(RuneDeskMenu.carried(p, MindContent.HEARTSTRING.get()) == 1,
                        "the same wolf gave a second Heartstring");
                helper.assertTrue(Company.given(wolf), "the wolf is not marked as given");
            } finally {
                MindsTestKit.leave(helper, p);
                wolf.discard();
            }
            helper.succeed();
        });
    }

    // Sitting by a campfire meets Mind.
    private static void campfire(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // The campfire sits at x 5, about a block and a half from the player at x 3.5 on the same
        // row.
        helper.setBlock(5, 1, 3, Blocks.CAMPFIRE);
        ServerPlayer p = MindsTestKit.player(helper, "fireside", new Vec3(3.5, 1, 3.5));
        // Start low so the fireside has room to fill in.
        MindsTestKit.later(helper, 3, () -> Nerve.set(p, 50.0F));
        // The failure message lists the path of every Nerve source the player currently has, to
        // show whether the fire was counted.
        MindsTestKit.later(helper, 140, () -> {
            try {
                helper.assertTrue(Grimoire.of(p).met(School.MIND),
                        "sitting by the campfire did not meet Mind (sources "
                                + Nerve.state(p).sources().stream()
                                        .map(s -> s.id().getPath()).toList() + ")");
            } finally {
                MindsTestKit.leave(helper, p);
            }
            helper.succeed();
        });
    }

    // Command sends the caster's tamed wolf after the target; the pig gets no order.
    private static void command(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // The pig belongs to no one and is the target; the caster looks at it at height 1.4.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new Vec3(3.5, 1, 8.5));
        ServerPlayer caster = MindsTestKit.caster(helper, new Vec3(2.5, 1, 5.5),
                new Vec3(7.5, 1.4, 5.5));
        MindsTestKit.master(caster);
        // Taming happens before the callback, so by the time Command is cast the wolf is listed by
        // Command.yours.
        wolf.tame(caster);

        MindsTestKit.later(helper, 3, () -> {
            try {
                helper.assertTrue(Command.yours(caster).contains(wolf),
                        "the tamed wolf is not the caster's to command");
                helper.assertTrue(SpellCaster.cast(caster, MindsTestKit.example("command"), null, true),
                        "Command was not cast");
                // Checks reference identity: the wolf's target must be this exact pig.
                helper.assertTrue(wolf.getTarget() == pig,
                        "the wolf did not go for the pig: " + wolf.getTarget());
                helper.assertTrue(MindConditions.has(wolf, MindConditions.COMMANDED),
                        "the wolf holds no order");
                // The pig was the target but must not receive the COMMANDED condition itself.
                helper.assertTrue(!MindConditions.has(pig, MindConditions.COMMANDED),
                        "the pig was given an order");
            } finally {
                MindsTestKit.leave(helper, caster);
                pig.discard();
                wolf.discard();
            }
            helper.succeed();
        });
    }

    // Steady gives back 20 Nerve and ends a Panic.
    // Rally emboldens only the caster's tamed wolf, not a stranger's pig.
    private static void steadyAndRally(GameTestHelper helper) {
        MindsTestKit.floor(helper);
        // The wolf becomes p's through tame below; the pig stays unowned. Both sit near the
        // player.
        Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new Vec3(3.5, 1, 3.5));
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(2.5, 1, 4.5));
        ServerPlayer p = MindsTestKit.player(helper, "steady", new Vec3(2.5, 1, 2.5));
        MindsTestKit.master(p);
        wolf.tame(p);

        MindsTestKit.later(helper, 3, () -> {
            try {
                // Nerve starts at 50 so a 20-point return can be measured. The 69.5 floor below is
                // 50 + 20 with half a point of slack.
                Nerve.set(p, 50.0F);
                // Applies the Panic directly instead of through an attack, so the test depends on
                // no band thresholds.
                Afflictions.apply(p, MindRules.Affliction.PANIC, Origin.unknown(p));
                helper.assertTrue(MindConditions.has(p, MindConditions.PANIC), "no Panic to steady");

                helper.assertTrue(SpellCaster.cast(p, MindsTestKit.example("steady"), null, true),
                        "Steady was not cast");
                helper.assertTrue(Nerve.get(p) >= 69.5F, "Steady did not give back 20 Nerve: " + Nerve.get(p));
                helper.assertTrue(!MindConditions.has(p, MindConditions.PANIC),
                        "Steady did not end the affliction");

                // Refills Tuft after Steady so that Rally is not refused for lack of it.
                Tuft.fill(p);
                helper.assertTrue(SpellCaster.cast(p, MindsTestKit.example("rally"), null, true),
                        "Rally was not cast");
                helper.assertTrue(MindConditions.has(wolf, MindConditions.EMBOLDENED),
                        "Rally did not embolden the tamed wolf");
                // The pig is as close as the wolf, so only ownership separates them.
                helper.assertTrue(!MindConditions.has(pig, MindConditions.EMBOLDENED),
                        "Rally emboldened a stranger's pig");
            } finally {
                MindsTestKit.leave(helper, p);
                wolf.discard();
                pig.discard();
            }
            helper.succeed();
        });
    }

    /**
     * Holds only static tests and setup, so it has no instances.
     */
    private MindGameTests() {
    }
}
