/*
 * Game tests for the tier kits, run against the electric furnace. The static block fills a
 * deferred register of test functions, one per name in TESTS. `install` attaches that register to
 * the mod bus and adds the `RegisterGameTestsEvent` listener. The listener then registers one test
 * per name, pointing at the function with the same id. Each test places a furnace at AT with
 * `furnace()` and builds a survival mock player with `player()`. It clicks through `use()`, which
 * calls the held item's `onItemUseFirst` directly. It then checks the block state, the new block
 * entity's contents and how many kits and coils are left.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlock;
import com.melnevex.tech.machine.furnace.ElectricFurnaceBlockEntity;
import com.melnevex.tech.machine.furnace.FactoryContent;

import java.util.List;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The game tests for the tier kits: the upgrade that must work, and every way it must refuse. The
 * machine behind the block is the electric furnace.
 */
public final class TierGameTests {
	/**
	 * Every test's TestData names this vanilla-namespace structure. The tests put their own
	 * furnace in place with `helper.setBlock`, so nothing else is expected from the structure.
	 */
	private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

	/**
	 * The test functions live under the "melnevex_tech" namespace, and id() builds each test key
	 * in the same namespace so the function and the test line up by name.
	 */
	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_tech");

	/**
	 * A position relative to the test's origin. The helper's block methods take it as is, but
	 * `use()` converts it with `absolutePos` before building the hit result.
	 */
	private static final BlockPos AT = new BlockPos(1, 1, 1);

	/**
	 * Each name is used twice: as the test-function id in the static block and as the test id in
	 * `register`. The static block picks functions by index, so reordering this list silently
	 * pairs names with different test bodies.
	 */
	private static final List<String> TESTS = List.of(
			"tier_kit_upgrades_and_keeps_contents",
			"tier_kit_refuses_the_wrong_tier",
			"tier_kit_cannot_skip_tiers",
			"tier_kit_duplicate_click",
			"tier_kit_sneak_applies_every_kit",
			"tier_kit_needs_the_part");

	static {
		FUNCTIONS.register(TESTS.get(0), () -> TierGameTests::upgradesAndKeepsContents);
		FUNCTIONS.register(TESTS.get(1), () -> TierGameTests::refusesTheWrongTier);
		FUNCTIONS.register(TESTS.get(2), () -> TierGameTests::cannotSkipTiers);
		FUNCTIONS.register(TESTS.get(3), () -> TierGameTests::duplicateClick);
		FUNCTIONS.register(TESTS.get(4), () -> TierGameTests::sneakAppliesEveryKit);
		FUNCTIONS.register(TESTS.get(5), () -> TierGameTests::needsThePart);
	}

	private TierGameTests() {}

	/** Wires the test functions and the test registration to the mod bus. */
	public static void install(IEventBus modBus) {
		// Attaching the deferred register makes each function exist under its `melnevex_tech` key,
		// which the `FunctionGameTestInstance` built in `register` refers to by `ResourceKey`.
		FUNCTIONS.register(modBus);
		modBus.addListener(TierGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		// One shared environment, "tiers", built from an `AllOf` with no definitions inside it, so
		// it adds no setup of its own to the tests.
		Holder<TestEnvironmentDefinition<?>> environment =
				event.registerEnvironment(id("tiers"), new TestEnvironmentDefinition.AllOf());

		for (String name : TESTS) {
			TestData<Holder<TestEnvironmentDefinition<?>>> data =
					new TestData<>(environment, EMPTY_STRUCTURE, 200, 0, true, Rotation.NONE);
			// The function key and the test key are built from the same id, so each test resolves
			// to the function registered under its own name.
			event.registerTest(id(name), new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
		}
	}

	/**
	 * The whole point: the upgrade happens on the click, keeps what was inside, spills nothing, and
	 * the new furnace rebuilds before it smelts again.
	 */
	private static void upgradesAndKeepsContents(GameTestHelper helper) {
		ElectricFurnaceBlockEntity before = furnace(helper, Tier.T1, Direction.EAST);
		// Slot 0 is the input and slot 1 is the output of the single T1 lane. The power and the
		// LEFT port setting are set so the checks after the upgrade can show they were carried
		// over.
		before.slots().setStack(0, new ItemStack(Items.RAW_IRON, 5));
		before.slots().setStack(1, new ItemStack(Items.IRON_INGOT, 2));
		before.power().setStoredMillijoules(50_000L);
		before.ports().set(MachineFace.LEFT, PortMode.INPUT);
		String deviceId = before.info().id();

		// Two kits are held, so a count of 1 afterwards proves exactly one kit was used. For
		// example, a count of 0 would make the message read "used 2 kits, not 1".
		Player player = player(helper, kit(Tier.T2, 2));
		InteractionResult result = use(helper, player);
		helper.assertTrue(result.consumesAction(), "the kit click was not accepted: " + result);

		BlockState state = helper.getBlockState(AT);
		helper.assertTrue(state.is(FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()),
				"the block is not a T2 furnace: " + state);
		helper.assertTrue(state.getValue(AbstractFurnaceBlock.FACING) == Direction.EAST,
				"the furnace turned: " + state);

		ElectricFurnaceBlockEntity after = helper.getBlockEntity(AT, ElectricFurnaceBlockEntity.class);
		// This compares references: the upgrade must create a fresh block entity. From here on,
		// every check reads `after`, because `before` no longer belongs to the block.
		helper.assertTrue(after != before, "the block entity was not replaced");
		helper.assertTrue(after.tier().tier() == Tier.T2 && after.tier().lanes() == 2,
				"the new furnace is not T2 with two lanes");
		assertStack(helper, after.slots().stack(0), Items.RAW_IRON, 5, "input");
		assertStack(helper, after.slots().stack(1), Items.IRON_INGOT, 2, "output");
		// Slots 2 and 3 form the second lane that T2 adds, and they must start empty.
		helper.assertTrue(after.slots().stack(2).isEmpty() && after.slots().stack(3).isEmpty(),
				"the new lane is not empty");
		helper.assertValueEqual(after.power().storedMillijoules(), 50_000L, "stored millijoules");
		helper.assertTrue(after.ports().mode(MachineFace.LEFT) == PortMode.INPUT, "the port setting was lost");
		helper.assertValueEqual(after.info().id(), deviceId, "device id on the bus");

		helper.assertTrue(player.getMainHandItem().getCount() == 1, "the click used "
				+ (2 - player.getMainHandItem().getCount()) + " kits, not 1");
		helper.assertTrue(after.rebuild().active(), "the furnace is not rebuilding");
		// The box is the furnace's block grown by 2 on every side, a 5×5×5 region. Any
		// `ItemEntity` inside it counts as a spill.
		helper.assertTrue(helper.getLevel()
				.getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(AT)).inflate(2.0)).isEmpty(),
				"the upgrade spilled items");

		// At 20 ticks the furnace must still be rebuilding and must not have spent any power. At
		// 45 ticks the rebuild must be over and the raw iron in slot 0 being smelted. `succeed` is
		// only reached in the 45-tick callback, well inside the 200-tick limit.
		helper.runAfterDelay(20L, () -> {
			helper.assertTrue(after.status() == ElectricFurnaceBlockEntity.Status.REBUILDING,
					"it works while rebuilding: " + after.status());
			helper.assertValueEqual(after.power().storedMillijoules(), 50_000L, "stored millijoules while rebuilding");
		});
		helper.runAfterDelay(45L, () -> {
			helper.assertFalse(after.rebuild().active(), "the rebuild did not end");
			helper.assertTrue(after.status() == ElectricFurnaceBlockEntity.Status.SMELTING,
					"it did not start smelting after the rebuild: " + after.status());
			helper.succeed();
		});
	}

	/** A kit for the tier already here is refused, and not used up. */
	private static void refusesTheWrongTier(GameTestHelper helper) {
		furnace(helper, Tier.T2, Direction.NORTH);
		Player player = player(helper, kit(Tier.T2, 1));

		InteractionResult result = use(helper, player);
		// The test requires a `Fail` result, not just a result that does not consume the action.
		helper.assertTrue(result instanceof InteractionResult.Fail, "a same-tier kit was not refused: " + result);
		helper.assertTrue(helper.getBlockState(AT).is(FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()),
				"the furnace changed");
		helper.assertTrue(player.getMainHandItem().getCount() == 1, "a refused kit was used up");
		// `player()` gives coils, so this check pins down the reason for the refusal: SAME_TIER,
		// not a missing part.
		helper.assertTrue(TierUpgrade.check(helper.getBlockState(AT), Tier.T2) == TierUpgrade.Result.SAME_TIER,
				"not refused as the same tier");
		helper.succeed();
	}

	/** A kit that skips a tier is refused, and not used up. */
	private static void cannotSkipTiers(GameTestHelper helper) {
		furnace(helper, Tier.T1, Direction.NORTH);
		Player player = player(helper, kit(Tier.T3, 1));

		InteractionResult result = use(helper, player);
		helper.assertTrue(result instanceof InteractionResult.Fail, "a skipping kit was not refused: " + result);
		// The test expects the T1 block to still be `FactoryContent.ELECTRIC_FURNACE_1`.
		helper.assertTrue(helper.getBlockState(AT).is(FactoryContent.ELECTRIC_FURNACE_1.get()), "the furnace changed");
		helper.assertTrue(player.getMainHandItem().getCount() == 1, "a refused kit was used up");
		// T1 to T3 is two steps, so `check` must report SKIPS_TIERS. The coils rule out a missing
		// part as the cause.
		helper.assertTrue(TierUpgrade.check(helper.getBlockState(AT), Tier.T3) == TierUpgrade.Result.SKIPS_TIERS,
				"not refused as skipping");
		helper.succeed();
	}

	/**
	 * Clicking twice cannot consume two kits: the first one rebuilds the block, and the second sees
	 * a furnace that has already upgraded.
	 */
	private static void duplicateClick(GameTestHelper helper) {
		furnace(helper, Tier.T1, Direction.NORTH);
		Player player = player(helper, kit(Tier.T2, 3));

		InteractionResult first = use(helper, player);
		// Both clicks run in the same tick. The second uses a T2 kit on what is by then a T2
		// furnace, so the held count goes from 3 to 2, not to 1.
		InteractionResult second = use(helper, player);

		helper.assertTrue(first.consumesAction(), "the first click was refused: " + first);
		helper.assertTrue(second instanceof InteractionResult.Fail, "the second click was not refused: " + second);
		helper.assertTrue(player.getMainHandItem().getCount() == 2, "two clicks used "
				+ (3 - player.getMainHandItem().getCount()) + " kits");

		// And a T3 kit cannot jump the rebuild either.
		player.setItemInHand(InteractionHand.MAIN_HAND, kit(Tier.T3, 1));
		// T2 to T3 is a single step and coils are still carried (4 minus the one taken). This Fail
		// is therefore expected to come from the rebuild that is still running.
		InteractionResult third = use(helper, player);
		helper.assertTrue(third instanceof InteractionResult.Fail, "an upgrade during the rebuild was not refused: " + third);
		helper.assertTrue(helper.getBlockState(AT).is(FactoryContent.FURNACES.block(Tier.T2).orElseThrow().get()),
				"not T2 after the clicks");
		helper.succeed();
	}

	/** Crouching applies every kit the player carries, so a whole climb takes one click. */
	private static void sneakAppliesEveryKit(GameTestHelper helper) {
		ElectricFurnaceBlockEntity before = furnace(helper, Tier.T1, Direction.SOUTH);
		before.slots().setStack(0, new ItemStack(Items.RAW_COPPER, 7));

		Player player = player(helper, kit(Tier.T2, 1));
		// The T2 kit is in hand and the T3 kit is in the inventory. With shift held, one click is
		// expected to apply both in order and go from T1 to T3.
		player.getInventory().add(kit(Tier.T3, 1));
		player.setShiftKeyDown(true);

		InteractionResult result = use(helper, player);
		helper.assertTrue(result.consumesAction(), "the sneak click was refused: " + result);
		helper.assertTrue(helper.getBlockState(AT).is(FactoryContent.FURNACES.block(Tier.T3).orElseThrow().get()),
				"not T3 after a sneak click");

		ElectricFurnaceBlockEntity after = helper.getBlockEntity(AT, ElectricFurnaceBlockEntity.class);
		assertStack(helper, after.slots().stack(0), Items.RAW_COPPER, 7, "input");
		helper.assertTrue(after.rebuild().active(), "not rebuilding after the climb");
		// Neither kit can be found anywhere on the player afterwards, which shows both were
		// consumed by the single click.
		helper.assertTrue(TierUpgrade.findKit(player, Tier.T2).isEmpty()
				&& TierUpgrade.findKit(player, Tier.T3).isEmpty(), "kits were left over");
		helper.succeed();
	}

	private static ElectricFurnaceBlockEntity furnace(GameTestHelper helper, Tier tier, Direction facing) {
		// Sets FACING on the tier's default state so the upgrade tests can check that the facing
		// survives. It throws if `FURNACES` has no block for the tier.
		BlockState state = FactoryContent.FURNACES.block(tier).orElseThrow().get().defaultBlockState()
				.setValue(AbstractFurnaceBlock.FACING, facing);
		helper.setBlock(AT, state);
		return helper.getBlockEntity(AT, ElectricFurnaceBlockEntity.class);
	}

	private static ItemStack kit(Tier tier, int count) {
		// Fails loudly, naming the tier, if no kit item exists for it, so a test cannot run
		// against a missing item.
		return new ItemStack(TierContent.kit(tier).orElseThrow(
				() -> new IllegalStateException("no kit for " + tier)).get(), count);
	}

	/**
	 * A player holding {@code held}, carrying the Heating Coils the kits take. Without them the click
	 * is refused, and a test that expects a refusal would pass for the wrong reason.
	 */
	private static Player player(GameTestHelper helper, ItemStack held) {
		// A survival-mode mock player.
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, held);
		player.getInventory().add(coils(4));
		return player;
	}

	private static ItemStack coils(int count) {
		// Always the T1 Heating Coil item, whatever tier the kit is.
		return new ItemStack(TierContent.part(SignaturePart.HEATING_COIL, Tier.T1).orElseThrow().get(), count);
	}

	/** A kit is refused without its Heating Coil, and takes one when the player carries it. */
	private static void needsThePart(GameTestHelper helper) {
		furnace(helper, Tier.T1, Direction.NORTH);
		// Built without `player()` on purpose, so the player carries no coils and the first click
		// must be refused for lack of the part.
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		player.setItemInHand(InteractionHand.MAIN_HAND, kit(Tier.T2, 1));

		InteractionResult refused = use(helper, player);
		helper.assertTrue(refused instanceof InteractionResult.Fail, "a kit without its Heating Coil was not refused: " + refused);
		helper.assertTrue(helper.getBlockState(AT).is(FactoryContent.ELECTRIC_FURNACE_1.get()),
				"the furnace changed without its part");
		helper.assertTrue(player.getMainHandItem().getCount() == 1, "a refused kit was used up");

		// With the coils the kit works, and takes one of them.
		player.getInventory().add(coils(2));
		InteractionResult done = use(helper, player);
		helper.assertTrue(done.consumesAction(), "the kit with its part was refused: " + done);
		// Exactly 2 coils were added and one is taken, so the stack `findPart` finds should hold
		// 1.
		helper.assertTrue(TierUpgrade.findPart(player, coils(1).getItem()).getCount() == 1,
				"the upgrade did not take one Heating Coil");

		// The furnace family's part at T5 is still the T1 coil.
		helper.assertTrue(SignaturePart.forFamily("electric_furnace").flatMap(p -> p.at(Tier.T5)).orElse(null)
				== coils(1).getItem(), "a T5 furnace kit does not take the T1 coil, the best step there is");
		helper.succeed();
	}

	/** Drives the held item's use path for a right click on the top face of the block. */
	private static InteractionResult use(GameTestHelper helper, Player player) {
		// `BlockHitResult` needs world coordinates. The hit is the block centre on the UP face
		// with inside set to false, and the result of `onItemUseFirst` is returned unchanged for
		// the caller to assert on.
		BlockPos pos = helper.absolutePos(AT);
		BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
		ItemStack held = player.getMainHandItem();
		return held.getItem().onItemUseFirst(held, new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
	}

	private static void assertStack(GameTestHelper helper, ItemStack stack, Item item, int count, String what) {
		// Both the item and the count must match. The message names what was found, for example
		// "input is … , not 5 raw_iron".
		helper.assertTrue(stack.is(item) && stack.getCount() == count,
				what + " is " + stack + ", not " + count + " " + item);
	}

	/**
	 * Every test id, environment id and function key goes through here, so they all share the
	 * `melnevex_tech` namespace used by FUNCTIONS.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_tech", path);
	}
}
