/*
 * Registers six game tests for the Snake species with NeoForge and runs them against the Snake and
 * SnakeMath code. Class loading puts each test into a deferred registry of test functions, keyed
 * by its map name. install hands that registry and a listener to the mod bus, and register then
 * makes one shared environment and one test instance per name that points at the function of the
 * same name. Each test builds a mock Snake player through player, drives the Snake methods
 * directly, asserts the results and removes the player in finally before succeeding.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Snake: warmth that follows the air, a bite at full stretch,
 * venom that paralyses on the third dose, bloodless targets, a skin that wears and
 * sheds, and a diet of meat.
 */
public final class SnakeGameTests {

	/**
	 * The structure template every test runs in; the BlockPos values below are relative to it.
	 */
	private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");
	private static final DeferredRegister<java.util.function.Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

	/**
	 * Each key is both the test function's path and the test's id. Map.of has no fixed iteration
	 * order, so the order of registration is not fixed either.
	 */
	private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
			"snake_cold_blood_follows_the_air", SnakeGameTests::coldBlood,
			"snake_strike_bites_in_reach", SnakeGameTests::strike,
			"snake_venom_stacks_to_paralysis", SnakeGameTests::venom,
			"snake_bloodless_and_toxin_proof", SnakeGameTests::bloodless,
			"snake_sloughs_when_healed", SnakeGameTests::slough,
			"snake_carnivore", SnakeGameTests::carnivore);

	static {
		// Runs when the class loads, so the entries are in place before install can give FUNCTIONS
		// to the bus; each supplier hands back the same Consumer.
		TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
	}

	/**
	 * Must be given the mod event bus; both the function registry and the test registration depend
	 * on it.
	 */
	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(SnakeGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		// One environment with an empty AllOf, so it adds no setup, shared by every test.
		Holder<TestEnvironmentDefinition<?>> snakes = event.registerEnvironment(id("snake"), new TestEnvironmentDefinition.AllOf());
		for (String name : TESTS.keySet()) {
			// The function key and the test id are both built by id(name), which is what ties each
			// instance to the function registered under that key in the static block.
			event.registerTest(id(name), new FunctionGameTestInstance(
					ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
					new TestData(snakes, PEN, 20, 0, true, Rotation.NONE)));
		}
	}

	private static void coldBlood(GameTestHelper helper) {
		ServerPlayer snake = player(helper, Species.SNAKE, new BlockPos(5, 1, 5));
		try {
			// Set warm, then left a minute at 0 °C.
			Snake.setWarmth(snake, 40.0);
			helper.assertTrue(Snake.blood(snake) == SnakeMath.Blood.WARM,
					"40 warmth is not Warm: " + Snake.blood(snake));

			for (int s = 0; s < 60; s++) Snake.second(snake, 0.0, false, false, false);
			helper.assertTrue(Snake.warmth(snake) < 25 && Snake.blood(snake) == SnakeMath.Blood.TORPID,
					"a minute at 0 °C left " + Snake.warmth(snake) + " warmth, " + Snake.blood(snake));

			// Twenty seconds at 20 °C warms it back.
			for (int s = 0; s < 20; s++) Snake.second(snake, 20.0, false, false, false);
			helper.assertTrue(Snake.blood(snake) == SnakeMath.Blood.WARM,
					"twenty seconds at 20 °C did not warm it: " + Snake.warmth(snake));

			// In the open air it settles to the temperature of the air.
			int air = Snake.warmth(snake);
			for (int s = 0; s < 60; s++) Snake.second(snake, 20.0, false, false, false);
			// airWarmth(20) = 100 × (20 − 5) / (30 − 5) = 60; the ±1 allows for warmth being read
			// back as an int.
			helper.assertTrue(Math.abs(Snake.warmth(snake) - SnakeMath.airWarmth(20.0)) <= 1.0,
					"20 °C air settles at " + Snake.warmth(snake));

			// Basking in the same air warms it past what the air gives.
			for (int s = 0; s < 30; s++) Snake.second(snake, 20.0, true, false, false);
			helper.assertTrue(Snake.warmth(snake) > air && Snake.blood(snake) == SnakeMath.Blood.SUN_WARMED,
					"basking at 20 °C gave " + Snake.warmth(snake) + ", " + Snake.blood(snake));

			// A Snake is a little smaller than a player.
			helper.assertTrue(Math.abs(snake.getAttributeValue(Attributes.SCALE) - 0.95) < 1.0e-6,
					"a Snake's scale is " + snake.getAttributeValue(Attributes.SCALE));

			// Forgetting the kit has to strip the "snake_warmth" entry from the species data.
			Snake.KIT.onForget(snake);
			helper.assertFalse(SpeciesData.state(snake).data().contains("snake_warmth"),
					"forgetting the Snake left its warmth");
		} finally {
			// Runs even when an assertion throws, so a failed test still removes the mock player.
			leave(helper, snake);
		}
		helper.succeed();
	}

	private static void strike(GameTestHelper helper) {
		ServerPlayer snake = player(helper, Species.SNAKE, new BlockPos(5, 1, 5));
		try {
			// One block from the snake, within BITE_REACH 2.5.
			Cow cow = (Cow) helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(5, 1, 6));
			float before = cow.getHealth();
			// A WARM strike carries doses(WARM) = 1, hence a venom stage of 1.
			Snake.strike(snake, cow, SnakeMath.Blood.WARM);
			helper.assertTrue(cow.getHealth() < before, "the bite did not hurt the cow");
			helper.assertTrue(stage(cow) == 1, "the bite left " + stage(cow) + " doses, not 1");

			// Straight up is nothing to lunge for.
			snake.setXRot(-90.0F);
			helper.assertFalse(Snake.KIT.skill(snake, SpeciesKit.Phase.PRESS), "a strike at the sky went off");
		} finally {
			leave(helper, snake);
		}
		helper.succeed();
	}

	private static void venom(GameTestHelper helper) {
		ServerPlayer snake = player(helper, Species.SNAKE, new BlockPos(5, 1, 5));
		try {
			Cow cow = (Cow) helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(5, 1, 6));
			// The base speed is taken before any venom, so the paralysis check has something to
			// compare against.
			double speed = cow.getAttributeValue(Attributes.MOVEMENT_SPEED);

			// bite returns the venom stage after the bite.
			helper.assertTrue(Snake.bite(snake, cow, SnakeMath.Blood.WARM) == 1, "a warm bite did not give one dose");
			helper.assertFalse(Conditions.has(cow, Snake.PARALYSED.getId()), "one dose paralysed");

			// A sun-warmed bite is two more, and the third paralyses.
			helper.assertTrue(Snake.bite(snake, cow, SnakeMath.Blood.SUN_WARMED) == 3, "a sun-warmed bite did not fill the venom");
			helper.assertTrue(Conditions.has(cow, Snake.PARALYSED.getId()), "full venom did not paralyse");
			// PARALYSED_SPEED is −0.9; the check only demands less than a fifth of the base speed.
			helper.assertTrue(cow.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed * 0.2,
					"a paralysed cow moves at " + cow.getAttributeValue(Attributes.MOVEMENT_SPEED) + " of " + speed);

			// Venom does not stack past full.
			helper.assertTrue(Snake.bite(snake, cow, SnakeMath.Blood.WARM) == 3, "venom went past 3");
		} finally {
			leave(helper, snake);
		}
		helper.succeed();
	}

	private static void bloodless(GameTestHelper helper) {
		// Venom takes on nothing bloodless. The bite itself still lands.
		ServerPlayer snake = player(helper, Species.SNAKE, new BlockPos(5, 1, 5));
		// A second player as a Construct, two blocks to the side, to test envenom on a bloodless
		// player.
		ServerPlayer construct = player(helper, Species.CONSTRUCT, new BlockPos(3, 1, 5));
		try {
			Zombie zombie = (Zombie) helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(5, 1, 6));
			float before = zombie.getHealth();
			// −1 is the result for a bloodless target: the bite's damage still lands, but no venom
			// is given.
			helper.assertTrue(Snake.bite(snake, zombie, SnakeMath.Blood.WARM) == -1, "a zombie took venom");
			helper.assertTrue(zombie.getHealth() < before, "the bite did not hurt the zombie");
			helper.assertFalse(Snake.bleeds(zombie), "a zombie bleeds");

			// envenom returns the stage it gave; 0 means the Construct took none.
			helper.assertTrue(Snake.envenom(snake, construct, 1) == 0, "a Construct took venom");
			helper.assertFalse(Conditions.has(construct, Snake.VENOM.getId()), "a Construct carries venom");
		} finally {
			// Both mock players are removed even if an assertion fails.
			leave(helper, construct);
			leave(helper, snake);
		}
		helper.succeed();
	}

	private static void slough(GameTestHelper helper) {
		ServerPlayer snake = player(helper, Species.SNAKE, new BlockPos(5, 1, 5));
		try {
			snake.setHealth(10.0F);
			// 10 is above SLOUGH_LOW 6, so worn fails on health alone; 5 is at or below it.
			helper.assertFalse(Snake.wear(snake), "the skin wore at 10 health");
			snake.setHealth(5.0F);
			helper.assertTrue(Snake.wear(snake), "the skin did not wear at 5 health");

			// Shedding casts the poison off with the skin.
			snake.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
			snake.setHealth(snake.getMaxHealth());
			Snake.slough(snake);
			helper.assertFalse(snake.hasEffect(MobEffects.POISON), "the poison stayed after the slough");
			helper.assertFalse(SpeciesData.state(snake).data().getBooleanOr("snake_worn", false), "the skin is still worn");

			int skins = 0;
			// Searches within 4 blocks of the player's box and sums stack counts, so one stack of
			// two would also fail the check.
			for (var item : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
					snake.getBoundingBox().inflate(4.0))) {
				if (item.getItem().is(AdventureItems.SHED_SKIN.get())) skins += item.getItem().getCount();
			}
			helper.assertTrue(skins == 1, "the slough dropped " + skins + " Shed Skins, not 1");

			// The cooldown keeps the skin from wearing again at once.
			snake.setHealth(4.0F);
			helper.assertFalse(Snake.wear(snake), "the skin wore again straight after shedding");
		} finally {
			leave(helper, snake);
		}
		helper.succeed();
	}

	private static void carnivore(GameTestHelper helper) {
		ServerPlayer snake = player(helper, Species.SNAKE, new BlockPos(5, 1, 5));
		try {
			FoodData data = snake.getFoodData();

			// Cooked beef came with the eating; what was added on top is the extra half.
			ItemStack beef = new ItemStack(Items.COOKED_BEEF);
			helper.assertTrue(beef.is(Snake.MEALS), "cooked beef is not a Snake's meal");
			data.setFoodLevel(4);
			data.setSaturation(0.0F);
			FoodProperties beefFood =
					beef.get(DataComponents.FOOD);
			// Vanilla eating runs first, then ate gets the food and saturation from before the
			// meal. Cooked beef gives 8: 4 + 8 = 12, plus meatExtra's ceil(8 × 0.5) = 4, makes 16.
			data.eat(beefFood);
			Snake.ate(snake, beef, 4, 0.0F);
			helper.assertTrue(data.getFoodLevel() == 16, "cooked beef fed a Snake to " + data.getFoodLevel() + ", not 16");

			// Bread feeds only half.
			ItemStack bread = new ItemStack(Items.BREAD);
			helper.assertFalse(bread.is(Snake.MEALS), "bread is a Snake's meal");
			data.setFoodLevel(4);
			data.setSaturation(0.0F);
			FoodProperties breadFood =
					bread.get(DataComponents.FOOD);
			data.eat(breadFood);
			// Bread gives 5: vanilla takes 4 to 9, and plantFed gives floor(5 × 0.5) = 2, so the
			// food level is min(9, 4 + 2) = 6.
			Snake.ate(snake, bread, 4, 0.0F);
			float breadSaturation = breadFood.saturation();
			helper.assertTrue(data.getFoodLevel() == 6, "bread fed a Snake to " + data.getFoodLevel() + ", not 6");
			// plantFed also caps saturation at the new food level, hence the min with 6 around
			// half of bread's saturation.
			helper.assertTrue(Math.abs(data.getSaturationLevel() - Math.min(6.0F, breadSaturation / 2.0F)) < 1.0e-4,
					"bread left " + data.getSaturationLevel() + " saturation");
		} finally {
			leave(helper, snake);
		}
		helper.succeed();
	}

	private static int stage(Cow cow) {
		// The stage of the venom condition, or 0 when the cow carries none.
		return Conditions.get(cow, Snake.VENOM.getId()).map(Condition::stage).orElse(0);
	}

	private static ServerPlayer player(GameTestHelper helper, Species species, BlockPos rel) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		// Gives survival abilities, so the player can be hurt and fed as the tests expect.
		GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
		long now = helper.getLevel().getGameTime();
		// The species state must be set before stats are applied and the kit wakes, since both act
		// on the species the player now has.
		SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED, false, now));
		SpeciesStats.apply(player);
		species.kit().onWake(player);
		BlockPos at = helper.absolutePos(rel);
		// Centres the player on the block at its floor.
		player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
		return player;
	}

	private static void leave(GameTestHelper helper, ServerPlayer player) {
		// Removing the player from the server's list takes the mock player out of the level.
		helper.getLevel().getServer().getPlayerList().remove(player);
	}

	private static Identifier id(String path) {
		// The same namespace as PEN and both registries, so the function keys and test ids line
		// up.
		return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
	}

	/**
	 * Only static members; the class is never instantiated.
	 */
	private SnakeGameTests() {
	}
}
