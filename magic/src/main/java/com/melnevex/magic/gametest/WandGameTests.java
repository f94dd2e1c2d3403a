package com.melnevex.magic.gametest;

import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.SpellCooldowns;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.item.SpellItems;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Wand notches and the Rune Desk, proved in game tests.
///
/// * An old wand is the table with one notch written.
/// * Cooldowns belong to the spell: a pick does not reset an earlier cast,
///   a pick past the usable notches is refused, and a spell switched in
///   waits out a short settle before it will cast.
/// * The desk inscribes the picked notch, and Erase clears it.
public final class WandGameTests {
    private WandGameTests() {}

    /**
     * Template id handed to every test's TestData; each test builds what it needs itself.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
        DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /**
     * Each key is both the test function's path and the test's id under melnevex_magic.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
        "wand_old_spell_is_notch_one", WandGameTests::oldSpell,
        "wand_cooldowns_are_per_spell", WandGameTests::cooldowns,
        "wand_desk_writes_the_picked_notch", WandGameTests::desk
    );

    static {
        // Each function is registered in the static initialiser so every entry exists before
        // install() attaches the register.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(WandGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(
            id("wand"), new TestEnvironmentDefinition.AllOf());

        TESTS.keySet().forEach(name ->
            event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /**
     * An unknown example id throws at once, so a renamed example fails loudly instead of passing
     * null on.
     */
    private static Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        if (e == null) throw new IllegalStateException("No example " + id);
        return e.spell();
    }

    /// A wand made under the single-spell wand reads as a table with one
    /// written notch; writing a notch migrates it and drops the old component.
    private static void oldSpell(GameTestHelper helper) {
        ItemStack wand = new ItemStack(MagicContent.TUFT_WAND.get());
        Spell firebolt = example("firebolt");
        // Only the single-spell component is set here, which is how a wand made before notches
        // looks.
        wand.set(MagicContent.SPELL.get(), firebolt);

        WandNotches notches = WandNotches.of(wand);
        helper.assertTrue(notches.picked() == 0 && firebolt.equals(notches.spell(0)),
            "an old wand's spell is not notch 1: " + notches);

        // Writing notch 2 on its own has to move the old spell into notch 1 and drop the old
        // component.
        WandNotches.set(wand, notches.with(1, example("mend")));
        helper.assertTrue(!wand.has(MagicContent.SPELL.get()),
            "writing a notch kept the old one-spell component");
        helper.assertTrue(firebolt.equals(WandNotches.of(wand).spell(0)),
            "writing notch 2 lost notch 1");

        helper.succeed();
    }

    /// The cooldown belongs to the spell no matter which notch holds it:
    /// casting Firebolt starts its cooldown, picking notch 2 leaves it running
    /// and makes Mend wait out an eight-tick settle, and a pick past the
    /// usable notches is refused.
    private static void cooldowns(GameTestHelper helper) {
        var player = helper.makeMockServerPlayerInLevel();
        try {
            Spell firebolt = example("firebolt");
            Spell mend = example("mend");

            ItemStack wand = new ItemStack(MagicContent.TUFT_WAND.get());
            WandNotches.set(wand, WandNotches.EMPTY.with(0, firebolt).with(1, mend));
            player.setItemInHand(InteractionHand.MAIN_HAND, wand);

            // usable is the first notch index past the end, so picking it must be refused.
            int usable = WandNotches.usable(player);
            // The refused pick comes before any cast, so the cooldown checks below start from a
            // clean state.
            helper.assertTrue(!SpellItems.Wand.pick(player, usable),
                "a pick past the " + usable + " usable notches went through");

            // Casting Firebolt starts its cooldown.
            SpellCooldowns.cast(player, firebolt);
            helper.assertTrue(SpellCooldowns.wait(player, firebolt) > 0L,
                "a cast spell is not cooling");

            helper.assertTrue(SpellItems.Wand.pick(player, 1), "picking notch 2 did nothing");
            helper.assertTrue(WandNotches.of(player.getMainHandItem()).picked() == 1,
                "the wand did not keep the pick");
            // Mend was just switched in, so it waits out an eight-tick settle.
            helper.assertTrue(SpellCooldowns.wait(player, mend) == 8L,
                "the wand did not settle after a switch: " + SpellCooldowns.wait(player, mend));

            // After the settle Mend is ready while Firebolt is still cooling;
            // the player is removed once the delayed checks have run.
            helper.runAfterDelay(8L, () -> {
                try {
                    helper.assertTrue(SpellCooldowns.wait(player, mend) == 0L,
                        "Mend still waits after the settle");
                    helper.assertTrue(SpellCooldowns.wait(player, firebolt) > 0L,
                        "switching reset Firebolt's cooldown");
                    helper.succeed();
                } finally {
                    helper.getLevel().getServer().getPlayerList().remove(player);
                }
            });
        } catch (RuntimeException | Error e) {
            helper.getLevel().getServer().getPlayerList().remove(player);
            throw e;
        }
    }

    /// The desk writes the notch the wand points at and erases the same way -
    /// one write, one undo.
    private static void desk(GameTestHelper helper) {
        var player = helper.makeMockServerPlayerInLevel();
        try {
            // Filling Tuft first keeps a lack of Tuft from refusing the inscriptions.
            Tuft.fill(player);

            RuneDeskMenu desk = new RuneDeskMenu(0, player.getInventory());
            desk.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            // Three shards are enough for two inscriptions.
            desk.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 3));

            Spell firebolt = example("firebolt");
            Spell mend = example("mend");

            // Button 11 steps to the next notch, button 10 back to the previous one.
            helper.assertTrue(desk.inscribe(player, firebolt), "the desk did not write notch 1");
            helper.assertTrue(desk.clickMenuButton(player, 11), "the desk did not pick notch 2");
            helper.assertTrue(desk.inscribe(player, mend), "the desk did not write notch 2");

            WandNotches notches = WandNotches.of(desk.target());
            helper.assertTrue(firebolt.equals(notches.spell(0)) && mend.equals(notches.spell(1)),
                "the wand holds " + notches.slots());

            // Step back to notch 1 and take it out.
            desk.clickMenuButton(player, 10);
            helper.assertTrue(desk.erase(player), "Erase did nothing to notch 1");

            notches = WandNotches.of(desk.target());
            helper.assertTrue(notches.spell(0) == null && mend.equals(notches.spell(1)),
                "Erase on notch 1 left " + notches.slots());
            // After the erase only notch index 1 should be left among the slots.
            helper.assertTrue(List.of(1).equals(notches.slots().stream().map(WandNotches.Slot::notch).toList()),
                "the notches are " + notches.slots());

            helper.succeed();
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
    }
}
