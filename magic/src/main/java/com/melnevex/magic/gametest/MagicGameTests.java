package com.melnevex.magic.gametest;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.magic.SafeBlink;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.bend.Bends;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyph;
import com.melnevex.magic.glyph.Quote;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.ElementConditions;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.divine.DivineGameTests;
import com.melnevex.magic.school.earth.EarthGlyphs;
import com.melnevex.magic.school.fire.FireGlyphs;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.school.space.SpaceGlyphs;
import com.melnevex.magic.school.water.WaterGlyphs;
import com.melnevex.magic.school.witchery.WitcheryGameTests;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Server game tests for the applied magic: they cast real spells on real mobs
 * and check what the spells do and what they cost.
 *
 * <p>Bends are made to settle with {@code Bends.settle(level, true)} rather than
 * waited out.
 *
 * <p>Each test body runs with {@link CasterProgress#NONE} swapped in by
 * {@link #test(String, Consumer)}, and the previous progress is restored when the
 * body returns.
 */
public final class MagicGameTests {
    /** The structure every test runs in. */
    private static final Identifier PEN = id("pen");

    /** The test functions; {@link #install} registers them on the mod bus. */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");

    /** Name -> tick budget, in order; {@link #register} reads it when the registry opens. */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    /** A standing player's eye height. */
    private static final double EYE = 1.62;

    /**
     * The caster progress every test body runs under; see test().
     */
    private static final CasterProgress OPEN = CasterProgress.NONE;

    /**
     * The examples checked by a test of their own, here or in another test class;
     * {@link #everyExampleCasts} skips them.
     */
    private static final Set<String> OWN_TESTS = Stream.of(
            Set.of("pitfall", "delve", "rampart",
                    "water_whip", "drench", "riptide",
                    "hearthfire", "thaw", "updraft",
                    "steal_breath", "divers_bubble",
                    "whisper", "lull", "night_light",
                    "steady", "rally", "fright",
                    "beguile", "unnerve", "command",
                    "glimpse", "unfold", "commune",
                    "sicken", "share_a_culture", "phage",
                    "ask_the_dead", "raise", "deathmark",
                    "rupture", "call_servitor",
                    "bound_tool", "banish").stream(),
            WiringGameTests.EXAMPLES.stream(),
            FabricGameTests.EXAMPLES.stream(),
            WitcheryGameTests.EXAMPLES.stream(),
            DivineGameTests.EXAMPLES.stream())
            .flatMap(s -> s)
            .collect(Collectors.toUnmodifiableSet());

    static {
        test("firebolt_burns_and_hurts", MagicGameTests::fireboltBurnsAndHurts);
        test("every_example_casts", MagicGameTests::everyExampleCasts);
        test("tuft_is_paid_from_core", MagicGameTests::tuftIsPaidFromCore);
        test("rune_desk_inscribes", MagicGameTests::runeDeskInscribes);
        test("rune_desk_asks_marks_and_reagents", MagicGameTests::runeDeskAsksMarksAndReagents);
        test("imbued_weapon_fires_on_hit", MagicGameTests::imbuedWeaponFiresOnHit);
        test("blink_spell_avoids_low_gap", MagicGameTests::blinkSpellAvoidsLowGap);
        test("blink_spell_refused_costs_nothing", MagicGameTests::blinkSpellRefusedCostsNothing);
        test("grimoire_soft_limit_on_a_player", MagicGameTests::grimoireSoftLimitOnAPlayer);
        test("casting_is_practice_at_pace", MagicGameTests::castingIsPracticeAtPace);
        test("hearth_gives_ember_and_marks", MagicGameTests::hearthGivesEmberAndMarks);
        test("kindle_refused_under_water_costs_nothing", MagicGameTests::kindleRefusedUnderWater);
        test("pry_pays_by_hardness", MagicGameTests::pryPaysByHardness);
        test("wet_then_freeze_is_frozen", MagicGameTests::wetThenFreezeIsFrozen);
        test("freeze_makes_ice_only_into_a_cold_sink", MagicGameTests::freezeMakesIceIntoColdSink);
        test("conditions_name_the_spell_and_caster", MagicGameTests::conditionsNameSpellAndCaster);

        // One test per example that is not checked in everyExampleCasts.
        test("example_pitfall", h -> pitfall(h));
        test("example_delve", h -> selfExample(h, "delve", null));
        test("example_rampart", MagicGameTests::rampart);
        test("example_water_whip", h -> wetsThePig(h, "water_whip"));
        test("example_drench", h -> wetsThePig(h, "drench"));
        test("example_riptide", h -> wetsThePig(h, "riptide"));
        test("example_hearthfire", MagicGameTests::hearthfire);
        test("example_thaw", MagicGameTests::thaw);
        test("example_updraft", h -> selfExample(h, "updraft", p -> p.getDeltaMovement().y > 0));
        test("example_steal_breath", MagicGameTests::stealBreath);
        test("example_divers_bubble",
                h -> selfExample(h, "divers_bubble", p -> Conditions.has(p, ElementConditions.BUBBLE.getId())));
    }

    /** Registers one test with a 20-tick budget; its body runs as an open caster
     * and the previous caster progress is put back afterwards. */
    private static void test(String name, Consumer<GameTestHelper> body) {
        // Every test gets the same 20-tick budget; the LinkedHashMap keeps registration order, so
        // tests are registered in the order they are declared here.
        TESTS.put(name, 20);
        FUNCTIONS.register(name, () -> helper -> {
            // Swaps in the open progress for the whole body and keeps the previous value so it can
            // be put back.
            CasterProgress before = CasterProgress.swap(OPEN);
            try {
                body.accept(helper);
            } finally {
                // Restores whatever progress was in place before the body ran, even when an
                // assertion throws, so one failing test cannot leave later tests running as an
                // open caster.
                CasterProgress.swap(before);
            }
        });
    }

    /** Registers the test functions and listens for the game test registration. */
    public static void install(IEventBus modBus) {
        // The function register must be on the mod bus before the test registration event, because
        // each test instance refers to its function by the same id.
        FUNCTIONS.register(modBus);
        modBus.addListener(MagicGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // All tests share one environment that adds no conditions of its own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("magic"),
                new TestEnvironmentDefinition.AllOf());

        // Reads TESTS when the registration event fires, so every test() call must already have
        // run in the static block; a test added after this event is never registered.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    // --- Fire ---

    /**
     * Firebolt on a pig: it hurts, it lights, and an open caster at rank 0 pays
     * exactly its base cost. Casting it also meets Fire.
     */
    private static void fireboltBurnsAndHurts(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            Spell firebolt = example("firebolt");
            float before = Tuft.get(player);
            float health = pig.getHealth();
            float cost = SpellCaster.cost(player, firebolt);

            helper.assertTrue(SpellCaster.cast(player, firebolt, null, false), "Firebolt was not cast");

            helper.assertTrue(pig.getHealth() < health,
                    "Firebolt did not hurt the pig: " + pig.getHealth() + " of " + health);
            helper.assertTrue(pig.getRemainingFireTicks() > 0, "Firebolt did not set the pig burning");
            helper.assertTrue(Math.abs(before - Tuft.get(player) - cost) < 0.01,
                    "Firebolt took " + (before - Tuft.get(player)) + " tuft, not " + cost);
            helper.assertTrue(Math.abs(cost - firebolt.baseCost()) < 0.01,
                    "an open caster at rank 0 pays the handling in full: " + cost);
            helper.assertTrue(Grimoire.of(player).met(School.FIRE), "casting Firebolt did not meet Fire");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Every example casts at its price and does its work. Examples with a test of
     * their own are skipped here; an example with no check at all fails the test,
     * and so does a change in the example list.
     */
    private static void everyExampleCasts(GameTestHelper helper) {
        floor(helper);
        List<String> seen = new ArrayList<>();
        for (SpellExamples.Example example : SpellExamples.all()) {
            seen.add(example.id());
            // Checked by its own test.
            if (OWN_TESTS.contains(example.id())) {
                continue;
            }
            switch (example.id()) {
                // Left empty on purpose: fireboltBurnsAndHurts covers Firebolt.
                case "firebolt" -> {
                } // fireboltBurnsAndHurts
                case "mend" -> {
                    ServerPlayer player = caster(helper, new Vec3(2.5, 1, 2.5), new Vec3(8, 2, 2.5));
                    try {
                        player.setHealth(8);
                        castPaid(helper, player, example, null);
                        helper.assertTrue(player.getHealth() > 8, "Mend did not heal: " + player.getHealth());
                    } finally {
                        leave(helper, player);
                    }
                }
                case "frost_nova" -> {
                    Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(8.5, 1, 8.5));
                    ServerPlayer player = caster(helper, new Vec3(6.5, 1, 8.5), new Vec3(10, 2, 8.5));
                    try {
                        castPaid(helper, player, example, null);
                        helper.assertTrue(Conditions.has(pig, ElementConditions.CHILLED.getId()),
                                "Frost Nova did not chill the pig 2 blocks away");
                    } finally {
                        leave(helper, player);
                        // The pig is discarded so it cannot be chilled again or block later cases
                        // in the same area.
                        pig.discard();
                    }
                }
                case "verdant_burst" -> {
                    helper.setBlock(4, 0, 5, Blocks.FARMLAND);
                    helper.setBlock(4, 1, 5, Blocks.WHEAT);
                    ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(8, 2, 5.5));
                    try {
                        castPaid(helper, player, example, null);
                        int age = helper.getBlockState(new BlockPos(4, 1, 5)).getValue(CropBlock.AGE);
                        helper.assertTrue(age > 0, "Verdant Burst did not grow the wheat 2 blocks away");
                    } finally {
                        leave(helper, player);
                    }
                }
                case "blink" -> {
                    Vec3 start = new Vec3(1.5, 1, 1.5);
                    ServerPlayer player = caster(helper, start, new Vec3(5.5, 1, 1.5));
                    try {
                        castPaid(helper, player, example, null);
                        helper.assertTrue(helper.relativeVec(player.position()).x - start.x >= 2,
                                "Blink did not move the caster: at " + text(helper.relativeVec(player.position())));
                    } finally {
                        leave(helper, player);
                    }
                }
                case "miners_light" -> {
                    // A stone wall at x=9; the light should land in the open block before it.
                    for (int y = 1; y <= 3; y++) {
                        helper.setBlock(9, y, 1, Blocks.STONE);
                    }
                    ServerPlayer player = caster(helper, new Vec3(6.5, 1, 1.5), new Vec3(9, 1.5, 1.5));
                    try {
                        castPaid(helper, player, example, null);
                        helper.assertTrue(helper.getBlockState(new BlockPos(8, 1, 1)).is(Blocks.LIGHT),
                                "Miner's Light placed no light before the wall");
                    } finally {
                        leave(helper, player);
                    }
                }
                case "thorns" -> {
                    Pig attacker = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(2.5, 1, 9.5));
                    ServerPlayer player = caster(helper, new Vec3(1.5, 1, 8.5), new Vec3(8, 2, 8.5));
                    try {
                        float health = attacker.getHealth();
                        // The attacker is passed in as the forced target.
                        castPaid(helper, player, example, attacker);
                        helper.assertTrue(attacker.getHealth() < health, "Thorns did not hurt the attacker");
                    } finally {
                        leave(helper, player);
                        attacker.discard();
                    }
                }
                case "vigil" -> {
                    ServerPlayer player = caster(helper, new Vec3(9.5, 1, 9.5), new Vec3(9.5, 2, 3));
                    try {
                        castPaid(helper, player, example, null);
                    } finally {
                        leave(helper, player);
                    }
                }
                // A new example with no case and no own test fails here, so it cannot go
                // unchecked.
                default -> helper.fail("An example with no check here: " + example.id() + "; add one to MagicGameTests");
            }
        }
        // Every example was seen once, and every example with its own test still exists.
        helper.assertTrue(seen.size() == SpellExamples.all().size() && seen.containsAll(OWN_TESTS),
                "examples changed: " + seen);
        helper.succeed();
    }

    // --- The tuft ---

    /**
     * A spell is cast only if its whole cost is in the caster's tuft: a tuft
     * short, the cast is refused and nothing is taken; with exactly the cost, it
     * is cast and the tuft attachment is emptied.
     */
    private static void tuftIsPaidFromCore(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(8, 2, 5.5));
        try {
            Spell mend = example("mend");
            float cost = SpellCaster.cost(player, mend);

            Tuft.set(player, cost - 1);
            helper.assertTrue(!SpellCaster.cast(player, mend, null, true), "Mend was cast with a tuft short");
            helper.assertTrue(Math.abs(Tuft.get(player) - (cost - 1)) < 0.001,
                    "a spell that was not cast took tuft: " + Tuft.get(player));

            Tuft.set(player, cost);
            helper.assertTrue(SpellCaster.cast(player, mend, null, true), "Mend was not cast with exactly its cost");
            helper.assertTrue(Tuft.get(player) < 0.001, "Mend left " + Tuft.get(player) + " of exactly its cost");
            helper.assertTrue(player.getData(Tuft.ATTACHMENT) < 0.001,
                    "the cost was not taken from Core's tuft attachment");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- The Rune Desk ---

    /** The Rune Desk writes a spell on paper or a wand for one shard, refuses a
     * spell that cannot be written without spending anything, and erases for
     * free. */
    private static void runeDeskInscribes(GameTestHelper helper) {
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            RuneDeskMenu desk = new RuneDeskMenu(1, player.getInventory(), ContainerLevelAccess.NULL);
            Spell firebolt = example("firebolt");

            // Paper in, Spell Scroll out, one shard spent.
            desk.slots.get(0).set(new ItemStack(Items.PAPER));
            desk.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 3));
            helper.assertTrue(desk.inscribe(player, firebolt),
                    "the desk did not write Firebolt on paper: "
                            + text(desk.refusal(player, firebolt)));
            ItemStack scroll = desk.target();
            helper.assertTrue(scroll.is(MagicContent.SPELL_SCROLL.get()),
                    "paper did not become a Spell Scroll: " + scroll);
            helper.assertTrue(firebolt.equals(scroll.get(MagicContent.SPELL.get())),
                    "the scroll does not hold Firebolt: " + scroll.get(MagicContent.SPELL.get()));
            // Three shards were loaded; one write should leave 2.
            helper.assertTrue(desk.shards().getCount() == 2,
                    "writing did not take one shard: " + desk.shards().getCount() + " left of 3");

            // A wand: the spell goes in its picked notch.
            desk.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            helper.assertTrue(desk.inscribe(player, firebolt), "the desk did not write Firebolt on a wand");
            helper.assertTrue(firebolt.equals(RuneDeskMenu.spellOn(desk.target())),
                    "the wand's picked notch does not hold Firebolt");

            // Kindle and Freeze in one spell are refused, and nothing changes:
            // not the wand's spell, not a shard.
            Spell clash = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(),
                    FireGlyphs.KINDLE.get(), FireGlyphs.FREEZE.get());
            helper.assertTrue(!desk.inscribe(player, clash), "the desk wrote Kindle and Freeze together");
            // Still 1 after the wand write: the refused spell must not take a shard.
            helper.assertTrue(desk.shards().getCount() == 1, "a refused spell took a shard");
            helper.assertTrue(firebolt.equals(RuneDeskMenu.spellOn(desk.target())),
                    "a refused spell changed the wand");

            // Erasing the wand through menu button 0.
            helper.assertTrue(desk.clickMenuButton(player, 0),
                    "Erase did nothing to the wand");
            helper.assertTrue(desk.target().is(MagicContent.TUFT_WAND.get())
                            && RuneDeskMenu.spellOn(desk.target()) == null,
                    "the erased wand still holds a spell: " + RuneDeskMenu.spellOn(desk.target()));
            // A blank wand cannot be erased a second time.
            helper.assertTrue(!desk.erase(player), "Erase worked on a blank wand");

            // Erasing a scroll gives back one sheet of paper.
            desk.slots.get(0).set(scroll);
            // Erasing a scroll must give back exactly one sheet of paper and take no shard.
            helper.assertTrue(desk.erase(player) && desk.target().is(Items.PAPER) && desk.target().getCount() == 1,
                    "an erased scroll did not go back to one sheet of paper: " + desk.target());
            helper.assertTrue(desk.shards().getCount() == 1, "erasing took a shard");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** The desk asks what the cast asks: the school of each glyph must be met, a
     * tier II glyph needs its rank, and its reagent is used up. A refusal spends
     * nothing. */
    private static void runeDeskAsksMarksAndReagents(GameTestHelper helper) {
        // A fake player in survival, so the desk's checks apply.
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "survivor"));
        try {
            // The desk's checks apply only in survival, so the test stops early if the fake player
            // is creative.
            helper.assertTrue(!player.isCreative(), "the fake player is not in survival");
            RuneDeskMenu desk = new RuneDeskMenu(1, player.getInventory(), ContainerLevelAccess.NULL);
            desk.slots.get(0).set(new ItemStack(MagicContent.TUFT_WAND.get()));
            desk.slots.get(1).set(new ItemStack(CoreMagic.TUFT_SHARD.get(), 4));

            // Draw is a Water glyph, so Water has to be met first.
            Spell own = Spell.of(Spell.Trigger.CAST, CommonGlyphs.TOUCH.get(), WaterGlyphs.DRAW.get(),
                    CommonGlyphs.HARM.get());
            helper.assertTrue(!desk.inscribe(player, own),
                    "the desk wrote an unmet school's glyph in a spell of the player's own");
            Grimoire.of(player).mark(School.WATER, Mark.MET);
            helper.assertTrue(desk.inscribe(player, own),
                    "the desk refused a met school's tier I glyph: " + text(desk.refusal(player, own)));

            // Soak is tier II: refused at rank 1, and at rank 4 still refused without Spring Salt.
            Spell soak = Spell.of(Spell.Trigger.CAST, CommonGlyphs.TOUCH.get(), WaterGlyphs.SOAK.get());
            helper.assertTrue(desk.refusal(player, soak) != null, "a tier II glyph was open at rank 1");
            // Sets rank 4 in Water, which is enough for the tier II Soak; only the missing reagent
            // should still refuse it.
            Grimoire.of(player).set(ranked(Grimoire.of(player).state(), School.WATER, 4));
            helper.assertTrue(!desk.inscribe(player, soak), "Soak was written with no Spring Salt");
            // Four shards were loaded and only the Draw spell was written, so 3 are left; the
            // refusals took none.
            helper.assertTrue(desk.shards().getCount() == 3, "a refusal took a shard");

            player.getInventory().add(new ItemStack(ElementsContent.SPRING_SALT.get(), 2));
            helper.assertTrue(desk.inscribe(player, soak),
                    "Soak was not written at rank 4 with Spring Salt: " + text(desk.refusal(player, soak)));
            // Two salts were given and the write uses one, leaving exactly one.
            helper.assertTrue(RuneDeskMenu.carried(player, ElementsContent.SPRING_SALT.get()) == 1,
                    "writing Soak did not use exactly one Spring Salt");
        } finally {
            // The fake player is not removed like a mock player, so its inventory and grimoire are
            // cleared here to keep state from leaking.
            player.getInventory().clearContent();
            player.removeData(Grimoire.ATTACHMENT);
        }
        helper.succeed();
    }

    // --- Imbuement ---

    /** A sword carrying an ON_HIT spell casts it when it hits, paid from the
     * wielder's tuft. */
    private static void imbuedWeaponFiresOnHit(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(4.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(4.5, 1.45, 5.5));
        try {
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            sword.set(MagicContent.SPELL.get(),
                    Spell.of(Spell.Trigger.ON_HIT, CommonGlyphs.TOUCH.get(), FireGlyphs.KINDLE.get()));
            player.setItemInHand(InteractionHand.MAIN_HAND, sword);

            float before = Tuft.get(player);
            pig.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(player), 1);

            helper.assertTrue(pig.getRemainingFireTicks() > 0, "the imbued sword's Kindle did not go off on the hit");
            helper.assertTrue(Tuft.get(player) < before, "the imbued spell took no tuft");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Blink ---

    /**
     * Bolt, Blink aimed into a one-high tunnel moves the caster toward it but
     * stops before the tunnel's mouth, standing on the floor and inside no block,
     * and takes tuft.
     */
    private static void blinkSpellAvoidsLowGap(GameTestHelper helper) {
        floor(helper);
        // Stone from x=6 to 9 at y=2..3 leaves a one-high tunnel at y=1; a full wall stands at x=10.
        for (int z = 0; z <= 10; z++) {
            for (int x = 6; x <= 9; x++) {
                helper.setBlock(x, 2, z, Blocks.STONE);
                helper.setBlock(x, 3, z, Blocks.STONE);
            }
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(10, y, z, Blocks.STONE);
            }
        }

        Vec3 start = new Vec3(1.5, 1, 5.5);
        // Aims at y 1.3, into the one-high gap under the stone, so a straight blink would land in
        // the tunnel.
        Vec3 aim = new Vec3(10, 1.3, 5.5);
        ServerPlayer player = caster(helper, start, aim);
        try {
            float tuft = Tuft.get(player);
            helper.assertTrue(SpellCaster.cast(player, boltBlink(), null, false), "the Bolt, Blink spell was not cast");

            Vec3 at = helper.relativeVec(player.position());
            AABB box = player.getBoundingBox();
            // The x of the tunnel mouth in level coordinates; the bounding box has to end at or
            // before it, with 1e-6 allowed for float error.
            double mouth = helper.absoluteVec(new Vec3(6, 0, 0)).x; // the tunnel's mouth

            helper.assertTrue(at.x - start.x >= 3, "the spell did not move toward the tunnel: at " + text(at));
            helper.assertTrue(box.maxX <= mouth + 1e-6,
                    "the spell landed in the one-high tunnel: at " + text(at));
            helper.assertTrue(helper.getLevel().noCollision(player, box),
                    "the spell landed inside blocks, at " + text(at));
            // Feet at y 1 means standing on the floor at y 0, not stuck in the tunnel roof.
            helper.assertTrue(Math.abs(at.y - 1) < 1e-6, "the spell did not land standing on the floor: at " + text(at));
            helper.assertTrue(Tuft.get(player) < tuft, "the spell moved the caster but took no tuft");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** A Bolt, Blink whose teleport event is cancelled counts as not cast, moves
     * nothing and takes no tuft. */
    private static void blinkSpellRefusedCostsNothing(GameTestHelper helper) {
        floor(helper);
        // A stone wall across the aim at x=9.
        for (int y = 1; y <= 3; y++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(9, y, z, Blocks.STONE);
            }
        }

        // Aims through the wall at x=9, so the blink has a target and posts an event before the
        // listener cancels it.
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(10.5, 2.62, 5.5));
        List<EntityTeleportEvent> seen = new ArrayList<>();
        Consumer<EntityTeleportEvent> claim = event -> {
            // Cancels only this caster's teleports, so other entities in the level still teleport
            // normally.
            if (event.getEntity() == player) {
                seen.add(event);
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EntityTeleportEvent.class, claim);
        try {
            Vec3 from = player.position();
            float tuft = Tuft.get(player);
            helper.assertTrue(!SpellCaster.cast(player, boltBlink(), null, false),
                    "a refused Bolt, Blink spell still counted as cast");
            // Exactly one blink event, posted by the spell.
            helper.assertTrue(seen.size() == 1 && seen.getFirst() instanceof SafeBlink.BlinkEvent blink
                            && blink.getSource() == SafeBlink.Source.SPELL,
                    "the spell posted no teleport event: " + seen);
            helper.assertTrue(player.position().equals(from),
                    "a refused spell moved the caster to " + text(helper.relativeVec(player.position())));
            // Exact float equality on purpose: a refused cast must not take even a fraction of
            // tuft.
            helper.assertTrue(Tuft.get(player) == tuft,
                    "a refused spell took tuft: " + tuft + " before, " + Tuft.get(player) + " after");
        } finally {
            // Unregisters in finally so the cancelling listener cannot outlive this test and
            // refuse teleports in later tests.
            NeoForge.EVENT_BUS.unregister(claim);
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- A soft limit against a real subject ---

    /**
     * The Grimoire on a player: no practice lands in an unmet school or in the
     * common tongue; Met alone holds the rank at 3 with the bar full at 1,000;
     * Practised lifts it to rank 4, and resting keeps the rank and halves its
     * weight. The state is kept in the player's attachment.
     */
    private static void grimoireSoftLimitOnAPlayer(GameTestHelper helper) {
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            Grimoire book = Grimoire.of(player);
            // A school that is not met takes no practice at all, however much is offered.
            helper.assertTrue(book.practise(School.FIRE, 500).points() == 0, "practice landed in a school not met");
            helper.assertTrue(book.mark(School.FIRE, Mark.MET) && book.rank(School.FIRE) == 1,
                    "Met did not make rank 1");
            // 5000 is far past the cap, to show that Met alone stops at rank 3 with the bar held
            // at 1000.
            book.practise(School.FIRE, 5000);
            helper.assertTrue(book.rank(School.FIRE) == 3,
                    "Met alone should hold the rank at 3: " + book.rank(School.FIRE));
            helper.assertTrue(Math.abs(book.state().points(School.FIRE) - 1000) < 1e-9,
                    "the bar should hold full at 1,000: " + book.state().points(School.FIRE));
            helper.assertTrue(book.mark(School.FIRE, Mark.PRACTISED) && book.rank(School.FIRE) == 4,
                    "Practised did not lift a full bar to rank 4");
            helper.assertTrue(book.weight(School.FIRE) == 1, "rank 4 should weigh 1: " + book.weight(School.FIRE));
            // Resting keeps the rank but halves the weight: 1 becomes 0.5.
            helper.assertTrue(book.rest(School.FIRE, true) && book.rank(School.FIRE) == 4
                            && book.weight(School.FIRE) == 0.5,
                    "resting must keep rank 4 and halve its weight: " + book.weight(School.FIRE));

            GrimoireState saved = player.getData(Grimoire.ATTACHMENT);
            helper.assertTrue(saved.rested(School.FIRE) && saved.has(School.FIRE, Mark.PRACTISED)
                            && saved.points(School.FIRE) == 1000,
                    "the attachment does not hold the Grimoire: " + saved);
            helper.assertTrue(book.practise(School.COMMON, 50).points() == 0, "the common tongue earned progress");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Casting is practice ---

    /** A cast credits its school with its glyph's cost at the school's pace.
     * With Fire met and Earth at rank 9 the pace is 10/31, and Firebolt's Kindle
     * counts that fraction of its cost. */
    private static void castingIsPracticeAtPace(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(8, 2, 5.5));
        try {
            Grimoire book = Grimoire.of(player);
            // Fire is met at rank 1 and Earth at rank 9, so the other schools carry 21 weight; the
            // asserted pace is 10/31.
            book.set(ranked(GrimoireState.EMPTY.withMark(School.FIRE, Mark.MET), School.EARTH, 9));
            double pace = book.pace(School.FIRE);
            helper.assertTrue(Math.abs(pace - 10.0 / 31) < 1e-9, "pace with 21 weight elsewhere should be 10/31: " + pace);
            Spell firebolt = example("firebolt");
            helper.assertTrue(SpellCaster.cast(player, firebolt, null, true), "Firebolt was not cast");
            double kindle = FireGlyphs.KINDLE.get().cost();
            double points = book.state().points(School.FIRE);
            // The practice should be Kindle's cost times the pace. For example, a Kindle cost of
            // 3.1 would give 3.1 × 10/31 = 1.0 point.
            helper.assertTrue(Math.abs(points - kindle * pace) < 1e-6,
                    "Fire practice should be Kindle's " + kindle + " tuft at pace: " + points);
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- The Hearth ---

    /** The Hearth makes nothing cold; fuelled, it is lit and makes an Ember within
     * a minute. Taking the first Ember gives Met and Practised in Fire and some
     * Fire practice, and the lit Hearth is a heat source for the place. */
    private static void hearthGivesEmberAndMarks(GameTestHelper helper) {
        floor(helper);
        BlockPos at = new BlockPos(5, 1, 5);
        helper.setBlock(at, ElementsContent.HEARTH.get());
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(5.5, 1.5, 5.5));
        try {
            BlockPos abs = helper.absolutePos(at);
            PracticeBlockEntity hearth = (PracticeBlockEntity) helper.getLevel().getBlockEntity(abs);
            helper.assertTrue(hearth != null, "the Hearth has no block entity");
            PracticeBlock block = (PracticeBlock) helper.getBlockState(at).getBlock();

            // Cold and empty: half a minute gives nothing.
            for (int s = 0; s < 30; s++) {
                hearth.tickSecond(helper.getLevel(), abs, helper.getLevel().getBlockState(abs), block);
            }
            helper.assertTrue(hearth.stored() == 0, "a cold Hearth made Embers");

            helper.assertTrue(hearth.addFuel(1600), "the Hearth took no fuel");
            // 61 seconds, just over a minute, so one full Ember cycle can finish.
            for (int s = 0; s < 61; s++) {
                hearth.tickSecond(helper.getLevel(), abs, helper.getLevel().getBlockState(abs), block);
            }
            helper.assertTrue(hearth.stored() >= 1, "a burning Hearth made no Ember in a minute: " + hearth.stored());
            helper.assertTrue(helper.getBlockState(at).getValue(PracticeBlock.LIT), "a burning Hearth is not lit");

            hearth.take(helper.getLevel(), player);
            Grimoire book = Grimoire.of(player);
            helper.assertTrue(RuneDeskMenu.carried(player, ElementsContent.EMBER.get()) >= 1, "taking gave no Ember");
            helper.assertTrue(book.met(School.FIRE) && book.has(School.FIRE, Mark.PRACTISED),
                    "the first Ember did not give Met and Practised");
            helper.assertTrue(book.state().points(School.FIRE) >= 100,
                    "the first working example gave no practice: " + book.state().points(School.FIRE));

            // The lit Hearth two blocks away is a heat source.
            Place place = Place.of(helper.getLevel(), player);
            // The player stands two blocks from the Hearth; a lit Hearth has to count as heat of
            // at least 800 °C there.
            helper.assertTrue(place.hasHeat() && place.heatC() >= 800,
                    "a lit Hearth two blocks off is no heat source: " + place);
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Refusals ---

    /**
     * Kindle under water is refused on the price sheet, the cast is refused the
     * same way, and no tuft is taken.
     */
    private static void kindleRefusedUnderWater(GameTestHelper helper) {
        floor(helper);
        for (int x = 1; x <= 3; x++) {
            for (int y = 1; y <= 3; y++) {
                for (int z = 4; z <= 6; z++) {
                    helper.setBlock(x, y, z, Blocks.WATER);
                }
            }
        }
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(8, 2, 5.5));
        try {
            float before = Tuft.get(player);
            Spell firebolt = example("firebolt");

            // The price sheet and the cast should both refuse, so a refusal shown in the sheet
            // matches what the cast does.
            SpellPrice price = SpellPrice.of(player, firebolt, Place.of(helper.getLevel(), player));
            helper.assertTrue(price.refusal() != null, "Kindle under water was not refused on the sheet");
            helper.assertTrue(!SpellCaster.cast(player, firebolt, null, true), "Firebolt was cast under water");
            helper.assertTrue(Tuft.get(player) == before, "a refused Firebolt took tuft");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Work ---

    /**
     * Touch, Pry on stone pays its handling up front plus the work for the
     * stone's hardness of 1.5.
     */
    private static void pryPaysByHardness(GameTestHelper helper) {
        floor(helper);
        for (int y = 1; y <= 3; y++) {
            helper.setBlock(5, y, 5, Blocks.STONE);
        }
        ServerPlayer player = caster(helper, new Vec3(2.5, 1, 5.5), new Vec3(5, 1.5, 5.5));
        try {
            master(player);
            Spell pry = Spell.of(Spell.Trigger.CAST, CommonGlyphs.TOUCH.get(), EarthGlyphs.PRY.get());
            float before = Tuft.get(player);
            float upFront = SpellCaster.cost(player, pry);

            helper.assertTrue(SpellCaster.cast(player, pry, null, true), "Touch, Pry was not cast");
            helper.assertTrue(helper.getBlockState(new BlockPos(5, 1, 5)).isAir(), "Pry did not free the stone");

            double spent = before - Tuft.get(player);
            // 1.5 is the hardness of stone; the work for it is paid on top of the handling.
            double expected = upFront + EarthGlyphs.pryWork(1.5);
            helper.assertTrue(Math.abs(spent - expected) < 0.01,
                    "Pry took " + spent + " tuft, not handling " + upFront + " + 1.5 work");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Freeze ---

    /**
     * Bolt, Soak leaves the pig Wet; Bolt, Freeze on the Wet pig leaves it
     * Frozen and no longer Wet.
     */
    private static void wetThenFreezeIsFrozen(GameTestHelper helper) {
        floor(helper);
        // Soak draws from a nearby water source, so a water block is placed within reach.
        helper.setBlock(1, 1, 1, Blocks.WATER);           // water in reach for Soak
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(6.5, 1.45, 5.5));
        try {
            master(player);
            Spell soak = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), WaterGlyphs.SOAK.get());
            helper.assertTrue(SpellCaster.cast(player, soak, null, true),
                    "Bolt, Soak was not cast with water in reach");
            helper.assertTrue(Conditions.has(pig, ElementConditions.WET.getId()), "Soak did not leave the pig Wet");

            Spell freeze = Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), FireGlyphs.FREEZE.get());
            helper.assertTrue(SpellCaster.cast(player, freeze, null, true), "Bolt, Freeze was not cast");
            helper.assertTrue(Conditions.has(pig, ElementConditions.FROZEN.getId()), "Freeze on a Wet pig did not freeze it");
            helper.assertTrue(!Conditions.has(pig, ElementConditions.WET.getId()), "Freezing a Wet pig left it Wet");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /**
     * Packed ice in reach makes the place a cold sink at or below 0 °C, where
     * freezing costs no work, while freezing into 25 °C air would cost over
     * 3,000 tuft. With the sink in reach Frost Nova turns the water to ice.
     */
    private static void freezeMakesIceIntoColdSink(GameTestHelper helper) {
        floor(helper);
        // The water sits in the floor layer at y 0, replacing a floor block, where Frost Nova's
        // freeze reaches it.
        helper.setBlock(5, 0, 6, Blocks.WATER);          // the water to freeze
        helper.setBlock(8, 1, 8, Blocks.PACKED_ICE);     // the cold sink
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 4.5), new Vec3(5.5, 1, 9));
        try {
            Place place = Place.of(helper.getLevel(), player);
            helper.assertTrue(place.hasColdSink() && place.coldC() <= 0, "packed ice in reach is no cold sink: " + place);
            // Exact 0.0: with a sink at or below 0 °C freezing costs no work at all.
            helper.assertTrue(FireGlyphs.iceWork(place.coldC()) == 0.0, "freezing into a sink below 0 °C is not free");
            helper.assertTrue(FireGlyphs.iceWork(25) > 3000, "freezing into 25 °C air should cost about 3,060 tuft: " + FireGlyphs.iceWork(25));

            helper.assertTrue(SpellCaster.cast(player, example("frost_nova"), null, true),
                    "Frost Nova was not cast");
            helper.assertTrue(helper.getBlockState(new BlockPos(5, 0, 6)).is(Blocks.ICE),
                    "Frost Nova made no ice with a cold sink in reach");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Conditions ---

    /** A condition left by a spell names its origin: the spell, the caster's id,
     * and a caster name for the screen. */
    private static void conditionsNameSpellAndCaster(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(10, 2, 5.5));
        try {
            helper.assertTrue(SpellCaster.cast(player, example("frost_nova"), null, true), "Frost Nova was not cast");
            Condition chilled = Conditions.get(pig, ElementConditions.CHILLED.getId()).orElse(null);
            helper.assertTrue(chilled != null, "Frost Nova left no Chilled on the pig");
            Origin origin = chilled.origin();
            helper.assertTrue(origin.type() == Origin.Type.SPELL, "Chilled's origin is not a spell: " + origin);
            helper.assertTrue(origin.what().map(i -> i.getPath().equals("frost_nova")).orElse(false),
                    "the origin does not name Frost Nova: " + origin);
            helper.assertTrue(origin.entity().map(u -> u.equals(player.getUUID())).orElse(false),
                    "the origin does not name the caster: " + origin);
            helper.assertTrue(origin.detail().isPresent(),
                    "the origin carries no caster name for the screen: " + origin);
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    // --- Examples with a test of their own ---

    /** Pitfall opens a pit in stone that fills back in when the bends settle. */
    private static void pitfall(GameTestHelper helper) {
        floor(helper);
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(x, 1, z, Blocks.STONE);
            }
        }
        ServerPlayer player = caster(helper, new Vec3(2.5, 2, 5.5), new Vec3(5.5, 2, 5.5));
        try {
            SpellExamples.Example ex = SpellExamples.byId("pitfall");
            BlockState before = helper.getBlockState(new BlockPos(5, 1, 5));
            castPaid(helper, player, ex, null);
            helper.assertTrue(helper.getBlockState(new BlockPos(5, 1, 5)).isAir(), "Pitfall opened no pit");
            // Settles the bends right away instead of waiting them out, so the refill can be
            // checked in the same tick.
            Bends.settle(helper.getLevel(), true);
            helper.assertTrue(helper.getBlockState(new BlockPos(5, 1, 5)).equals(before),
                    "the pit did not fill back in");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Rampart raises three stone columns, marked as bent, pays work for the lift,
     * and the columns settle back. */
    private static void rampart(GameTestHelper helper) {
        floor(helper);
        for (int x = 4; x <= 6; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 1; y <= 2; y++) {
                    helper.setBlock(x, y, z, Blocks.STONE);
                }
            }
        }
        ServerPlayer player = caster(helper, new Vec3(1.5, 3, 5.5), new Vec3(5.5, 3, 5.5));
        try {
            master(player);
            SpellExamples.Example ex = SpellExamples.byId("rampart");
            float before = Tuft.get(player);
            float upFront = SpellCaster.cost(player, ex.spell());
            helper.assertTrue(SpellCaster.cast(player, ex.spell(), null, true), "Rampart was not cast");
            int raised = 0;
            for (int z = 4; z <= 6; z++) {
                // Checks y 3, one above the two-high stone, for a block lifted one metre in each
                // of the three columns.
                if (helper.getBlockState(new BlockPos(5, 3, z)).is(Blocks.STONE)) {
                    raised++;
                }
            }
            helper.assertTrue(raised == 3, "Rampart raised " + raised + " of 3 columns");
            helper.assertTrue(Bends.isBent(helper.getLevel(), helper.absolutePos(new BlockPos(5, 3, 5))),
                    "a raised block carries no bent mark");
            double work = before - Tuft.get(player) - upFront;
            // Three columns of two stone blocks lifted one metre are expected to cost more than 15
            // tuft of work beyond the up-front price.
            helper.assertTrue(work > 15,
                    "three stone columns of 2 blocks lifted 1 m should cost over 15 tuft of work: " + work);
            Bends.settle(helper.getLevel(), true);
            for (int z = 4; z <= 6; z++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(5, 3, z)).isAir()
                                && helper.getBlockState(new BlockPos(5, 2, z)).is(Blocks.STONE)
                                && helper.getBlockState(new BlockPos(5, 1, z)).is(Blocks.STONE),
                        "column z " + z + " did not settle back");
            }
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** The given water example leaves the pig Wet, with water in reach. */
    private static void wetsThePig(GameTestHelper helper, String id) {
        floor(helper);
        helper.setBlock(2, 1, 8, Blocks.WATER);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(5.5, 1.45, 5.5));
        try {
            master(player);
            castPaid(helper, player, SpellExamples.byId(id), null);
            helper.assertTrue(Conditions.has(pig, ElementConditions.WET.getId()), id + " did not leave the pig Wet");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** Hearthfire cooks one raw iron from the off hand, with lava in reach. */
    private static void hearthfire(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(8, 1, 5, Blocks.LAVA);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(1, 2, 5.5));
        try {
            master(player);
            // Two raw iron are given so the check can tell that exactly one was used: one ingot
            // made, one raw iron left.
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.RAW_IRON, 2));
            castPaid(helper, player, SpellExamples.byId("hearthfire"), null);
            helper.assertTrue(RuneDeskMenu.carried(player, Items.IRON_INGOT) == 1,
                    "Hearthfire did not cook one raw iron");
            helper.assertTrue(player.getOffhandItem().getCount() == 1, "Hearthfire did not use one raw iron");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Thaw melts the ice block it is aimed at, with lava in reach. */
    private static void thaw(GameTestHelper helper) {
        floor(helper);
        helper.setBlock(1, 1, 1, Blocks.LAVA);
        helper.setBlock(6, 1, 5, Blocks.ICE);
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(6.5, 1.5, 5.5));
        try {
            master(player);
            castPaid(helper, player, SpellExamples.byId("thaw"), null);
            helper.assertTrue(!helper.getBlockState(new BlockPos(6, 1, 5)).is(Blocks.ICE), "Thaw did not melt the ice");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Steal Breath leaves the pig Breathless and short of air. */
    private static void stealBreath(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            master(player);
            castPaid(helper, player, SpellExamples.byId("steal_breath"), null);
            helper.assertTrue(Conditions.has(pig, ElementConditions.BREATHLESS.getId()),
                    "Steal Breath left the pig breathing easy");
            // Being Breathless is not enough: the pig's air supply has to be below its maximum.
            helper.assertTrue(pig.getAirSupply() < pig.getMaxAirSupply(), "Steal Breath took no air");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** Casts an example on the caster and, if a check is given, tests the caster with it. */
    private static void selfExample(GameTestHelper helper, String id, Predicate<ServerPlayer> check) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            master(player);
            castPaid(helper, player, SpellExamples.byId(id), null);
            // A null check only tests that the example casts at its price.
            if (check != null) {
                helper.assertTrue(check.test(player), id + " did not do its work");
            }
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- Helpers ---

    private static Spell boltBlink() {
        return Spell.of(Spell.Trigger.CAST, CommonGlyphs.BOLT.get(), SpaceGlyphs.BLINK.get());
    }

    private static Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        // Fails loudly on an unknown id instead of passing null into a cast.
        if (e == null) {
            throw new IllegalStateException("No example " + id);
        }
        return e.spell();
    }

    /** Puts every school at rank 9. */
    private static void master(ServerPlayer player) {
        GrimoireState state = GrimoireState.EMPTY;
        // Every school at rank 9, so tier and rank gates cannot refuse the spell being tested.
        for (School s : School.SCHOOLS) {
            state = ranked(state, s, 9);
        }
        Grimoire.of(player).set(state);
    }

    /** Gives the school every mark up to the rank and the points for that rank. */
    private static GrimoireState ranked(GrimoireState state, School school, int rank) {
        // Adds every mark whose rank is at or below the target rank; for rank 4 that includes both
        // Met and Practised, which grimoireSoftLimitOnAPlayer shows are needed past rank 3.
        for (Mark m : Mark.values()) {
            if (rank >= m.rank()) {
                state = state.withMark(school, m);
            }
        }
        // Sets the points to the threshold for the rank, so the rank comes from the marks and the
        // points together.
        return state.withPoints(school, SoftLimit.threshold(rank));
    }

    /**
     * Casts an example with a full tuft and checks it was not refused and took its
     * up-front price; a spell with per-target work may take more as it lands.
     */
    private static void castPaid(GameTestHelper helper, ServerPlayer player, SpellExamples.Example example,
            LivingEntity forced) {
        // Fills the tuft first so a tuft short of the price cannot make the check fail.
        Tuft.fill(player);
        float before = Tuft.get(player);
        SpellPrice price = SpellPrice.of(player, example.spell(), Place.of(helper.getLevel(), player));
        helper.assertTrue(price.refusal() == null, example.id() + " was refused here: " + text(price.refusal()));
        helper.assertTrue(SpellCaster.cast(player, example.spell(), forced, false), example.id() + " was not cast");
        double spent = before - Tuft.get(player);
        double upFront = price.upFront();
        // Per-target work is charged as each target is hit, so such a spell may spend more than
        // the quoted up-front price; any other spell must spend exactly that price.
        boolean asItLands = price.lines().stream()
                .anyMatch(l -> l.quote().kind() == Quote.Kind.PER_TARGET && l.quote().work() > 0);
        // Allows 0.01 for float rounding; with per-target work only a lower bound is checked.
        helper.assertTrue(asItLands ? spent >= upFront - 0.01 : Math.abs(spent - upFront) < 0.01,
                example.id() + " took " + spent + " tuft, not its price " + upFront);
    }

    /** Lays a stone floor over the test area. */
    private static void floor(GameTestHelper helper) {
        // Floor over x and z from 0 to 10 at y 0; tests place their caster and targets at y 1 on
        // this floor.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** A mock player with a full tuft, standing at the given feet and looking at the given point. */
    private static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Tuft.fill(player);
        // Teleports with zero velocity and zero rotation; lookAt then sets the aim, so a spell's
        // direction depends on the look point and not on the spawn rotation.
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removes the mock player from the server's player list so it does not stay in the level
        // after the test.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static String text(Vec3 v) {
        // Locale.ROOT keeps a dot as the decimal mark in failure messages whatever the server's
        // locale is.
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    private static String text(@Nullable Component c) {
        return c == null ? "none" : c.getString();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private MagicGameTests() {}
}
