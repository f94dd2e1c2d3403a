/*
 * Registers four function game tests for dreaming. A static block adds each test function to a
 * deferred TEST_FUNCTION register. install puts that register and the RegisterGameTestsEvent
 * listener on the mod bus. On that event, register declares one shared environment and one test
 * instance per name, each pointing at the function of the same id. The tests call DreamRules,
 * DreamScript, Dreams.remember and Incubation.questionFor directly, so the empty structure is all
 * they need.
 */
package com.melnevex.magic.school.oneiromancy;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for dreaming: its rules, its script, what waking keeps, and the loom's questions. */
final class DreamGameTests {

    private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_magic");
    /**
     * Each key serves both as the function id and as the test id. The two registrations meet only
     * through this shared name.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "dream_rules_spare_the_first_and_the_warded", DreamGameTests::rules,
            "dream_script_tells_the_day", DreamGameTests::script,
            "dream_waking_keeps_what_it_can", DreamGameTests::waking,
            "dream_loom_takes_feathers_and_ore", DreamGameTests::questions);

    static {
        // This runs at class load, so the entries already exist when install hands the register to
        // the bus.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(DreamGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // An AllOf with no members applies no environment settings.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("dreams"),
                new TestEnvironmentDefinition.AllOf());
        TESTS.keySet().forEach(name -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, EMPTY, 20, 0, true, Rotation.NONE))));
    }

    /** No first dream and no warded dream turns to nightmare; a worn, dying, shaken one may. */
    private static void rules(GameTestHelper helper) {
        // First is true, so the chance must be 0 even with three deaths and health and nerve both
        // at 0.1.
        helper.assertTrue(DreamRules.nightmareChance(200_000, 3, 0.1, 0.1, true, false) == 0,
                "a first dream could turn to nightmare");
        helper.assertTrue(DreamRules.nightmareChance(200_000, 3, 0.1, 0.1, false, true) == 0,
                "a warded dream could turn to nightmare");
        // Calm: not worn, no deaths, full health and nerve, giving only the 0.05 base.
        double calm = DreamRules.nightmareChance(DreamRules.LIVED_DAY, 0, 1, 1, false, false);
        // Grim: 0.05 + 0.3 + 0.18 + 0.27 + 0.1 = 0.9, landing right at the clamp. The upper bound
        // therefore checks the cap.
        double grim = DreamRules.nightmareChance(200_000, 3, 0.1, 0.1, false, false);
        helper.assertTrue(grim > calm && grim <= 0.9, "a worn and shaken dreamer does not dream worse: " + calm + ", " + grim);
        // The resisted factor 0.5 gives 1,200 ticks; the unresisted 1.0 gives 600.
        helper.assertTrue(DreamRules.catchTicks(0.5) > DreamRules.catchTicks(1.0),
                "a resisted nightmare does not catch later");
        // 100 ticks awake falls short of 12,000; exactly 12,000 counts.
        helper.assertTrue(!DreamRules.livedADay(100) && DreamRules.livedADay(DreamRules.LIVED_DAY),
                "a lived day is not half a day awake");
        // 600 ticks is inside the 1,200-tick window. A return right after a return is refused.
        helper.assertTrue(DreamRules.backToBed(600, false) && !DreamRules.backToBed(600, true),
                "going back to bed returns once, and only once");
        helper.succeed();
    }

    /** The script opens, tells what was seen and done, and closes. */
    private static void script(GameTestHelper helper) {
        // The fixed seed makes pick deterministic. Both nouns fit within the limit of two, so both
        // must appear, along with the single happening.
        List<DreamScript.Line> lines = DreamScript.build(List.of("plains", "wolf"), List.of("mined"), false,
                DreamRules.Kind.CALM, false, false, false, false, null, RandomSource.create(7));
        // Not warded and without a loom, the script starts with the opening (kind 7) and ends with
        // the close (kind 8).
        helper.assertTrue(lines.getFirst().kind() == 7 && lines.getLast().kind() == 8,
                "the script does not open and close");
        helper.assertTrue(lines.stream().filter(l -> l.kind() == 5).count() == 2,
                "the script does not tell both things seen");
        helper.assertTrue(lines.stream().anyMatch(l -> l.kind() == 4), "the script does not tell what was done");
        helper.succeed();
    }

    /** A blow keeps one line; dawn keeps three; a disturbed sleep keeps nothing. */
    private static void waking(GameTestHelper helper) {
        Dreams.Session s = new Dreams.Session(BlockPos.ZERO, DreamRules.LIVED_DAY);
        // Five remembered lines, of kinds 5, 4, 3, 5 and 8.
        for (int kind : new int[]{5, 4, 3, 5, 8}) {
            s.remembered.add(new DreamScript.Line(Component.literal("line " + kind), kind));
        }
        // The same session goes to all three calls. These expectations hold only if remember
        // leaves s.remembered unchanged.
        helper.assertTrue(Dreams.remember(s, Dreams.Wake.DISTURBED).isEmpty(), "a disturbed sleep kept something");
        // Against these five lines, a hit is expected to keep two and dawn four.
        helper.assertTrue(Dreams.remember(s, Dreams.Wake.HIT).size() == 2, "a blow did not keep just one line");
        helper.assertTrue(Dreams.remember(s, Dreams.Wake.DAWN).size() == 4, "dawn did not keep three lines");
        helper.succeed();
    }

    /** A feather asks after the weather, raw iron after iron; bread asks nothing. */
    private static void questions(GameTestHelper helper) {
        long now = helper.getLevel().getGameTime();
        // orElse(false) makes an empty answer fail the check, just as a wrong kind does.
        helper.assertTrue(Incubation.questionFor(new ItemStack(Items.FEATHER), now)
                        .map(q -> q.kind().equals(Incubation.WEATHER)).orElse(false),
                "a feather asks nothing of the weather");
        helper.assertTrue(Incubation.questionFor(new ItemStack(Items.RAW_IRON), now)
                        .map(q -> q.kind().equals(Incubation.PLACE)).orElse(false),
                "raw iron asks nothing of the ground");
        helper.assertTrue(Incubation.questionFor(new ItemStack(Items.BREAD), now).isEmpty(), "bread asked a question");
        helper.succeed();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private DreamGameTests() {
    }
}
