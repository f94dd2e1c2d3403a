/*
 * Registers and runs game tests for example spells of the space, time and void schools and for the
 * electric school's static. The static block fills TESTS, mapping each name to its body. It also
 * wraps each body and registers it as a test function, and install() attaches that register plus
 * the listener that declares every test under one environment. Each body lays a stone floor,
 * spawns a mock caster aimed at a point, and gives it every mark and full points. It then casts,
 * asserts the outcome, and removes the player in a finally block. Progress is swapped to NONE
 * around each run.
 */
package com.melnevex.magic.gametest;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.TheHold;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.spell.SpellExamples;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the examples of the fabric schools — space, time and void —
 * and the static of the electric school: each example casts at its price and
 * leaves what it says.
 */
public final class FabricGameTests {

    /** The examples these tests cast; {@link MagicGameTests} leaves them to this class. */
    public static final Set<String> EXAMPLES = Set.of(
            "featherfall", "trade_places", "haste", "slow", "hold_still", "rewind",
            "veil", "silence", "stow", "jump_start");

    /**
     * Used as the structure id of every test declared below.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * A LinkedHashMap keeps insertion order, so functions and tests are registered in the order
     * they are written.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = new LinkedHashMap<>();

    static {
        // The simple tests pass an example id and a check on the condition its effect should
        // leave: on the caster through self, or on a pig through atPig.
        TESTS.put("fabric_featherfall_makes_weightless",
                h -> self(h, "featherfall", p -> Conditions.has(p, SpaceContent.WEIGHTLESS.getId())));
        TESTS.put("fabric_haste_quickens", h -> self(h, "haste", p -> Conditions.has(p, TimeContent.QUICKENED.getId())));
        TESTS.put("fabric_veil_hides", h -> self(h, "veil", p -> Conditions.has(p, VoidContent.VEILED.getId())));
        TESTS.put("fabric_slow_lags_the_pig", h -> atPig(h, "slow", pig -> Conditions.has(pig, TimeContent.LAGGED.getId())));
        TESTS.put("fabric_hold_still_stills_the_pig",
                h -> atPig(h, "hold_still", pig -> Conditions.has(pig, TimeContent.STILLED.getId())));
        TESTS.put("fabric_silence_suppresses_the_pig",
                h -> atPig(h, "silence", pig -> Conditions.has(pig, VoidContent.SUPPRESSED.getId())));
        TESTS.put("fabric_jump_start_charges_the_pig",
                h -> atPig(h, "jump_start", pig -> Conditions.has(pig, ElectricContent.CHARGED.getId())));
        // Tests that need their own setup or more than one cast go through method references.
        TESTS.put("fabric_trade_places_swaps", FabricGameTests::tradePlaces);
        TESTS.put("fabric_stow_keeps_the_hand", FabricGameTests::stow);
        TESTS.put("fabric_rewind_needs_a_moment", FabricGameTests::rewind);
        // This runs during class initialisation, so FUNCTIONS already holds every entry by the
        // time install registers it on the mod bus. swap returns the progress it replaced, and the
        // finally block restores it even when an assertion throws.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> h -> {
            // Every test runs as an open caster, the previous progress put back after.
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                test.accept(h);
            } finally {
                CasterProgress.swap(before);
            }
        }));
    }

    public static void install(IEventBus modBus) {
        // The deferred register adds its entries only once it is registered on the mod bus, so
        // install must run while the mod bus is being set up.
        FUNCTIONS.register(modBus);
        modBus.addListener(FabricGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // A single environment, melnevex_magic:fabric, is shared by every test here.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("fabric"),
                new TestEnvironmentDefinition.AllOf());
        // Each test's function key is built from the same name the static block registered, so the
        // two stay in step. Every test gets a 40-tick limit, no setup ticks, is marked required,
        // and is not rotated.
        TESTS.keySet().forEach(name -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE))));
    }

    // --- the tests ----------------------------------------------------------

    /** An example cast on oneself leaves the caster as the check says. */
    private static void self(GameTestHelper helper, String id, java.util.function.Predicate<ServerPlayer> check) {
        floor(helper);
        // The caster stands at (5.5, 1, 5.5) and looks toward (9, 2, 5.5), along +x and slightly
        // up. That point lies within the stone floor's x and z range.
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            castPaid(helper, player, id, null);
            helper.assertTrue(check.test(player), id + " did not leave the caster as it says");
        } finally {
            // The mock player is removed even when the cast or check throws. succeed is reached
            // only when every assertion passed.
            leave(helper, player);
        }
        helper.succeed();
    }

    /** An example cast at a pig leaves the pig as the check says. */
    private static void atPig(GameTestHelper helper, String id, java.util.function.Predicate<LivingEntity> check) {
        floor(helper);
        // The pig stands 4 blocks ahead of the caster without AI, so it stays put. The look point
        // is 0.45 above the pig's feet, to aim the cast at it.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            castPaid(helper, player, id, null);
            helper.assertTrue(check.test(pig), id + " did not leave the pig as it says");
        } finally {
            leave(helper, player);
            // The pig is discarded in the finally block, so it never lingers after a failed test.
            pig.discard();
        }
        helper.succeed();
    }

    /** Trade Places puts the caster where the pig stood, and the pig where the caster stood. */
    private static void tradePlaces(GameTestHelper helper) {
        floor(helper);
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            // The pig's position is captured before the cast, since the swap moves the pig.
            Vec3 pigWas = pig.position();
            castPaid(helper, player, "trade_places", null);
            // Landing within 1 block of where the pig stood counts as the swap. The failure text
            // gives the caster's position relative to the test.
            helper.assertTrue(player.position().distanceTo(pigWas) < 1.0,
                    "the caster is not where the pig stood: " + helper.relativeVec(player.position()));
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /** Stow puts the main hand away into the Hold, and a second cast brings it back. */
    private static void stow(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            // A stack of 3 lets the count check below tell the stowed stack from any other item.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
            castPaid(helper, player, "stow", null);
            helper.assertTrue(player.getMainHandItem().isEmpty() && TheHold.held(player).getCount() == 3,
                    "Stow did not put the diamonds away");
            // The second cast runs through castPaid again, which refills tuft and marks before
            // casting, so the return trip is not refused for cost.
            castPaid(helper, player, "stow", null);
            helper.assertTrue(player.getMainHandItem().is(Items.DIAMOND) && TheHold.held(player).isEmpty(),
                    "Stow did not bring the diamonds back");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Rewind with nothing remembered is refused and costs nothing. */
    private static void rewind(GameTestHelper helper) {
        floor(helper);
        ServerPlayer player = caster(helper, new Vec3(5.5, 1, 5.5), new Vec3(9, 2, 5.5));
        try {
            // Only master is needed here, since caster already filled the tuft. The cast goes
            // through SpellCaster directly rather than castPaid, so a refusal can be asserted
            // instead of failing the test.
            master(player);
            float before = Tuft.get(player);
            helper.assertTrue(!SpellCaster.cast(player, SpellExamples.byId("rewind").spell(), null, true),
                    "Rewind went back to a moment nobody remembered");
            // Exact float equality: any tuft taken at all fails the test.
            helper.assertTrue(Tuft.get(player) == before, "a refused Rewind took tuft");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- helpers --------------------------------------------------------------

    /** Casts an example with a full tuft, checking it was not refused. */
    private static void castPaid(GameTestHelper helper, ServerPlayer player, String id, @Nullable LivingEntity forced) {
        SpellExamples.Example example = SpellExamples.byId(id);
        // An unknown id throws instead of asserting, which fails the test with the id in the
        // message.
        if (example == null) throw new IllegalStateException("No example " + id);
        // Marks and tuft are reset before every cast, so later casts in one test start from the
        // same state.
        master(player);
        Tuft.fill(player);
        // The price is computed at the caster's current place, and a refusal's own message is
        // added to the failure text.
        SpellPrice price = SpellPrice.of(player, example.spell(), Place.of(helper.getLevel(), player));
        helper.assertTrue(price.refusal() == null, id + " was refused here: "
                + (price.refusal() == null ? "" : price.refusal().getString()));
        // The last argument to SpellCaster.cast is false here, while the rewind test passes true.
        helper.assertTrue(SpellCaster.cast(player, example.spell(), forced, false), id + " was not cast");
    }

    /** Every school at the top rank, so no tier gate refuses a test spell. */
    private static void master(ServerPlayer player) {
        // Builds the state from EMPTY: every mark for each school, and points at the threshold of
        // the top rank. set then replaces the caster's whole Grimoire.
        GrimoireState state = GrimoireState.EMPTY;
        for (School s : School.SCHOOLS) {
            for (Mark m : Mark.values()) state = state.withMark(s, m);
            state = state.withPoints(s, SoftLimit.threshold(SoftLimit.TOP));
        }
        Grimoire.of(player).set(state);
    }

    private static void floor(GameTestHelper helper) {
        // An 11-by-11 stone floor at relative y 0, covering x and z from 0 to 10. Every caster and
        // pig position used here, 3.5 to 9, stands on it.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    private static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        // The mock player joins the test level, gets full tuft, and is teleported to the relative
        // feet position with zero velocity. It then turns its eyes toward the absolute look point.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Tuft.fill(player);
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removing the player from the server's player list takes the mock player out of the level
        // after the test.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static Identifier id(String path) {
        // Every test, function and environment id lives in the melnevex_magic namespace.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private FabricGameTests() {
    }
}
