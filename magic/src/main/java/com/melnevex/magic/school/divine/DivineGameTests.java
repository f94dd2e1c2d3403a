/*
 * Registers three divine game tests. Each test body is stored in FUNCTIONS under its name, and on
 * the game-test registration event each name is also registered as a test instance that points
 * back at that function. The player tests seed favour through FavourState, act through Deeds or
 * Petitions, and read the result back with Favour. rungs checks pure functions and needs no
 * player. install must be called with the mod bus for any of this to run.
 */
package com.melnevex.magic.school.divine;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the powers: deeds and taboos move favour, petitions ask for their rung and price. */
public final class DivineGameTests {

    /** The example spells these tests cast; the divine school has none. */
    public static final Set<String> EXAMPLES = Set.of();

    /**
     * Every test names the minecraft:empty structure in its TestData.
     */
    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * The map keys serve both as function names and as test ids, so the two always match.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "divine_deeds_and_taboos_move_favour", DivineGameTests::deedsAndTaboos,
            "divine_petition_asks_rung_and_price", DivineGameTests::petition,
            "divine_rungs_and_the_plea", DivineGameTests::rungs);

    static {
        // Runs at class load, before install attaches FUNCTIONS, so every test function is queued
        // in time.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        // Both calls are needed: the first makes the functions exist, and the second makes the
        // tests that refer to them.
        modBus.addListener(DivineGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // A single AllOf environment with nothing in it, registered once and shared by every test.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("divine"),
                new TestEnvironmentDefinition.AllOf());
        TESTS.keySet().forEach(name -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, EMPTY, 20, 0, true, Rotation.NONE))));
    }

    /** A deed raises favour with its power alone; a taboo lowers it. */
    private static void deedsAndTaboos(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The finally block removes the mock player even when an assertion throws, so no stray
        // player stays in the player list.
        try {
            FavourState.set(player, FavourState.EMPTY);
            // Starting from an empty state, a deed of 3 leaves Herd at 3 and Road at 0. A taboo of
            // 5 then gives 3 − 5 = −2.
            Deeds.deed(player, Power.HERD, 3F);
            helper.assertTrue(Favour.of(player, Power.HERD) == 3F && Favour.of(player, Power.ROAD) == 0F,
                    "a deed for the Herd did not raise the Herd alone");
            Deeds.taboo(player, Power.HERD, 5F);
            helper.assertTrue(Favour.of(player, Power.HERD) == -2F, "a taboo did not lower favour: " + Favour.of(player, Power.HERD));
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
        helper.succeed();
    }

    /** Below the rung a power does not answer; at it, the answer costs its price. */
    private static void petition(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            // Favour 5 must be turned away; favour 20 must answer and cost 15, leaving 5.
            FavourState.set(player, FavourState.EMPTY.withFavour(Power.HERD, 5F));
            helper.assertTrue(Petitions.whyNot(player, Power.HERD) != null, "the Herd answered below its rung");
            FavourState.set(player, FavourState.EMPTY.withFavour(Power.HERD, 20F));
            helper.assertTrue(Petitions.ask(player, Power.HERD), "the Herd did not answer at its rung");
            helper.assertTrue(Math.abs(Favour.of(player, Power.HERD) - 5F) < 1e-4,
                    "the answer did not cost its price: " + Favour.of(player, Power.HERD));
            helper.assertTrue(Petitions.whyNot(player, Power.HERD) != null, "the Herd answered again at once");
        } finally {
            helper.getLevel().getServer().getPlayerList().remove(player);
        }
        helper.succeed();
    }

    /** Rungs climb with favour; the plea's chance is a third of the favour. */
    private static void rungs(GameTestHelper helper) {
        // Checks one favour value per rung: -1 is shunned, 12 is known and 30 is kept.
        helper.assertTrue(Favour.Rung.of(-1F) == Favour.Rung.SHUNNED && Favour.Rung.of(12F) == Favour.Rung.KNOWN
                        && Favour.Rung.of(30F) == Favour.Rung.KEPT, "the rungs are out of order");
        // The plea's chance is checked as a third in whole numbers: 100 gives 33, 30 gives 10 and
        // 0 gives 0.
        helper.assertTrue(Favour.pleaChance(0F) == 0 && Favour.pleaChance(100F) == 33
                        && Favour.pleaChance(30F) == 10, "the plea's chance does not follow favour");
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private DivineGameTests() {
    }
}
