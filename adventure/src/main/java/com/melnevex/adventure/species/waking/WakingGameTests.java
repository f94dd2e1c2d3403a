/*
 * Defines and runs the game tests for Waking, the state change that gives a player a species, coat
 * and omen. registerFunctions binds each test name to a static method in the test-function
 * registry, and registerTests then creates one test per TESTS entry, pointing back at that
 * function key and sharing one empty environment and the PEN structure. Most tests build a freshly
 * reset mock player with player(), drive Waking, WakingCeremony and the progression and kinship
 * data through their public calls, and assert on the stored state and public look. Each test
 * removes its player in a finally block before succeeding. The omens test mostly feeds hand-built
 * Moment records to OmenRules.pick and then reads real blocks in the pen.
 */
package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Kinship;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesLook;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.frame.ConstructFrame;
import com.melnevex.adventure.species.frame.FrameItems;
import com.melnevex.adventure.species.frame.FramePart;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Functional tests for Waking — the event that turns a player into a fauna creature.
 *
 * <p>{@code waking_wake} runs one whole history: a refused coat, a wake with
 * {@linkplain WakingCeremony the body withheld}, a second wake refused, the end of the
 * ceremony, and the level-5 cutoff. Finer cases are separate tests.
 *
 * <p>Everything runs on a {@linkplain net.minecraft.gametest.framework.GameTestHelper#makeMockServerPlayerInLevel()
 * mock player}.
 */
public final class WakingGameTests {

    /**
     * Structure used by every test. The omens test reads and writes blocks at pen-relative
     * positions (5,1,5) and (7,1,5), so it relies on the pen containing those positions.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath(
            "melnevex_adventure", "creature_pen");

    /**
     * Maps each test name to its tick timeout. Each key must also be registered as a function in
     * registerFunctions, because registerTests builds the function key from the same name. Map.of
     * throws at class initialisation if a key is duplicated.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "waking_wake", 20,
            "waking_omens", 20,
            "waking_world_wakes", 20,
            "waking_chrysalis", 20,
            "waking_appearance", 20,
            "waking_rewake_below_five", 20);

    /**
     * Tolerance for near(), because expected values such as health - 2f mix float and double
     * arithmetic.
     */
    private static final double EPS = 1e-6;

    private WakingGameTests() {}

    /**
     * Runs during the registry event, before registerTests can resolve the function keys. Each
     * supplier returns a method reference, so the test body runs only when the game test executes
     * it.
     */
    static void registerFunctions(RegisterEvent event) {
        event.register(Registries.TEST_FUNCTION, id("waking_wake"), () -> WakingGameTests::wake);
        event.register(Registries.TEST_FUNCTION, id("waking_omens"), () -> WakingGameTests::omens);
        event.register(Registries.TEST_FUNCTION, id("waking_world_wakes"), () -> WakingGameTests::worldWakes);
        event.register(Registries.TEST_FUNCTION, id("waking_chrysalis"), () -> WakingGameTests::chrysalis);
        event.register(Registries.TEST_FUNCTION, id("waking_appearance"), () -> WakingGameTests::appearance);
        event.register(Registries.TEST_FUNCTION, id("waking_rewake_below_five"), () -> WakingGameTests::rewake);
    }

    static void registerTests(RegisterGameTestsEvent event) {
        // An AllOf with no members adds no setup, so every test runs in the pen's default world
        // conditions.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("waking"), new TestEnvironmentDefinition.AllOf());
        // The ticks value is the timeout from TESTS. The other arguments give no setup ticks, mark
        // the test as required and apply no rotation to the pen.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // --- the throughline -----------------------------------------------------

    /**
     * One full history in a single test: a refused coat, a wake, its ceremony,
     * and the level-5 cutoff.
     */
    private static void wake(GameTestHelper helper) {
        // player() resets progression, species state and look, so the test starts unwoken with a
        // new profile.
        ServerPlayer player = player(helper);
        // assertTrue throws on failure, so the finally block is what still removes the mock player
        // when a check fails midway.
        try {
            // The Bat holds the most kinship, so its wake should be Called.
            player.setData(SpeciesData.KINSHIP,
                    Kinship.NONE.plus(Species.BAT, 40f).plus(Species.GOAT, 10f));
            // Read before the wake so the Bat's changes can be measured.
            double scale = player.getAttributeValue(Attributes.SCALE);
            // Baseline for the later check that the Bat takes 2 from max health.
            double health = player.getMaxHealth();

            // The test expects the coat index to be validated before any state is written, leaving
            // the player unwoken.
            Waking.wake(player, "goat", 7); // not a coat
            helper.assertTrue(!SpeciesData.state(player).woken(), "a wake with coat 7 was accepted");

            // Bat kinship is 40 against the Goat's 10, so this wake should come back Called.
            Waking.wake(player, "bat", 1);
            SpeciesState bat = SpeciesData.state(player);
            helper.assertTrue(bat.speciesOrNull() == Species.BAT && bat.coat() == 1,
                    "woke as " + bat.species() + " coat " + bat.coat());
            helper.assertTrue(bat.called(), "the Bat called most, but the wake was not Called");
            helper.assertTrue(bat.omenOrNull() != null, "no omen was stored");
            // wokeOnce reads the stored state, which is why it is asked of the state record and
            // not of the player.
            helper.assertTrue(Waking.wokeOnce(bat), "the wake was not remembered");

            // The ceremony hid them: the public body shows nothing until it ends.
            helper.assertTrue(WakingCeremony.active(player), "no ceremony began");
            // The state already says Bat while the separate LOOK attachment stays NONE, because
            // the two attachments are updated at different times.
            helper.assertTrue(player.getData(SpeciesData.LOOK).equals(SpeciesLook.NONE),
                    "the body showed before the burst");

            // One moment belongs to one species.
            Waking.wake(player, "goat", 0);
            helper.assertTrue(SpeciesData.state(player).speciesOrNull() == Species.BAT,
                    "a second wake mid-ceremony was accepted");

            // Ends the ceremony directly instead of waiting for ticks, so the reveal can be
            // checked inside the 20-tick timeout.
            WakingCeremony.finish(player);
            helper.assertTrue(!WakingCeremony.active(player), "the ceremony did not finish");
            helper.assertTrue(
                    player.getData(SpeciesData.LOOK).equals(new SpeciesLook("bat", 1)),
                    "the body did not show at the end");

            // The Bat is smaller and has less max health.
            near(helper, player.getAttributeValue(Attributes.SCALE), scale - 0.15, "the Bat's scale");
            near(helper, player.getMaxHealth(), health - 2f, "the Bat's max health");

            // At level 5 a woken player cannot wake again.
            AdventureProgression.set(player,
                    AdventureData.get(player).withXp(AdventureLevels.totalForLevel(5)));
            Waking.wake(player, "goat", 0);
            helper.assertTrue(SpeciesData.state(player).speciesOrNull() == Species.BAT,
                    "a woken Bat at level 5 woke again as a Goat");
            // The four-argument overload with an explicit omen is checked separately, since it is
            // a different route into the same cutoff.
            Waking.wake(player, "goat", 0, Omen.SEA_BORN.id());
            helper.assertTrue(SpeciesData.state(player).speciesOrNull() == Species.BAT,
                    "a woken Bat at level 5 picked an omen and woke again");
        } finally {
            // Removing the mock player keeps it from staying on the server after the test.
            leave(helper, player);
        }
        // Reached only when no assertion threw, after the player has already been removed.
        helper.succeed();
    }

    /**
     * Below level five a woken player may wake again as another species, shedding
     * the old species' body, omen and mutations.
     */
    private static void rewake(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
            // Baselines taken before any species, so later checks can show that a re-wake restores
            // them.
            double scale = player.getAttributeValue(Attributes.SCALE);
            double health = player.getMaxHealth();

            // An omen id that names no omen is expected to refuse the whole wake, not fall back to
            // a default omen.
            Waking.wake(player, "bat", 1, "not_an_omen");
            helper.assertTrue(!SpeciesData.state(player).woken(),
                    "a wake under a bad omen id was accepted");

            Waking.wake(player, "bat", 1, Omen.HEARTH_BORN.id());
            SpeciesState first = SpeciesData.state(player);
            helper.assertTrue(first.speciesOrNull() == Species.BAT
                    && first.omenOrNull() == Omen.HEARTH_BORN,
                    "a first wake below level 5 did not take its picked omen: "
                            + first.species() + ", " + first.omen());
            helper.assertTrue(WakingCeremony.active(player), "a first wake had no ceremony");
            // The first wake starts a ceremony, so it is finished here before the max-health check
            // reads the revealed body.
            WakingCeremony.finish(player);

            // Worked numbers: the Bat's -2 and Hearth-born's +2 cancel out, so max health should
            // equal the baseline.
            near(helper, player.getMaxHealth(), health - 2f + 2f,
                    "the Hearth-born Bat's max health (Bat -2, Hearth-born +2)");

            // Apply the first registered mutation, if any, to check that a re-wake removes it.
            ConditionKind mutation = null;
            // Takes the first MUTATION kind in registry iteration order. With none registered,
            // every mutation check below is skipped.
            for (ConditionKind kind : ConditionKinds.REGISTRY) {
                if (kind.family() == Family.MUTATION) {
                    mutation = kind;
                    break;
                }
            }
            // The id lookup can come back empty, and a null id also turns the later checks off.
            Identifier mutationId = mutation == null ? null
                    : ConditionKinds.id(mutation).orElse(null);
            if (mutation != null) {
                // The player is its own origin, so the condition does not depend on any other
                // entity.
                Conditions.apply(player, mutation, 1, 1200, Origin.player(player, player));
            }
            // Records whether the mutation really took hold, so the later removal check never
            // fails because the apply had no effect.
            boolean mutated = mutationId != null && Conditions.has(player, mutationId);

            // Species, coat and omen all change at once here, from Hearth-born Bat coat 1 to
            // Sea-born Goat coat 2.
            Waking.wake(player, "goat", 2, Omen.SEA_BORN.id());
            SpeciesState second = SpeciesData.state(player);
            helper.assertTrue(second.speciesOrNull() == Species.GOAT && second.coat() == 2
                    && second.omenOrNull() == Omen.SEA_BORN,
                    "the re-wake did not take: " + second.species() + " coat "
                            + second.coat() + ", " + second.omen());
            // A re-wake shows the new body at once, with no ceremony.
            helper.assertTrue(!WakingCeremony.active(player), "a re-wake below level 5 began a ceremony");
            helper.assertTrue(Waking.wokeOnce(second), "the re-wake forgot it had woken");
            helper.assertTrue(player.getData(SpeciesData.LOOK).equals(new SpeciesLook("goat", 2)),
                    "the Goat's look did not show at once");

            // The Bat's smaller scale is gone.
            near(helper, player.getAttributeValue(Attributes.SCALE), scale,
                    "the scale after shedding the Bat");
            // Sea-born is expected to give at least 2 oxygen bonus. The check uses >= so that
            // other bonuses can stack on top.
            helper.assertTrue(player.getAttributeValue(Attributes.OXYGEN_BONUS) >= 2,
                    "the Sea-born omen's breath did not take hold");

            // The mutation does not survive the change of species.
            if (mutated) {
                helper.assertTrue(!Conditions.has(player, mutationId),
                        "the mutation " + mutationId + " outlived the old species");
            }

            // Same species and omen: only the coat changes, the wake time stays.
            Waking.wake(player, "goat", 0, Omen.SEA_BORN.id());
            // Comparing wokeAt shows whether this call counted as a new wake or only a coat edit.
            SpeciesState third = SpeciesData.state(player);
            helper.assertTrue(third.coat() == 0 && third.wokeAt() == second.wokeAt(),
                    "the same species and omen did more than change the coat");

            // The cutoff ends this too.
            AdventureProgression.set(player,
                    AdventureData.get(player).withXp(AdventureLevels.totalForLevel(5)));
            // After the cutoff even a different species and omen is refused, so the Goat from the
            // last accepted wake stays.
            Waking.wake(player, "bat", 0, Omen.STORM_BORN.id());
            helper.assertTrue(SpeciesData.species(player) == Species.GOAT,
                    "a re-wake at level 5 was accepted");
        } finally {
            // Finishing in finally clears any ceremony left running when an assertion failed,
            // before the player is removed.
            WakingCeremony.finish(player);
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- omens ---------------------------------------------------------------

    private static void omens(GameTestHelper helper) {
        // PLAIN gives the last six fields (cover, altitude, water, kill, sunrise, hearth) that
        // with() keeps while it varies the first six.
        OmenRules.Moment base = OmenRules.Moment.PLAIN;

        check(helper, base, Omen.UNMARKED, "a plain noon");
        // with() arguments are witnesses, thunder, open sky, fire, night and moon. Two witnesses
        // outrank the storm omen that one witness gets.
        check(helper, with(base, 2, true, true, false, false, MoonPhase.FULL_MOON),
                Omen.WITNESSED, "two witnesses in a storm");
        check(helper, with(base, 1, true, true, false, false, MoonPhase.FULL_MOON),
                Omen.STORM_BORN, "one witness in a storm");
        // Thunder without open sky yields no storm omen, so the storm rule needs the sky.
        check(helper, with(base, 0, true, false, false, false, MoonPhase.FULL_MOON),
                Omen.UNMARKED, "a storm under a roof");
        // A fire outranks a full moon.
        check(helper, with(base, 0, false, true, true, true, MoonPhase.FULL_MOON),
                Omen.FIRE_BORN, "a campfire under a full moon");
        // Full moon with night and open sky but no fire. Compared with the line above, only the
        // fire flag differs.
        check(helper, with(base, 0, false, true, false, true, MoonPhase.FULL_MOON),
                Omen.MOON_BORN, "a full moon");
        check(helper, with(base, 0, false, true, false, true, MoonPhase.NEW_MOON),
                Omen.MOONLESS, "a new moon");
        // Only the full and new phases are expected to mark the wake. A quarter moon falls through
        // to UNMARKED.
        check(helper, with(base, 0, false, true, false, true, MoonPhase.FIRST_QUARTER),
                Omen.UNMARKED, "a half moon");
        // Same night and full moon as above but no open sky, so the moon rule also needs the sky.
        check(helper, with(base, 0, false, false, false, true, MoonPhase.FULL_MOON),
                Omen.UNMARKED, "a full moon from a cave");

        // Fields in order: witnesses, thunder, openSky, fire, night, moon, coverM, altitudeM,
        // eyesInWater, recentKill, sunrise, nearHearth. Depth and water are expected to win even
        // with a kill and a hearth also present.
        OmenRules.Moment deep = new OmenRules.Moment(0, false, false, false, false, MoonPhase.FULL_MOON,
                60f, -80f, true, true, false, true);
        check(helper, deep, Omen.DEEP_BORN, "60 m of rock, under water, after a kill, by the bed");
        // Open sky at 250 m at sunrise gives HIGH_BORN, so height outranks the dawn omen here.
        OmenRules.Moment high = new OmenRules.Moment(
                0, false, true, false, false, MoonPhase.FULL_MOON, 0f, 250f, false, false, true, false);
        check(helper, high, Omen.HIGH_BORN, "250 m at sunrise");
        // Same 250 m, but with 3 m of cover and no open sky. Height no longer counts, and the
        // recent kill decides.
        OmenRules.Moment roofed = new OmenRules.Moment(
                0, false, false, false, false, MoonPhase.FULL_MOON, 3f, 250f, false, true, false, true);
        check(helper, roofed, Omen.BLOOD_BORN, "250 m under a roof, after a kill");
        // Low altitude, open sky, sunrise and a hearth nearby. With nothing higher in rank, dawn
        // wins.
        OmenRules.Moment dawn = new OmenRules.Moment(
                0, false, true, false, false, MoonPhase.FULL_MOON, 0f, 10f, false, false, true, true);
        check(helper, dawn, Omen.DAWN_BORN, "sunrise by the bed");
        // Differs from the dawn case only in having no open sky and 2 m of cover, which shifts the
        // result to the hearth omen.
        OmenRules.Moment indoor = new OmenRules.Moment(
                0, false, false, false, false, MoonPhase.FULL_MOON, 2f, 10f, false, false, true, true);
        check(helper, indoor, Omen.HEARTH_BORN, "a sunrise seen from indoors, by the bed");

        // nearFire reads the blocks around the feet: nothing in an empty pen,
        // then lava two blocks away.
        BlockPos feet = helper.absolutePos(new BlockPos(5, 1, 5));
        helper.assertTrue(!OmenRules.nearFire(helper.getLevel(), feet),
                "fire was read in an empty pen");
        // Lava two blocks along x at the same height as the feet, which is inside whatever radius
        // nearFire scans.
        helper.setBlock(new BlockPos(7, 1, 5), Blocks.LAVA);
        helper.assertTrue(OmenRules.nearFire(helper.getLevel(), feet),
                "lava two blocks off was not read");

        helper.succeed();
    }

    // --- the world's wake ----------------------------------------------------

    /**
     * {@code Waking.second}: a warning at level 4, and at level 5 the world wakes the
     * player as the species they hold the most kinship with.
     */
    private static void worldWakes(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
            // The Axolotl holds the most kinship.
            player.setData(SpeciesData.KINSHIP,
                    Kinship.NONE.plus(Species.AXOLOTL, 30f).plus(Species.RACCOON, 12f));

            // Starts from a new profile at the level-4 XP total, so level 4 is the only thing that
            // differs from a fresh player.
            AdventureProgression.set(player,
                    AdventureProfile.NEW.withXp(AdventureLevels.totalForLevel(4)));
            // At level 4 the test expects only a waking_warned flag in the state's data tag, with
            // no species set.
            Waking.second(player);
            SpeciesState earlier = SpeciesData.state(player);
            helper.assertTrue(!earlier.woken()
                    && earlier.data().getBooleanOr("waking_warned", false),
                    "level 4 did not warn, or woke");

            // At level 5 the world wakes them.
            AdventureProgression.set(player,
                    AdventureData.get(player).withXp(AdventureLevels.totalForLevel(5)));
            Waking.second(player);
            SpeciesState woken = SpeciesData.state(player);
            // The world's wake is expected to pick coat 0 and to be Called, since the chosen
            // species holds the most kinship.
            helper.assertTrue(woken.speciesOrNull() == Species.AXOLOTL && woken.coat() == 0
                            && woken.called(),
                    "the world woke them as " + woken.species() + " coat " + woken.coat()
                            + (woken.called() ? ", Called" : ""));
            // The world's wake starts a ceremony, so it is closed before the player leaves.
            WakingCeremony.finish(player);
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Using a Chrysalis sheds the species and its omen, but keeps the memory of the
     * wake and leaves kinship untouched.
     */
    private static void chrysalis(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
            // Kept as the reference value for the kinship comparison after the Chrysalis is used.
            Kinship before = Kinship.NONE.plus(Species.GOAT, 50f);
            player.setData(SpeciesData.KINSHIP, before);
            // Sets the Goat state directly instead of waking, so there is no kinship-driven choice
            // and the coat and omen are fixed by the test.
            Waking.set(player, Species.GOAT, 2, Omen.STORM_BORN);
            helper.assertTrue(SpeciesData.species(player) == Species.GOAT, "the Goat was not set");

            // A stack of 2 makes a spent item show as 1 instead of an empty stack.
            ItemStack stack = new ItemStack(AdventureItems.CHRYSALIS.get(), 2);
            // Calls finishUsingItem directly, skipping the use duration, so the effect applies
            // within this tick.
            stack.getItem().finishUsingItem(stack, helper.getLevel(), player);
            // A player with infinite materials keeps the item.
            helper.assertTrue(stack.getCount() == (player.hasInfiniteMaterials() ? 2 : 1),
                    "the Chrysalis was not spent");

            SpeciesState shed = SpeciesData.state(player);
            // Both the species and the omen must be gone, while the next checks show the wake
            // memory and kinship survive.
            helper.assertTrue(!shed.woken() && shed.omen().isEmpty(),
                    "still " + shed.species() + ", " + shed.omen());
            helper.assertTrue(Waking.wokeOnce(shed), "a shed species forgot it had woken");
            helper.assertTrue(SpeciesData.kinship(player).equals(before),
                    "kinship changed when the species was shed");
            // The test expects kinship growth to stay off for a player who has already woken once,
            // even after shedding.
            helper.assertTrue(!KinshipTracker.listening(shed),
                    "kinship would grow again after a rebirth");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Coat changes: refused before the wake and during its ceremony, invalid coats
     * rejected on the server, and a valid change touches no other character data.
     */
    private static void appearance(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        try {
            // Before any wake the whole state must still equal NEW, not just keep its coat.
            Waking.changeCoat(player, 3);
            helper.assertTrue(SpeciesData.state(player).equals(SpeciesState.NEW),
                    "an unwoken player changed coat");

            // Coat 3 is valid only for the Construct, so the wake must check the coat against the
            // chosen species.
            Waking.wake(player, "bat", 3);
            helper.assertTrue(!SpeciesData.state(player).woken(),
                    "a Bat woke in Construct's fourth coat");
            // Construct coats run from 0 to 3, so 4 is out of range.
            Waking.wake(player, "construct", 4);
            helper.assertTrue(!SpeciesData.state(player).woken(),
                    "a Construct woke in nonexistent coat 4");

            // Kinship 50 for the Construct makes this wake Called. The same value is reused later
            // to show that coat changes leave kinship alone.
            Kinship called = Kinship.NONE.plus(Species.CONSTRUCT, 50f);
            player.setData(SpeciesData.KINSHIP, called);
            Waking.wake(player, "construct", 3);
            SpeciesState claimed = SpeciesData.state(player);
            helper.assertTrue(claimed.speciesOrNull() == Species.CONSTRUCT
                            && claimed.coat() == 3 && claimed.called(),
                    "the Sweetheart Construct was not accepted with its Called state");

            // A coat change while the ceremony runs must be ignored and must not reveal the LOOK
            // early.
            Waking.changeCoat(player, 1);
            helper.assertTrue(SpeciesData.state(player).equals(claimed),
                    "a coat changed during the ceremony");
            helper.assertTrue(player.getData(SpeciesData.LOOK).equals(SpeciesLook.NONE),
                    "a coat change revealed the ceremony early");

            WakingCeremony.finish(player);
            helper.assertTrue(player.getData(SpeciesData.LOOK).equals(new SpeciesLook("construct", 3)),
                    "the Sweetheart look was lost at the burst");

            // The kit tag holds values that the cosmetic must carry through unchanged.
            CompoundTag kitData = new CompoundTag();
            kitData.putBoolean("waking_once", true);
            kitData.putLong("skill_active_until", 4321L);
            kitData.putInt("appearance_test_kit_counter", 17);
            // Every field is given a distinct non-default value, so a coat change that resets any
            // of them shows up in the comparisons below.
            SpeciesState previous = new SpeciesState("construct", 1, Omen.MOON_BORN.id(),
                    true, 123L, true, 5678L, Specialization.ENGINEER.id(), 234L, 6789L, kitData);
            // Replaces the state directly, with no ceremony involved, so changeCoat is tested on a
            // settled Construct.
            SpeciesData.set(player, previous);

            // Bought ranks are indexed by stat ordinal. Only VITALITY and INDUSTRY are non-zero.
            int[] ranks = new int[AdventureStat.COUNT];
            ranks[AdventureStat.VITALITY.ordinal()] = 3;
            ranks[AdventureStat.INDUSTRY.ordinal()] = 2;
            AdventureProfile progress =
                    new AdventureProfile(AdventureLevels.totalForLevel(14), ranks);
            AdventureProgression.set(player, progress);

            // Each part gets its own wear (31, 44, 57) and the same custom tag, so the match check
            // below covers damage and components per slot.
            FramePart[] parts = { FramePart.CAPACITOR_BANK, FramePart.PRESSURE_HULL, FramePart.DRILL_ARM };
            for (int i = 0; i < parts.length; i++) {
                ItemStack part = new ItemStack(FrameItems.PARTS.get(parts[i]).get());
                part.setDamageValue(31 + i * 13);
                CustomData.update(DataComponents.CUSTOM_DATA, part, tag -> {
                    tag.putBoolean("tuned", true);
                    tag.putInt("stored", 7);
                });
                ConstructFrame.set(player, parts[i].slot, part);
            }
            // Copies the stacks so the later comparison uses values taken before the change, not
            // the live slot contents.
            List<ItemStack> frame = ConstructFrame.frame(player).stream()
                    .map(ItemStack::copy).toList();
            // A copy of the kit tag, so the comparison does not depend on later changes to
            // kitData.
            CompoundTag kitSnapshot = kitData.copy();
            // Food level and saturation are set to odd values so that any reset by the coat change
            // is detectable.
            player.getFoodData().setFoodLevel(11);
            player.getFoodData().setSaturation(4.5f);

            // Same species, new coat 3. Everything else is expected to be untouched.
            Waking.changeCoat(player, 3);
            SpeciesState changed = SpeciesData.state(player);
            helper.assertTrue(changed.coat() == 3 && changed.species().equals(previous.species()),
                    "the cosmetic changed species or did not select Sweetheart");
            helper.assertTrue(changed.omen().equals(previous.omen())
                            && changed.called() == previous.called()
                            && changed.wokeAt() == previous.wokeAt()
                            && changed.offered() == previous.offered(),
                    "the cosmetic changed Waking history or omen");
            helper.assertTrue(changed.spec().equals(previous.spec())
                            && changed.specSince() == previous.specSince()
                            && changed.skillReadyAt() == previous.skillReadyAt()
                            && changed.techniqueReadyAt() == previous.techniqueReadyAt(),
                    "the cosmetic changed specialization or cooldowns");
            helper.assertTrue(changed.data().equals(kitSnapshot),
                    "the cosmetic changed kit data");
            helper.assertTrue(AdventureData.get(player).equals(progress),
                    "the cosmetic changed XP or purchased ranks");
            helper.assertTrue(SpeciesData.kinship(player).equals(called),
                    "the cosmetic changed kinship");
            // ItemStack.matches compares item, count and components, which covers wear and the
            // custom tag on each slot.
            for (int i = 0; i < frame.size(); i++) {
                helper.assertTrue(ItemStack.matches(frame.get(i), ConstructFrame.frame(player).get(i)),
                        "the cosmetic changed frame slot " + i + " (item, wear, stored charge or tuning)");
            }
            // 4.5f is exactly representable, so an exact float comparison is reliable here.
            helper.assertTrue(player.getFoodData().getFoodLevel() == 11
                            && player.getFoodData().getSaturationLevel() == 4.5f,
                    "the cosmetic changed core charge");
            helper.assertTrue(player.getData(SpeciesData.LOOK).equals(new SpeciesLook("construct", 3)),
                    "the public look attachment did not follow the new coat");
            helper.assertTrue(!WakingCeremony.active(player),
                    "the cosmetic started another Waking");

            // Both ends out of range: 4 is past the last Construct coat and -1 is below zero.
            // Neither may change the state.
            Waking.changeCoat(player, 4);
            Waking.changeCoat(player, -1);
            helper.assertTrue(SpeciesData.state(player).equals(changed),
                    "an out-of-range cosmetic request was accepted");
            // Going back to coat 1 must give a state equal to previous, which shows the coat is
            // the only field changeCoat writes.
            Waking.changeCoat(player, 1);
            helper.assertTrue(SpeciesData.state(player).equals(previous),
                    "returning to Copper changed character state");
            helper.assertTrue(player.getData(SpeciesData.LOOK).equals(new SpeciesLook("construct", 1)),
                    "returning to Copper did not update the public look");

            // A Bat coat 2 state, used to check that the coat range depends on the species and not
            // on the range of the earlier Construct.
            SpeciesState bat = SpeciesState.NEW.withSpecies(Species.BAT, 2,
                    Omen.UNMARKED, false, 123L);
            SpeciesData.set(player, bat);
            Waking.changeCoat(player, 3);
            helper.assertTrue(SpeciesData.state(player).equals(bat),
                    "a Bat accepted Construct's fourth cosmetic");
        } finally {
            // Finished again in finally in case the test failed while the earlier ceremony was
            // still running.
            WakingCeremony.finish(player);
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- helpers -------------------------------------------------------------

    private static OmenRules.Moment with(
            OmenRules.Moment base, int witnesses, boolean thunder, boolean openSky,
            boolean fire, boolean night, MoonPhase moon) {
        // Overrides only the first six Moment fields and copies the rest from base, so each omen
        // case differs in just the weather and sky values.
        return new OmenRules.Moment(witnesses, thunder, openSky, fire, night, moon,
                base.coverM(), base.altitudeM(),
                base.eyesInWater(), base.recentKill(), base.sunrise(), base.nearHearth());
    }

    private static void check(GameTestHelper helper, OmenRules.Moment moment,
            Omen want, String what) {
        // Compares by reference, so a failure message shows the omen picked next to the expected
        // one.
        Omen got = OmenRules.pick(moment);
        helper.assertTrue(got == want, what + ": " + got + ", expected " + want);
    }

    private static ServerPlayer player(GameTestHelper helper) {
        // A mock player in the test level. The next lines reset the attachments so no test
        // inherits state from default or earlier data.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AdventureProgression.set(player, AdventureProfile.NEW);
        player.setData(SpeciesData.STATE, SpeciesState.NEW);
        player.setData(SpeciesData.LOOK, SpeciesLook.NONE);
        return player;
    }

    private static void near(GameTestHelper helper, double got, double want, String what) {
        // Passes when the absolute difference is below EPS. For example, 17.9999999 against 18.0
        // passes and 17.99 fails.
        helper.assertTrue(Math.abs(got - want) < EPS,
                what + ": " + got + ", expected " + want);
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removes the mock player from the server's player list, so finished tests do not leave
        // players behind.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static Identifier id(String path) {
        // The one namespace for test functions, test ids and the shared environment, so the keys
        // in both registration methods line up.
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }
}
