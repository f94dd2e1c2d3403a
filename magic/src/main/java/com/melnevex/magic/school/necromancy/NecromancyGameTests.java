package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.SummonEvent;
import com.melnevex.core.bond.SummonTesting;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.spell.SpellExamples;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Necromancy branch's behavior on the live server. Remains appear, keep and expire and are
 * never left by named mobs, summons or players; Raise binds a servant and spends its remain, holding
 * it 3 minutes and until dawn; a servant never takes an ally for its target; Ask the Dead answers
 * at a remain or the caster's last death; Deathmark drains and is blocked by Hex; Rupture spends its
 * remain and spares allies; the Ossuary grinds the dead into Grave Dust; Command fills and returns
 * its reserve.
 *
 * <p>Servants are mostly made with no AI so they stay where they rose.
 */
public final class NecromancyGameTests {
    private static final Identifier PEN = id("pen");

    /**
     * One test's body, whether it runs with the day clock stopped, and its time limit in ticks.
     * Only the dawn test needs the stopped clock.
     */
    private record Case(Consumer<GameTestHelper> body, boolean stoppedClock, int ticks) {
    }

    /**
     * A LinkedHashMap, so functions and tests are registered in the order listed here.
     */
    private static final Map<String, Case> CASES = new LinkedHashMap<>();

    static {
        CASES.put("necro_remains_appear_and_expire", new Case(NecromancyGameTests::remainsAppearAndExpire, false, 60));
        CASES.put("necro_raise_refuses_named_players_and_summons", new Case(NecromancyGameTests::raiseRefuses, false, 40));
        CASES.put("necro_raise_holds_and_orders", new Case(NecromancyGameTests::raiseHoldsAndOrders, false, 60));
        CASES.put("necro_servant_crumbles_at_dawn", new Case(NecromancyGameTests::servantCrumblesAtDawn, true, 200));
        CASES.put("necro_servants_never_target_allies", new Case(NecromancyGameTests::servantsNeverTargetAllies, false, 120));
        CASES.put("necro_ask_the_dead", new Case(NecromancyGameTests::askTheDead, false, 40));
        CASES.put("necro_deathmark_drains_and_hex_blocks", new Case(NecromancyGameTests::deathmark, false, 160));
        CASES.put("necro_rupture_spares_allies", new Case(NecromancyGameTests::ruptureSparesAllies, false, 40));
        CASES.put("necro_ossuary_grinds_grave_dust", new Case(NecromancyGameTests::ossuary, false, 40));
        CASES.put("necro_command_fills_and_reserves", new Case(NecromancyGameTests::commandFills, false, 40));
    }

    /** How each summon ended, by its UUID, as the summon-ended events report it. */
    private static final Map<UUID, Summon.End> ENDS = new ConcurrentHashMap<>();
    /**
     * Test functions go into the test-function registry under the same namespace that id() uses.
     * That lets register() look each one up by the key id(name).
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    static void install(IEventBus modBus) {
        // Each body runs inside open(), but only for its synchronous part. Sequence steps run on
        // later ticks, outside this wrapper, so the tests wrap those steps in open() again.
        CASES.forEach((name, test) -> FUNCTIONS.register(name, () ->
                helper -> open(() -> test.body().accept(helper)).run()));
        FUNCTIONS.register(modBus);
        modBus.addListener(NecromancyGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // Every summon end is recorded here for the whole run and never removed. Entries are keyed
        // by UUID, so one test never reads another test's summon.
        NeoForge.EVENT_BUS.addListener((SummonEvent.Ended ended) ->
                ENDS.put(ended.getSummon().getUUID(), ended.getReason()));
        // Every test except the dawn test uses this environment. It sets nothing.
        var plain = event.registerEnvironment(id("necromancy"), new TestEnvironmentDefinition.AllOf());
        // With ADVANCE_TIME off, the day clock only moves when a test sets it. The dawn test
        // relies on this to stand just before the rollover.
        var stopped = event.registerEnvironment(id("necromancy_clock"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(GameRules.ADVANCE_TIME, false).build()));
        // The environment comes from the case flag, the structure is always PEN, and the time
        // limit is the case's tick count.
        CASES.forEach((name, test) -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(test.stoppedClock() ? stopped : plain, PEN, test.ticks(), 0, true,
                        Rotation.NONE))));
    }

    // -- remains ---------------------------------------------------------------------------------

    /** A dead pig leaves one remain lasting 60 s; a remain past its time or lying in fire goes. */
    private static void remainsAppearAndExpire(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        Vec3 at = pig.position();
        pig.kill(level);
        // This looks for remains within half a block of where the pig stood when it died.
        List<Remains.Remain> here = Remains.near(level, at, 0.5);
        helper.assertTrue(here.size() == 1 && here.getFirst().body() == EntityTypes.PIG,
                "the pig left no remain: " + here);
        Remains.Remain remain = here.getFirst();
        // 1,200 ticks is 60 s at 20 ticks per second.
        helper.assertTrue(remain.expires() - remain.died() == 1_200L,
                "a remain does not last 60 s: " + (remain.expires() - remain.died()));
        // A remain's lifetime is asserted directly above, so the sequence below may wait as long as
        // it takes the sweep to notice.
        Vec3 brief = helper.absoluteVec(new Vec3(2.5, 1, 2.5));
        Vec3 burning = helper.absoluteVec(new Vec3(8.5, 1, 8.5));
        long now = level.getGameTime();
        // This remain expires 5 ticks after it is laid, well inside the 25-tick wait below. Its
        // removal must therefore come from the expiry sweep.
        Remains.add(level, new Remains.Remain(UUID.randomUUID(), EntityTypes.COW, brief,
                now, now + 5, Component.literal("Cow"), Component.literal("test")));
        // This remain lasts the full 1,200 ticks. Only the fire set on its block can remove it
        // within the wait.
        Remains.add(level, new Remains.Remain(UUID.randomUUID(), EntityTypes.COW, burning,
                now, now + 1_200, Component.literal("Cow"), Component.literal("test")));
        helper.setBlock(new BlockPos(8, 1, 8), Blocks.FIRE);
        helper.startSequence()
                .thenIdle(25)
                .thenExecute(() -> {
                    helper.assertTrue(Remains.near(level, brief, 0.5).isEmpty(),
                            "a remain outlived its time");
                    helper.assertTrue(Remains.near(level, burning, 0.5).isEmpty(),
                            "a remain lying in fire was not erased");
                    // The pig's remain has about 1,175 ticks left at this point, so it must still
                    // be there.
                    helper.assertTrue(Remains.near(level, at, 0.5).size() == 1,
                            "the pig's remain went early");
                })
                .thenSucceed();
    }

    // -- Raise, refusing -------------------------------------------------------------------------

    /** A named pig, a summon and a player leave no remain, and a Raise where they died does nothing. */
    private static void raiseRefuses(GameTestHelper helper) {
        floor(helper);
        forms();
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "named", new Vec3(2.5, 1, 5.5));
        try {
            Pig named = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
            named.setCustomName(Component.literal("Bacon"));
            // A custom name alone is enough to forbid raising.
            helper.assertTrue(!Summons.mayRaise(named), "a named pig may be raised");
            Vec3 at = named.position();
            named.kill(level);

            // A summon leaves no remain either.
            Mob summon = SummonTesting.summon(helper, caster, EntityTypes.HUSK, new BlockPos(5, 1, 7),
                    Summons.Terms.lasting(0), husk -> husk.setNoAi(true));
            Vec3 summonAt = summon.position();
            summon.kill(level);
            helper.assertTrue(Remains.near(level, at, 1).isEmpty(), "a named pig left remains");
            helper.assertTrue(Remains.near(level, summonAt, 1).isEmpty(), "a summon left remains");

            // Nor does a player; the caster's last death is laid where the Raise looks.
            helper.assertTrue(!Summons.mayRaise(caster)
                    && Remains.leave(level, caster, level.damageSources().generic()) == null,
                    "a player leaves remains");
            // The caster's last death is placed on the same block the Raise aims at. A refusal
            // here therefore cannot come from finding no death at all.
            caster.setData(NecroContent.LAST_DEATH, new NecroContent.LastDeath(
                    GlobalPos.of(level.dimension(), BlockPos.containing(at)),
                    level.getGameTime(), Component.literal("fell")));
            look(helper, caster, new Vec3(5.5, 1, 5.5));
            // cast() fills the tuft itself, so before is the full value. Any cost taken would show
            // as a drop.
            Tuft.fill(caster);
            float before = Tuft.get(caster);
            helper.assertTrue(!cast(caster, "raise"),
                    "Raise went off where only a named pig, a summon and a player died");
            helper.assertTrue(Tuft.get(caster) == before, "a refused Raise took tuft");
            helper.assertTrue(Summons.count(caster.getUUID()) == 0, "something rose");
        } finally {
            SummonTesting.leave(helper, caster);
        }
        helper.succeed();
    }

    // -- Raise, holding, and ordering -----------------------------------------------------------

    /**
     * Raise at a fresh remain binds a servant for 3 minutes until dawn and spends the remain; the
     * same spell at the servant holds it again, and at a foe orders the servant to attack it. The
     * servant has no AI so it stays where it rose.
     */
    private static void raiseHoldsAndOrders(GameTestHelper helper) {
        floor(helper);
        forms();
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "raise", new Vec3(2.5, 1, 5.5));
        // The foe never dies. It only serves as something to order the servant onto.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        Pig foe = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(2.5, 1, 8.5));
        pig.kill(level);
        // This cleanup still runs if the test times out before the finally blocks below are
        // reached.
        helper.runBeforeTestEnd(() -> SummonTesting.leave(helper, caster));
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(open(() -> {
                    try {
                        look(helper, caster, new Vec3(5.5, 1, 5.5));
                        helper.assertTrue(cast(caster, "raise"), "Raise was not cast on a fresh remain");
                        List<Mob> mine = Summons.summonsOf(caster.getUUID());
                        helper.assertTrue(mine.size() == 1, "Raise raised " + mine.size() + " servants, not one");
                        Mob servant = mine.getFirst();
                        // With AI off, the servant cannot wander or attack on its own.
                        servant.setNoAi(true);
                        Summon terms = Summons.of(servant).orElseThrow();
                        helper.assertTrue(terms.untilDawn() && terms.away() == Summon.Away.CRUMBLE,
                                "the servant does not keep dawn: " + terms);
                        // 3,600 ticks is 3 minutes. The ±2 allows for the ticks that pass between
                        // the raise and this read.
                        helper.assertTrue(Math.abs(terms.ticksLeft(level.getGameTime()) - 3_600) <= 2,
                                "the servant does not hold 3 minutes: " + terms.ticksLeft(level.getGameTime()));
                        helper.assertTrue(NecroGlyphs.ownServant(caster, servant), "the servant is not bound as raised");
                        helper.assertTrue(Conditions.has(servant, NecroContent.RAISED.getId()), "the servant is not Raised");
                        helper.assertTrue(Remains.near(level, helper.absoluteVec(new Vec3(5.5, 1, 5.5)), 1).isEmpty(),
                                "the remain was not spent");
                        // A raised servant must use exactly its own type's Command weight.
                        helper.assertTrue(Command.used(caster.getUUID()) == Command.weight(servant.getType()),
                                "the servant uses no Command");
                        helper.assertTrue(Grimoire.of(caster).met(School.NECROMANCY), "raising did not meet Necromancy");

                        // At a servant: another 3 minutes.
                        Summons.renew(servant, 100);
                        aim(caster, servant.getEyePosition());
                        helper.assertTrue(cast(caster, "raise"), "Raise at the servant was not cast");
                        long left = Summons.of(servant).orElseThrow().ticksLeft(level.getGameTime());
                        helper.assertTrue(left > 3_000, "Raise at the servant did not hold it again: " + left);

                        // At a foe: the servant is ordered to attack it.
                        aim(caster, foe.getEyePosition());
                        helper.assertTrue(cast(caster, "raise"), "Raise at a foe was not cast");
                        Summon.Order order = Summons.order(servant);
                        helper.assertTrue(order.kind() == Summon.Order.Kind.ATTACK
                                        && order.target().map(foe.getUUID()::equals).orElse(false),
                                "the servant did not turn on the foe: " + order);
                    } finally {
                        SummonTesting.leave(helper, caster);
                        // The foe is removed here because nothing kills it during the test.
                        foe.discard();
                    }
                }))
                .thenSucceed();
    }

    // -- the servant's dawn ----------------------------------------------------------------------

    /**
     * Just before dawn a servant still stands; once the clock is past dawn it crumbles, and its end
     * is reported as dawn. The clock is stopped so only the test moves it.
     */
    private static void servantCrumblesAtDawn(GameTestHelper helper) {
        floor(helper);
        forms();
        // 23,960 is 40 ticks before the 24,000 rollover. The clock is stopped, so the waits below
        // do not move it.
        helper.setTime(23_960); // shortly before dawn
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "dawn", new Vec3(2.5, 1, 5.5));
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        pig.kill(level);
        // A one-element array, so the lambdas in later steps can see the servant set in an earlier
        // step.
        Mob[] servant = new Mob[1];
        helper.runBeforeTestEnd(() -> SummonTesting.leave(helper, caster));
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(open(() -> leaveIfFails(helper, caster, () -> {
                    look(helper, caster, new Vec3(5.5, 1, 5.5));
                    helper.assertTrue(cast(caster, "raise"), "Raise was not cast");
                    List<Mob> raised = Summons.summonsOf(caster.getUUID());
                    helper.assertTrue(!raised.isEmpty(), "Raise was cast but raised nothing");
                    servant[0] = raised.getFirst();
                    servant[0].setNoAi(true);
                })))
                .thenIdle(30) // the clock is stopped, so still before the 24,000 rollover
                .thenExecute(() -> leaveIfFails(helper, caster, () -> {
                    // If the servant is already gone, the message includes how it ended, to help
                    // tell the causes apart.
                    helper.assertTrue(!servant[0].isRemoved(),
                            "the servant crumbled before dawn: " + ENDS.get(servant[0].getUUID()));
                    // 24,010 is just past the rollover. The servant should crumble once its dawn
                    // check sees this time.
                    helper.setTime(24_010);
                }))
                .thenWaitUntil(() -> helper.assertTrue(servant[0].isRemoved(),
                        "the servant stood past dawn: the clock reads " + level.getDefaultClockTime()
                                + ", its terms " + Summons.of(servant[0]).map(Object::toString).orElse("none")))
                .thenExecute(() -> {
                    try {
                        // ENDS is filled by the listener added in register(), so the end reason
                        // must be DAWN.
                        helper.assertTrue(ENDS.get(servant[0].getUUID()) == Summon.End.DAWN,
                                "the servant ended with " + ENDS.get(servant[0].getUUID()));
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    // -- friendly fire ---------------------------------------------------------------------------

    /**
     * A servant is allied with its caster's teammate: it may not take him for a target, may not be
     * ordered onto him, and hurts no ally while its AI runs.
     */
    private static void servantsNeverTargetAllies(GameTestHelper helper) {
        floor(helper);
        walls(helper);
        forms();
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "ally", new Vec3(2.5, 1, 2.5));
        ServerPlayer mate = SummonTesting.caster(helper, "mate", new Vec3(2.5, 1, 8.5));
        Runnable cleanUp = team(helper, caster, mate);
        // team() has already failed the test and cleaned up, so there is nothing left to do.
        if (cleanUp == null) {
            return;
        }
        helper.runBeforeTestEnd(cleanUp);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        pig.kill(level);
        Mob[] servant = new Mob[1];
        float casterFull = caster.getHealth();
        float mateFull = mate.getHealth();
        // This is checked every tick, not only at the end, so a brief retarget that later clears
        // is still caught. Cleanup runs before fail, because fail ends the test.
        helper.onEachTick(() -> {
            if (servant[0] != null && (servant[0].getTarget() == caster || servant[0].getTarget() == mate)) {
                cleanUp.run();
                helper.fail("the servant took an ally for its target: " + servant[0].getTarget().getName().getString());
            }
        });
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(open(() -> {
                    look(helper, caster, new Vec3(5.5, 1, 5.5));
                    helper.assertTrue(cast(caster, "raise"), "Raise was not cast");
                    servant[0] = Summons.summonsOf(caster.getUUID()).getFirst();
                    // The servant is allied with the teammate only through the caster's team. It
                    // is never bound to the mate directly.
                    helper.assertTrue(Allegiance.allied(servant[0], mate) && !Allegiance.mayTarget(servant[0], mate),
                            "the servant is not the teammate's ally");
                    // Setting an ally as the target directly must not hold either.
                    servant[0].setTarget(mate);
                    // setTarget is called directly. The check is that the servant still refuses
                    // the ally even with no spell involved.
                    helper.assertTrue(servant[0].getTarget() != mate, "the servant was let take the teammate for its target");
                    helper.assertTrue(!Summons.command(servant[0], Summon.Order.attack(mate)),
                            "the servant was ordered onto the teammate");
                }))
                .thenIdle(80) // time for a servant that was going to swing
                .thenExecute(() -> {
                    try {
                        // Exact equality: any damage at all, even a fraction, fails the test.
                        helper.assertTrue(caster.getHealth() == casterFull && mate.getHealth() == mateFull,
                                "an ally was hurt");
                    } finally {
                        cleanUp.run();
                    }
                })
                .thenSucceed();
    }

    // -- Ask the Dead ----------------------------------------------------------------------------

    /**
     * Ask the Dead answers at a fresh remain or at the caster's last death; asked where nothing
     * died it does not go off and costs nothing.
     */
    private static void askTheDead(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "ask", new Vec3(2.5, 1, 5.5));
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        pig.kill(level);
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(open(() -> {
                    try {
                        // Where nothing died, it costs nothing.
                        look(helper, caster, new Vec3(2.5, 1, 1.5));
                        Tuft.fill(caster);
                        float full = Tuft.get(caster);
                        // The tuft is filled again inside cast(). Comparing against full shows
                        // whether a refused cast took anything.
                        helper.assertTrue(!cast(caster, "ask_the_dead") && Tuft.get(caster) == full,
                                "Ask the Dead answered where nothing died");

                        // A fresh remain answers.
                        look(helper, caster, new Vec3(5.5, 1, 5.5));
                        helper.assertTrue(cast(caster, "ask_the_dead"), "Ask the Dead was not cast at a fresh remain");
                        helper.assertTrue(Grimoire.of(caster).met(School.NECROMANCY), "Ask the Dead did not meet Necromancy");

                        // Where no remain lies, the caster's last death, a minute old, answers.
                        long died = Math.max(0, level.getGameTime() - 1_200);
                        caster.setData(NecroContent.LAST_DEATH, new NecroContent.LastDeath(
                                GlobalPos.of(level.dimension(), helper.absolutePos(new BlockPos(2, 1, 1))),
                                died, Component.literal("fell")));
                        helper.assertTrue(!caster.getData(NecroContent.LAST_DEATH).none(),
                                "a death at tick " + died + " reads as no death");
                        // A negative tick must still count as a real death. None must not depend
                        // on the sign of the time.
                        helper.assertTrue(!new NecroContent.LastDeath(GlobalPos.of(level.dimension(), BlockPos.ZERO),
                                        -1_200, Component.empty()).none(),
                                "a death dated before tick 0 reads as no death");
                        // This aims at the same block as the last death recorded above. No remain
                        // lies there, so only the last death can answer.
                        look(helper, caster, new Vec3(2.5, 1, 1.5));
                        helper.assertTrue(cast(caster, "ask_the_dead"),
                                "Ask the Dead was not cast at the caster's own death spot");
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                }))
                .thenSucceed();
    }

    // -- Deathmark -------------------------------------------------------------------------------

    /**
     * Deathmarked is blocked by Hex at 80: it lands on a plain pig and drains it, giving the caster
     * health back, and does not land on a pig with Hex 100.
     */
    private static void deathmark(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = SummonTesting.caster(helper, "mark", new Vec3(1.5, 1, 5.5));
        // Attuning gives the caster every Necromancy mark, so the spell is not refused for lack of
        // progress.
        attune(caster, School.NECROMANCY);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.5, 1, 5.5));
        Pig warded = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.5, 1, 8.5));
        AttributeInstance hex = warded.getAttribute(ResistKind.HEX.attribute());
        helper.assertTrue(hex != null, "a pig has no Hex resistance");
        // A Hex resistance of 100 is above Deathmarked's threshold of 80, so the condition must
        // not land.
        hex.setBaseValue(100);
        float[] start = new float[2];
        helper.runBeforeTestEnd(() -> SummonTesting.leave(helper, caster));
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(open(() -> leaveIfFails(helper, caster, () -> {
                    helper.assertTrue(NecroContent.DEATHMARKED.get().resist()
                                    .map(rule -> rule.resistance() == ResistKind.HEX && rule.strength().orElse(0D) == 80)
                                    .orElse(false),
                            "Deathmarked is not Hex-blocked at 80");
                    // At 10 health the caster has room to be healed. A drain that gives health
                    // back then shows as a rise.
                    caster.setHealth(10);
                    aim(caster, pig.getEyePosition());
                    helper.assertTrue(cast(caster, "deathmark"), "Deathmark was not cast");
                    helper.assertTrue(Conditions.has(pig, NecroContent.DEATHMARKED.getId()), "the pig is not Deathmarked");
                    aim(caster, warded.getEyePosition());
                    helper.assertTrue(cast(caster, "deathmark"), "Deathmark at the warded pig was not cast");
                    helper.assertTrue(!Conditions.has(warded, NecroContent.DEATHMARKED.getId()),
                            "Hex 100 did not block Deathmarked");
                    // Starting health is taken after both casts, so only the drain over the
                    // following wait is measured.
                    start[0] = pig.getHealth();
                    start[1] = caster.getHealth();
                })))
                .thenIdle(85) // time for the drain to land
                .thenExecute(() -> {
                    try {
                        helper.assertTrue(pig.getHealth() <= start[0] - 1, "Deathmarked did not drain the pig: " + pig.getHealth());
                        helper.assertTrue(caster.getHealth() > start[1], "the caster was given nothing back: " + caster.getHealth());
                    } finally {
                        SummonTesting.leave(helper, caster);
                    }
                })
                .thenSucceed();
    }

    // -- Rupture ---------------------------------------------------------------------------------

    /** Rupture at a remain hurts a pig beside it, spares the caster and a teammate, and spends the remain. */
    private static void ruptureSparesAllies(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "rupt", new Vec3(1.5, 1, 5.5));
        // At z = 7 the mate stands off the z = 5.5 line between the caster and the remain, so a
        // miss cannot hit the mate. The mate is still near enough that a blast not sparing allies
        // would reach them.
        ServerPlayer mate = SummonTesting.caster(helper, "mate", new Vec3(5.5, 1, 7));
        Runnable cleanUp = team(helper, caster, mate);
        if (cleanUp == null) {
            return;
        }
        attune(caster, School.NECROMANCY);
        // The mate stands off the line from the caster to the remain.
        Pig dead = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        // This pig stands about a block from the remain. It is the only thing Rupture should hurt.
        Pig near = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.8, 1, 4.5));
        dead.kill(level);
        helper.startSequence()
                .thenIdle(2)
                .thenExecute(open(() -> {
                    try {
                        float pigFull = near.getHealth();
                        float mateFull = mate.getHealth();
                        float casterFull = caster.getHealth();
                        look(helper, caster, new Vec3(5.5, 1, 5.5));
                        helper.assertTrue(cast(caster, "rupture"), "Rupture was not cast");
                        helper.assertTrue(near.getHealth() < pigFull, "Rupture did not hurt the pig beside the remain");
                        helper.assertTrue(mate.getHealth() == mateFull && caster.getHealth() == casterFull,
                                "Rupture hurt an ally");
                        helper.assertTrue(Remains.near(level, helper.absoluteVec(new Vec3(5.5, 1, 5.5)), 1).isEmpty(),
                                "Rupture did not spend the remain");
                    } finally {
                        // cleanUp disbands the team and removes both players. The pig is discarded
                        // separately.
                        cleanUp.run();
                        near.discard();
                    }
                }))
                .thenSucceed();
    }

    // -- the Ossuary -----------------------------------------------------------------------------

    /**
     * The Ossuary grinds the dead: a remain nearby is drawn in, and with five bones of fuel it makes
     * three Grave Dust; taking the first gives Practised in Necromancy.
     */
    private static void ossuary(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, NecroContent.OSSUARY.get());
        ServerPlayer player = SummonTesting.caster(helper, "oss", new Vec3(3.5, 1, 5.5));
        try {
            // Seconds are stepped by hand with run() below, rather than by waiting on server
            // ticks.
            PracticeBlockEntity ossuary = practice(helper, at);
            // Empty: five seconds, and nothing happens.
            run(helper, at, ossuary, 5);
            // After five empty seconds, nothing is stored and the block is not lit.
            helper.assertTrue(ossuary.stored() == 0 && !helper.getBlockState(at).getValue(PracticeBlock.LIT),
                    "an empty Ossuary ground something");

            // A remain nearby is drawn in.
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(8.5, 1, 5.5));
            pig.kill(level);
            // A single second is enough for a remain three blocks away to be drawn in.
            run(helper, at, ossuary, 1);
            helper.assertTrue(ossuary.stored() == 1, "the Ossuary did not draw the remain in: " + ossuary.stored());
            // The assertion message below treats this fuel amount as five bones.
            helper.assertTrue(ossuary.addFuel(6_000), "the Ossuary took no bone");
            // The fuel ground out, together with the remain: three dust ready.
            run(helper, at, ossuary, 301);
            // One stored from the remain, plus what the fuel ground, must come to exactly 3.
            helper.assertTrue(ossuary.stored() == 3, "five bones (2.5 Grave Dust) and the remain made "
                    + ossuary.stored() + ", not 3");
            // The block must stop at zero fuel and go unlit, not keep grinding.
            helper.assertTrue(ossuary.fuel() == 0 && !helper.getBlockState(at).getValue(PracticeBlock.LIT),
                    "the Ossuary ground on with no bone left");

            // Taking it gives Practised.
            ossuary.take(level, player);
            helper.assertTrue(Grimoire.of(player).has(School.NECROMANCY, Mark.PRACTISED),
                    "the first Grave Dust did not give Practised");
            // At least 3, because the player might already hold some dust.
            helper.assertTrue(player.getInventory().countItem(NecroContent.GRAVE_DUST.get()) >= 3,
                    "taking gave no Grave Dust");
        } finally {
            SummonTesting.leave(helper, player);
        }
        helper.succeed();
    }

    // -- Command ---------------------------------------------------------------------------------

    /**
     * Command grows from 3 to 6; three husks fill it and reserve part of the caster's tuft; a Raise
     * past it does nothing and keeps the remain; the reserve returns when the summons go.
     */
    private static void commandFills(GameTestHelper helper) {
        floor(helper);
        forms();
        ServerLevel level = helper.getLevel();
        ServerPlayer caster = SummonTesting.caster(helper, "cmd", new Vec3(2.5, 1, 5.5));
        try {
            // The growth by itself.
            helper.assertTrue(Command.capacityAt(0) == 3 && Command.capacityAt(10) == 4 && Command.capacityAt(50) == 6,
                    "Command does not grow 3, 4 .. 6");
            helper.assertTrue(Command.capacity(caster) == 6, "an open caster's Command is " + Command.capacity(caster));

            // With nothing summoned, this sets the tuft maximum to its unreserved value, taken as
            // the baseline.
            Command.reserve(caster); // nothing summoned yet: the full maximum
            float max = Tuft.max(caster);

            // Three husks fill it.
            for (int i = 0; i < 3; i++) {
                SummonTesting.summon(helper, caster, EntityTypes.HUSK, new BlockPos(1 + i * 2, 1, 9),
                        Summons.Terms.lasting(0), husk -> husk.setNoAi(true));
            }
            // Three husks use 6, so each husk weighs 2 and together they fill a capacity of 6.
            helper.assertTrue(Command.used(caster.getUUID()) == 6 && !Command.room(caster, EntityTypes.HUSK),
                    "three husks did not fill Command");
            Command.reserve(caster);
            // With Command full, the maximum falls to 52% of the baseline. In other words, 48% is
            // reserved.
            helper.assertTrue(Math.abs(Tuft.max(caster) - max * 0.52) < 0.01,
                    "Command reserves " + (max - Tuft.max(caster)) + " of " + max);

            // A Raise past the end does nothing and spends nothing: the remain is still there.
            Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
            Vec3 remainAt = pig.position();
            pig.kill(level);
            look(helper, caster, new Vec3(5.5, 1, 5.5));
            // The return value is ignored. The summon count and the remain left in place show the
            // refusal.
            cast(caster, "raise");
            helper.assertTrue(Summons.count(caster.getUUID()) == 3, "a Raise went past full Command");
            helper.assertTrue(Remains.near(level, remainAt, 1).size() == 1,
                    "a Raise stopped by Command spent the remain");

            // Dismiss them: the reserve returns with the last servant.
            for (Mob husk : Summons.summonsOf(caster.getUUID())) {
                // Dismissing every summon drops Command usage to zero. The next reserve call
                // returns the full maximum.
                Summons.dismiss(husk);
            }
            Command.reserve(caster); // no summons left: the reserve is zero again
            helper.assertTrue(Math.abs(Tuft.max(caster) - max) < 0.01,
                    "the reserve stayed when the summons went");
        } finally {
            SummonTesting.leave(helper, caster);
        }
        helper.succeed();
    }

    // -- helpers ---------------------------------------------------------------------------------

    /** Installs raised forms (every body rises as a husk) unless forms are already installed. */
    public static void forms() {
        // The pig's raised form serves as a marker for whether forms were already installed. Forms
        // someone else installed are left alone.
        if (Summons.raisedForm(EntityTypes.PIG) == null) {
            Summons.installForms(body -> EntityTypes.HUSK);
        }
    }

    /** Casts a shipped example on a filled well. */
    public static boolean cast(ServerPlayer player, String example) {
        // An unknown example id is a setup error, not a test failure, so it throws instead of
        // returning false.
        SpellExamples.Example e = SpellExamples.byId(example);
        if (e == null) {
            throw new IllegalStateException("No example " + example);
        }
        // The caster's tuft is filled on every call, so tests never fail for lack of tuft.
        Tuft.fill(player);
        return SpellCaster.cast(player, e.spell(), (LivingEntity) null, true);
    }

    /** Gives every mark of {@code school} on a grimoire and practises it up to Attuned. */
    public static void attune(ServerPlayer player, School school) {
        Grimoire book = Grimoire.of(player);
        for (Mark mark : Mark.values()) {
            book.mark(school, mark);
        }
        // At most 8 rounds of practice. If Attuned is still not reached after that, the player is
        // left below it.
        for (int i = 0; i < 8 && book.rank(school) < Mark.ATTUNED.rank(); i++) {
            book.practise(school, 1_000_000.0);
        }
    }

    /** Aims the player's eyes at a point given relative to the test. Use {@link #aim} for an absolute point. */
    public static void look(GameTestHelper helper, ServerPlayer player, Vec3 at) {
        aim(player, helper.absoluteVec(at));
    }

    /** Aims the player's eyes at a point. */
    public static void aim(ServerPlayer player, Vec3 at) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
    }

    /** Runs a step with caster progress swapped to none, restoring the previous one after. */
    public static Runnable open(Runnable step) {
        return () -> {
            // swap returns the progress that was set before. It is put back even if the step
            // throws.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                step.run();
            } finally {
                CasterProgress.swap(before);
            }
        };
    }

    /** Runs a step; if it throws, the player is removed before the throw goes on. */
    public static void leaveIfFails(GameTestHelper helper, ServerPlayer player, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | Error e) {
            SummonTesting.leave(helper, player);
            throw e;
        }
    }

    /** Forms a team of the two players. Returns the clean-up, or null after failing the test. */
    public static @Nullable Runnable team(GameTestHelper helper, ServerPlayer a, ServerPlayer b) {
        Teams teams = Teams.get(helper.getLevel().getServer());
        TeamResult made = teams.create(a.getUUID(), a.getGameProfile().name(),
                "Magic " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)), 0x4CC3C8);
        // -1 marks a team that was never made. The cleanup then skips disbanding and only removes
        // the players.
        int team = made.ok() ? made.team() : -1;
        Runnable cleanUp = () -> {
            if (team >= 0) {
                teams.disband(a.getUUID(), team);
            }
            SummonTesting.leave(helper, a, b);
        };
        long now = System.currentTimeMillis();
        if (made.ok()
                && teams.invite(a.getUUID(), team, b.getUUID(), b.getGameProfile().name(), TeamRole.MEMBER, now).ok()
                && teams.accept(b.getUUID(), b.getGameProfile().name(), team, now).ok()) {
            return cleanUp;
        }
        // Cleanup runs before the failure, so a partly made team or an invite is not left behind.
        cleanUp.run();
        helper.fail("the team was not made: " + made);
        return null;
    }

    /** The practice block entity at a block (relative). */
    public static PracticeBlockEntity practice(GameTestHelper helper, BlockPos at) {
        // This looks up the block entity at the absolute position, since the argument is relative
        // to the test.
        if (helper.getLevel().getBlockEntity(helper.absolutePos(at)) instanceof PracticeBlockEntity be) {
            return be;
        }
        throw new IllegalStateException("no practice block entity at " + at);
    }

    /** Runs a practice block's per-second tick by hand, the given number of times. */
    public static void run(GameTestHelper helper, BlockPos at, PracticeBlockEntity practice, int seconds) {
        BlockPos abs = helper.absolutePos(at);
        for (int s = 0; s < seconds; s++) {
            BlockState state = helper.getLevel().getBlockState(abs);
            // The cast assumes the block at the position is still a PracticeBlock. Any other block
            // throws a ClassCastException.
            practice.tickSecond(helper.getLevel(), abs, state, (PracticeBlock) state.getBlock());
        }
    }

    /** A stone floor across the working area. */
    public static void floor(GameTestHelper helper) {
        // An 11 × 11 floor, from 0 to 10 on both axes. It covers every position the tests use.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** A two-high glass wall around the working area. */
    public static void walls(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // Only the edge of the 11 × 11 square gets glass. The inside stays open.
                if (x == 0 || z == 0 || x == 10 || z == 10) {
                    helper.setBlock(x, 1, z, Blocks.GLASS);
                    helper.setBlock(x, 2, z, Blocks.GLASS);
                }
            }
        }
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * Not instantiable. Everything here is static.
     */
    private NecromancyGameTests() {
    }
}
