package com.melnevex.tech.tool;

import com.melnevex.core.vein.VeinRules;
import com.melnevex.tech.electricity.ElectricityContent;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandlerUtil;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Game tests for the Drill: mining on charge with a real server player, and charging from a Battery Bank.
 *
 * <p>They check that a block costs what the model says it costs, that falling below that cost stops the drilling,
 * that a flat Drill does not drill, and that energy moved in joules lands as a thousand times as many millijoules.</p>
 */
final class DrillGameTests {

	/**
	 * The empty structure; the tests place every block they need themselves.
	 */
	private static final Identifier EMPTY = Identifier.withDefaultNamespace("empty");

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS = DeferredRegister.create(
			Registries.TEST_FUNCTION,
			"melnevex_tech");

	/**
	 * These names are also the test function ids and the test ids, so both registrations have to
	 * use the same strings.
	 */
	private static final String MINES = "tool_drill_mines_on_charge";
	private static final String CHARGES = "tool_drill_charges_from_battery_bank";

	static {
		// Registered in a static block so the functions are queued before install hands the
		// register to the bus.
		FUNCTIONS.register(MINES, () -> DrillGameTests::minesOnCharge);
		FUNCTIONS.register(CHARGES, () -> DrillGameTests::chargesFromBank);
	}

	private DrillGameTests() {
	}

	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(DrillGameTests::register);
	}

	private static void register(RegisterGameTestsEvent event) {
		// An AllOf with nothing inside sets up no extra conditions for these tests.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				Identifier.fromNamespaceAndPath("melnevex_tech", "drill"),
				new TestEnvironmentDefinition.AllOf());

		for (String name : List.of(MINES, CHARGES)) {
			Identifier id = Identifier.fromNamespaceAndPath("melnevex_tech", name);

			// 40 ticks allowed, and the test is required to pass.
			event.registerTest(
					id,
					new FunctionGameTestInstance(
							ResourceKey.create(Registries.TEST_FUNCTION, id),
							new TestData(environment, EMPTY, 40, 0, true, Rotation.NONE)));
		}
	}

	/**
	 * A charged Drill harvests by its tip's tier, spends exactly the model's millijoules per block, and stops cutting
	 * once it cannot afford a block.
	 */
	private static void minesOnCharge(GameTestHelper helper) {
		// A real server player is used so destroyBlock goes through the full survival breaking
		// path.
		ServerPlayer player = player(helper);

		try {
			// The starter: a Stone Tip, a full Lead-Acid battery and a Small Motor.
			ItemStack drill = DrillContent.starter();
			player.setItemInHand(InteractionHand.MAIN_HAND, drill);
			// Read the held stack back, because the player holds its own copy of what was passed
			// to setItemInHand.
			ItemStack held = player.getMainHandItem();

			BlockState stone = Blocks.STONE.defaultBlockState();
			// The expected speed for a stone block is exactly the model's speed for this tip and
			// motor.
			float accelerator = DrillMath.speed(DrillMath.Tip.STONE, DrillMath.Motor.SMALL);

			helper.assertTrue(held.has(DataComponents.TOOL), "a charged, complete Drill has no tool rules");
			helper.assertTrue(held.isCorrectToolForDrops(stone), "a charged Drill does not harvest stone");
			helper.assertTrue(
					held.getDestroySpeed(stone) == accelerator,
					"a Stone Tip and Small Motor cut stone at " + held.getDestroySpeed(stone) + ", not " + accelerator);

			// The tip sets the harvest tier, like a stone pickaxe's.
			helper.assertTrue(held.isCorrectToolForDrops(Blocks.IRON_ORE.defaultBlockState()), "a Stone Tip does not harvest iron ore");
			// Stone tier stops below diamond, as a stone pickaxe does.
			helper.assertTrue(
					!held.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState()),
					"a Stone Tip harvests diamond ore");

			// A Drill digs dirt like a shovel, but does not cut logs.
			helper.assertTrue(held.isCorrectToolForDrops(Blocks.DIRT.defaultBlockState()), "a Drill does not dig dirt like a shovel");
			// 1.0 is the speed of a tool with no effect on the block.
			helper.assertTrue(
					!held.isCorrectToolForDrops(Blocks.OAK_LOG.defaultBlockState())
							&& held.getDestroySpeed(Blocks.OAK_LOG.defaultBlockState()) == 1.0F,
					"a Drill cuts logs like an axe");

			// Drilling spends the model's millijoules.
			BlockPos at = new BlockPos(1, 1, 1);
			// The block has to be placed before reading the charge, so the measured difference is
			// only the cost of breaking it.
			helper.setBlock(at, Blocks.STONE);
			long before = DrillItem.storedMj(held);
			long cost = DrillMath.costMj(DrillItem.hardness(stone), DrillMath.Tip.STONE, DrillMath.Motor.SMALL);

			// Pins the model: stone with a Stone Tip and Small Motor costs 9,000 mJ.
			helper.assertTrue(cost == 9000, "stone costs a Stone Tip and Small Motor " + cost + " mJ, not 9 J");
			helper.assertTrue(player.gameMode.destroyBlock(helper.absolutePos(at)), "the player could not break the stone");
			helper.assertBlockPresent(Blocks.AIR, at);

			// Read the held stack again after breaking, as breaking may swap in a modified stack.
			held = player.getMainHandItem();
			helper.assertTrue(
					DrillItem.storedMj(held) == before - cost,
					"breaking stone spent " + (before - DrillItem.storedMj(held)) + " mJ, not " + cost);

			// Below a block's cost the Drill stops drilling.
			DrillItem.setStoredMj(held, cost - 1);
			// One mJ short of a block's cost already disables the tool rules for it.
			helper.assertTrue(
					!held.isCorrectToolForDrops(stone) && held.getDestroySpeed(stone) == 1.0F,
					"a Drill short of a block's cost still drills it");

			// A block dug without the Drill's power costs no charge.
			helper.setBlock(at, Blocks.STONE);
			// The return is ignored; all that matters is that breaking by hand leaves the charge
			// at cost - 1.
			player.gameMode.destroyBlock(helper.absolutePos(at));
			helper.assertTrue(DrillItem.storedMj(player.getMainHandItem()) == cost - 1, "a block dug by hand cost charge");

			// An empty Drill keeps its parts but loses its tool rules.
			DrillItem.setStoredMj(held, 0);
			helper.assertTrue(!held.has(DataComponents.TOOL), "a flat Drill keeps its tool rules");
			helper.assertTrue(
					!held.isCorrectToolForDrops(stone) && held.getDestroySpeed(stone) == 1.0F,
					"a flat Drill still drills");

			// A flat Drill may vein-mine nothing.
			int budget = ((DrillItem) DrillContent.DRILL.get()).veinBudget(player, held, 64, stone);
			helper.assertTrue(budget == 0, "a flat Drill may vein-mine " + budget + " blocks");

			// A full Lead-Acid Drill's vein budget on stone.
			DrillItem.setStoredMj(held, DrillMath.Battery.LEAD_ACID.capacityMj());
			// With a cap of 1000, a full Lead-Acid battery allows 332 extra stone.
			helper.assertTrue(
					((DrillItem) DrillContent.DRILL.get()).veinBudget(player, held, 1000, stone) == 332,
					"a full Lead-Acid Drill's vein budget is "
							+ ((DrillItem) DrillContent.DRILL.get()).veinBudget(player, held, 1000, stone)
							+ ", not 332");

			// The vein is paid block by block against the charge: 180 J of stone buys the broken block plus 19, and each
			// block costs by its own hardness.
			DrillItem.setStoredMj(held, 180_000);
			BlockState deepslate = Blocks.DEEPSLATE.defaultBlockState();
			// 180,000 mJ at 9,000 mJ per stone pays for 20 blocks; one of them is the broken
			// block, which leaves 19 extra.
			int onStone = VeinRules.budget(player, false, stone);
			int onDeepslate = VeinRules.budget(player, false, deepslate);

			// The budget with no block given must match the stone-priced one for this charge.
			helper.assertTrue(
					onStone == 19 && VeinRules.budget(player) == onStone,
					"180 J buys " + onStone + " extra stone (" + VeinRules.budget(player) + " unpriced), not 19");

			long deepCost = DrillMath.costMj(DrillItem.hardness(deepslate), DrillMath.Tip.STONE, DrillMath.Motor.SMALL);
			// Deepslate is harder, so each block costs more and fewer extra blocks fit in 180 J.
			helper.assertTrue(
					onDeepslate == 180_000 / deepCost - 1 && onDeepslate < onStone,
					"180 J buys " + onDeepslate + " extra deepslate at " + deepCost + " mJ each");

			// Each tip has its own tier: gold reaches diamond ore, diamond reaches obsidian.
			DrillItem.setStoredMj(held, DrillMath.Battery.LEAD_ACID.capacityMj());
			// Index 0 is the tip; the list is changed here and then written back with setParts.
			List<ItemStack> parts = DrillItem.parts(held);

			parts.set(0, new ItemStack(DrillContent.TIP_GOLD.get()));
			DrillItem.setParts(held, parts);
			helper.assertTrue(held.isCorrectToolForDrops(Blocks.DIAMOND_ORE.defaultBlockState()), "a Gold Tip does not harvest diamond ore");
			helper.assertTrue(!held.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()), "a Gold Tip harvests obsidian");
			// A gold tip has to beat the iron tip with the same motor.
			helper.assertTrue(
					held.getDestroySpeed(stone) > DrillMath.speed(DrillMath.Tip.IRON, DrillMath.Motor.SMALL),
					"a Gold Tip is not faster than iron");

			parts.set(0, new ItemStack(DrillContent.TIP_DIAMOND.get()));
			DrillItem.setParts(held, parts);
			helper.assertTrue(held.isCorrectToolForDrops(Blocks.OBSIDIAN.defaultBlockState()), "a Diamond Tip does not harvest obsidian");

			// Without a tip the Drill does not drill, and the battery keeps its charge.
			long charge = DrillItem.storedMj(held);
			// An empty tip slot must turn the Drill off without touching the charge on the battery
			// at index 1.
			parts.set(0, ItemStack.EMPTY);
			DrillItem.setParts(held, parts);
			helper.assertTrue(!held.has(DataComponents.TOOL), "a Drill with no tip still drills");
			helper.assertTrue(
					DrillPartItem.storedMj(DrillItem.parts(held).get(1)) == charge,
					"the battery lost charge");

			helper.succeed();
		} finally {
			// The player is removed even when an assertion throws, so no stray players are left
			// behind.
			leave(helper, player);
		}
	}

	/**
	 * A Drill charges from a Battery Bank, directly and through the item energy capability: everything that leaves the
	 * bank lands in the Drill, up to its battery's capacity, and no charge can be extracted.
	 */
	private static void chargesFromBank(GameTestHelper helper) {
		BlockPos at = new BlockPos(1, 1, 1);
		helper.setBlock(at, ElectricityContent.BATTERY_BANK_1.get());

		EnergyHandler bank = helper.getLevel().getCapability(Capabilities.Energy.BLOCK, helper.absolutePos(at), null);

		helper.assertTrue(bank != null, "a Battery Bank has no energy capability");

		try (Transaction tx = Transaction.openRoot()) {
			// The bank is filled with a committed root transaction, so the later reads see 10,000
			// J.
			bank.insert(10_000, tx);
			tx.commit();
		}

		long bankStart = bank.getAmountAsLong();

		helper.assertTrue(bankStart == 10_000, "the bank took " + bankStart + " J, not 10,000");

		// Charge the Drill directly, one tick at a time.
		ItemStack drill = DrillContent.starter();
		// Starts from empty so every joule moved afterwards shows up as charge.
		DrillItem.setStoredMj(drill, 0);
		DrillMath.Battery battery = DrillMath.Battery.LEAD_ACID;
		int first = DrillItem.charge(drill, bank);

		helper.assertTrue(
				first == battery.chargeJoulesPerTick(),
				"one tick moved " + first + " J, not " + battery.chargeJoulesPerTick());

		// Keep charging until the Drill is full: everything leaving the bank lands in the battery.
		long moved = first;

		// The loop is capped at 1,000 ticks so it cannot run forever; it stops at the first tick
		// that moves nothing.
		for (int tick = 0; tick < 1_000; tick++) {
			int got = DrillItem.charge(drill, bank);

			if (got == 0) {
				break;
			}

			moved += got;
		}

		long stored = DrillItem.storedMj(drill);

		helper.assertTrue(stored == battery.capacityMj(), "charging stopped at " + stored + " mJ, not full");
		// Every joule that left the bank must land as exactly 1,000 mJ.
		helper.assertTrue(
				moved * 1000 == stored,
				"the Drill gained " + stored + " mJ for " + moved + " J moved");
		helper.assertTrue(
				bankStart - bank.getAmountAsLong() == moved,
				"the bank lost " + (bankStart - bank.getAmountAsLong()) + " J for " + moved + " J moved");

		// Through the item capability: the capacity is the battery's in joules, what the bank gives the Drill takes,
		// and extraction gives nothing.
		ItemStack flat = DrillContent.starter();
		DrillItem.setStoredMj(flat, 0);
		// The access holds the stack, so the charged result is read back from the access, not from
		// flat.
		ItemAccess access = ItemAccess.forStack(flat);
		EnergyHandler item = Capabilities.Energy.ITEM.getCapability(flat, access);

		helper.assertTrue(
				item != null && item.getCapacityAsLong() == battery.capacityMj() / 1000,
				"a Drill has no energy capability of its battery's size");

		long bankBefore = bank.getAmountAsLong();
		// 1,000 J are offered, but only one tick's charge rate should arrive.
		int viaApi = EnergyHandlerUtil.move(bank, item, 1_000, null);
		long gained = DrillItem.storedMj(access.getResource().toStack());

		helper.assertTrue(
				viaApi == battery.chargeJoulesPerTick() && gained == (long) viaApi * 1000,
				"the item API moved " + viaApi + " J and the Drill gained " + gained + " mJ");
		helper.assertTrue(bankBefore - bank.getAmountAsLong() == viaApi, "the item API made or lost energy");

		// The transaction is never committed, so a wrongly nonzero extract would be rolled back.
		try (Transaction tx = Transaction.openRoot()) {
			helper.assertTrue(item.extract(100, tx) == 0, "a Drill gave up charge");
		}

		helper.succeed();
	}

	// -------- a server player on an embedded connection --------

	private static ServerPlayer player(GameTestHelper helper) {
		MinecraftServer server = helper.getLevel().getServer();
		// A random hex suffix keeps player names apart between test runs.
		String name = "drill" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
		ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
		Connection connection = new Connection(PacketFlow.SERVERBOUND);

		// The channel gives the connection a working pipeline, so placeNewPlayer can send packets.
		new EmbeddedChannel(connection);
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		player.setGameMode(GameType.SURVIVAL);
		player.setPos(helper.absoluteVec(new Vec3(1.5, 1.0, 3.5)));

		return player;
	}

	private static void leave(GameTestHelper helper, ServerPlayer player) {
		MinecraftServer server = helper.getLevel().getServer();

		// Remove only if this exact player is still listed under its UUID.
		if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
			server.getPlayerList().remove(player);
		}
	}
}
