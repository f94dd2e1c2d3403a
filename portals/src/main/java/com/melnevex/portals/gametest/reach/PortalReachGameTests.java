package com.melnevex.portals.gametest.reach;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.gametest.PlanetBench;
import com.melnevex.portals.interaction.PortalInteractionService;
import com.melnevex.portals.interaction.PortalMenuAnchors;
import com.melnevex.portals.net.PortalInteractPayload;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * In-engine tests of interactions made through a portal doorway: mounting,
 * remote block breaking and the menu pin that follows an opened container.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PortalReachGameTests {
	static final String NAMESPACE = "melnevex_portals_reach";

	private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
	private static final List<String> TESTS = List.of(
			"no_mount_through_doorway",
			"remote_break_follows_aim",
			"remote_menu_pin_follows_doorway");

	private PortalReachGameTests() {
	}

	@SubscribeEvent
	public static void registerFunctions(RegisterEvent event) {
		// When the bench mode is on, neither the test functions nor the tests are registered. Both
		// handlers have to skip together, because a test would otherwise name a function that was
		// never registered.
		if (PlanetBench.enabled()) {
			return;
		}
		event.register(Registries.TEST_FUNCTION, id("no_mount_through_doorway"), () -> PortalReachGameTests::noMount);
		event.register(Registries.TEST_FUNCTION, id("remote_break_follows_aim"), () -> PortalReachGameTests::breakFollowsAim);
		event.register(Registries.TEST_FUNCTION, id("remote_menu_pin_follows_doorway"), () -> PortalReachGameTests::menuPin);
	}

	@SubscribeEvent
	public static void registerTests(RegisterGameTestsEvent event) {
		if (PlanetBench.enabled()) {
			return;
		}
		Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
				id("server"), new TestEnvironmentDefinition.AllOf());
		for (String name : TESTS) {
			// Each test has a 200-tick limit and runs on the empty structure. The ticks below are
			// driven by hand through onServerTick rather than by waiting for game time.
			TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
					environment, EMPTY_STRUCTURE, 200, 0, true, Rotation.NONE);
			GameTestInstance test = new FunctionGameTestInstance(
					ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data);
			event.registerTest(id(name), test);
		}
	}

	/**
	 * Right-clicking a boat through the doorway must not put the player in it.
	 */
	private static void noMount(GameTestHelper helper) {
		Rig rig = Rig.make(helper);
		try {
			// This spot is in front of the far doorway, so the boat can be reached only through
			// the near doorway.
			Vec3d spot = rig.far.pointOf(0.5, 0.0, 1.3);
			Boat boat = EntityTypes.OAK_BOAT.create(rig.level, EntitySpawnReason.TRIGGERED);
			helper.assertTrue(boat != null, "no boat");
			boat.setPos(spot.toMinecraft());
			rig.level.addFreshEntity(boat);

			rig.aimThrough(boat.getBoundingBox().getCenter());
			rig.interactions.onPortalInteract(rig.player, new PortalInteractPayload(
					1, rig.source, PortalInteractPayload.Action.USE_ENTITY,
					boat.blockPosition(), Direction.UP, Vec3d.of(boat.position()),
					InteractionHand.MAIN_HAND, boat.getUUID()));

			// Checked from both sides, the player's vehicle and the boat's passengers, so a
			// half-done mount also fails.
			helper.assertTrue(rig.player.getVehicle() == null,
					"the player boarded a boat through the doorway: riding " + rig.player.getVehicle());
			helper.assertTrue(!boat.hasPassenger(rig.player), "the boat took the player as a passenger");
			// A direct mount still works, so the boat itself is not what refused.
			helper.assertTrue(rig.player.startRiding(boat), "an ordinary mount was refused");
			rig.player.stopRiding();
			boat.discard();
		} finally {
			rig.close();
		}
		helper.succeed();
	}

	/**
	 * Mine a block by hand through the doorway, swap the held item mid-break,
	 * then look away. The swapped-in tool must not be credited with the whole
	 * break so far, and the break must stop once the aim leaves the block.
	 */
	private static void breakFollowsAim(GameTestHelper helper) {
		Rig rig = Rig.make(helper);
		// The stone sits just in front of the far doorway at about middle height, so the player
		// reaches it only through the doorway.
		BlockPos stone = BlockPos.containing(rig.far.pointOf(0.5, 0.4, 1.5).toMinecraft());
		try {
			rig.level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
			Vec3 centre = Vec3.atCenterOf(stone);

			rig.aimThrough(centre);
			// Stage one: hand mining.
			rig.interactions.onPortalInteract(rig.player, new PortalInteractPayload(
					1, rig.source, PortalInteractPayload.Action.START_DESTROY,
					stone, Direction.SOUTH, Vec3d.of(centre),
					InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));

			MinecraftServer server = rig.level.getServer();
			// Two seconds by hand is not enough for stone.
			for (int i = 0; i < 40; i++) {
				rig.interactions.onServerTick(server);
			}
			helper.assertTrue(rig.level.getBlockState(stone).is(Blocks.STONE), "stone broke by hand within 40 ticks");

			// Stage two: a pickaxe is swapped into the hand mid-break.
			rig.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE));
			// A single tick is enough to show the fault: if the whole elapsed time were rated at
			// pickaxe speed, a netherite pickaxe would finish stone within that tick.
			rig.interactions.onServerTick(server);
			helper.assertTrue(rig.level.getBlockState(stone).is(Blocks.STONE),
					"the swapped-in pickaxe was credited with the whole break so far");

			// Stage three: the aim leaves the block and the break must stop.
			rig.player.lookAt(EntityAnchorArgument.Anchor.EYES,
					rig.player.getEyePosition().add(1.0, 0.0, 0.0));
			for (int i = 0; i < 60; i++) {
				rig.interactions.onServerTick(server);
			}
			helper.assertTrue(rig.level.getBlockState(stone).is(Blocks.STONE),
					"the break went on after the aim left");
		} finally {
			// Removes the test block even after a failure, so a leftover block cannot affect later
			// runs in the same structure.
			rig.level.removeBlock(stone, false);
			rig.close();
		}
		helper.succeed();
	}

	/**
	 * A chest opened through the doorway pins its menu to the doorway and
	 * window; the pin has to be torn down when the doorway closes.
	 */
	private static void menuPin(GameTestHelper helper) {
		Rig rig = Rig.make(helper);
		BlockPos chest = BlockPos.containing(rig.far.pointOf(0.5, 0.2, 1.5).toMinecraft());
		try {
			rig.level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
			Vec3 centre = Vec3.atCenterOf(chest);
			rig.aimThrough(centre);
			rig.interactions.onPortalInteract(rig.player, new PortalInteractPayload(
					1, rig.source, PortalInteractPayload.Action.USE_ITEM_ON,
					chest, Direction.SOUTH, Vec3d.of(centre),
					InteractionHand.MAIN_HAND, PortalInteractPayload.NONE_ENTITY));

			helper.assertTrue(rig.player.containerMenu != rig.player.inventoryMenu, "the chest did not open");
			PortalMenuAnchors.Anchor pin = PortalMenuAnchors.anchorOf(rig.player.getUUID()).orElse(null);
			helper.assertTrue(pin != null
							&& pin.portal().equals(rig.source)
							&& pin.dimension().equals(rig.level.dimension())
							&& pin.containerId() == rig.player.containerMenu.containerId,
					"the menu was not pinned to its doorway and window: " + pin);

			// One tick with the doorway open and the chest in reach must keep the pin; otherwise
			// the later check could pass just because pins never last a tick.
			rig.interactions.onServerTick(rig.level.getServer());
			helper.assertTrue(PortalMenuAnchors.anchorOf(rig.player.getUUID()).isPresent(),
					"the pin was dropped while the doorway was open and the chest in reach");

			// The doorway closes with the window still open.
			PortalRegistry portals = rig.portals();
			// Only the source endpoint is closed, and the chest window stays open, so the pin can
			// be dropped only because its doorway closed and not because the menu ended.
			portals.put(portals.get(rig.source).orElseThrow().withOpen(false));
			rig.interactions.onServerTick(rig.level.getServer());
			helper.assertTrue(PortalMenuAnchors.anchorOf(rig.player.getUUID()).isEmpty(), "the pin outlived its doorway");

			rig.player.closeContainer();
		} finally {
			rig.level.removeBlock(chest, false);
			rig.close();
		}
		helper.succeed();
	}

	/**
	 * A linked pair of doorways inside the structure, and a player standing in
	 * front of the source doorway. The portal ids get a random suffix so that
	 * each run registers its own pair.
	 */
	private static final class Rig {
		final ServerLevel level;
		final PortalFrame near;
		final PortalFrame far;
		final Identifier source;
		final Identifier target;
		final ServerPlayer player;
		/**
		 * Each rig gets its own service on a fresh network, so break and menu state from one test
		 * does not carry over to the next.
		 */
		final PortalInteractionService interactions = new PortalInteractionService(new PortalNetwork());

		private Rig(ServerLevel level, PortalFrame near, PortalFrame far, Identifier source, Identifier target,
				ServerPlayer player) {
			this.level = level;
			this.near = near;
			this.far = far;
			this.source = source;
			this.target = target;
			this.player = player;
		}

		static Rig make(GameTestHelper helper) {
			ServerLevel level = helper.getLevel();
			BlockPos nearCorner = helper.absolutePos(new BlockPos(1, 3, 1));
			// The far corner sits 8 blocks along X from the near one, with the same height and
			// depth, so both doorways lie in the same plane inside the empty structure.
			BlockPos farCorner = helper.absolutePos(new BlockPos(9, 3, 1));
			// A 2x3 doorway spanning the X and Y axes.
			PortalFrame near = PortalFrame.of(Vec3d.of(nearCorner.getX(), nearCorner.getY(), nearCorner.getZ()),
					Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0);
			PortalFrame far = PortalFrame.of(Vec3d.of(farCorner.getX(), farCorner.getY(), farCorner.getZ()),
					Vec3d.of(1.0, 0.0, 0.0), Vec3d.of(0.0, 1.0, 0.0), 2.0, 3.0);

			PortalWorldData data = level.getServer().getDataStorage()
					.computeIfAbsent(PortalWorldData.TYPE);
			// The random suffix gives each run its own pair of ids in the shared world data, so a
			// run never reuses or removes another run's portals.
			Identifier source = unique("source");
			Identifier target = unique("target");
			// Each endpoint links to the other and both are open, so the pair works in both
			// directions.
			data.portals().put(new PortalEndpoint(source, level.dimension(), near, Optional.of(target), true));
			data.portals().put(new PortalEndpoint(target, level.dimension(), far, Optional.of(source), true));
			// Marks the saved data as changed after the direct edits to its registry.
			data.touch();

			ServerPlayer player = helper.makeMockServerPlayerInLevel();
			player.setGameMode(GameType.SURVIVAL);
			// In front of the near doorway, facing into it.
			Vec3d feet = near.pointOf(0.5, 0.0, 1.2);
			player.teleport(new TeleportTransition(level, feet.toMinecraft(), Vec3.ZERO,
					180.0f, 0.0f, TeleportTransition.DO_NOTHING));

			return new Rig(level, near, far, source, target, player);
		}

		// Points the player at where the far-side point appears through the near doorway.
		void aimThrough(Vec3 farPoint) {
			// Maps a far-side point through the transform from the far frame to the near frame,
			// which gives where it appears in the near doorway. Looking at that spot sends the
			// player's aim through the near doorway and on to the original point.
			Vec3d seen = PortalTransform.between(far, near).mapPosition(Vec3d.of(farPoint));
			player.lookAt(EntityAnchorArgument.Anchor.EYES, seen.toMinecraft());
		}

		PortalRegistry portals() {
			return level.getServer().getDataStorage()
					.computeIfAbsent(PortalWorldData.TYPE).portals();
		}

		void close() {
			// Clears the service state first; then the shared world data is freed of this run's
			// portals and the mock player is removed. This happens in finally blocks, so it runs
			// even after a failed assertion.
			interactions.reset();
			PortalWorldData data = level.getServer().getDataStorage()
					.computeIfAbsent(PortalWorldData.TYPE);
			data.portals().remove(source);
			data.portals().remove(target);
			data.touch();
			level.getServer().getPlayerList().remove(player);
		}
	}

	private static Identifier unique(String purpose) {
		return Identifier.fromNamespaceAndPath("melnevex_portals",
				"gametest_reach_portal_" + purpose + "_" + UUID.randomUUID().toString().replace("-", ""));
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(NAMESPACE, path);
	}
}
