package com.melnevex.magic.gametest;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.status.CoreStatuses;
import com.melnevex.core.testkit.TestPlayers;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.cast.TuftHabit;
import com.melnevex.magic.school.pestilence.Antibiotic;
import com.melnevex.magic.school.pestilence.PestilenceContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Magic's statuses, proved end to end in game tests.
///
/// * The habit: ten casts bring a rush, the rush ends in a withdrawal, and
///   full habit resistance leaves no withdrawal behind.
/// * The mould antibiotic, which cures a wound infection through the shared
///   cure path and, after three doses, opens a course that turns the next
///   infection away.
/// * The Culture Jar, stepped through two minutes of its per-second tick.
public final class MagicStatusGameTests {
    private MagicStatusGameTests() {}

    /**
     * Template id handed to every test's TestData; each test builds what it needs itself, so no
     * structure is loaded.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * Each key is both the test function's registry path and the test's id under melnevex_magic,
     * so a name added here gets a function and a test.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
        "status_tuft_rush_withdrawal", MagicStatusGameTests::habit,
        "status_mould_antibiotic", MagicStatusGameTests::antibiotic,
        "status_culture_jar_moulds_bread", MagicStatusGameTests::jar
    );

    static {
        // Each function is registered in the static initialiser so the DeferredRegister holds all
        // entries before install() attaches it to the mod bus.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    /**
     * Call once on the mod bus during mod construction; the register has to be attached before
     * registry events fire.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(MagicStatusGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(
            id("magic_statuses"), new TestEnvironmentDefinition.AllOf());

        // The 40 is the tick limit the framework gives each test; the tests here finish at once
        // without waiting on ticks.
        TESTS.keySet().forEach(name ->
            event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    /**
     * The path must be a valid identifier path, since the test names in TESTS go straight through
     * here.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /// Nine casts are a habit that has not formed; the tenth brings the rush;
    /// let the rush expire and the withdrawal lands, then ends. With full
    /// habit resistance the rush ends without a withdrawal, and half
    /// resistance gives a 3000-tick withdrawal.
    private static void habit(GameTestHelper helper) {
        // The player is removed in finally, so a failed assertion still takes it out of the
        // server's player list.
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            long now = helper.getLevel().getGameTime();
            // Times now..now+8 stay short of the tenth cast, which comes at now+10; the gap leaves
            // the count at nine and the rush unformed.
            for (int i = 0; i < 9; i++) TuftHabit.cast(player, now + i);
            helper.assertTrue(!Conditions.has(player, TuftHabit.TUFT_RUSH),
                "nine casts brought a rush");

            TuftHabit.cast(player, now + 10);
            helper.assertTrue(Conditions.has(player, TuftHabit.TUFT_RUSH),
                "ten casts brought no rush");

            // Let the rush expire rather than removing it.
            Conditions.end(player, TuftHabit.TUFT_RUSH, EndReason.EXPIRED);
            // Ending with EXPIRED rather than REMOVED is what the withdrawal follows, so the
            // reason passed here matters.
            helper.assertTrue(Conditions.has(player, TuftHabit.WITHDRAWAL),
                "the rush ended without a Withdrawal");

            // Withdrawal prices spells at 1.3 times; the 1e-6 tolerance allows for floating-point
            // error in the factor.
            double cost = SpellPrice.costFactor(player);
            helper.assertTrue(Math.abs(cost - 1.3) < 1e-6,
                "Withdrawal leaves spells at x" + cost);

            // REMOVED takes the withdrawal off directly, and the factor must go back to exactly
            // 1.0.
            Conditions.end(player, TuftHabit.WITHDRAWAL, EndReason.REMOVED);
            helper.assertTrue(Math.abs(SpellPrice.costFactor(player) - 1.0) < 1e-6,
                "the cost stayed up after Withdrawal");

            // Full resistance: no withdrawal follows the rush.
            AttributeInstance resist = player.getAttribute(PlayerTraits.HABIT_RESIST);
            // Asserted before use so a missing attribute fails as a test message rather than a
            // NullPointerException.
            helper.assertTrue(resist != null, "players have no habit resistance");
            resist.setBaseValue(1.0);
            // A fresh run of ten casts at now+100 on, well apart from the first run, brings a new
            // rush to expire.
            for (int i = 0; i < 10; i++) TuftHabit.cast(player, now + 100 + i);
            Conditions.end(player, TuftHabit.TUFT_RUSH, EndReason.EXPIRED);
            helper.assertTrue(!Conditions.has(player, TuftHabit.WITHDRAWAL),
                "a full habit resistance still had a Withdrawal");
            // Only the formula is checked here: resistance 0.5 must give 3000 ticks, half the time
            // the asserted result implies for no resistance.
            helper.assertTrue(TuftHabit.withdrawalTicks(0.5) == 3000,
                "half resistance is not half the time");

            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    /// Antibiotic versus the things it can touch: it ends a wound infection,
    /// it does nothing for late Rabies, and three doses set up a Course that
    /// stops the next infection and is spent doing so.
    private static void antibiotic(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
        try {
            // One stack serves both cure attempts; the test does not depend on Cures.apply using
            // it up.
            ItemStack dose = new ItemStack(PestilenceContent.MOULD_ANTIBIOTIC.get());

            // The dose goes through the shared cure path.
            Conditions.apply(player, CoreIllnesses.WOUND_INFECTION_KIND.get(), 1, 2000,
                Origin.unknown(player));
            // The wound infection is applied at stage 1 for 2000 ticks, and the cure has to end it
            // on this one call.
            Cures.apply(player, dose);
            helper.assertTrue(!Conditions.has(player, CoreIllnesses.WOUND_INFECTION),
                "the antibiotic left a wound infection");

            // Stage 3 Rabies is beyond it.
            Conditions.apply(player, CoreStatuses.RABIES_KIND.get(), 3, 2000, Origin.unknown(player));
            // Stage 3 is above what the antibiotic treats, so Rabies has to survive, then be
            // removed so it cannot affect the Course check.
            Cures.apply(player, dose);
            helper.assertTrue(Conditions.has(player, CoreStatuses.RABIES),
                "the antibiotic ended late Rabies");
            Conditions.end(player, CoreStatuses.RABIES, EndReason.REMOVED);

            // Three doses set up a Course, which turns the next infection away.
            for (int i = 0; i < 3; i++) Antibiotic.dose(player);
            helper.assertTrue(Conditions.has(player, Antibiotic.COURSE),
                "three doses set up no Course");

            // A cold is used here and was never applied before, so its absence afterwards can only
            // come from the Course.
            Conditions.apply(player, CoreIllnesses.COMMON_COLD_KIND.get(), 1, 2000,
                Origin.unknown(player));
            helper.assertTrue(!Conditions.has(player, CoreIllnesses.COMMON_COLD),
                "the Course let a cold take hold");
            helper.assertTrue(!Conditions.has(player, Antibiotic.COURSE),
                "the Course was not spent");

            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    /// The Culture Jar is hung with bread and stepped through 120 seconds,
    /// after which one item has dried into mould culture.
    private static void jar(GameTestHelper helper) {
        BlockPos rel = new BlockPos(1, 1, 1);
        // Block and block-entity lookups on the level need the absolute position; helper setters
        // take the relative one.
        BlockPos pos = helper.absolutePos(rel);
        helper.setBlock(rel, PestilenceContent.CULTURE_JAR.get());
        var state = helper.getLevel().getBlockState(pos);

        // Both the entity and the block have to be the practice types, since tickSecond takes the
        // block as an argument.
        if (!(helper.getLevel().getBlockEntity(pos) instanceof PracticeBlockEntity practice)
            || !(state.getBlock() instanceof PracticeBlock block)) {
            throw helper.assertionException("the Culture Jar has no practice");
        }

        helper.assertTrue(practice.hang(), "the jar took no bread");

        // Step the jar's per-second tick directly, two minutes' worth.
        for (int s = 0; s < 120; s++) {
            // The state is read again each second in case the tick changed it, so the tick never
            // gets a stale state.
            practice.tickSecond(helper.getLevel(), pos, helper.getLevel().getBlockState(pos), block);
        }

        // After 120 ticks exactly one item has to have dried, and the block's output has to be
        // mould culture.
        helper.assertTrue(practice.dried() == 1
                && block.dryOutput() == PestilenceContent.MOULD_CULTURE.get(),
            "two minutes left " + practice.dried() + " of " + block.dryOutput());

        helper.succeed();
    }
}
