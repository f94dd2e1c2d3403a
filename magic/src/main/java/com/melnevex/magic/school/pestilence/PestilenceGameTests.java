/*
 * Registers three game tests, each as a test function and a test instance in one shared
 * environment. Every function runs with CasterProgress swapped to NONE, and the earlier value is
 * restored afterward even when an assertion throws. The spell tests make a mock player holding
 * every mark with top points in every school, stand it on a stone floor facing a pig, and cast.
 * The player and pig are removed in finally, so a failed test still cleans up.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.CommonGlyphs;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the Pestilence school: its ladder, and its three examples. */
final class PestilenceGameTests {

    /**
     * Structure id passed to every test's data.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * Both the function and instance registrations read this one map, so their names always match.
     * Map.of has no fixed order, so the tests register in an unspecified order.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "pestilence_ladder_climbs", PestilenceGameTests::ladder,
            "pestilence_sicken_then_phage", PestilenceGameTests::sickenThenPhage,
            "pestilence_culture_gives_ironflora", PestilenceGameTests::culture);

    static {
        // swap returns the value it replaced, which is put back in finally.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> h -> {
            CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
            try {
                test.accept(h);
            } finally {
                CasterProgress.swap(before);
            }
        }));
    }

    /**
     * Both the function register and the listener go on the mod bus; call once during setup.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(PestilenceGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // One environment, an AllOf with no parts, is shared by all three tests.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("pestilence"),
                new TestEnvironmentDefinition.AllOf());
        // Each instance points at the function registered under the same name.
        TESTS.keySet().forEach(name -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, EMPTY, 20, 0, true, Rotation.NONE))));
    }

    /** Each strain ripens into the next, and the top one into nothing. */
    private static void ladder(GameTestHelper helper) {
        // Checks each adjacent pair by reference. With three strains it checks 0→1 and 1→2.
        for (int i = 0; i + 1 < Strains.LADDER.size(); i++) {
            helper.assertTrue(Strains.next(Strains.LADDER.get(i)).orElse(null) == Strains.LADDER.get(i + 1),
                    "strain " + i + " does not ripen into the next");
        }
        // getLast throws if the ladder is empty.
        helper.assertTrue(Strains.next(Strains.LADDER.getLast()).isEmpty(), "the top strain ripens further");
        helper.succeed();
    }

    /** Sicken lays grey rot on a pig; Phage eats it out again. */
    private static void sickenThenPhage(GameTestHelper helper) {
        // The pig stands 4 blocks in front of the caster on the same row, and the caster aims at a
        // point 1.45 above the pig's feet.
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(7.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(7.5, 1.45, 5.5));
        try {
            helper.assertTrue(SpellCaster.cast(player, example("sicken"), null, true), "Sicken was not cast");
            helper.assertTrue(Conditions.has(pig, Strains.first()), "Sicken laid no strain on the pig");
            // The tuft is filled again so the Phage cast starts from the same full state as the
            // first cast.
            Tuft.fill(player);
            // Phage is cast as a spell built on the spot from the bolt and phage glyphs, not from
            // an example.
            helper.assertTrue(SpellCaster.cast(player, Spell.of(Spell.Trigger.CAST,
                    CommonGlyphs.BOLT.get(), PestilenceGlyphs.PHAGE.get()), null, true),
                    "Phage was not cast");
            helper.assertTrue(!Conditions.has(pig, Strains.first()), "Phage left the strain in the pig");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    /**
     * Share a Culture is cast at a pig 2 blocks in front of the caster and must leave ironflora on
     * it.
     */
    private static void culture(GameTestHelper helper) {
        Pig pig = helper.spawnWithNoFreeWill(EntityTypes.PIG, new Vec3(5.5, 1, 5.5));
        ServerPlayer player = caster(helper, new Vec3(3.5, 1, 5.5), new Vec3(5.5, 1.45, 5.5));
        try {
            helper.assertTrue(SpellCaster.cast(player, example("share_a_culture"), null, true),
                    "Share a Culture was not cast");
            helper.assertTrue(Conditions.has(pig, PestilenceConditions.IRONFLORA.getId()), "the pig took no ironflora");
        } finally {
            leave(helper, player);
            pig.discard();
        }
        helper.succeed();
    }

    private static Spell example(String id) {
        SpellExamples.Example e = SpellExamples.byId(id);
        // A missing example fails with its id named, instead of casting null.
        if (e == null) throw new IllegalStateException("No example " + id);
        return e.spell();
    }

    private static ServerPlayer caster(GameTestHelper helper, Vec3 feet, Vec3 look) {
        // Lays an 11×11 stone floor at y 0 in test coordinates for the player and the pig to stand
        // on.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Grants every mark of every school and SoftLimit.threshold(TOP) points in each, then
        // stores the state on the player.
        GrimoireState state = GrimoireState.EMPTY;
        for (School s : School.SCHOOLS) {
            for (Mark m : Mark.values()) state = state.withMark(s, m);
            state = state.withPoints(s, SoftLimit.threshold(SoftLimit.TOP));
        }
        Grimoire.of(player).set(state);
        Tuft.fill(player);
        // Test-relative positions are converted to absolute ones; the player arrives with zero
        // velocity and rotation, then lookAt sets the aim.
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO, 0, 0,
                TeleportTransition.DO_NOTHING));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Takes the mock player off the server's player list.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    /**
     * Test, function and environment ids all share the melnevex_magic namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private PestilenceGameTests() {
    }
}
