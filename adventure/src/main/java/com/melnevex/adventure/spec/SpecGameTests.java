/*
 * Registers and runs NeoForge game tests that check the trades' rules against a mock player
 * standing in the shared creature pen structure. The static block fills a name-to-time-limit map
 * and adds each test body to a deferred TEST_FUNCTION register. `install` attaches that register
 * and a listener; on RegisterGameTestsEvent the listener makes one environment and one test
 * instance per map entry, each pointing back at its function by the same id. Each test builds its
 * player through `player`, which writes species, trade and level state directly and places the
 * player. It removes the player through `leave` in a finally block, so a failed assertion still
 * takes the player out of the world.
 */
package com.melnevex.adventure.spec;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.spec.kit.Engineer;
import com.melnevex.adventure.spec.kit.Pathfinder;
import com.melnevex.adventure.spec.kit.Ranger;
import com.melnevex.adventure.spec.kit.Vanguard;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.machine.Overdrive;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the trades' rules — read what each asserts as the rule.
 *
 * <p>Most drive the real trade code at a mock player placed in the test
 * structure.
 */
public final class SpecGameTests {
    /**
     * Structure every test is placed in; all the tests' block and entity coordinates are relative
     * to it.
     */
    private static final Identifier PEN =
            Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * Holds the test bodies under the TEST_FUNCTION registry; entries are added during static
     * initialization and only reach the game once `install` registers this on the mod bus.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /** test name → {@code maxTicks}. */
    private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

    /** A player's standing eye height. */
    private static final double EYE = 1.62;

    static {
        // These calls run when the class is initialized, which calling `install` triggers, so both
        // TESTS and FUNCTIONS are full before FUNCTIONS is registered on the bus.
        test("spec_calling_needs_level_10", 20, SpecGameTests::callingNeedsLevel);
        test("spec_fury_builds_and_cleaves", 20, SpecGameTests::furyBuilds);
        test("spec_parry", 20, SpecGameTests::parry);
        test("spec_last_stand", 20, SpecGameTests::lastStand);
        test("spec_overdrive_asks_the_machine", 20, SpecGameTests::overdriveAsks);
        // The 80-tick limit leaves room for the 50-tick wait before this test checks the zombie.
        test("spec_sentry_shoots", 80, SpecGameTests::sentryShoots);
        test("spec_waymark_returns", 20, SpecGameTests::waymarkReturns);
        // The 30-tick limit covers the 3-tick wait for the split arrows to appear.
        test("spec_volley_splits", 30, SpecGameTests::volleySplits);
        test("spec_quarry_mark", 20, SpecGameTests::quarryMark);
        test("spec_headshot", 20, SpecGameTests::headshot);
        test("spec_blood_tithe_toggles", 20, SpecGameTests::bloodTithe);
    }

    /**
     * Records the same name in both places; TESTS is a LinkedHashMap, so tests are later
     * registered in the order they are declared here.
     */
    private static void test(String name, int ticks, Consumer<GameTestHelper> body) {
        TESTS.put(name, ticks);
        // The supplier hands back the same body on each call; its id becomes
        // `melnevex_adventure:<name>`, matching the key built in `register`.
        FUNCTIONS.register(name, () -> body);
    }

    /**
     * Hands the same bus to DelverGameTests first, then attaches this class's function register
     * and the listener that turns each TESTS entry into a test instance.
     */
    static void install(IEventBus modBus) {
        DelverGameTests.install(modBus);
        FUNCTIONS.register(modBus);
        modBus.addListener(SpecGameTests::register);
    }

    /**
     * Shares one environment, `melnevex_adventure:spec`, built from an AllOf given no members,
     * across all of these tests.
     */
    private static void register(RegisterGameTestsEvent event) {
        var environment = event.registerEnvironment(id("spec"),
                new TestEnvironmentDefinition.AllOf());
        // The function key is built from the same id used in `test`, which is how each instance
        // finds its body; the TESTS value becomes the time limit, and the structure is always PEN,
        // unrotated.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    /** The Calling needs level 10 and a trade that exists; a changed trade
     *  rests its technique a day and shows Retraining. */
    private static void callingNeedsLevel(GameTestHelper helper) {
        // Starts with no trade (spec null) at level 12, facing +z at eye height so the view is
        // level.
        ServerPlayer player = player(helper, null, new Vec3(5.5, 1, 5.5), new Vec3(5.5, 2.62, 9.5));
        try {
            // One level below the Calling's threshold of 10, so the choice must be ignored.
            level(player, 9);
            Calling.choose(player, "ranger");
            helper.assertTrue(SpeciesData.state(player).specOrNull() == null,
                    "a level-9 character answered the Calling");

            level(player, 10);
            // Level is now high enough, so only the unknown trade name can be the reason this
            // choice fails.
            Calling.choose(player, "farming");
            helper.assertTrue(SpeciesData.state(player).specOrNull() == null,
                    "a trade that doesn't exist was chosen");

            Calling.choose(player, "ranger");
            // Captured right after the first choice; a first trade's technique must already be
            // ready, so readyAt must be at most now.
            long now = helper.getLevel().getGameTime();
            SpeciesState state = SpeciesData.state(player);
            helper.assertTrue(state.specOrNull() == Specialization.RANGER,
                    "level 10 could not choose the Ranger");
            helper.assertTrue(state.techniqueReadyAt() <= now, "a first trade's technique rests: ready at "
                    + state.techniqueReadyAt());

            Calling.choose(player, "vanguard");
            state = SpeciesData.state(player);
            helper.assertTrue(state.specOrNull() == Specialization.VANGUARD,
                    "the Ranger could not become a Vanguard");
            // 24000 ticks is one day; the 5-tick slack tolerates drift from `now`, so with now =
            // 1000 readyAt must be at least 24995.
            helper.assertTrue(state.techniqueReadyAt() >= now + 24000L - 5,
                    "a changed trade's technique does not rest a day");
            helper.assertTrue(Conditions.has(player, SpecConditions.RETRAINING.getId()),
                    "a change shows no Retraining");
        } finally {
            // Runs even when an assertion throws, so the mock player never stays in the player
            // list; `succeed` is reached only when every assertion passed.
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Fury: landed hits build it, it adds attack damage, a hit taken bleeds
     *  it, and a capped swing staggers and cleaves the targets in front,
     *  then starts Fury over. */
    private static void furyBuilds(GameTestHelper helper) {
        // The Vanguard stands at x 2.5 facing +x, so `zombie` at x 4 is in front, `beside` sits
        // next to it at z 6, and `behind` at x 1 is behind them.
        ServerPlayer player = player(helper, Specialization.VANGUARD, new Vec3(2.5, 1, 5.5), new Vec3(5.5, 2.62, 5.5));
        Zombie zombie = helper.spawn(EntityTypes.ZOMBIE, 4, 1, 5);
        Zombie beside = helper.spawn(EntityTypes.ZOMBIE, 4, 1, 6);
        Zombie behind = helper.spawn(EntityTypes.ZOMBIE, 1, 1, 5);
        try {
            // Read before any Fury so later checks can compare against the unbuffed value.
            double base = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Each landed hit adds one Fury: three hits from zero must give exactly 3.
            for (int i = 0; i < 3; i++) Vanguard.landed(player, zombie, 1f);
            helper.assertTrue(Vanguard.fury(player) == 3,
                    "three hits built " + Vanguard.fury(player) + " Fury, not 3");
            helper.assertTrue(player.getAttributeValue(Attributes.ATTACK_DAMAGE) > base,
                    "Fury added no attack damage");
            // A hit taken removes one Fury, so 3 must become 2.
            Vanguard.struck(player);
            helper.assertTrue(Vanguard.fury(player) == 2,
                    "a hit taken left " + Vanguard.fury(player) + " Fury, not 2");

            // From 2, three more hits must leave Fury exactly at furyMax(0) and no higher.
            for (int i = 0; i < 3; i++) Vanguard.landed(player, zombie, 1f);
            helper.assertTrue(Vanguard.fury(player) == SpecMath.furyMax(0),
                    "Fury did not stop at " + SpecMath.furyMax(0));
            // The hit at full Fury must apply Slowness with amplifier 3 and Weakness, cleave
            // `beside`, spare `behind`, reset Fury to 0 and remove the added damage.
            Vanguard.landed(player, zombie, 3f);
            var slow = zombie.getEffect(MobEffects.SLOWNESS);
            helper.assertTrue(slow != null && slow.getAmplifier() == 3,
                    "full Fury's hit did not stagger: slowness " + slow);
            helper.assertTrue(zombie.hasEffect(MobEffects.WEAKNESS),
                    "full Fury's hit did not weaken");
            helper.assertTrue(beside.getHealth() < beside.getMaxHealth(),
                    "the cleave missed the zombie beside the target");
            helper.assertTrue(beside.hasEffect(MobEffects.SLOWNESS),
                    "the cleave did not stagger the zombie beside");
            helper.assertTrue(behind.getHealth() >= behind.getMaxHealth(),
                    "the cleave struck behind the Vanguard");
            helper.assertTrue(Vanguard.fury(player) == 0,
                    "Fury did not start over after the cleave");
            // A tolerance of 1e-6 absorbs floating-point error in the attribute value.
            helper.assertTrue(Math.abs(player.getAttributeValue(Attributes.ATTACK_DAMAGE) - base) < 1e-6,
                    "Fury's damage outlived it");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Parry: a blow from the front turns on a freshly raised shield; one
     *  from behind, magic, or a blow with no shield raised never does. */
    private static void parry(GameTestHelper helper) {
        // Faces +z, so `front` at z 7 is ahead and `back` at z 3 is behind.
        ServerPlayer player = player(helper, Specialization.VANGUARD, new Vec3(5.5, 1, 5.5), new Vec3(5.5, 2.62, 9.5));
        Zombie front = helper.spawn(EntityTypes.ZOMBIE, 5, 1, 7);
        Zombie back = helper.spawn(EntityTypes.ZOMBIE, 5, 1, 3);
        try {
            DamageSource fromFront = helper.getLevel().damageSources().mobAttack(front);
            DamageSource fromBack = helper.getLevel().damageSources().mobAttack(back);
            // Checked first, with empty hands, so the shield is the only thing that changes before
            // the next assertion.
            helper.assertFalse(Vanguard.parries(player, fromFront), "a hit was parried with no shield raised");

            // The shield goes in the off hand and is raised at once, which makes it freshly raised
            // for the next check.
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            player.startUsingItem(InteractionHand.OFF_HAND);
            // Guards the test itself: if the mock player cannot use the shield, the parry checks
            // below would say nothing.
            helper.assertTrue(player.isUsingItem(), "the mock player could not raise a shield");
            helper.assertTrue(Vanguard.parries(player, fromFront),
                    "a freshly raised shield did not parry a hit from in front");
            helper.assertFalse(Vanguard.parries(player, fromBack), "a hit from behind was parried");
            // Magic damage from `magic()` has no attacking mob, so it must not parry even with the
            // shield up.
            helper.assertFalse(Vanguard.parries(player, helper.getLevel().damageSources().magic()),
                    "magic was parried");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Last Stand: Z starts it with its cooldown; during it a blow takes
     *  half and the stand stores the whole; a second press ends it and
     *  bursts onto the zombies around; a blow never takes the last health. */
    private static void lastStand(GameTestHelper helper) {
        // Faces +z; the three zombies stand in a row at x 3, 5 and 7 on z 8, in front of the
        // player.
        ServerPlayer player = player(helper, Specialization.VANGUARD, new Vec3(5.5, 1, 5.5), new Vec3(5.5, 2.62, 9.5));
        List<Zombie> zombies = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) zombies.add(helper.spawn(EntityTypes.ZOMBIE, 3 + 2 * i, 1, 8));
        try {
            // The ready time before the press; starting the stand must push it later.
            long ready = SpeciesData.state(player).techniqueReadyAt();
            SpecTechniques.key(player, true);
            helper.assertTrue(Conditions.has(player, SpecConditions.LAST_STAND.getId()),
                    "Z did not start a Last Stand");
            helper.assertTrue(SpeciesData.state(player).techniqueReadyAt() > ready,
                    "Last Stand went off without its cooldown");

            // Inside the stand a 10-point blow takes half, 5, and the stand stores the full 10;
            // both are compared within 1e-3.
            float taken = Vanguard.absorb(player, 10f);
            helper.assertTrue(Math.abs(taken - 5f) < 1e-3,
                    "a 10-point hit in the stand took " + taken + ", not 5");
            helper.assertTrue(Math.abs(Vanguard.stored(player) - 10f) < 1e-3,
                    "the stand stored " + Vanguard.stored(player) + ", not 10");

            // A second press while the stand is active ends it and must damage every zombie in the
            // row.
            SpecTechniques.key(player, true);
            helper.assertFalse(Conditions.has(player, SpecConditions.LAST_STAND.getId()),
                    "a second press did not end the stand");
            helper.assertTrue(zombies.stream().allMatch(z -> z.getHealth() < z.getMaxHealth()),
                    "the burst missed a zombie");

            // Once the stand has ended, a 100-point blow must still leave at least one health;
            // with 20 health, at most 19 may be taken.
            taken = Vanguard.absorb(player, 100f);
            helper.assertTrue(taken <= player.getHealth() - 1f,
                    "the stand let a 100-point hit take " + taken + " of " + player.getHealth());
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Volley: a readied shot splits into extra arrows that cannot be picked
     *  up, and the shot spends the ready. */
    private static void volleySplits(GameTestHelper helper) {
        // No try block wraps this part; the player is removed only inside the delayed check below.
        ServerPlayer player = player(helper, Specialization.RANGER, new Vec3(1.5, 1, 5.5), new Vec3(10.5, 2.62, 5.5));
        SpecTechniques.key(player, true);
        helper.assertTrue(Conditions.has(player, SpecConditions.VOLLEY.getId()),
                "Z did not ready a Volley");

        // Fired from a bow with the player as owner, so the owner filter below can tell the split
        // arrows apart.
        Arrow arrow = new Arrow(helper.getLevel(), player, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        // Flies along +x, slightly upward, at speed 1.5 with no spread, toward the look point.
        arrow.shoot(1, 0.05, 0, 1.5f, 0);
        helper.getLevel().addFreshEntity(arrow);
        // Waits three ticks for the shot to be taken and the extra arrows to appear before
        // counting them.
        helper.runAfterDelay(3, () -> {
            try {
                // Searches 24 blocks around the arrow's position at check time, counting only
                // arrows that carry the volley tag and belong to this player.
                var around = new AABB(arrow.position(), arrow.position()).inflate(24);
                List<AbstractArrow> extras =
                        helper.getLevel().getEntitiesOfClass(AbstractArrow.class,
                                around, a -> a.entityTags().contains("melnevex_adventure.volley")
                                        && a.getOwner() == player);
                // Exactly four extras; the original arrow carries no volley tag, so it is not
                // counted.
                helper.assertTrue(extras.size() == 4,
                        "a Volley split into " + extras.size() + " extra arrows, not 4");
                // CREATIVE_ONLY pickup means only a creative player could collect an extra, so a
                // Volley makes no free arrows.
                helper.assertTrue(extras.stream().allMatch(a -> a.pickup == AbstractArrow.Pickup.CREATIVE_ONLY),
                        "a Volley's extra can be picked up");
                helper.assertFalse(Conditions.has(player, SpecConditions.VOLLEY.getId()),
                        "the Volley was not spent by its shot");
            } finally {
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    /** Quarry Mark: the Ranger's arrow hit marks the target for them and
     *  makes it glow. */
    private static void quarryMark(GameTestHelper helper) {
        ServerPlayer player = player(helper, Specialization.RANGER, new Vec3(1.5, 1, 5.5), new Vec3(8.5, 2.62, 5.5));
        Zombie zombie = helper.spawn(EntityTypes.ZOMBIE, 8, 1, 5);
        try {
            // The arrow is never added to the world; it only serves as the direct entity of the
            // damage source below.
            Arrow arrow = new Arrow(helper.getLevel(), player, new ItemStack(Items.ARROW), null);
            // A 2-point arrow hit owned by the Ranger, delivered straight through `hurtServer`
            // with no flight involved.
            zombie.hurtServer(helper.getLevel(), helper.getLevel().damageSources().arrow(arrow, player), 2f);
            helper.assertTrue(Ranger.markedBy(zombie, player), "an arrow hit left no Quarry Mark");
            helper.assertTrue(zombie.hasEffect(MobEffects.GLOWING), "the quarry does not glow");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Headshot: an arrow flying at the zombie's eye height is a headshot;
     *  one at its knees is not. */
    private static void headshot(GameTestHelper helper) {
        // No player is involved, so there is no cleanup; NoAi keeps the zombie still so its eye
        // height and position stay fixed.
        Zombie zombie = helper.spawn(EntityTypes.ZOMBIE, 6, 1, 5);
        zombie.setNoAi(true);
        Vec3 feet = zombie.position();

        // Both arrows start two blocks short of the zombie on its x axis and move 3 blocks per
        // tick along +x, differing only in height.
        Arrow high = new Arrow(helper.getLevel(), feet.x - 2, zombie.getEyeY(), feet.z,
                new ItemStack(Items.ARROW), null);
        high.setDeltaMovement(3, 0, 0);
        // 0.4 above the feet is knee height, far below the eye line.
        Arrow low = new Arrow(helper.getLevel(), feet.x - 2, feet.y + 0.4, feet.z,
                new ItemStack(Items.ARROW), null);
        low.setDeltaMovement(3, 0, 0);

        helper.assertTrue(Ranger.headshot(high, zombie), "an arrow at the eyes was no headshot");
        helper.assertFalse(Ranger.headshot(low, zombie), "an arrow at the knees was a headshot");
        helper.succeed();
    }

    /** The Blood Tithe: a new Arcanist's is open and gives blood casting;
     *  Sneak+Z closes it; Sneak+Z again opens it; and closing spends no
     *  cooldown. */
    private static void bloodTithe(GameTestHelper helper) {
        // `player` sets the Arcanist state directly, so the kit's `onChoose` never ran and is
        // called next by hand.
        ServerPlayer player = player(helper, Specialization.ARCANIST, new Vec3(5.5, 1, 5.5), new Vec3(5.5, 2.62, 9.5));
        try {
            // Choosing must leave the Blood Tithe open, which in turn grants the blood casting
            // trait.
            Specialization.ARCANIST.kit().onChoose(player);
            helper.assertTrue(Conditions.has(player, SpecConditions.BLOOD_TITHE.getId()),
                    "a new Arcanist's Blood Tithe is closed");
            helper.assertTrue(PlayerTraits.has(player, PlayerTraits.BLOOD_CASTING),
                    "an open Blood Tithe gives no blood casting");

            // Both presses below hold sneak, so each is a Sneak+Z and must leave this ready time
            // unchanged.
            long ready = SpeciesData.state(player).techniqueReadyAt();
            // Holding shift is what turns Z into Sneak+Z; the same state carries into the second
            // press.
            player.setShiftKeyDown(true);
            SpecTechniques.key(player, true);
            helper.assertFalse(Conditions.has(player, SpecConditions.BLOOD_TITHE.getId()),
                    "Sneak+Z did not close the Blood Tithe");
            helper.assertFalse(PlayerTraits.has(player, PlayerTraits.BLOOD_CASTING),
                    "a closed Blood Tithe still casts in blood");
            // Exact equality: a toggle must arm no cooldown at all, not merely a shorter one.
            helper.assertTrue(SpeciesData.state(player).techniqueReadyAt() == ready,
                    "closing the Blood Tithe started Surge's cooldown");

            SpecTechniques.key(player, true);
            helper.assertTrue(Conditions.has(player, SpecConditions.BLOOD_TITHE.getId()),
                    "Sneak+Z did not open the Blood Tithe again");
            // Releases sneak once both toggles have been checked.
            player.setShiftKeyDown(false);
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** A machine that records every overdrive request and answers as told. */
    private static final class TestMachine implements Overdrive {
        /**
         * Every request is recorded as {factor, ticks} in the order it was made, so the test can
         * check both calls afterwards.
         */
        final List<int[]> asked = new ArrayList<>();
        /**
         * The fixed answer `overdrive` gives to every request.
         */
        final boolean willing;

        TestMachine(boolean willing) {
            this.willing = willing;
        }

        @Override
        public boolean overdrive(ServerPlayer by, int factor, int ticks) {
            asked.add(new int[]{factor, ticks});
            return willing;
        }

        /**
         * Fixed answers; no test here reads them.
         */
        public int overdriveLeft() {
            return 0;
        }

        public int overdriveFactor() {
            return 1;
        }
    }

    /** Overdrive: a willing machine is asked for the pace and length of the
     *  mastery, at mastery 0 as much as 3; a machine that says no is not
     *  overdriven. */
    private static void overdriveAsks(GameTestHelper helper) {
        // The machine is passed straight to `Engineer.overdrive`, so no block is needed in the
        // world.
        ServerPlayer player = player(helper, Specialization.ENGINEER, new Vec3(5.5, 1, 5.5), new Vec3(5.5, 2.62, 9.5));
        try {
            var machine = new TestMachine(true);
            helper.assertTrue(Engineer.overdrive(player, machine, 0),
                    "a willing machine refused at mastery 0");
            helper.assertTrue(Engineer.overdrive(player, machine, 3),
                    "a willing machine refused at mastery 3");
            // Mastery 0 must ask for factor 2 for 600 ticks and mastery 3 for factor 3 for 1200
            // ticks, in that order, with no other requests.
            helper.assertTrue(machine.asked.size() == 2
                            && machine.asked.get(0)[0] == 2 && machine.asked.get(0)[1] == 300 * 2
                            && machine.asked.get(1)[0] == 3 && machine.asked.get(1)[1] == 300 * 4,
                    "Overdrive asked for the wrong pace or length");

            // The refusing machine still records the request; only its false answer must make the
            // Overdrive fail.
            var broken = new TestMachine(false);
            helper.assertFalse(Engineer.overdrive(player, broken, 0),
                    "a machine that said no was overdriven");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** The Sentry: Z places it where the Engineer looks, with its cooldown;
     *  it shoots the zombie in sight; folded, its block is gone. */
    private static void sentryShoots(GameTestHelper helper) {
        // A stone floor under the arena.
        for (int x = 0; x <= 10; x++) for (int z = 0; z <= 10; z++) {
            // An 11 by 11 stone floor at y 0 gives the Sentry, and the zombie, solid ground to
            // stand on.
            helper.setBlock(x, 0, z, Blocks.STONE);
        }
        // Looks at floor level on block (5, 1, 5), which is where the Sentry block must appear.
        ServerPlayer player = player(helper, Specialization.ENGINEER, new Vec3(2.5, 1, 5.5), new Vec3(5.5, 1, 5.5));
        Zombie zombie = helper.spawn(EntityTypes.ZOMBIE, 5, 1, 9);
        // NoAi keeps the zombie at (5, 1, 9), within the Sentry's sight, for the whole wait.
        zombie.setNoAi(true);

        long ready = SpeciesData.state(player).techniqueReadyAt();
        SpecTechniques.key(player, true);
        // Engineer's methods take world positions, while assertBlockPresent takes coordinates
        // relative to the structure.
        BlockPos at = helper.absolutePos(new BlockPos(5, 1, 5));
        helper.assertBlockPresent(SpecBlocks.SENTRY.get(), 5, 1, 5);
        helper.assertTrue(SpeciesData.state(player).techniqueReadyAt() > ready,
                "the Sentry went up without its cooldown");
        helper.assertTrue(Engineer.keeps(helper.getLevel(), at), "the Engineer does not keep their Sentry");

        // Checks 50 ticks after placement, inside the 80-tick limit, so the Sentry has had time to
        // fire.
        helper.runAfterDelay(50, () -> {
            try {
                helper.assertTrue(zombie.getHealth() < zombie.getMaxHealth(),
                        "the Sentry never hit the zombie in sight");
                // Folding must leave air where the Sentry stood.
                Engineer.fold(helper.getLevel(), at);
                helper.assertBlockPresent(Blocks.AIR, 5, 1, 5);
            } finally {
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    /** Waymark: Z with no waymark sets one where the Pathfinder stands; a
     *  return refused by a listener does not move them, and an allowed return
     *  brings them back to the waymark. */
    private static void waymarkReturns(GameTestHelper helper) {
        // The same stone floor as the Sentry test, so the Pathfinder stands on solid ground at
        // both spots.
        for (int x = 0; x <= 10; x++) for (int z = 0; z <= 10; z++) {
            helper.setBlock(x, 0, z, Blocks.STONE);
        }
        Vec3 home = new Vec3(2.5, 1, 5.5);
        Vec3 away = new Vec3(8.5, 1, 5.5);
        // The Pathfinder begins at `home`, so the waymark set by the first Z press marks this
        // position.
        ServerPlayer player = player(helper, Specialization.PATHFINDER, home, new Vec3(8.5, 2.62, 5.5));
        // Declared before the try so the cleanup can unregister it.
        Consumer<Pathfinder.WaymarkEvent> claim = e -> e.setCanceled(true);
        try {
            SpecTechniques.key(player, true);
            Pathfinder.Mark mark = Pathfinder.mark(player);
            // The waymark must sit where the player stands, within 1e-6.
            helper.assertTrue(mark != null && mark.pos().distanceTo(player.position()) < 1e-6,
                    "Z with no waymark did not set one here");

            // Moves to `away`, looking back at home at eye height (1.62 above its floor).
            place(helper, player, away, home.add(0, 1.62, 0));
            // Cancels every WaymarkEvent, so the next return must be refused.
            NeoForge.EVENT_BUS.addListener(Pathfinder.WaymarkEvent.class, claim);
            // A refused return reports false and must leave the player exactly at `away`.
            helper.assertFalse(Pathfinder.returnTo(player, mark, 0),
                    "a refused return went ahead");
            helper.assertTrue(helper.relativeVec(player.position()).distanceTo(away) < 1e-6,
                    "a refused return moved the Pathfinder");

            // Removes the cancelling listener, so the next return may go ahead.
            NeoForge.EVENT_BUS.unregister(claim);
            helper.assertTrue(Pathfinder.returnTo(player, mark, 0),
                    "the return to an open waymark failed");
            Vec3 at = helper.relativeVec(player.position());
            // Compared in structure coordinates with a 1e-3 tolerance; `text` formats both points
            // for the failure message.
            helper.assertTrue(at.distanceTo(home) < 1e-3,
                    "the return landed at " + text(at) + ", not the waymark " + text(home));
        } finally {
            // Repeats the unregister so the cancelling listener is removed even when an assertion
            // threw before the earlier call.
            NeoForge.EVENT_BUS.unregister(claim);
            leave(helper, player);
        }
        helper.succeed();
    }

    // --- helpers ---------------------------------------------------------

    /** A placed level-12 goat mock player with a chosen trade — or none. */
    private static ServerPlayer player(GameTestHelper helper, Specialization spec, Vec3 feet, Vec3 look) {
        // A fresh mock player in the test level per call; `leave` must be called to remove it
        // again.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        long now = helper.getLevel().getGameTime();
        // Replaces the whole species state: a goat, unmarked, with its species and trade both
        // taken at the current tick; a null spec leaves it with no trade.
        SpeciesData.set(player, SpeciesState.NEW
                .withSpecies(Species.GOAT, 0, Omen.UNMARKED, false, now)
                .withSpec(spec, now, 0));
        // Level 12 is above the Calling's threshold of 10, so a trade set here never fails on
        // level.
        level(player, 12);
        // Look points at y 2.62 equal standing height 1 plus eye height 1.62, which keeps the view
        // level.
        place(helper, player, feet, look);
        return player;
    }

    /** Sets the character's level directly. */
    private static void level(ServerPlayer player, int level) {
        // Replaces the whole profile: total experience for the given level and a zeroed stat array
        // with one slot per AdventureStat.
        player.setData(AdventureData.PROFILE,
                new AdventureProfile(AdventureLevels.totalForLevel(level), new int[AdventureStat.COUNT]));
    }

    /**
     * Teleport must come first: it sets zero velocity and zero yaw and pitch, and the following
     * `lookAt` then turns the player toward `look`.
     */
    private static void place(GameTestHelper helper, ServerPlayer player, Vec3 feet, Vec3 look) {
        player.teleport(new TeleportTransition(helper.getLevel(), helper.absoluteVec(feet), Vec3.ZERO,
                0f, 0f, TeleportTransition.DO_NOTHING));
        // `lookAt` aims from the player's eyes, so a look point at eye height gives a level view.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, helper.absoluteVec(look));
    }

    /** Takes the mock player out of the world. */
    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removes the player through the server's player list, so it no longer stays in the level
        // after the test.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale; values are shown with
     * two decimals.
     */
    private static String text(Vec3 v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /**
     * Every test, function and environment id lives in the `melnevex_adventure` namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /**
     * Only static members, so no instances are made.
     */
    private SpecGameTests() {}
}
