/*
 * Registers eight game tests that each force an environment reading onto a throwaway player or
 * onto cows, then check what the body system reports: conditions, stages, causes, attribute
 * modifiers and health. `install` hands the deferred function register to the mod bus and listens
 * for `RegisterGameTestsEvent`. `register` then builds two test environments, one that changes
 * nothing and one that turns the realistic game rule on, and binds each function name to one of
 * them with a tick limit. Every test registers a global `EnvironmentModifier` built by `pin` and
 * schedules its checks with `runAfterDelay` or `onEachTick`. Each exit path must unregister that
 * pin and remove the player, so later tests read an untouched environment.
 */
package com.melnevex.environment.gametest;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.body.Assessment;
import com.melnevex.environment.body.Body;
import com.melnevex.environment.body.BodyKinds;
import com.melnevex.environment.body.BodyProvider;
import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.body.Mode;
import com.melnevex.environment.hazard.MineHazards;
import com.melnevex.environment.hazard.canary.Canary;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/// Game tests for the body. Each test pins one reading onto a player or a mob and checks what the
/// body makes of it, then ends as soon as it has its answer.
public final class BodyGameTests {
    /**
     * Structure id given to every test's `TestData`, so all eight tests run in the same structure.
     */
    private static final Identifier POOL = id("pool");
    /**
     * Test functions keyed under the mod's namespace; `test` later builds a `ResourceKey` from the
     * same `id(name)`, so each name here must match the name passed to `test` in `register`.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");
    /// The air left after 9.5% methane in air has burned.
    private static final GasMix AFTERDAMP;
    /// The pressure of the air pocket.
    private static final double POCKET_ATM = 2.5;

    static {
        FUNCTIONS.register("body_hypoxia_at_altitude", () -> BodyGameTests::hypoxiaAtAltitude);
        FUNCTIONS.register("body_cold_water_hypothermia", () -> BodyGameTests::coldWaterHypothermia);
        FUNCTIONS.register("body_realistic_rule", () -> BodyGameTests::realisticRule);
        FUNCTIONS.register("body_air_pocket", () -> BodyGameTests::airPocket);
        FUNCTIONS.register("body_mob_outside_tolerance", () -> BodyGameTests::mobOutsideTolerance);
        FUNCTIONS.register("body_afterdamp_forgiving", () -> BodyGameTests::afterdampForgiving);
        FUNCTIONS.register("body_afterdamp_realistic", () -> BodyGameTests::afterdampRealistic);
        FUNCTIONS.register("body_canary_agrees", () -> BodyGameTests::canaryAgrees);
        // Computed once at class load; the pin lambdas read it only when a test runs, long after
        // this block has finished.
        AFTERDAMP = GasMix.AIR.mixedWith(GasMix.METHANE, 0.095).burned();
    }

    /**
     * Only static tests and fixtures live here, so there are no instances.
     */
    private BodyGameTests() {}

    /**
     * Call this with the mod event bus. It attaches the deferred register so the functions exist
     * as registry entries, and it adds the listener that registers the tests naming them.
     */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(BodyGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // An empty `AllOf` applies no settings, so the realistic rule keeps its default; the
        // hypoxia test relies on that default being Forgiving.
        Holder<TestEnvironmentDefinition<?>> forgiving = event.registerEnvironment(
                id("body"),
                new TestEnvironmentDefinition.AllOf());
        // Turns `REALISTIC_ENVIRONMENT` on for this batch; `realisticRule` asserts that it did.
        Holder<TestEnvironmentDefinition<?>> realistic = event.registerEnvironment(
                id("body_realistic"),
                new TestEnvironmentDefinition.SetGameRules(
                        new GameRuleMap.Builder().set(CoreEnvironment.REALISTIC_ENVIRONMENT, true).build()));

        // Each tick limit sits above the test's last scheduled check. For example, cold water
        // checks at 2400 against 3000, Forgiving afterdamp at 2700 against 3000, Realistic
        // afterdamp gives up at 2300 against 2400, and the canary at 1500 against 1600.
        test(event, forgiving, "body_hypoxia_at_altitude", 200);
        test(event, realistic, "body_cold_water_hypothermia", 3000);
        test(event, realistic, "body_realistic_rule", 200);
        test(event, forgiving, "body_air_pocket", 200);
        test(event, forgiving, "body_mob_outside_tolerance", 300);
        test(event, forgiving, "body_afterdamp_forgiving", 3000);
        test(event, realistic, "body_afterdamp_realistic", 2400);
        test(event, realistic, "body_canary_agrees", 1600);
    }

    /**
     * Registers one test whose function and test id are both `id(name)`, run in the given
     * environment with the given tick limit.
     */
    private static void test(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment,
                             String name, int maxTicks) {
        // No setup ticks, the test is required to pass, and the structure is not rotated.
        TestData<Holder<TestEnvironmentDefinition<?>>> data =
                new TestData<>(environment, POOL, maxTicks, 0, true, Rotation.NONE);
        event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
    }

    // --- low dioxygen at altitude -----------------------------------------------------------------------

    /// At 1,100 m the body notices the thin air, names it, and lets go once the air is normal again
    /// (and on Forgiving does not slow mining).
    private static void hypoxiaAtAltitude(GameTestHelper helper) {
        ServerPlayer player = player(helper, "high");
        // The predicate accepts every position, so every block inside the test's bounds reads air
        // at 1,100 m and 20 °C; the lambda ignores the base reading.
        EnvironmentModifier pin = pin(helper, pos -> true, reading -> air(1100.0, 20.0));
        // Registration is global. The pin itself limits its effect to this test's level and
        // bounds, but it stays registered until it is unregistered, which is why every path below
        // removes it.
        EnvironmentModifier.register(pin);

        // After 60 ticks (3 s), check the condition. Any failed assertion throws a
        // `RuntimeException`, and the catch removes the pin and the player before rethrowing so
        // the framework still sees the failure.
        helper.runAfterDelay(60, () -> {
            try {
                Condition c = Conditions.get(player, BodyKinds.HYPOXIA).orElse(null);
                // `assertTrue` throws when this fails, so the lines below never dereference a null
                // `c`.
                helper.assertTrue(c != null, "no hypoxia at +1,100 m: " + Conditions.of(player));
                helper.assertTrue(c.stage() == 2, "hypoxia at +1,100 m is stage " + c.stage() + ", not 2 (moderate)");
                helper.assertTrue(c.provider().equals(Optional.of(BodyProvider.ID)),
                        "hypoxia is not the body's: " + c.provider());
                // `mentions` also searches translatable arguments, so the altitude is found
                // whether it sits in the plain text or in an argument.
                helper.assertTrue(c.origin().type() == Origin.Type.ENVIRONMENT
                                && c.origin().detail().isPresent()
                                && mentions(c.origin().detail().get(), "1,100"),
                        "the cause line does not give the altitude: " + c.origin());
                helper.assertTrue(c.until().isPresent(), "hypoxia has no until line");
                helper.assertTrue(c.severity() > 0.0f, "hypoxia's meter is empty");
                // Forgiving hypoxia must not touch mining speed.
                AttributeInstance speed = player.getAttribute(Attributes.BLOCK_BREAK_SPEED);
                // `mining()` names the modifier the body puts on block break speed; finding none
                // means mining was not slowed.
                helper.assertTrue(speed.getModifier(mining()) == null,
                        "Forgiving hypoxia slowed mining on a resting player");
                helper.assertTrue(BodySystem.mode(helper.getLevel()) == Mode.FORGIVING, "the default is not Forgiving");
            } catch (RuntimeException e) {
                EnvironmentModifier.unregister(pin);          // do not leak the pin into the next tests
                leave(helper, player);
                throw e;
            }
            // Removed here on success so the air is normal for the 70 ticks before the second
            // check.
            EnvironmentModifier.unregister(pin);
        });
        // At 130 ticks, 70 ticks after the pin went away, hypoxia must be gone. `leave` runs
        // before the assertion so a failure does not leave the player joined.
        helper.runAfterDelay(130, () -> {
            boolean gone = !Conditions.has(player, BodyKinds.HYPOXIA);
            leave(helper, player);
            helper.assertTrue(gone, "hypoxia outlasted the thin air");
            helper.succeed();
        });
    }

    // --- cold water ---------------------------------------------------------------------------------------

    /// Two minutes in 1-degree water at 3 m. Hypothermia never goes back a stage; after 50 s it is at
    /// least stage I with the core below 35 °C, and after two minutes it is stage II with the core below
    /// Forgiving's floor and the water's temperature in its cause.
    private static void coldWaterHypothermia(GameTestHelper helper) {
        ServerPlayer player = player(helper, "cold");
        // Every block in the bounds reads 3 m deep water at 1 °C.
        EnvironmentModifier pin = pin(helper, pos -> true, reading -> water(3.0, 1.0));
        EnvironmentModifier.register(pin);

        // The stage must never go back while the player stays in the cold water.
        int[] worst = new int[]{-1};
        // Checked only on ticks when hypothermia is present, so a tick without the condition is
        // not counted as going back. A stage below the worst seen fails; for example, worst 2
        // followed by stage 1 fails.
        helper.onEachTick(() -> Conditions.get(player, BodyKinds.HYPOTHERMIA).ifPresent(c -> {
            if (c.stage() < worst[0]) {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                helper.fail("hypothermia went back from stage " + worst[0] + " to " + c.stage() + " in cold water");
            }
            worst[0] = Math.max(worst[0], c.stage());
        }));

        helper.runAfterDelay(1000L, () -> {   // 50 s
            double core = BodySystem.body(player).coreC();
            if (worst[0] < 1 || core >= 35.0) {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                helper.fail(String.format(Locale.ROOT,
                        "after 50 s in 1-degree water: stage %d, core %.2f", worst[0], core));
            }
        });
        // At 2400 ticks (2 min), the state is read before the pin and player are removed, then
        // asserted.
        helper.runAfterDelay(2400L, () -> {   // 2 min
            double core = BodySystem.body(player).coreC();
            Condition c = Conditions.get(player, BodyKinds.HYPOTHERMIA).orElse(null);
            EnvironmentModifier.unregister(pin);
            leave(helper, player);
            helper.assertTrue(c != null && c.stage() >= 2,
                    "no stage II hypothermia after two minutes in 1-degree water: " + c);
            // The core must fall below Forgiving's `coreMinC`, showing that Realistic lets it drop
            // past the floor Forgiving would hold.
            helper.assertTrue(core < Mode.FORGIVING.coreMinC(),
                    String.format(Locale.ROOT,
                            "Realistic's core stopped at %.2f, at or above Forgiving's floor", core));
            // The cause must contain "1.0", the water's 1 °C as the cause line prints it.
            helper.assertTrue(c.origin().detail().map(d -> mentions(d, "1.0")).orElse(false),
                    "the cause line does not give the water's temperature: " + c.origin());
            helper.succeed();
        });
    }

    // --- the rule turns it on ---------------------------------------------------------------------------

    /// `CoreEnvironment.REALISTIC_ENVIRONMENT` is the switch. This batch turns it on; the body's mode
    /// and clock follow, and Realistic hypoxia slows mining.
    private static void realisticRule(GameTestHelper helper) {
        helper.assertTrue(helper.getLevel().getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT),
                "the batch did not turn the rule on");
        helper.assertTrue(BodySystem.mode(helper.getLevel()) == Mode.REALISTIC,
                "the rule did not make the body Realistic");
        // Realistic's body clock must be four times Forgiving's, within 1e-9.
        near(helper, 4.0, Mode.REALISTIC.bodyClock() / Mode.FORGIVING.bodyClock(), 1e-9,
                "Realistic's body clock against Forgiving's");

        ServerPlayer player = player(helper, "rule");
        EnvironmentModifier pin = pin(helper, pos -> true, reading -> air(1100.0, 20.0));
        EnvironmentModifier.register(pin);
        helper.runAfterDelay(60, () -> {
            try {
                // `last()` is the body's most recent assessment, which is null until the body has
                // stepped at least once.
                Assessment a = BodySystem.body(player).last();
                helper.assertTrue(a != null && a.mode() == Mode.REALISTIC,
                        "the body did not step under Realistic: " + (a == null ? null : a.mode()));
                helper.assertTrue(Conditions.get(player, BodyKinds.HYPOXIA).map(c -> c.stage() == 2).orElse(false),
                        "no moderate hypoxia");
                // Realistic hypoxia must slow mining.
                AttributeInstance speed = player.getAttribute(Attributes.BLOCK_BREAK_SPEED);
                AttributeModifier modifier = speed.getModifier(mining());
                // Requires a modifier whose amount is below -0.5. For example, -0.6 passes, while
                // -0.4 or no modifier fails.
                helper.assertTrue(modifier != null && modifier.amount() < -0.5,
                        "Realistic hypoxia did not slow mining: " + modifier);
                helper.succeed();
            } finally {
                // In `finally`, so the pin and player are removed whether the assertions pass,
                // including after `succeed()`, or throw.
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
            }
        });
    }

    // --- an air pocket in the water's interior ----------------------------------------------------------

    /// A pocket of air at 2.5 atm inside water. Without the pocket the player cannot breathe; in it the
    /// body breathes, is neither hypoxic nor narcotic, and the fast tissue takes up nitrogen.
    private static void airPocket(GameTestHelper helper) {
        // A column of water four high where the player stands.
        for (int y = 1; y <= 4; y++) {
            // Relative column (2, 1..4, 2), the same column `player()` places the player in at
            // (2.5, 1.0, 2.5).
            helper.setBlock(2, y, 2, Blocks.WATER);
        }
        ServerPlayer player = player(helper, "bell");
        long now = helper.getLevel().getGameTime();

        // Clear any remembered pockets before checking the water on its own.
        BodySystem.forgetPockets();
        // `breathes` posts a breathe event that starts out unable to breathe, so it returns true
        // only if a listener allows breathing.
        helper.assertTrue(!breathes(player), "water let the player breathe before any pocket");
        // Takes an assessment right now instead of waiting for the body's own step.
        Assessment under = BodySystem.sample(player, now);
        helper.assertTrue(under != null && !under.breathing(), "the body breathed under water without a pocket");
        // Baseline nitrogen in tissue 0, read before the pocket exists.
        double n2Before = BodySystem.body(player).tissues().nitrogen(0);

        // Inside the bounds, the pocket reading replaces the water but keeps the surrounding
        // reading's altitude.
        EnvironmentModifier pocket = pin(helper, pos -> true, reading -> pocket(POCKET_ATM, reading));
        EnvironmentModifier.register(pocket);
        // Cleared again after registering the pocket, so state from the water-only checks cannot
        // hide the new pocket.
        BodySystem.forgetPockets();
        try {
            helper.assertTrue(breathes(player), "the air pocket did not let the player breathe");
        } catch (RuntimeException e) {
            EnvironmentModifier.unregister(pocket);
            leave(helper, player);
            throw e;
        }

        // After 65 ticks, the body's state is read first, then the pocket is removed and
        // forgotten. This lets the drowning check see the water alone again before the player
        // leaves.
        helper.runAfterDelay(65L, () -> {
            Body body = BodySystem.body(player);
            Assessment a = body.last();
            double n2 = body.tissues().nitrogen(0);
            EnvironmentModifier.unregister(pocket);
            BodySystem.forgetPockets();
            boolean drownsAgain = !breathes(player);
            leave(helper, player);
            helper.assertTrue(a != null && a.breathing(), "the body did not breathe the pocket's air");
            // The body must breathe at exactly the pinned 2.5 atm, within 1e-6.
            near(helper, POCKET_ATM, a.ambientAtm(), 1e-6, "the pocket's pressure");
            // Air at 2.5 atm is neither thin nor narcotic.
            helper.assertTrue(!a.hypoxia().present() && !a.narcosis().present(),
                    "air at 2.5 atm is neither thin nor narcotic: " + a);
            // Nitrogen must rise more than 0.05 above the baseline taken under the water.
            helper.assertTrue(n2 > n2Before + 0.05, String.format(Locale.ROOT,
                            "the fast tissue did not take up nitrogen: %.3f then %.3f", n2Before, n2));
            helper.assertTrue(drownsAgain, "without the pocket the water still let the player breathe");
            helper.succeed();
        });
    }

    private static boolean breathes(ServerPlayer player) {
        // Built with breathing off and posted straight to the game bus, so the result shows only
        // what the listeners decide for this player where they stand.
        LivingBreatheEvent event = new LivingBreatheEvent(player, false, 1, 4);
        NeoForge.EVENT_BUS.post(event);
        return event.canBreathe();
    }

    // --- a mob outside its tolerance --------------------------------------------------------------------

    /// The cow at 70 °C is slowed, weakened and damaged. The cow in ordinary air is not touched.
    private static void mobOutsideTolerance(GameTestHelper helper) {
        // A stone floor at y=0 for the cows to stand on.
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                // A 7×7 stone floor at relative y=0 for the cows to stand on.
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
        // Cows without free will stay where they spawn, so one stays inside the hot area and one
        // stays outside it.
        Cow hot = helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(1, 1, 1));
        Cow calm = helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(5, 1, 5));
        BlockPos hotAt = helper.absolutePos(new BlockPos(1, 1, 1));
        // Accepts positions within one block of the hot cow in x and z at any height. The calm cow
        // at (5, 1, 5) is four blocks away on both axes, outside the area. There the reading is
        // sea-level air at 70 °C.
        EnvironmentModifier pin = pin(helper,
                pos -> Math.abs(pos.getX() - hotAt.getX()) <= 1 && Math.abs(pos.getZ() - hotAt.getZ()) <= 1,
                reading -> air(0.0, 70.0));
        EnvironmentModifier.register(pin);

        // After 130 ticks, both cows are checked; the pin is removed in `finally` whatever the
        // result.
        helper.runAfterDelay(130, () -> {
            try {
                helper.assertTrue(hot.hasEffect(MobEffects.SLOWNESS) && hot.hasEffect(MobEffects.WEAKNESS),
                        "the cow at 70 degrees is not slowed and weakened");
                helper.assertTrue(hot.getHealth() < hot.getMaxHealth(), "the cow at 70 degrees took no damage");
                // The failure message includes the calm cow's own reading at eye level, so a leak
                // of the hot area shows up in the report.
                helper.assertTrue(!calm.hasEffect(MobEffects.SLOWNESS) && calm.getHealth() >= calm.getMaxHealth(),
                        "the cow in ordinary air was touched: health " + calm.getHealth() + ", effects "
                                + calm.getActiveEffects() + ", last damage " + calm.getLastDamageSource()
                                + ", reading " + Environment.read(helper.getLevel(),
                                BlockPos.containing(calm.getEyePosition())));
                helper.succeed();
            } finally {
                EnvironmentModifier.unregister(pin);
            }
        });
    }

    // --- Forgiving afterdamp ----------------------------------------------------------------------------

    /// Forgiving warns before it harms. Hypoxia with the blackdamp cue, carbon monoxide poisoning with
    /// its ppm and hypercapnia all appear; the player survives and is held at Forgiving's health floor.
    ///
    /// Harm before the warning fails it.
    private static void afterdampForgiving(GameTestHelper helper) {
        ServerPlayer player = player(helper, "damp");
        EnvironmentModifier pin = pin(helper, pos -> true,
                reading -> air(0.0, 20.0).withGas(AFTERDAMP));
        EnvironmentModifier.register(pin);

        // The tick of the first warning and of the first harm; only their order matters.
        long[] firstCue = new long[]{Long.MIN_VALUE};
        long[] firstHarm = new long[]{Long.MIN_VALUE};
        // Set when the final check starts, so later ticks do not record or fail while the pin is
        // being removed.
        boolean[] done = new boolean[]{false};
        helper.onEachTick(() -> {
            if (done[0]) return;   // the test is ending; its pin is being removed
            long now = helper.getLevel().getGameTime();
            if (firstCue[0] == Long.MIN_VALUE && Conditions.has(player, BodyKinds.HYPOXIA)) {
                firstCue[0] = now;
            }
            // Harm counts as any lost health or either effect.
            boolean harm = player.getHealth() < player.getMaxHealth()
                    || player.hasEffect(MobEffects.NAUSEA)
                    || player.hasEffect(MobEffects.BLINDNESS);
            if (firstHarm[0] == Long.MIN_VALUE && harm) {
                firstHarm[0] = now;
            }
            // Death fails at once, ending the test with the pin and player removed.
            if (!player.isAlive() || player.isDeadOrDying()) {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                helper.fail("Forgiving afterdamp killed the player");
            }
        });

        // 2700 ticks is 135 s.
        helper.runAfterDelay(2700L, () -> {   // 135 s
            done[0] = true;
            try {
                helper.assertTrue(firstCue[0] != Long.MIN_VALUE, "afterdamp named nothing: " + Conditions.of(player));
                helper.assertTrue(firstHarm[0] != Long.MIN_VALUE, "afterdamp did no harm at all in two minutes");
                // Strictly before, so a warning and harm on the same tick fail.
                helper.assertTrue(firstCue[0] < firstHarm[0],
                        "harm (tick " + firstHarm[0] + ") before the warning (tick " + firstCue[0] + ")");

                helper.assertTrue(player.isAlive(), "the player died");
                float floor = Mode.FORGIVING.floorHealth();
                // Health must be within 0.5 of Forgiving's floor, not just above it.
                helper.assertTrue(Math.abs(player.getHealth() - floor) < 0.5f, "after two minutes of afterdamp the player is at " + player.getHealth()
                                + ", not held at the floor of " + floor);

                Condition hypoxia = Conditions.get(player, BodyKinds.HYPOXIA).orElse(null);
                // The cue is read from the condition's data under "cue", defaulting to an empty
                // string when absent.
                helper.assertTrue(hypoxia != null && "blackdamp".equals(hypoxia.data().getStringOr("cue", "")),
                        "hypoxia's cue is not blackdamp: " + hypoxia);
                Condition co = Conditions.get(player, BodyKinds.CARBON_MONOXIDE).orElse(null);
                helper.assertTrue(co != null && co.origin().detail().map(d -> mentions(d, "ppm")).orElse(false),
                        "no carbon monoxide poisoning with its cause: " + co);
                helper.assertTrue(Conditions.has(player, BodyKinds.HYPERCAPNIA), "no hypercapnia in 10% carbon dioxide");
                helper.succeed();
            } finally {
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
            }
        });
    }

    // --- Realistic afterdamp ----------------------------------------------------------------------------

    /// The same air on Realistic takes the player below Forgiving's health floor, or to death, with
    /// carbon monoxide in the blood.
    private static void afterdampRealistic(GameTestHelper helper) {
        ServerPlayer player = player(helper, "real");
        EnvironmentModifier pin = pin(helper, pos -> true,
                reading -> air(0.0, 20.0).withGas(AFTERDAMP));
        EnvironmentModifier.register(pin);

        // Set on the first tick that meets the goal, so the success path runs only once and the
        // timeout below knows to do nothing.
        boolean[] seen = new boolean[]{false};
        helper.onEachTick(() -> {
            if (seen[0]) return;
            // Success needs health below Forgiving's floor or a dying player, and then more than
            // 5% carbon monoxide in the blood at that moment.
            if (player.getHealth() < Mode.FORGIVING.floorHealth() || player.isDeadOrDying()) {
                seen[0] = true;
                double cohb = BodySystem.body(player).cohbPct();
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                helper.assertTrue(cohb > 5.0, String.format(Locale.ROOT,
                                "carbon monoxide in the blood only %.1f%%", cohb));
                helper.succeed();
            }
        });
        // 2300 ticks is 115 s; this fails only if the tick check never succeeded.
        helper.runAfterDelay(2300L, () -> {   // 115 s
            if (seen[0]) return;
            EnvironmentModifier.unregister(pin);
            leave(helper, player);
            helper.fail("Realistic afterdamp left the player at " + player.getHealth()
                    + " after nearly two minutes");
        });
    }

    // --- the canary, end to end -------------------------------------------------------------------------

    /// Canary before body. In 1% carbon monoxide a canary in the main hand faints before the body first
    /// reports carbon monoxide poisoning, and the poisoning's cause gives the ppm.
    private static void canaryAgrees(GameTestHelper helper) {
        ServerPlayer player = player(helper, "bird");
        // The canary cage goes in the main hand, where the tick check reads the canary's mood.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MineHazards.CANARY_CAGE_ITEM.get()));
        // 1% carbon monoxide.
        GasMix whitedamp = GasMix.of(0.20740499999999998, 0.0, 0.0004, 0.01, 0.0);
        EnvironmentModifier pin = pin(helper, pos -> true, reading -> air(0.0, 20.0).withGas(whitedamp));
        EnvironmentModifier.register(pin);

        long[] canaryFainted = new long[]{Long.MIN_VALUE};
        long[] cueAt = new long[]{Long.MIN_VALUE};
        boolean[] done = new boolean[]{false};
        helper.onEachTick(() -> {
            if (done[0]) return;
            long now = helper.getLevel().getGameTime();
            // The mood is the first string of the held item's custom model data, or null if the
            // item has none.
            CustomModelData look = player.getMainHandItem().get(DataComponents.CUSTOM_MODEL_DATA);
            String mood = look == null ? null : look.getString(0);
            if (canaryFainted[0] == Long.MIN_VALUE && Canary.Mood.FAINTED.getSerializedName().equals(mood)) {
                canaryFainted[0] = now;
            }
            // `cueAt` is the first tick any carbon monoxide condition exists, whatever its stage.
            Condition co = Conditions.get(player, BodyKinds.CARBON_MONOXIDE).orElse(null);
            if (co != null && cueAt[0] == Long.MIN_VALUE) {
                cueAt[0] = now;
            }
            // Checks once the poisoning reaches stage I. The canary must have fainted on a
            // strictly earlier tick than the first report, so fainting on the same tick fails.
            if (co != null && co.stage() >= 1) {
                done[0] = true;
                EnvironmentModifier.unregister(pin);
                leave(helper, player);
                helper.assertTrue(canaryFainted[0] != Long.MIN_VALUE,
                        "the body reached carbon monoxide poisoning, the canary never fainted");
                helper.assertTrue(canaryFainted[0] < cueAt[0], "the canary fainted at tick " + canaryFainted[0]
                                + ", after the body was warned at " + cueAt[0]);
                helper.assertTrue(co.origin().detail().map(d -> mentions(d, "ppm")).orElse(false),
                        "the cause line does not give the air's carbon monoxide: " + co.origin());
                helper.succeed();
            }
        });
        // 1500 ticks is 75 s; the fallback reports blood carbon monoxide and when, if ever, the
        // canary fainted.
        helper.runAfterDelay(1500L, () -> {   // 75 s
            if (done[0]) return;
            EnvironmentModifier.unregister(pin);
            leave(helper, player);
            helper.fail("no carbon monoxide poisoning after 75 s of 1%: " + BodySystem.body(player).cohbPct()
                    + "%, canary fainted at " + canaryFainted[0]);
        });
    }

    // --- fixtures ----------------------------------------------------------------------------------------

    /// A modifier that replaces the reading at positions inside this test's bounds that `where`
    /// accepts, and leaves every other reading alone.
    private static EnvironmentModifier pin(GameTestHelper helper, Predicate<BlockPos> where,
                                           UnaryOperator<Reading> reading) {
        // Read once, so the bounds are those of the test the pin was built for.
        AABB bounds = helper.getBounds();
        // A block counts as inside when its centre lies in the bounds. A reading from another
        // level, outside the bounds, or rejected by `where` is returned unchanged as `base`.
        return (level, pos, base) -> level == helper.getLevel()
                && bounds.contains(Vec3.atCenterOf(pos))
                && where.test(pos) ? reading.apply(base) : base;
    }

    /// Air at an altitude and temperature: the pressure and the dioxygen it carries there.
    private static Reading air(double altitudeM, double c) {
        // Pressure comes from the altitude, and dioxygen's partial pressure from that pressure;
        // both are converted to kPa for the reading.
        double atm = Physics.airPressureAtm(altitudeM);
        return new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), c,
                Physics.atmToKpa(Physics.ppO2Atm(atm)), 0.0, altitudeM,
                Reading.LightZone.NONE, false, 0.0, 0.0, Reading.Trend.STEADY);
    }

    /// Water at a depth in metres and a temperature.
    private static Reading water(double depthM, double c) {
        // Altitude is set to minus the depth, so 3 m of water reads as -3 m.
        double atm = Physics.waterPressureAtm(1.0, depthM, false);
        return new Reading(Reading.Medium.WATER, Physics.atmToKpa(atm), c,
                Physics.atmToKpa(Physics.ppO2Atm(atm)), depthM, -depthM,
                Reading.LightZone.SUNLIT, false, 2.0, 0.0, Reading.Trend.STEADY);
    }

    /// Air at `atm` and 15 degrees, at the altitude of the reading around it.
    private static Reading pocket(double atm, Reading around) {
        // Temperature is fixed at 15 °C and depth at 0; only the altitude comes from `around`.
        return new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), 15.0,
                Physics.atmToKpa(Physics.ppO2Atm(atm)), 0.0, around.altitudeM(),
                Reading.LightZone.NONE, false, 0.0, 1.0, Reading.Trend.STEADY);
    }

    /// A throwaway survival player joined through an embedded connection, standing in the middle of
    /// the test's floor.
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // Adds four hex digits, since the random value is in [0x1000, 0xFFFF); for example, "bell"
        // plus "a3f2". The profile name is cut to at most 16 characters.
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel attaches the connection to an in-memory pipeline, so the player can
        // join without a network.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Survival, so damage and health loss apply to the player.
        player.setGameMode(GameType.SURVIVAL);
        // Centre of relative block (2, 1, 2), standing on the structure's floor.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        MinecraftServer server = helper.getLevel().getServer();
        // Removes the player only if the list still holds this exact object under its UUID, so
        // calling `leave` twice or after removal does nothing.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }

    /**
     * True if the rendered text contains `what`, or if any argument of a translatable text does,
     * whether that argument is a component or a plain value turned into a string.
     */
    private static boolean mentions(Component text, String what) {
        if (text.getString().contains(what)) return true;
        // Also look in the arguments of a translatable text.
        return text.getContents() instanceof TranslatableContents t
                && Arrays.stream(t.getArgs()).anyMatch(a -> String.valueOf(
                a instanceof Component c ? c.getString() : a).contains(what));
    }

    /**
     * Id of the body's mining modifier on block break speed, looked up by the hypoxia tests.
     */
    private static Identifier mining() {
        return Identifier.fromNamespaceAndPath("melnevex_environment", "body_mining");
    }

    /**
     * Fails with both values to four decimals when they differ by more than `within`.
     */
    private static void near(GameTestHelper helper, double expected, double actual, double within, String what) {
        helper.assertTrue(Math.abs(expected - actual) <= within,
                String.format(Locale.ROOT, "%s: expected %.4f, got %.4f", what, expected, actual));
    }

    /**
     * Every function, test, environment and structure id here lives under the mod's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
