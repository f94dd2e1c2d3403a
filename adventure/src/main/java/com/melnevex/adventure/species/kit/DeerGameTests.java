package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.waking.Omen;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * In-world tests for the Deer's kit: gore, shedding, the alarm, keen ears and
 * how far a Deer is seen, run with a mock player against real mobs in a pen.
 */
public final class DeerGameTests {

    /**
     * Structure template every test here runs in; each test places its creatures at positions
     * relative to it.
     */
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * Test functions are registry entries, so they must reach the mod bus through install before
     * the tests that name them are registered.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /**
     * Map.of rejects duplicate keys, so two tests with one name fail when the class loads rather
     * than one silently replacing the other.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "deer_gore_follows_the_rack", DeerGameTests::gore,
            "deer_hard_rack_sheds", DeerGameTests::sheds,
            "deer_alarm_marks_foes", DeerGameTests::alarm,
            "deer_keen_ears_hear_once", DeerGameTests::ears,
            "deer_prey_is_seen_farther", DeerGameTests::prey);

    static {
        // Each name is used both as the function's registry path and, through register, as the
        // test's id, so the two always line up.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    /**
     * Must be called with the mod bus during startup; without it the functions are never
     * registered and no test appears.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(DeerGameTests::register);
    }

    /**
     * All five tests share one environment with no conditions and the same pen, a 20-tick limit,
     * no setup delay and no rotation.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("deer"), new TestEnvironmentDefinition.AllOf());
        TESTS.keySet().forEach(t -> event.registerTest(id(t),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(t)),
                        new TestData(environment, PEN, 20, 0, true, Rotation.NONE))));
    }

    // --- Rut: the rack is the gore -----------------------------------------

    /**
     * Gore damage follows the rack: none when shed, one for velvet, four for a
     * hard rack, and only on a sprinting, fully charged hit. A hard-rack gore
     * also throws the target.
     */
    private static void gore(GameTestHelper helper) {
        // The mock player joins the server's player list, so every path out of a test must pass
        // through leave.
        ServerPlayer deer = player(helper, Species.DEER, new BlockPos(5, 1, 1));
        try {
            // in line with the Deer, two blocks away
            Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(5, 1, 3));

            // The rack is written straight into the species tag, so gore reads it with no seasonal
            // update between the steps.
            setRack(deer, DeerMath.Rack.SHED);
            // Every gore here is asked twice, once to check and once for the failure text; this is
            // only sound if gore has no side effect on velvet or shed.
            helper.assertTrue(Deer.gore(deer, zombie, true, 1f) == 0f, "a shed Deer gored");

            setRack(deer, DeerMath.Rack.VELVET_2);
            helper.assertTrue(Deer.gore(deer, zombie, true, 1f) == DeerMath.GORE_VELVET,
                    "velvet gored for " + Deer.gore(deer, zombie, true, 1f));
            // A standing hit and a half-charged one both miss the sprinting, over-0.9 rule in
            // DeerMath.gores.
            helper.assertTrue(Deer.gore(deer, zombie, false, 1f) == 0f, "a standing hit gored");
            helper.assertTrue(Deer.gore(deer, zombie, true, 0.5f) == 0f, "a half-wound hit gored");

            // This call pushes the zombie, and the check for that waits a tick below.
            setRack(deer, DeerMath.Rack.HARD);
            helper.assertTrue(Deer.gore(deer, zombie, true, 1f) == DeerMath.GORE_HARD,
                    "the rut gored for " + Deer.gore(deer, zombie, true, 1f));
            // the throw shows in the zombie's motion a tick later
            helper.runAfterDelay(1L, () -> {
                // Throw speed is DeerMath.RUT_THROW, 1.1; 0.3 leaves room for a tick of drag and
                // friction while still ruling out no throw.
                helper.assertTrue(zombie.getDeltaMovement().horizontalDistance() > 0.3,
                        "the rut's gore did not throw: " + zombie.getDeltaMovement());
                // The player is removed only once the delayed check has run; leaving earlier would
                // end the Deer before its push is seen.
                leave(helper, deer);
                helper.succeed();
            });
            // Success comes from the scheduled task, so the method returns here without calling
            // succeed.
            return;
        } catch (RuntimeException e) {
            // Only failures before the delay are caught here; one inside the delayed task skips
            // this block.
            leave(helper, deer);
            throw e;
        }
    }

    /**
     * A hard rack going to shed drops two antlers; a velvet rack going to shed
     * drops none.
     */
    private static void sheds(GameTestHelper helper) {
        ServerPlayer deer = player(helper, Species.DEER, new BlockPos(5, 1, 5));
        try {
            setRack(deer, DeerMath.Rack.HARD);
            // HARD to SHED is the one transition that drops antlers under DeerMath.sheds.
            Deer.update(deer, DeerMath.Rack.SHED);
            helper.assertTrue(antlers(helper, deer) == 2,
                    "a hard rack dropped " + antlers(helper, deer) + " antlers, not 2");
            helper.assertTrue(Deer.lastRack(deer) == DeerMath.Rack.SHED, "the rack is not kept as shed");

            // clear the drops, then let a velvet rack go to shed
            for (ItemEntity dropped : helper.getLevel().getEntitiesOfClass(ItemEntity.class, deer.getBoundingBox().inflate(4))) {
                // Drops from the first step would otherwise be counted again by the velvet check.
                dropped.discard();
            }
            // Velvet to velvet steps must not drop anything either, so by the time SHED arrives
            // the count still shows 0.
            Deer.update(deer, DeerMath.Rack.VELVET_1);
            Deer.update(deer, DeerMath.Rack.VELVET_3);
            Deer.update(deer, DeerMath.Rack.SHED);
            helper.assertTrue(antlers(helper, deer) == 0, "velvet fell as antlers");
            helper.assertTrue(Deer.lastRack(deer) == DeerMath.Rack.SHED, "the rack did not follow to shed");
        } finally {
            leave(helper, deer);
        }
        helper.succeed();
    }

    // --- Alarm ---------------------------------------------------------------

    /**
     * The alarm makes a nearby zombie glow but not a cow, gives the Deer
     * Swiftness II, and sets the HUD timer to when the glow ends; forgetting
     * the Deer clears that timer.
     */
    private static void alarm(GameTestHelper helper) {
        ServerPlayer deer = player(helper, Species.DEER, new BlockPos(5, 1, 5));
        try {
            Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(1, 1, 1));
            Cow neighbour = (Cow) helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(8, 1, 8));

            // Pressing the skill returns whether the alarm went off; the checks after it depend on
            // it having fired.
            helper.assertTrue(Deer.KIT.skill(deer, SpeciesKit.Phase.PRESS), "Alarm did not go off");
            helper.assertTrue(zombie.hasEffect(MobEffects.GLOWING), "the zombie does not glow");
            // a cow is no foe and must not be marked
            helper.assertFalse(neighbour.hasEffect(MobEffects.GLOWING), "a cow glows as if it were a foe");

            // Amplifier 1 is level II, since levels start at amplifier 0.
            var dash = deer.getEffect(MobEffects.SPEED);
            helper.assertTrue(dash != null && dash.getAmplifier() == 1, "no Swiftness II: " + dash);

            // the countdown the HUD reads ends when the glow does
            long now = helper.getLevel().getGameTime();
            // The game time is read after the press in the same tick, so the end must be exactly
            // now + 200.
            helper.assertTrue(SpeciesData.state(deer).getLong("skill_active_until", 0) == now + DeerMath.ALARM_GLOW_TICKS,
                    "the HUD is not told when the glow ends");
            // Forgetting must reset the timer to 0; otherwise the HUD would count down for a Deer
            // that no longer exists.
            Deer.KIT.onForget(deer);
            helper.assertTrue(SpeciesData.state(deer).getLong("skill_active_until", 0) == 0,
                    "forgetting the Deer left the HUD timer");
        } finally {
            leave(helper, deer);
        }
        helper.succeed();
    }

    // --- Ears ----------------------------------------------------------------

    /**
     * A creature turning on the Deer is heard once: the same creature is not
     * heard again inside the repeat window, but is after it, and another
     * creature is heard at once.
     */
    private static void ears(GameTestHelper helper) {
        ServerPlayer deer = player(helper, Species.DEER, new BlockPos(5, 1, 5));
        try {
            Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(1, 1, 1));

            // the targeting event hears the zombie, so hearing it again now is refused
            CommonHooks.onLivingChangeTarget(zombie, deer, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
            // Hearing is keyed by creature id and game time, so the calls below pass times
            // directly rather than waiting.
            long now = helper.getLevel().getGameTime();
            // False here shows the targeting event already heard the zombie; a true result would
            // mean the event did not record it.
            helper.assertFalse(Deer.hear(deer, zombie.getId(), now), "the zombie's turn was not heard");

            // once the repeat window has passed it is heard again
            helper.assertTrue(Deer.hear(deer, zombie.getId(), now + DeerMath.EARS_REPEAT_TICKS),
                    "the zombie is never heard again");

            // a different creature is heard on its own
            helper.assertTrue(Deer.hear(deer, zombie.getId() + 100_000, now), "another creature is not heard");
        } finally {
            leave(helper, deer);
        }
        helper.succeed();
    }

    // --- Prey ----------------------------------------------------------------

    /**
     * A Deer is seen from farther than usual and is slightly larger.
     */
    private static void prey(GameTestHelper helper) {
        ServerPlayer deer = player(helper, Species.DEER, new BlockPos(5, 1, 5));
        try {
            Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(1, 1, 1));

            // read through the same call mobs use to judge how well they see a target
            double seen = deer.getVisibilityPercent(helper.getLevel(), zombie);
            // Compared within 1e-6 because the factor comes back as a double product, not a stored
            // constant.
            helper.assertTrue(Math.abs(seen - DeerMath.PREY_SEEN) < 1e-6, "a Deer is seen at " + seen);

            // Scale 1.05 is laid down by SpeciesStats.apply for the Deer and is not a DeerMath
            // constant.
            helper.assertTrue(Math.abs(deer.getAttributeValue(Attributes.SCALE)
                            - 1.05) < 1e-6,
                    "a Deer's scale is " + deer.getAttributeValue(Attributes.SCALE));
        } finally {
            leave(helper, deer);
        }
        helper.succeed();
    }

    // --- Helpers ------------------------------------------------------------

    private static void setRack(ServerPlayer player, DeerMath.Rack rack) {
        // Stored by ordinal, so reordering Rack changes the meaning of racks already saved.
        KinB.edit(player, tag -> tag.putInt("deer_rack", rack.ordinal()));
    }

    private static int antlers(GameTestHelper helper, ServerPlayer near) {
        int count = 0;
        for (ItemEntity dropped : helper.getLevel().getEntitiesOfClass(ItemEntity.class, near.getBoundingBox().inflate(4))) {
            // Stack sizes are summed, so two antlers in one stack count the same as two single
            // drops.
            if (dropped.getItem().is(AdventureItems.SHED_ANTLER.get())) count += dropped.getItem().getCount();
        }
        return count;
    }

    /**
     * A survival mock player of the given species, woken into its kit and
     * placed at the centre of {@code rel} in the test structure.
     */
    private static ServerPlayer player(GameTestHelper helper, Species species, BlockPos rel) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Abilities are set to survival by hand because a mock player begins without a game mode
        // applied.
        GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());

        long now = helper.getLevel().getGameTime();
        // Species, then stats, then onWake: the kit wakes on a player whose species and attributes
        // are already in place.
        SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED, false, now));
        SpeciesStats.apply(player);
        species.kit().onWake(player);

        BlockPos at = helper.absolutePos(rel);
        // The player is set at the block's centre but at its floor height, not in the middle of
        // the block.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        // Removing the mock player lets the server run the usual logout path for it.
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private DeerGameTests() {}
}
