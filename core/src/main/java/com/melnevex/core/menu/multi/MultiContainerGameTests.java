package com.melnevex.core.menu.multi;

import com.melnevex.core.testkit.TestPlayers;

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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for opening several containers as one menu: that the menu stays
 * open, that items move rather than being copied or lost, and that sections
 * close one by one.
 */
final class MultiContainerGameTests {

	private MultiContainerGameTests() {

	}

	private static final Identifier ROOM =
			Identifier.fromNamespaceAndPath("melnevex_core", "nerve_room");

	private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
			DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

	private static final String[] TESTS = {
			"containers_two_open_as_one",
			"containers_move_conserves",
			"containers_reach_closes_one",
			"containers_broken_closes_one",
			"containers_far_not_attached",
			"containers_close_button_forgets",
	};

	/** The two chests the tests open, relative to the test's origin. */
	private static final BlockPos A = new BlockPos(1, 1, 3), B = new BlockPos(4, 1, 3);

	/** Where the test player stands, within reach of both chests. */
	private static final BlockPos BETWEEN = new BlockPos(2, 1, 1);

	static {
		FUNCTIONS.register("containers_two_open_as_one", () -> MultiContainerGameTests::twoOpenAsOne);
		FUNCTIONS.register("containers_move_conserves", () -> MultiContainerGameTests::moveConserves);
		FUNCTIONS.register("containers_reach_closes_one", () -> MultiContainerGameTests::reachClosesOne);
		FUNCTIONS.register("containers_broken_closes_one", () -> MultiContainerGameTests::brokenClosesOne);
		FUNCTIONS.register("containers_far_not_attached", () -> MultiContainerGameTests::farNotAttached);
		FUNCTIONS.register("containers_close_button_forgets", () -> MultiContainerGameTests::closeButtonForgets);
	}

	static void install(IEventBus modBus) {
		FUNCTIONS.register(modBus);
		modBus.addListener(MultiContainerGameTests::register);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}

	private static void register(RegisterGameTestsEvent event) {
		// An empty environment: every test below sets up its own chests.
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("containers"), new TestEnvironmentDefinition.AllOf());
		for (String name : TESTS) {
			TestData<Holder<TestEnvironmentDefinition<?>>> data =
					new TestData<>(environment, ROOM, 100, 0, true, Rotation.NONE);
			event.registerTest(id(name),
					new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
		}
	}

	/**
	 * Holds what each test set up, so done() can undo it on success or failure alike.
	 */
	private static final class Setup {
		final GameTestHelper helper;
		final ServerLevel level;
		final ServerPlayer player;
		final ChestBlockEntity chestA, chestB;

		Setup(GameTestHelper helper, ServerPlayer player, ChestBlockEntity a, ChestBlockEntity b) {
			this.helper = helper;
			this.level = helper.getLevel();
			this.player = player;
			this.chestA = a;
			this.chestB = b;
		}

		/** Close whatever is open and clear the room: chests, dropped items and the test player. */
		void done() {
			// Closed first, so the chests lose their opener before they are cleared and removed.
			if (player.containerMenu != player.inventoryMenu) {
				player.closeContainer();
			}
			// Clears what the player remembers, so the next test does not start with chests from
			// this one.
			MultiContainers.forgetAll(player);
			for (BlockPos p : new BlockPos[] {A, B}) {
				BlockPos at = helper.absolutePos(p);
				if (level.getBlockEntity(at) instanceof Container c) {
					c.clearContent();
				}
				// Flag 2 only sends the change to clients, with no neighbour updates, while
				// clearing.
				level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
			}
			// An 8-block margin around the origin takes in the items that fall when a chest is
			// broken.
			AABB room = new AABB(
					helper.absolutePos(BlockPos.ZERO)).inflate(8.0);
			for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, room)) {
				e.discard();
			}
			// The test player leaves the server.
			MinecraftServer server = level.getServer();
			// Only removed while the list still holds this same player, so a player already gone
			// is not removed twice.
			if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
				server.getPlayerList().remove(player);
			}
		}
	}

	private static Setup setup(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		for (BlockPos p : new BlockPos[] {A, B}) {
			BlockPos at = helper.absolutePos(p);
			// Air above each chest keeps it from being blocked, so it opens when clicked.
			level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
			level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), 3);
		}
		ServerPlayer player = TestPlayers.survivor(helper, BETWEEN);
		// A fresh player starts with nothing remembered even if a player of the same identity ran
		// an earlier test.
		MultiContainers.forgetAll(player);
		ChestBlockEntity a = (ChestBlockEntity) level.getBlockEntity(helper.absolutePos(A));
		ChestBlockEntity b = (ChestBlockEntity) level.getBlockEntity(helper.absolutePos(B));
		return new Setup(helper, player, a, b);
	}

	/** Open with a right-click on the block, as a player would. */
	private static void open(Setup s, BlockPos rel) {
		BlockPos at = s.helper.absolutePos(rel);
		// Goes through the game mode's use path, so the opening runs the same code as a real
		// right-click.
		s.player.gameMode.useItemOn(s.player, s.level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
	}

	/** Open A, close it, open B: the two have to come up as one menu. */
	private static MultiContainerMenu openBoth(GameTestHelper helper, Setup s) {
		open(s, A);
		helper.assertTrue(s.player.containerMenu instanceof ChestMenu, "A did not open: " + s.player.containerMenu);
		// A has to be closed before B opens, since only containers that were opened before are
		// added to the new one.
		s.player.closeContainer();
		open(s, B);
		if (s.player.containerMenu instanceof MultiContainerMenu menu) {
			return menu;
		}
		// Thrown, not returned, so callers only ever get a real multi-container menu.
		throw helper.assertionException("A and B did not open together: " + s.player.containerMenu);
	}

	private static int openers(ChestBlockEntity chest) {
		// Reads the count the level keeps, not a field on the menu, so it shows what the chest
		// itself sees.
		return ChestBlockEntity.getOpenCount(chest.getLevel(), chest.getBlockPos());
	}

	/**
	 * Opening A and then B gives one menu with both chests, B first. It has to
	 * stay open a while later, with each chest counting one opener, and
	 * closing it closes both.
	 */
	private static void twoOpenAsOne(GameTestHelper helper) {
		Setup s = setup(helper);
		MultiContainerMenu menu;
		try {
			menu = openBoth(helper, s);
			helper.assertTrue(menu.sections().size() == 2,
					"the menu has " + menu.sections().size() + " sections, not 2");
			helper.assertTrue(menu.container(0) == s.chestB && menu.container(1) == s.chestA,
					"the chest just opened is not the first section");
			// Section 0 is B, the chest just opened, and section 1 is A.
			helper.assertTrue(menu.alive(0) && menu.alive(1), "a section opened closed");
			// The player's rows follow the two chests rather than sitting at 27.
			helper.assertTrue(menu.inventoryStart() == 54
					&& menu.slots.get(54).container == s.player.getInventory(),
					"the player's rows do not follow the two chests");
			// Both chests count the player as their opener.
			helper.assertTrue(openers(s.chestA) == 1 && openers(s.chestB) == 1,
					"each chest should count one opener, not " + openers(s.chestA) + " and " + openers(s.chestB));
		} catch (RuntimeException e) {
			s.done();
			throw e;
		}
		// 12 ticks lets any periodic recount of openers run before the menu and counts are checked
		// again.
		helper.runAfterDelay(12, () -> {
			try {
				helper.assertTrue(s.player.containerMenu == menu, "the menu closed by itself");
				helper.assertTrue(openers(s.chestA) == 1 && openers(s.chestB) == 1,
						"after a recount the chests count " + openers(s.chestA) + " and " + openers(s.chestB) + " openers, not 1 and 1");
				// And closing still lets both chests close.
				s.player.closeContainer();
				helper.assertTrue(openers(s.chestA) == 0 && openers(s.chestB) == 0,
						"closing the menu left a chest counted open");
			} finally {
				s.done();
			}
			helper.succeed();
		});
	}

	/**
	 * Items move between sections whole, a shift-click goes to the focused
	 * section only, and no item is made or lost on the way.
	 */
	private static void moveConserves(GameTestHelper helper) {
		Setup s = setup(helper);
		try {
			s.chestA.setItem(0, new ItemStack(Items.DIAMOND, 10));
			s.player.getInventory().setItem(9, new ItemStack(Items.EMERALD, 7));
			MultiContainerMenu menu = openBoth(helper, s);
			// The chest just opened comes first, so A is the second section.
			int a0 = menu.sections().get(1).start(), b0 = menu.sections().get(0).start();
			// Pick up A's first slot and put it down in B, whole, not halved.
			menu.clicked(a0, 0, ContainerInput.PICKUP, s.player);
			// Slot 4 of B is empty, so the whole stack lands there and nothing is carried.
			menu.clicked(b0 + 4, 0, ContainerInput.PICKUP, s.player);
			helper.assertTrue(s.chestA.getItem(0).isEmpty() && s.chestB.getItem(4).getCount() == 10
					&& menu.getCarried().isEmpty(), "the diamonds did not move whole from A to B");
			// Focus A and shift-click the player's first slot: it has to go to A and nowhere else.
			helper.assertTrue(menu.clickMenuButton(s.player, 33), "focusing A was refused");
			// The first slot of the player's part is inventory slot 9, where the emeralds were
			// put.
			menu.clicked(menu.inventoryStart(), 0, ContainerInput.QUICK_MOVE, s.player);
			int emeraldsA = count(s.chestA, Items.EMERALD.getDefaultInstance());
			int emeraldsB = count(s.chestB, Items.EMERALD.getDefaultInstance());
			helper.assertTrue(emeraldsA == 7 && emeraldsB == 0 && s.player.getInventory().countItem(Items.EMERALD) == 0,
					"a shift-click put " + emeraldsA + " emeralds in A and " + emeraldsB + " in B, not 7 in the focused A");
			// The diamond total never changes.
			int diamonds = count(s.chestA, Items.DIAMOND.getDefaultInstance()) + count(s.chestB, Items.DIAMOND.getDefaultInstance())
					+ s.player.getInventory().countItem(Items.DIAMOND)
					+ (menu.getCarried().is(Items.DIAMOND) ? menu.getCarried().getCount() : 0);
			helper.assertTrue(diamonds == 10, diamonds + " diamonds after the moves, not 10");
		} finally {
			s.done();
		}
		helper.succeed();
	}

	/**
	 * Walking out of one chest's reach must close only that window; walking
	 * out of reach of both closes the menu.
	 */
	private static void reachClosesOne(GameTestHelper helper) {
		Setup s = setup(helper);
		try {
			MultiContainerMenu menu = openBoth(helper, s);
			// B holds something, which its closed section must leave in the chest.
			s.chestB.setItem(0, new ItemStack(Items.GOLD_INGOT, 5));
			// Move to where B's chest is out of reach and A's is not.
			s.player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(-6, 1, 3))), 0, 0);
			// stillValid is called directly here, as the server would each tick, to drive the
			// closing.
			boolean stays = menu.stillValid(s.player);
			helper.assertTrue(stays, "the whole menu closed when only B went out of reach");
			helper.assertTrue(!menu.alive(0) && menu.alive(1), "B's section should have closed and A's stayed open");
			// A closed section shows no items, and the gold stays in the chest.
			helper.assertTrue(menu.slots.get(menu.sections().get(0).start()).getItem().isEmpty()
					&& s.chestB.getItem(0).getCount() == 5,
					"B's closed section still shows its gold, or the gold left the chest");
			// B no longer counts the player, and a click on its closed section
			// must not take anything out of it.
			helper.assertTrue(openers(s.chestB) == 0 && openers(s.chestA) == 1,
					"B still counts the player as an opener");
			// Clicking the first slot of B's closed section must carry nothing away.
			menu.clicked(menu.sections().get(0).start(), 0, ContainerInput.PICKUP, s.player);
			helper.assertTrue(menu.getCarried().isEmpty() && s.chestB.getItem(0).getCount() == 5,
					"a click on B's closed section took its gold");
			// Walking all the way out closes the window entirely.
			s.player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(-20, 1, 3))), 0, 0);
			helper.assertTrue(!menu.stillValid(s.player), "the menu stayed open with both chests out of reach");
		} finally {
			s.done();
		}
		helper.succeed();
	}

	/** Breaking one chest closes that section and only that section. */
	private static void brokenClosesOne(GameTestHelper helper) {
		Setup s = setup(helper);
		try {
			s.chestA.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
			MultiContainerMenu menu = openBoth(helper, s);
			BlockPos b = helper.absolutePos(B);
			// Flag 3 sends the removal with neighbour updates, as a broken block would.
			s.level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
			helper.assertTrue(menu.stillValid(s.player), "breaking B closed the whole menu");
			helper.assertTrue(!menu.alive(0) && menu.alive(1), "B's section stayed open after B was broken");
			// A is section 1; its first slot holds the 3 iron put there before opening.
			helper.assertTrue(menu.slots.get(menu.sections().get(1).start())
					.getItem().getCount() == 3, "A's section lost its iron");
		} finally {
			s.done();
		}
		helper.succeed();
	}

	/** Opening B with A out of reach opens B alone: A must not be dragged in. */
	private static void farNotAttached(GameTestHelper helper) {
		Setup s = setup(helper);
		try {
			open(s, A);
			helper.assertTrue(s.player.containerMenu instanceof ChestMenu, "A alone did not open as a chest");
			s.player.closeContainer();
			// Far from A, beside B.
			s.player.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 1, 3))), 0, 0);
			open(s, B);
			helper.assertTrue(s.player.containerMenu instanceof ChestMenu, "B opened as " + s.player.containerMenu + " with A out of reach");
			helper.assertTrue(openers(s.chestA) == 0, "A was opened from out of reach");
		} finally {
			s.done();
		}
		helper.succeed();
	}

	/** A section's close button forgets only that chest. */
	private static void closeButtonForgets(GameTestHelper helper) {
		Setup s = setup(helper);
		try {
			MultiContainerMenu menu = openBoth(helper, s);
			// Back out of A's section, as a player would with the on-screen button.
			helper.assertTrue(menu.clickMenuButton(s.player, 1), "closing A's section was refused");
			helper.assertTrue(menu.alive(0) && !menu.alive(1) && openers(s.chestA) == 0, "A's close button did not close A alone");
			s.player.closeContainer();
			// Opening B must bring back only B: A was forgotten and is no longer added.
			open(s, B);
			// A plain ChestMenu means B opened alone, without A added.
			helper.assertTrue(s.player.containerMenu instanceof ChestMenu, "B came back with A after A's window was closed");
		} finally {
			s.done();
		}
		helper.succeed();
	}

	/**
	 * Counts by item only, so components on the stacks do not split the count.
	 */
	private static int count(Container container, ItemStack like) {
		int n = 0;
		for (int i = 0; i < container.getContainerSize(); i++) {
			if (ItemStack.isSameItem(container.getItem(i), like)) {
				n += container.getItem(i).getCount();
			}
		}
		return n;
	}

}
