/*
 * Six game tests for the Rat and Frog kits are registered under one group through
 * KinTests.install. Most tests get a player of the species from KinTests.with. The gnawing and
 * tool tests instead build a full survival player with survivor() and remove it from the server in
 * a finally block. State is set up by writing keys into the player's tag through KinB.edit, and
 * tick logic is driven by posting PlayerTickEvent.Post to the game bus by hand. The dropped and
 * clear helpers count or discard the item entities around a broken block.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.waking.Omen;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Game tests for the Rat and Frog kits, installed under the {@code ratfrog} group.
 */
final class RatFrogGameTests {

	private RatFrogGameTests() {}

	/**
	 * Each test name maps to its method, and the casts give each method reference its target type;
	 * Map.of throws on a duplicate name and gives no fixed order, so the tests must not depend on
	 * one another.
	 */
	static void install(IEventBus modBus) {
		KinTests.install(modBus, "ratfrog", Map.of(
				"rat_is_half_a_block_tall", (Consumer<GameTestHelper>) RatFrogGameTests::ratHeight,
				"rat_gnaws_what_mining_allows", (Consumer<GameTestHelper>) RatFrogGameTests::ratGnaw,
				"frog_starts_a_tadpole_then_grows", (Consumer<GameTestHelper>) RatFrogGameTests::tadpole,
				"frog_lash_pulls_and_hurts", (Consumer<GameTestHelper>) RatFrogGameTests::lash,
				"frog_dries_and_a_tadpole_dries_faster", (Consumer<GameTestHelper>) RatFrogGameTests::dry,
				"a_broken_tool_is_replaced", (Consumer<GameTestHelper>) RatFrogGameTests::toolSwap));
	}

	private static void ratHeight(GameTestHelper helper) {
		// The accepted height is over 0.3 and at most 0.5; for comparison, RatMath.height() works
		// out to 0.27 × 1.8 = 0.486, inside that window.
		KinTests.with(helper, Species.RAT, new BlockPos(4, 1, 4), player -> {
			float height = player.getDimensions(Pose.STANDING).height();
			helper.assertTrue(height <= 0.5f, "a standing Rat is " + height + " tall, over half a block");
			helper.assertTrue(height > 0.3f, "a standing Rat is only " + height + " tall");
		});
	}

	/**
	 * The Rat gnaws what mining has earned: a new Rat breaks stone and drops the stone itself, never
	 * cobblestone; a new Rat is too weak for an ore and gets only its normal drop; Mining 15 lets it
	 * gnaw the ore whole.
	 */
	private static void ratGnaw(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		// This is a real server player rather than a test mock, so it stays in the player list
		// until the finally block removes it.
		ServerPlayer rat = survivor(helper, Species.RAT);
		rat.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
		// The three blocks stand two apart along x, closer than the three-block search radius of
		// dropped and clear, so each block's drops are cleared before the next block is broken.
		BlockPos stone = helper.absolutePos(new BlockPos(2, 2, 2));
		BlockPos ore = helper.absolutePos(new BlockPos(4, 2, 2));
		BlockPos ore2 = helper.absolutePos(new BlockPos(6, 2, 2));
		try {
			level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
			level.setBlockAndUpdate(ore, Blocks.DIAMOND_ORE.defaultBlockState());
			level.setBlockAndUpdate(ore2, Blocks.DIAMOND_ORE.defaultBlockState());

			helper.assertTrue(rat.gameMode.destroyBlock(stone), "the Rat could not break the stone");
			helper.assertTrue(dropped(level, stone, Items.STONE) == 1
							&& dropped(level, stone, Items.COBBLESTONE) == 0,
					"a new Rat should gnaw stone whole: stone "
							+ dropped(level, stone, Items.STONE) + ", cobblestone "
							+ dropped(level, stone, Items.COBBLESTONE));
			// Stone drops lie within reach of the first ore's search box; clearing them keeps each
			// check to the drops of its own block.
			clear(level, stone);

			helper.assertTrue(rat.gameMode.destroyBlock(ore), "the Rat could not break the diamond ore");
			helper.assertTrue(dropped(level, ore, Items.DIAMOND) >= 1
							&& dropped(level, ore, Items.DIAMOND_ORE) == 0,
					"a new Rat is too weak to gnaw an ore whole: diamonds "
							+ dropped(level, ore, Items.DIAMOND) + ", ore "
							+ dropped(level, ore, Items.DIAMOND_ORE));
			// Needed before the second ore: diamonds left here sit two blocks from ore2 and would
			// break its "no diamonds" check.
			clear(level, ore);

			// Diamond ore's hardness of 3.0 needs (3.0 − 1.5) / 0.1 = 15 levels under
			// RatMath.levelFor, so Mining 15 is the first level that gnaws it whole.
			RpgEvents.grantSkill(rat, Skill.MINING, Skill.totalForLevel(15));
			helper.assertTrue(rat.gameMode.destroyBlock(ore2), "the Rat could not break the second diamond ore");
			helper.assertTrue(dropped(level, ore2, Items.DIAMOND_ORE) == 1
							&& dropped(level, ore2, Items.DIAMOND) == 0,
					"a Mining 15 Rat should gnaw an ore whole: ore "
							+ dropped(level, ore2, Items.DIAMOND_ORE) + ", diamonds "
							+ dropped(level, ore2, Items.DIAMOND));
		} finally {
			// This runs even when an assertion throws, turning each test block back to air and
			// discarding any drops left around it.
			for (BlockPos p : List.of(stone, ore, ore2)) {
				level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
				clear(level, p);
			}
			level.getServer().getPlayerList().remove(rat);
		}
		// This is reached only when every assertion above has passed.
		helper.succeed();
	}

	private static void tadpole(GameTestHelper helper) {
		KinTests.with(helper, Species.FROG, new BlockPos(4, 1, 4), player -> {
			// 24000 ticks is one in-game day, the tadpole stage a new Frog starts with.
			helper.assertTrue(Frog.tadpoleLeft(player) == 24000L,
					"a new Frog has " + Frog.tadpoleLeft(player) + " ticks of tadpole, not a day");
			KinB.edit(player, tag -> tag.putLong("frog_tadpole_left", 100L));
			player.tickCount = 100;
			// The tick is posted straight to the event bus, so the Frog's tick handler runs once
			// without waiting for the server.
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
			helper.assertTrue(Frog.tadpoleLeft(player) == 0L,
					"the tadpole's day ended and it is still "
							+ Frog.tadpoleLeft(player) + " ticks from a Frog");
		});
	}

	private static void lash(GameTestHelper helper) {
		KinTests.with(helper, Species.FROG, new BlockPos(4, 1, 4), player -> {
			// The tadpole counter is removed first, so the lash is tested without it.
			KinB.clear(player, "frog_tadpole_left");
			// The zombie stands five blocks from the Frog along x and has no AI, so any movement
			// it gets comes from the lash.
			Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(9, 1, 4));
			float before = zombie.getHealth();
			Frog.lash(player, zombie);
			helper.assertTrue(zombie.getHealth() < before, "the lash did no damage");
			// The vector runs from the zombie to the Frog, and a positive dot product means the
			// zombie's motion points toward the Frog. For example, (−0.8, 0.1, 0) against (−5, 0,
			// 0) gives 4.
			Vec3 toward = player.position().subtract(zombie.position());
			helper.assertTrue(zombie.getDeltaMovement().dot(toward) > 0,
					"the lash did not pull the zombie toward the Frog: " + zombie.getDeltaMovement());
		});
	}

	/** The drying stages, and that a tadpole dries six times faster. */
	private static void dry(GameTestHelper helper) {
		KinTests.with(helper, Species.FROG, new BlockPos(4, 1, 4), player -> {
			// At 20 ticks a second, 7200 ticks is six minutes and 14400 is twelve; each case moves
			// the wet time back from the current game time.
			long now = player.level().getGameTime();
			KinB.clear(player, "frog_tadpole_left");
			KinB.edit(player, tag -> tag.putLong("frog_wet_at", now - 7200L));
			helper.assertTrue(Frog.dryStage(player) == 1,
					"6 dry minutes should be Drying, not stage " + Frog.dryStage(player));
			KinB.edit(player, tag -> tag.putLong("frog_wet_at", now - 14400L));
			helper.assertTrue(Frog.dryStage(player) == 2,
					"12 dry minutes should be Parched, not stage " + Frog.dryStage(player));
			KinB.edit(player, tag -> {
				// With a tadpole, one minute (1200 ticks) at six times the speed counts as six
				// minutes, giving the same stage 1 as the first case.
				tag.putLong("frog_wet_at", now - 1200L);
				tag.putLong("frog_tadpole_left", 5000L);
			});
			helper.assertTrue(Frog.dryStage(player) == 1,
					"a tadpole dries six times faster: stage " + Frog.dryStage(player));
		});
	}

	/**
	 * A broken tool is replaced from the hotbar: the same item is preferred over another pickaxe,
	 * and another pickaxe takes over once no same item is left.
	 */
	private static void toolSwap(GameTestHelper helper) {
		ServerPlayer rat = survivor(helper, Species.RAT);
		try {
			Inventory inv = rat.getInventory();
			ItemStack worn = new ItemStack(Items.IRON_PICKAXE);
			// One use short of breaking, so digging a single dirt block breaks it.
			worn.setDamageValue(worn.getMaxDamage() - 1);
			inv.setItem(0, worn);
			// The diamond pickaxe in slot 2 sits nearer the selected slot than the spare iron one
			// in slot 5, so picking slot 5 shows that a matching item wins over nearness.
			inv.setItem(2, new ItemStack(Items.DIAMOND_PICKAXE));
			inv.setItem(5, new ItemStack(Items.IRON_PICKAXE));
			inv.setSelectedSlot(0);

			BlockPos at = helper.absolutePos(new BlockPos(3, 2, 3));
			rat.level().setBlockAndUpdate(at, Blocks.DIRT.defaultBlockState());
			helper.assertTrue(rat.gameMode.destroyBlock(at), "the Rat could not dig");
			helper.assertTrue(rat.getMainHandItem().isEmpty(),
					"the iron pickaxe did not break: " + rat.getMainHandItem());
			// The swap happens on the player tick, not at the moment the tool breaks.
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(rat));
			helper.assertTrue(rat.getMainHandItem().is(Items.IRON_PICKAXE),
					"the spare iron pickaxe did not come to hand: " + rat.getMainHandItem());
			// The spare must be moved out of its slot, not copied.
			helper.assertTrue(inv.getItem(5).isEmpty(), "the spare is in hand and still on the hotbar");
			helper.assertTrue(inv.getItem(2).is(Items.DIAMOND_PICKAXE),
					"the diamond pickaxe was taken before the same item");

			// The stack now in hand is the spare. Wearing it down as well leaves no iron pickaxe,
			// so the second break must fall back to the diamond one.
			ItemStack worn2 = rat.getMainHandItem();
			worn2.setDamageValue(worn2.getMaxDamage() - 1);
			rat.level().setBlockAndUpdate(at, Blocks.DIRT.defaultBlockState());
			helper.assertTrue(rat.gameMode.destroyBlock(at), "the Rat could not dig again");
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(rat));
			helper.assertTrue(rat.getMainHandItem().is(Items.DIAMOND_PICKAXE),
					"another pickaxe did not take over: " + rat.getMainHandItem());
		} finally {
			// The player leaves the server even when an assertion fails.
			helper.getLevel().getServer().getPlayerList().remove(rat);
		}
		helper.succeed();
	}

	/** The number of items of the given kind lying within three blocks of a block. */
	private static int dropped(ServerLevel level, BlockPos pos, Item item) {
		// Stack counts are summed rather than entities counted, so one entity holding two items
		// counts as 2. AABB(pos) is the block's unit cube and inflate(3.0) grows it by three
		// blocks on each side, giving a 7×7×7 search box.
		int n = 0;
		for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3.0))) {
			if (e.getItem().is(item)) {
				n += e.getItem().getCount();
			}
		}
		return n;
	}

	private static void clear(ServerLevel level, BlockPos pos) {
		// Every item entity in the box is discarded, whatever its kind.
		var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3.0));
		for (ItemEntity e : drops) {
			e.discard();
		}
	}

	/**
	 * A real survivor given the species, its stats and its body, put in the test ground. The
	 * connection is an embedded channel and the listener drops every packet sent to it.
	 */
	private static ServerPlayer survivor(GameTestHelper helper, Species species) {
		MinecraftServer server = helper.getLevel().getServer();
		// nextInt(0x1000, 0xFFFF) always has four hex digits, so names look like "kin1a2b"; the
		// UUID is random, so two tests that draw the same name still get separate profiles.
		String name = "kin" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
		var cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
		ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
				cookie.clientInformation());
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Wrapping the connection in an EmbeddedChannel gives it an in-memory channel with no
		// socket behind it.
		new EmbeddedChannel(connection);
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		// This listener is assigned after placeNewPlayer, so it is the one in use for the rest of
		// the test, and it drops every outgoing packet.
		player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie) {
			@Override
			public void send(Packet<?> packet) {
			}
		};
		// Survival mode is needed because blocks broken in creative drop nothing and tools take no
		// damage.
		player.setGameMode(GameType.SURVIVAL);
		player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
		long now = helper.getLevel().getGameTime();
		// The species is recorded with the current game time first; after that, the stats are
		// applied and the kit's wake hook runs.
		SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED, false, now));
		SpeciesStats.apply(player);
		species.kit().onWake(player);
		return player;
	}
}
