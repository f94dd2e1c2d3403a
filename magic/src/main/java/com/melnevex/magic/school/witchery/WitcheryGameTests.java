/*
 * Registers two game tests with NeoForge: one casts the example Hex and Unravel spells through
 * SpellCaster and checks that the hexed condition appears and then goes, the other checks the
 * settling-tea receipt in Receipts. Each test function sits in a deferred TEST_FUNCTION register
 * and is wrapped so CasterProgress is swapped to NONE for the run and restored afterwards, even
 * when an assertion fails. install must run on the mod bus so that both the functions and the
 * RegisterGameTestsEvent listener exist. That listener then creates one test per function, all
 * sharing a witchery environment.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.List;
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
import net.minecraft.world.entity.EntityTypes;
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

/** Game tests for Witchery: the hex and its undoing, and the kettle's receipts. */
public final class WitcheryGameTests {

    /** The example spells these tests cast. */
    public static final Set<String> EXAMPLES = Set.of("hex", "unravel");

    /**
     * Structure id passed to every test's TestData.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * The single list of tests: the static block registers a function for each entry and register
     * creates a test for each key, so one entry here is enough for both.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "witchery_hex_and_unravel", WitcheryGameTests::hexAndUnravel,
            "witchery_receipts_match_their_makings", WitcheryGameTests::receipts);

    static {
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> h -> {
            // swap hands back the previous value, which the finally block puts back, so a failed
            // assertion cannot leave NONE in place for later code.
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
        modBus.addListener(WitcheryGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("witchery"),
                new TestEnvironmentDefinition.AllOf());
        // Each test's function key is built from the same id as the test itself, which is how the
        // instance finds the function registered in the static block.
        TESTS.keySet().forEach(name -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, EMPTY, 20, 0, true, Rotation.NONE))));
    }

    /** Hex lays ill luck on a pig; Unravel, cast on it, takes it away. */
    private static void hexAndUnravel(GameTestHelper helper) {
        // The pig stands 3 blocks along x from the caster, and the caster's look point at height
        // 1.45 aims at it.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(6.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(6.5, 1.45, 5.5));
        try {
            helper.assertTrue(SpellCaster.cast(player, example("hex"), null, true), "Hex was not cast");
            helper.assertTrue(Conditions.has(pig, WitcheryConditions.HEXED.getId()), "Hex laid nothing on the pig");
            // Hex skips its own caster, so the hex is laid on the player directly (stage 1, 200
            // ticks) for Unravel to remove.
            Conditions.apply(player, WitcheryConditions.HEXED.get(), 1, 200,
                    com.melnevex.core.condition.Origin.unknown(player));
            // Refilled after the first cast so the second cast starts from the same full Tuft.
            Tuft.fill(player);
            helper.assertTrue(SpellCaster.cast(player, example("unravel"), null, true), "Unravel was not cast");
            helper.assertTrue(!Conditions.has(player, WitcheryConditions.HEXED.getId()), "Unravel left the hex");
        } finally {
            // The mock player and the pig are removed in finally, so a failed assertion does not
            // leave them in the level.
            helper.getLevel().getServer().getPlayerList().remove(player);
            pig.discard();
        }
        helper.succeed();
    }

    /** Each receipt matches its own makings in any order, and nothing with one thing missing. */
    private static void receipts(GameTestHelper helper) {
        List<ItemStack> tea = List.of(new ItemStack(Items.HONEY_BOTTLE), new ItemStack(WitcheryContent.DRIED_HERBS.get()));
        Receipts.Receipt found = Receipts.of(tea);
        helper.assertTrue(found != null && found.id().equals("settling_tea"), "honey and dried herbs made no settling tea");
        // A single ingredient, one short of the tea, must match no receipt at all.
        helper.assertTrue(Receipts.of(List.of(new ItemStack(Items.HONEY_BOTTLE))) == null, "honey alone made a brew");
        helper.succeed();
    }

    private static Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        // Fails at once if an id named in EXAMPLES is not present in SpellExamples.
        if (e == null) throw new IllegalStateException("No example " + id);
        return e.spell();
    }

    private static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        // Lays an 11 by 11 stone floor at y 0 so the pig and the player have ground under them.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Every mark in every school, with points at SoftLimit.TOP's threshold, so the caster's
        // progress stands at the top everywhere.
        GrimoireState state = GrimoireState.EMPTY;
        for (School s : School.SCHOOLS) {
            for (Mark m : Mark.values()) state = state.withMark(s, m);
            state = state.withPoints(s, SoftLimit.threshold(SoftLimit.TOP));
        }
        Grimoire.of(player).set(state);
        Tuft.fill(player);
        // Positions are relative to the test; absoluteVec turns them into world coordinates.
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
        return player;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private WitcheryGameTests() {
    }
}
