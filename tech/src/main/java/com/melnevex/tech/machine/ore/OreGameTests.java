package com.melnevex.tech.machine.ore;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.steel.BlastFurnaceBlockEntity;
import com.melnevex.tech.machine.steel.BlastFurnaceStructure;
import com.melnevex.tech.machine.steel.SteelContent;
import com.melnevex.tech.tier.SignaturePart;
import com.melnevex.tech.tier.TierContent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The ore line's game tests: the yields, what each machine makes, the
 * Steel Kit upgrade of the Crusher, and a run of the Blast Furnace from
 * building to tapped steel.
 *
 * <p>They build their own machines through {@link GameTestHelper#setBlock}
 * and all share one structure.
 */
public final class OreGameTests {
	/**
	 * Every test shares this one structure, so each machine is set with GameTestHelper#setBlock at
	 * a fixed spot inside it.
	 */
	private static final Identifier STRUCTURE = Identifier.fromNamespaceAndPath("melnevex_tech", "ore_works");

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

	/** Where the machine stands. */
	private static final BlockPos AT = new BlockPos(2, 1, 2);

	/** Where the blast furnace hearth stands. */
	private static final BlockPos HEARTH = new BlockPos(2, 1, 1);

	/** Test names, with how many ticks each may take. */
	private static final Map<String, Integer> TESTS = new LinkedHashMap<>();

	static {
		// --- the hammer mill -----------------------------------------------
		test("ore_hammer_mill_gives_one_and_a_half", 700, OreGameTests::hammerMillYield);
		test("ore_hammer_mill_waits_for_a_pair", 100, OreGameTests::hammerMillWaitsForAPair);
		test("ore_hammer_mill_1_mills_from_the_first_age", 500, OreGameTests::hammerMillFirstAge);
		test("ore_hammer_mill_grinds_logs_to_pulp", 500, OreGameTests::hammerMillPulp);
		// --- the crusher -----------------------------------------------------
		test("ore_crusher_doubles", 400, OreGameTests::crusherYield);
		test("ore_crusher_needs_power", 100, OreGameTests::crusherNeedsPower);
		// --- the ore washer --------------------------------------------------
		test("ore_washer_frees_gold_from_copper", 600, OreGameTests::washerByproduct);
		test("ore_washer_frees_manganese_from_iron", 1200, OreGameTests::washerIronManganese);
		test("ore_washer_frees_cobalt_from_nickel", 700, OreGameTests::washerNickelCobalt);
		test("ore_zinc_crushes_and_smelts", 400, OreGameTests::zincRoute);
		// --- Steel Kit upgrades ----------------------------------------------
		test("ore_crusher_steel_kit_upgrade", 500, OreGameTests::crusherSteelKit);
		// --- smelting -----------------------------------------------------
		test("ore_crushed_ore_smelts_to_one_ingot", 60, OreGameTests::crushedSmelts);
		// --- the blast furnace -----------------------------------------------
		test("blast_furnace_needs_its_bricks", 200, OreGameTests::blastFurnaceNeedsBricks);
		// The longest limit, 1600 ticks, covers the furnace's heating and both charges.
		test("blast_furnace_makes_steel", 1600, OreGameTests::blastFurnaceMakesSteel);
	}

	private OreGameTests() {
	}

	/** Registers the test functions and the test listener on the mod bus. */
	static void install(final IEventBus modBus) {
		// The function register goes on the mod bus first, so the keys the tests point at are
		// registered ones.
		FUNCTIONS.register(modBus);
		modBus.addListener(OreGameTests::register);
	}

	/**
	 * One shared "ore" environment, with no conditions, serves every test; each test gets the
	 * shared structure, its own tick limit, no setup ticks, is required, and is not rotated.
	 */
	private static void register(final RegisterGameTestsEvent event) {
		final Holder<TestEnvironmentDefinition<?>> environment =
				event.registerEnvironment(id("ore"), new TestEnvironmentDefinition.AllOf());

		// The LinkedHashMap keeps the static block's order, so tests register in the order they
		// are declared.
		TESTS.forEach((name, ticks) -> event.registerTest(
				id(name),
				new FunctionGameTestInstance(
						ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
						new TestData(environment, STRUCTURE, ticks, 0, true, Rotation.NONE))));
	}

	/**
	 * Registers the function and records its tick limit under the same name; register later pairs
	 * them by that name, so the two must never differ.
	 */
	private static void test(final String name, final int ticks, final Consumer<GameTestHelper> body) {
		FUNCTIONS.register(name, () -> body);
		TESTS.put(name, ticks);
	}

	// =========================================================================
	// The hammer mill.
	// =========================================================================

	/** The 1.5 is real: four raw make six. */
	private static void hammerMillYield(final GameTestHelper helper) {
		// Tier 2 at a yield of 1.5: four raw iron make six crushed, so no half item is lost.
		final OreMachineBlockEntity mill = machine(helper, OreMachine.HAMMER_MILL, Tier.T2, true);

		// Four is the smallest even count that gives a whole output at 1.5.
		mill.slots().setStack(0, new ItemStack(Items.RAW_IRON, 4));

		helper.succeedWhen(() -> {
			assertSlot(helper, mill, 1, OreContent.CRUSHED.get("iron").get(), 6);
			helper.assertTrue(mill.slots().stack(0).isEmpty(),
					"raw iron is left: " + mill.slots().stack(0));
			// Only the washer makes by-products.
			helper.assertTrue(mill.slots().stack(2).isEmpty(),
					"the mill made a by-product");
		});
	}

	/** Tier 1's mill runs from the first age: raw iron in, crushed iron out, 1.5 times. */
	private static void hammerMillFirstAge(final GameTestHelper helper) {
		final OreMachineBlockEntity mill = machine(helper, OreMachine.HAMMER_MILL, Tier.T1, true);

		// Two raw make three crushed at 1.5; Tier 1 is the hammer mill's first tier.
		mill.slots().setStack(0, new ItemStack(Items.RAW_IRON, 2));

		helper.succeedWhen(() -> {
			assertSlot(helper, mill, 1, OreContent.CRUSHED.get("iron").get(), 3);
			helper.assertTrue(mill.slots().stack(0).isEmpty(), "raw iron is left");
		});
	}

	/** The mill grinds logs to pulp: two logs make four. */
	private static void hammerMillPulp(final GameTestHelper helper) {
		final OreMachineBlockEntity mill = machine(helper, OreMachine.HAMMER_MILL, Tier.T1, true);

		// Logs yield two pulp each here, not 1.5: two logs make four.
		mill.slots().setStack(0, new ItemStack(Items.SPRUCE_LOG, 2));

		helper.succeedWhen(() -> {
			assertSlot(helper, mill, 1, CoreNature.PULP.get(), 4);
			helper.assertTrue(mill.slots().stack(0).isEmpty(), "logs are left");
		});
	}

	/** Tier 2 mills in pairs; one raw lump waits in the intake. */
	private static void hammerMillWaitsForAPair(final GameTestHelper helper) {
		// Not kept powered: the buffer is filled once below.
		final OreMachineBlockEntity mill = machine(helper, OreMachine.HAMMER_MILL, Tier.T2, false);

		// One lump is not a pair, so a Tier 2 mill must not start.
		mill.slots().setStack(0, new ItemStack(CoreMaterials.TIN.item(Metal.Form.RAW).get(), 1));
		// Filled once and not refilled, so any energy spent while waiting would show as a drop
		// below capacity.
		mill.power().setStoredMillijoules(mill.power().capacityMillijoules());

		// Forty ticks is long enough that a milling run would already have started.
		helper.runAfterDelay(40L, () -> {
			helper.assertTrue(mill.status() == OreMachineBlockEntity.Status.NEEDS_MORE,
					"status is " + mill.status() + ", not NEEDS_MORE");

			helper.assertTrue(mill.slots().stack(1).isEmpty(),
					"one raw tin was milled");

			// Waiting spends no energy.
			helper.assertValueEqual(mill.power().storedMillijoules(),
					mill.power().capacityMillijoules(), "stored millijoules while waiting");

			helper.succeed();
		});
	}

	// =========================================================================
	// The crusher.
	// =========================================================================

	/** Crushing runs on Tier 3: raw copper doubles here. */
	private static void crusherYield(final GameTestHelper helper) {
		// Three raw at twice make six crushed, one batch per raw lump.
		final OreMachineBlockEntity crusher = machine(helper, OreMachine.CRUSHER, Tier.T3, true);

		crusher.slots().setStack(0, new ItemStack(Items.RAW_COPPER, 3));

		helper.succeedWhen(() -> {
			assertSlot(helper, crusher, 1, OreContent.CRUSHED.get("copper").get(), 6);
			helper.assertTrue(crusher.slots().stack(0).isEmpty(), "raw copper is left");
			// processed counts batches, one per input item, not outputs.
			helper.assertValueEqual(crusher.processed(), 3L, "batches");
		});
	}

	/** No power, no crushing. */
	private static void crusherNeedsPower(final GameTestHelper helper) {
		// Not kept powered and never filled, so the buffer stays at whatever a new block entity
		// holds.
		final OreMachineBlockEntity crusher = machine(helper, OreMachine.CRUSHER, Tier.T3, false);

		crusher.slots().setStack(0, new ItemStack(Items.RAW_GOLD, 2));

		helper.runAfterDelay(40L, () -> {
			helper.assertTrue(crusher.status() == OreMachineBlockEntity.Status.NO_POWER,
					"status is " + crusher.status() + ", not NO_POWER");

			// The input must stay untouched at the full count of two.
			assertSlot(helper, crusher, 0, Items.RAW_GOLD, 2);
			helper.assertTrue(crusher.slots().stack(1).isEmpty(),
					"it crushed without power");

			helper.succeed();
		});
	}

	// =========================================================================
	// The ore washer.
	// =========================================================================

	/**
	 * Crushed copper becomes washed copper, and the gold in it comes out as
	 * a by-product.
	 */
	private static void washerByproduct(final GameTestHelper helper) {
		// Ten crushed copper wash one for one to ten washed, with one gold nugget freed as the
		// by-product.
		final OreMachineBlockEntity washer = machine(helper, OreMachine.ORE_WASHER, Tier.T4, true);

		washer.slots().setStack(0,
				new ItemStack(OreContent.CRUSHED.get("copper").get(), 10));

		helper.succeedWhen(() -> {
			assertSlot(helper, washer, 1, OreContent.WASHED.get("copper").get(), 10);
			assertSlot(helper, washer, 2, Items.GOLD_NUGGET, 1);
			helper.assertTrue(washer.slots().stack(0).isEmpty(), "crushed copper is left");
		});
	}

	/** Washing crushed iron frees manganese. */
	private static void washerIronManganese(final GameTestHelper helper) {
		final OreMachineBlockEntity washer = machine(helper, OreMachine.ORE_WASHER, Tier.T4, true);

		// Twenty crushed iron give one manganese nugget, so iron takes twice the input copper does
		// for its first by-product.
		washer.slots().setStack(0, new ItemStack(OreContent.CRUSHED.get("iron").get(), 20));

		helper.succeedWhen(() -> {
			assertSlot(helper, washer, 1, OreContent.WASHED.get("iron").get(), 20);
			assertSlot(helper, washer, 2, CoreMaterials.MANGANESE.nugget().get(), 1);
			helper.assertTrue(washer.slots().stack(0).isEmpty(), "crushed iron is left");
		});
	}

	/** Cobalt rides on the nickel. */
	private static void washerNickelCobalt(final GameTestHelper helper) {
		final OreMachineBlockEntity washer = machine(helper, OreMachine.ORE_WASHER, Tier.T4, true);

		washer.slots().setStack(0, new ItemStack(OreContent.CRUSHED.get("nickel").get(), 10));

		helper.succeedWhen(() -> {
			assertSlot(helper, washer, 1, OreContent.WASHED.get("nickel").get(), 10);
			assertSlot(helper, washer, 2, CoreMaterials.COBALT.nugget().get(), 1);
			helper.assertTrue(washer.slots().stack(0).isEmpty(), "crushed nickel is left");
		});
	}

	/**
	 * Zinc's route: it crushes from raw, and both the crushed and the raw
	 * zinc smelt to one ingot in the furnace.
	 */
	private static void zincRoute(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();

		final OreMachineBlockEntity crusher = machine(helper, OreMachine.CRUSHER, Tier.T3, true);

		crusher.slots().setStack(0,
				new ItemStack(CoreMaterials.ZINC.item(Metal.Form.RAW).get(), 3));

		helper.succeedWhen(() -> {
			// Three raw zinc crushed at twice give six.
			assertSlot(helper, crusher, 1, OreContent.CRUSHED.get("zinc").get(), 6);

			// Both the crushed and the raw zinc smelt to one ingot.
			for (final Item in : new Item[] {
					OreContent.CRUSHED.get("zinc").get(),
					CoreMaterials.ZINC.item(Metal.Form.RAW).get() }) {

				// A fresh single-item input per item; each must match a smelting recipe that gives
				// exactly one ingot.
				final SingleRecipeInput input =
						new SingleRecipeInput(new ItemStack(in));

				final ItemStack made = level.recipeAccess()
						.getRecipeFor(RecipeType.SMELTING, input, level)
						.map(r -> r.value().assemble(input))
						.orElse(ItemStack.EMPTY);

				helper.assertTrue(made.is(CoreMaterials.ZINC.ingot().get()) && made.getCount() == 1,
						in + " smelts to " + made);
			}
		});
	}

	// =========================================================================
	// Steel Kit upgrades.
	// =========================================================================

	/**
	 * The Steel Kit makes a working machine a faster one: the click on a
	 * Crusher turns it in place into the Tier 4 block, keeping its position,
	 * facing, contents, energy and device id, and it rebuilds for a while.
	 */
	private static void crusherSteelKit(final GameTestHelper helper) {
		// A Tier 3 crusher with wares mid-job and some stored energy.
		final OreMachineBlockEntity before = machine(helper, OreMachine.CRUSHER, Tier.T3, false);
		// Input and output are both part full, to show that the contents carry over.
		before.slots().setStack(0, new ItemStack(Items.RAW_IRON, 5));
		before.slots().setStack(1, new ItemStack(OreContent.CRUSHED.get("iron").get(), 4));
		// An exact figure below capacity, so a carry-over reset or refill would show.
		before.power().setStoredMillijoules(100_000L);

		// Taken before the swap; the new block entity must report the same id.
		final String device = before.info().id();

		// Two Tier 4 Steel Kits in the main hand, one Tier 4 Rollers in the inventory.
		final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		// Two kits, so it can be checked that a click spends exactly one.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TierContent.kit(Tier.T4).orElseThrow().get(), 2));
		// The Rollers are the tier's signature part and sit in the inventory, not in the hand.
		player.getInventory().add(new ItemStack(TierContent.part(SignaturePart.ROLLERS, Tier.T4).orElseThrow().get()));

		// Click the top of the Crusher.
		final BlockPos pos = helper.absolutePos(AT);
		final ItemStack held = player.getMainHandItem();
		// Called through onItemUseFirst, so the kit acts before the block's own use handler.
		final InteractionResult result = held.getItem().onItemUseFirst(
				held,
				new UseOnContext(
						player, InteractionHand.MAIN_HAND,
						new BlockHitResult(
								Vec3.atCenterOf(pos), Direction.UP, pos, false)));

		helper.assertTrue(result.consumesAction(), "the Steel Kit click was not accepted: " + result);

		// In place: the Tier 4 block, still facing east.
		final BlockState state = helper.getBlockState(AT);
		helper.assertTrue(state.is(OreContent.CRUSHERS.block(Tier.T4).orElseThrow().get()),
				"not a Crusher IV: " + state);
		helper.assertTrue(state.getValue(AbstractFurnaceBlock.FACING) == Direction.EAST,
				"the crusher turned: " + state);

		// A new Tier 4 block entity takes the old one's place.
		final OreMachineBlockEntity after = (OreMachineBlockEntity) helper.getBlockEntity(
				AT, OreMachineBlockEntity.class);

		// A new instance, not the old one changed in place.
		helper.assertTrue(after != before && after.tierLevel() == Tier.T4,
				"the block entity is not the Tier 4 crusher");

		// The wares, the energy and the device id carry over.
		assertSlot(helper, after, 0, Items.RAW_IRON, 5);
		assertSlot(helper, after, 1, OreContent.CRUSHED.get("iron").get(), 4);
		helper.assertValueEqual(after.power().storedMillijoules(), 100_000L, "stored millijoules");
		helper.assertValueEqual(after.info().id(), device, "device id on the bus");

		// Exactly one kit spent.
		helper.assertTrue(player.getMainHandItem().getCount() == 1,
				"the click used " + (2 - player.getMainHandItem().getCount()) + " kits, not 1");

		// Rebuilding, and Tier 4 is faster.
		helper.assertTrue(after.rebuild().active(), "the crusher is not rebuilding");
		// The old block entity is still readable after the swap and reports the Tier 3 speed.
		helper.assertTrue(after.tier().itemsPerMinute() > before.tier().itemsPerMinute(),
				"Tier 4 is no faster");

		// Keep the buffer full; while rebuilding the crusher does no work.
		helper.onEachTick(() -> after.power().setStoredMillijoules(after.power().capacityMillijoules()));
		// Twenty ticks in, the rebuild must still be running, and it does no work even with a full
		// buffer.
		helper.runAfterDelay(20L, () -> helper.assertTrue(
				after.status() == OreMachineBlockEntity.Status.REBUILDING,
				"it works while rebuilding: " + after.status()));

		// Once rebuilt, it crushes the raw iron it kept.
		helper.succeedWhen(() -> {
			helper.assertFalse(after.rebuild().active(), "still rebuilding");
			// Four kept plus five raw at twice: 4 + 10 = 14.
			assertSlot(helper, after, 1, OreContent.CRUSHED.get("iron").get(), 14);
		});
	}

	/** Crushed and washed ores smelt to one ingot each, and coal to one coke. */
	private static void crushedSmelts(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();

		// LinkedHashMap so the failures come in a steady order.
		final Map<Item, Item> expected = new LinkedHashMap<>();
		expected.put(OreContent.CRUSHED.get("iron").get(), Items.IRON_INGOT);
		expected.put(OreContent.WASHED.get("copper").get(), Items.COPPER_INGOT);
		expected.put(OreContent.CRUSHED.get("gold").get(), Items.GOLD_INGOT);
		expected.put(OreContent.CRUSHED.get("tin").get(), CoreMaterials.TIN.ingot().get());
		expected.put(OreContent.WASHED.get("lead").get(), CoreMaterials.LEAD.ingot().get());
		expected.put(OreContent.WASHED.get("silver").get(), CoreMaterials.SILVER.ingot().get());
		expected.put(OreContent.CRUSHED.get("nickel").get(), CoreMaterials.NICKEL.ingot().get());
		expected.put(OreContent.CRUSHED.get("chromium").get(), CoreMaterials.CHROMIUM.ingot().get());
		expected.put(OreContent.WASHED.get("cobalt").get(), CoreMaterials.COBALT.ingot().get());
		expected.put(OreContent.CRUSHED.get("manganese").get(), CoreMaterials.MANGANESE.ingot().get());
		// Smelted coal is coke.
		expected.put(Items.COAL, OreContent.COKE.get());

		// Only the recipe output is checked, so no furnace or fuel is needed and the test ends at
		// once.
		expected.forEach((in, out) -> {
			final SingleRecipeInput input =
					new SingleRecipeInput(new ItemStack(in));

			final ItemStack made = level.recipeAccess()
					.getRecipeFor(RecipeType.SMELTING, input, level)
					.map(r -> r.value().assemble(input))
					.orElse(ItemStack.EMPTY);

			helper.assertTrue(made.is(out) && made.getCount() == 1,
					in + " smelts to " + made + ", not one " + out);
		});

		helper.succeed();
	}

	// =========================================================================
	// The blast furnace.
	// =========================================================================

	/** No bricks, no furnace; and a plugged shaft does not count as built. */
	private static void blastFurnaceNeedsBricks(final GameTestHelper helper) {
		final BlastFurnaceBlockEntity hearth = hearth(helper);

		// Give the hearth time for its first scan.
		helper.runAfterDelay(30L, () -> {
			// Thirty ticks give the hearth its first scan before formed() is read.
			helper.assertFalse(hearth.formed(), "a lone Hearth counts as built");
			helper.assertTrue(hearth.status() == BlastFurnaceBlockEntity.Status.NOT_BUILT,
					"status is " + hearth.status());

			// The bricks in place, but a stone plug in the shaft.
			build(helper, Direction.NORTH);
			// The stone sits in the shaft, one block south of the hearth and one up.
			helper.getLevel().setBlock(helper.absolutePos(HEARTH.south().above()), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
			// Forced rechecks, so the test does not wait for the next scan.
			hearth.recheck(helper.getLevel(), helper.getBlockState(HEARTH));
			helper.assertFalse(hearth.formed(), "a plugged shaft counts as built");

			// Unplugged, and the whole stack is one formed furnace.
			helper.getLevel().setBlock(helper.absolutePos(HEARTH.south().above()), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			hearth.recheck(helper.getLevel(), helper.getBlockState(HEARTH));
			helper.assertTrue(hearth.formed(), "the whole stack is not counted as built");

			helper.succeed();
		});
	}

	/** A built furnace heats up, then turns iron and coke into steel. */
	private static void blastFurnaceMakesSteel(final GameTestHelper helper) {
		// Built before the hearth is placed, so the first scan already finds a whole furnace.
		build(helper, Direction.NORTH);
		final BlastFurnaceBlockEntity hearth = hearth(helper);

		// Four iron and two coke: two charges, four steel ingots.
		hearth.slots().setStack(0, new ItemStack(Items.IRON_INGOT, 4));
		// One charge takes two iron and one coke and gives two steel: 4 iron and 2 coke make 2
		// charges and 4 ingots.
		hearth.slots().setStack(1, new ItemStack(OreContent.COKE.get(), 2));

		// After five seconds the furnace is still heating.
		helper.runAfterDelay(100L, () -> {
			helper.assertTrue(hearth.formed(), "the furnace did not form");
			helper.assertTrue(hearth.status() == BlastFurnaceBlockEntity.Status.HEATING,
					"status after 5 s is " + hearth.status() + ", not HEATING");
			helper.assertTrue(hearth.slots().stack(2).isEmpty(),
					"steel before the furnace was hot");
		});

		helper.succeedWhen(() -> {
			assertStack(helper, hearth.slots().stack(2),
					CoreMaterials.STEEL.ingot().get(), 4, "steel");
			helper.assertTrue(hearth.slots().stack(0).isEmpty(), "iron is left");
			helper.assertTrue(hearth.slots().stack(1).isEmpty(), "coke is left");
			helper.assertValueEqual(hearth.tapped(), 2L, "charges tapped");
		});
	}

	// =========================================================================
	// Helpers.
	// =========================================================================

	/** Places the machine of the given tier facing east, optionally kept at full power. */
	private static OreMachineBlockEntity machine(
			final GameTestHelper helper, final OreMachine machine, final Tier tier, final boolean powered) {

		// Facing east, which the Steel Kit test checks survives the upgrade; orElseThrow fails the
		// test if the machine has no block at this tier.
		final BlockState state = OreContent.family(machine).block(tier).orElseThrow().get().defaultBlockState()
				.setValue(AbstractFurnaceBlock.FACING, Direction.EAST);

		helper.setBlock(AT, state);

		final OreMachineBlockEntity be = (OreMachineBlockEntity) helper.getBlockEntity(AT, OreMachineBlockEntity.class);

		// Each tick the buffer is refilled to capacity, so energy never limits a powered test.
		if (powered) {
			// Refill the buffer every tick.
			helper.onEachTick(() -> be.power().setStoredMillijoules(be.power().capacityMillijoules()));
		}

		return be;
	}

	private static BlastFurnaceBlockEntity hearth(final GameTestHelper helper) {
		// The hearth faces north, matching build(helper, Direction.NORTH).
		helper.setBlock(HEARTH, SteelContent.BLAST_FURNACE_HEARTH.get().defaultBlockState()
				.setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));

		return (BlastFurnaceBlockEntity) helper.getBlockEntity(HEARTH, BlastFurnaceBlockEntity.class);
	}

	/** Builds the furnace around the hearth: bricks where the structure wants bricks, air elsewhere. */
	private static void build(final GameTestHelper helper, final Direction facing) {
		// Every spot of the structure is set, so leftover blocks cannot leave it wrongly built or
		// plugged.
		for (final BlastFurnaceStructure.Spot spot : BlastFurnaceStructure.spots(facing)) {
			final BlockPos at = HEARTH.offset(spot.offset());
			helper.setBlock(at, spot.part() == BlastFurnaceStructure.Part.BRICK
					? SteelContent.REFRACTORY_BRICKS.get().defaultBlockState() : Blocks.AIR.defaultBlockState());
		}
	}

	private static void assertSlot(
			final GameTestHelper helper, final OreMachineBlockEntity be,
			final int slot, final Item item, final int count) {
		assertStack(helper, be.slots().stack(slot), item, count, "slot " + slot);
	}

	private static void assertStack(
			final GameTestHelper helper, final ItemStack stack, final Item item, final int count, final String what) {
		// Item and count must both match; an empty stack fails unless the count asked for is zero.
		helper.assertTrue(stack.is(item) && stack.getCount() == count,
				what + " holds " + stack + ", not " + count + " " + item);
	}

	private static Identifier id(final String path) {
		return Identifier.fromNamespaceAndPath("melnevex_tech", path);
	}
}
