/*
 * Runs six checks of the Construct, Axolotl, Bat and Raccoon kits as game tests on a live server.
 * The static block puts each function in the map into a deferred test-function registry. install
 * then attaches that registry and a listener, and the listener registers one environment plus a
 * test per map key in the creature_pen structure. Each test follows the same steps: build a mock
 * survival player of one species with player(), make synchronous assertions, remove the player in
 * finally, then call succeed.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.trait.PlayerTraits;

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
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Game tests for the B-kin species kits, run against a live server. */
public final class KinBGameTests {
	/**
	 * Structure every test is placed in; the positions given to player() and the spawns are
	 * relative to it.
	 */
	private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");
	/**
	 * Filled by the static block below; install must attach it to the mod bus before registries
	 * are built, or the ResourceKeys made in register resolve to nothing.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");
	/**
	 * Each key is both the function's registry name and the test's id, so register can point a
	 * test at its function by reusing the name. Map.of rejects a duplicate key when the class
	 * loads, and its iteration order is unspecified.
	 */
	private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
			"kinb_construct_feeds_on_fuel", KinBGameTests::constructFeeds,
			"kinb_construct_arc_chains", KinBGameTests::constructArc,
			"kinb_axolotl_plays_dead", KinBGameTests::axolotlPlaysDead,
			"kinb_bat_wings_spread_and_fold", KinBGameTests::batWings,
			"kinb_raccoon_pilfers_once", KinBGameTests::raccoonPilfers,
			"kinb_raccoon_rummages_a_chest", KinBGameTests::raccoonRummages);

	static {
		// Each supplier hands back the same consumer instance that is stored in the map.
		TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
	}

	/**
	 * Call once during mod setup; it wires both the function registry and the test listener.
	 */
	public static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(KinBGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		// An AllOf with no members, so the environment adds no conditions of its own.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("kinb"), new TestEnvironmentDefinition.AllOf());
		// TestData here means a 20-tick limit, no setup ticks, required to pass, and no rotation
		// of the pen.
		TESTS.keySet().forEach(name -> event.registerTest(id(name),
				new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
						new TestData(environment, PEN, 20, 0, true, Rotation.NONE))));
	}

	/** The Construct runs a fire in the core: coal and redstone go in, satiation comes out. */
	private static void constructFeeds(GameTestHelper helper) {
		ServerPlayer player = player(helper, Species.CONSTRUCT, new BlockPos(5, 1, 5));
		try {
			FoodData food = player.getFoodData();
			// Hunger 10 and saturation 0 leave room for both results, so what follows comes from
			// the feed alone.
			food.setFoodLevel(10);
			food.setSaturation(0.0F);

			// 1600 burn ticks are 8 fuel points at 200 ticks a point; the failure message calls
			// burnTicks a second time to show the actual value.
			helper.assertTrue(Construct.burnTicks(player, new ItemStack(Items.COAL)) == 1600,
					"coal burns " + Construct.burnTicks(player, new ItemStack(Items.COAL)) + " ticks");

			// The grade is in the food math: one coal lifts satiation above what its
			// ticks alone (eight points) would give, and only one coal is spent.
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL, 4));
			helper.assertTrue(Construct.feed(player, InteractionHand.MAIN_HAND), "the core refused coal");
			// 10 + 8 points = 18.
			helper.assertTrue(food.getFoodLevel() == 18, "coal left the core at " + food.getFoodLevel());
			// 12.8 is 8 points times COAL_GRADE 1.6, which is what KinBMath.fuelSaturation(1600)
			// gives, because 1600 reaches COAL_GRADE_TICKS.
			helper.assertTrue(Math.abs(food.getSaturationLevel() - 12.8F) < 0.001,
					"coal left saturation at " + food.getSaturationLevel());
			helper.assertTrue(player.getMainHandItem().getCount() == 3, "coal left in hand: " + player.getMainHandItem());

			// A single redstone fills one point.
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.REDSTONE));
			// Both the accept and the new level ride on one assertion: 18 + REDSTONE_POINTS 1 =
			// 19.
			helper.assertTrue(Construct.feed(player, InteractionHand.MAIN_HAND)
					&& food.getFoodLevel() == 19, "redstone left the core at " + food.getFoodLevel());

			// A full core wants nothing; and not everything that burns counts as fuel.
			food.setFoodLevel(20);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL));
			helper.assertFalse(Construct.feed(player, InteractionHand.MAIN_HAND), "a full core took coal");
			helper.assertFalse(Construct.feedable(player, new ItemStack(Items.OAK_BOAT)), "a boat counted as fuel");
			helper.assertFalse(Construct.feedable(player, new ItemStack(Items.BOW)), "a bow counted as fuel");

			// The other half of the contract: held food is never eaten.
			food.setFoodLevel(10);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD));
			player.startUsingItem(InteractionHand.MAIN_HAND);
			helper.assertFalse(player.isUsingItem(), "a Construct started eating bread");
			helper.assertTrue(PlayerTraits.has(player, PlayerTraits.BREATHLESS), "a Construct breathes");
		} finally {
			// Runs on failure too, so a thrown assertion never leaves the mock player on the
			// server; succeed below is reached only when every check passed.
			leave(helper, player);
		}
		helper.succeed();
	}

	/** Arc Discharge chains through nearby mobs and spends charge from the core. */
	private static void constructArc(GameTestHelper helper) {
		// Pen corner, so all three zombies lie ahead of the player.
		ServerPlayer player = player(helper, Species.CONSTRUCT, new BlockPos(1, 1, 1));
		try {
			// Ten charge covers ARC_COST 3 with room to spare.
			player.getFoodData().setFoodLevel(10);
			// No-free-will spawns stay where they are put, so the chain's geometry holds when
			// chain and skill run: three mobs on one row, three blocks apart.
			List<Zombie> zombies = List.of(
					helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(1, 1, 4)),
					helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(4, 1, 4)),
					helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(7, 1, 4)));

			helper.assertTrue(Construct.chain(player).size() == 3,
					"the arc found " + Construct.chain(player).size() + " of 3");

			helper.assertTrue(Construct.KIT.skill(player, SpeciesKit.Phase.PRESS), "Arc Discharge did not go off");
			for (Zombie z : zombies) {
				// A struck zombie is either dead already or below full health.
				helper.assertTrue(!z.isAlive() || z.getHealth() < z.getMaxHealth(), "a zombie was not struck");
			}
			// 10 minus ARC_COST 3.
			helper.assertTrue(player.getFoodData().getFoodLevel() == 7,
					"the arc left the core at " + player.getFoodData().getFoodLevel());

			// Two units is not enough charge for a whole discharge.
			player.getFoodData().setFoodLevel(2);
			// 2 is below ARC_COST 3.
			helper.assertFalse(Construct.KIT.skill(player, SpeciesKit.Phase.PRESS), "the arc went off on 2 charge");
		} finally {
			leave(helper, player);
		}
		helper.succeed();
	}

	/** Play Dead puts the Axolotl down and heals it. */
	private static void axolotlPlaysDead(GameTestHelper helper) {
		ServerPlayer player = player(helper, Species.AXOLOTL, new BlockPos(5, 1, 5));
		try {
			helper.assertTrue(Axolotl.KIT.skill(player, SpeciesKit.Phase.PRESS), "Play Dead did not go off");
			helper.assertTrue(Conditions.has(player, Axolotl.PLAYING_DEAD.getId()), "no Playing Dead condition");
			helper.assertTrue(player.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0.0,
					"an Axolotl playing dead can walk");
			MobEffectInstance regen = player.getEffect(MobEffects.REGENERATION);
			// Amplifier 2 is level III, since amplifiers count from zero.
			helper.assertTrue(regen != null && regen.getAmplifier() == 2, "no Regeneration III: " + regen);
			helper.assertTrue(player.getForcedPose() == Pose.SWIMMING, "an Axolotl playing dead stands");

			// Once only.
			helper.assertFalse(Axolotl.KIT.skill(player, SpeciesKit.Phase.PRESS), "Play Dead went off while playing dead");

			// Just past the parched threshold counts as the parched stage.
			long now = helper.getLevel().getGameTime();
			// Sets the last-wet time back by PARCHED_TICKS + 20, so dry time is 12,020 ticks; that
			// exceeds 12,000, which KinBMath.dryStage maps to 2.
			KinB.edit(player, tag -> tag.putLong("axolotl_wet_at", now - KinBMath.PARCHED_TICKS - 20L));
			helper.assertTrue(Axolotl.dryStage(player) == 2, "11 minutes dry is stage " + Axolotl.dryStage(player));

			// Forgetting the kit brings the body back up.
			Axolotl.KIT.onForget(player);
			helper.assertTrue(player.getForcedPose() == null, "forgetting the Axolotl left it lying down");
		} finally {
			leave(helper, player);
		}
		helper.succeed();
	}

	/** The wings spread on one press and fold on the next. */
	private static void batWings(GameTestHelper helper) {
		ServerPlayer player = player(helper, Species.BAT, new BlockPos(5, 1, 5));
		try {
			// A false return from skill is read here as "no cooldown started", while the wings
			// still open.
			helper.assertFalse(Bat.KIT.skill(player, SpeciesKit.Phase.PRESS), "spreading the wings started the cooldown");
			helper.assertTrue(Bat.wingsOpen(player), "the wings did not spread");
			helper.assertTrue(player.getAttributeValue(NeoForgeMod.GLIDING_FLIGHT) > 0.0, "spread wings cannot glide");

			// The HUD hears about it as a held effect, not a cast.
			long now = helper.getLevel().getGameTime();
			// The check runs in the same tick as the press, so now is also the press time and the
			// held effect ends 200 ticks later.
			helper.assertTrue(SpeciesData.state(player).getLong("skill_active_until", 0L)
					== now + 200L, "the HUD is not told when the wings close");

			// Once open, the same keypress folds them.
			Bat.KIT.skill(player, SpeciesKit.Phase.PRESS);
			helper.assertFalse(Bat.wingsOpen(player), "the wings did not fold");
			helper.assertTrue(player.getAttributeValue(NeoForgeMod.GLIDING_FLIGHT) == 0.0,
					"folded wings can still glide");
			// And folding is what spends the cooldown - it was not spent by spreading.
			helper.assertTrue(SpeciesData.state(player).skillReadyAt() > now, "folding did not start the cooldown");
		} finally {
			leave(helper, player);
		}
		helper.succeed();
	}

	/** Pilfering a live animal lifts its drop table exactly once. */
	private static void raccoonPilfers(GameTestHelper helper) {
		ServerPlayer player = player(helper, Species.RACCOON, new BlockPos(5, 1, 5));
		try {
			// Two blocks in front of the player.
			Cow cow = helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(5, 1, 7));
			helper.assertTrue(Raccoon.pilfer(player, cow), "the cow could not be pilfered");
			helper.assertTrue(cow.isAlive(), "pilfering killed the cow");
			// Counts item entities within three blocks of the cow's box, not how many items they
			// hold.
			int dropped = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
					cow.getBoundingBox().inflate(3.0)).size();
			helper.assertTrue(dropped > 0, "a pilfered cow dropped nothing (beef always drops)");

			// Once only.
			helper.assertFalse(Raccoon.pilfer(player, cow), "the cow was pilfered twice");
		} finally {
			leave(helper, player);
		}
		helper.succeed();
	}

	/**
	 * What a raccoon digs up against the table alone: the same seed goes down both
	 * paths, so the comparison is fair.
	 */
	private static void raccoonRummages(GameTestHelper helper) {
		ServerPlayer player = player(helper, Species.RACCOON, new BlockPos(5, 1, 5));
		try {
			net.minecraft.server.level.ServerLevel level = helper.getLevel();
			BlockPos rel = new BlockPos(5, 1, 7);
			BlockPos at = helper.absolutePos(rel);
			helper.setBlock(rel, Blocks.CHEST);
			ChestBlockEntity chest = helper.getBlockEntity(rel, ChestBlockEntity.class);
			// A fixed seed makes the table roll repeatable, so the baseline and the real opening
			// start from identical randomness.
			long seed = 24301L;
			chest.setLootTable(BuiltInLootTables.SIMPLE_DUNGEON, seed);

			// The table alone - what opening the chest outright would give.
			net.minecraft.world.SimpleContainer alone = new net.minecraft.world.SimpleContainer(27);
			// Origin at the chest centre, the player's luck, the player as this-entity and the
			// CHEST parameter set, matching what a chest's own loot unpacking passes.
			net.minecraft.world.level.storage.loot.LootParams params =
					new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
							.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
									net.minecraft.world.phys.Vec3.atCenterOf(at))
							.withLuck(player.getLuck())
							.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY,
									player)
							.create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
			level.getServer().reloadableRegistries()
					.getLootTable(BuiltInLootTables.SIMPLE_DUNGEON).fill(alone, params, seed);
			// Counts item units, not stacks.
			int baseline = count(alone);

			// Then the raccoon opens it with an empty hand.
			player.gameMode.useItemOn(player, level, ItemStack.EMPTY, net.minecraft.world.InteractionHand.MAIN_HAND,
					new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(at),
							net.minecraft.core.Direction.UP, at, false));
			// Unpacking clears the chest's loot table, so null proves the table was rolled.
			helper.assertTrue(chest.getLootTable() == null, "the chest did not open");
			int spilled = 0;
			// Items thrown out near the chest count toward the total as well as those left inside
			// it.
			for (net.minecraft.world.entity.item.ItemEntity item : level.getEntitiesOfClass(
					net.minecraft.world.entity.item.ItemEntity.class,
					new net.minecraft.world.phys.AABB(at).inflate(2.0))) {
				spilled += item.getItem().getCount();
			}
			int total = count(chest) + spilled;
			// Strictly more: equal counts fail.
			helper.assertTrue(total > baseline, "rummaging found nothing more: "
					+ total + " items against " + baseline + " alone");
		} finally {
			leave(helper, player);
		}
		helper.succeed();
	}

	/**
	 * Sums stack counts over every slot; empty slots add 0.
	 */
	private static int count(net.minecraft.world.Container container) {
		int n = 0;
		for (int i = 0; i < container.getContainerSize(); i++) {
			n += container.getItem(i).getCount();
		}
		return n;
	}

	private static ServerPlayer player(GameTestHelper helper, Species species, BlockPos rel) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
		long now = helper.getLevel().getGameTime();
		// The species state is written before SpeciesStats.apply and onWake, and both of them are
		// given only the player.
		SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED, false, now));
		SpeciesStats.apply(player);
		species.kit().onWake(player);
		BlockPos at = helper.absolutePos(rel);
		// +0.5 centres the player on the block in X and Z; Y stays at the block's floor.
		player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
		return player;
	}

	private static void leave(GameTestHelper helper, ServerPlayer player) {
		// Removes the mock player from the server's player list so it does not outlast the test.
		helper.getLevel().getServer().getPlayerList().remove(player);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
	}

	private KinBGameTests() {
	}
}
