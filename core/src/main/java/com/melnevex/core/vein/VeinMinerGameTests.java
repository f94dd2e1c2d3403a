/*
 * Registers five game tests that check the vein miner in a live server world, and runs each one.
 * install puts a deferred register of test functions and a listener on the mod bus; on
 * RegisterGameTestsEvent, each name in TESTS becomes a test under one shared environment, tied to
 * the function registered under the same path. Each test builds its blocks, gives a fresh survival
 * player a tool and settings through VeinMiner.set, breaks one block by hand, and checks the world
 * after a delay. Every final check clears the blocks and item entities it made and removes the
 * player in a finally block before calling succeed.
 */
package com.melnevex.core.vein;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The vein miner in a running world: logs fell, shafts stop at the wrong block, and a tunnel
 * stops short of the water.
 *
 * <p>Each test places its blocks, spawns a {@link ServerPlayer} on an embedded connection, and
 * breaks one block through {@link ServerPlayer#gameMode}, the way a real hand breaks it.
 */
final class VeinMinerGameTests {

    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    private static final Identifier ROOM = Identifier.fromNamespaceAndPath("melnevex_core", "nerve_room");
    /**
     * Holds the test functions under the melnevex_core namespace; register reaches each one
     * through a resource key built from the same id as its test.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    /**
     * Each name must match a path registered with FUNCTIONS in the static block, because register
     * looks the function up by that same id.
     */
    private static final String[] TESTS = {
            "vein_fells_a_tree",
            "vein_shaft_stops_at_the_wrong_block",
            "vein_tunnel_stops_short_of_water",
            "vein_keeps_the_last_point",
            "vein_off_or_sneaking_takes_one"
    };

    static {
        // The suppliers only hand method references to the deferred register, which creates the
        // entries once install registers FUNCTIONS on the mod bus.
        FUNCTIONS.register("vein_fells_a_tree", () -> VeinMinerGameTests::fellsATree);
        FUNCTIONS.register("vein_shaft_stops_at_the_wrong_block", () -> VeinMinerGameTests::shaftStops);
        FUNCTIONS.register("vein_tunnel_stops_short_of_water", () -> VeinMinerGameTests::tunnelStopsShortOfWater);
        FUNCTIONS.register("vein_keeps_the_last_point", () -> VeinMinerGameTests::keepsTheLastPoint);
        FUNCTIONS.register("vein_off_or_sneaking_takes_one", () -> VeinMinerGameTests::offOrSneakingTakesOne);
    }

    private VeinMinerGameTests() {
    }

    /**
     * Needs the mod bus during startup: it registers FUNCTIONS there and adds the listener that
     * turns TESTS into game tests.
     */
    static void install(final IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(VeinMinerGameTests::register);
    }

    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * One environment, an AllOf given no definitions, is registered once and shared by all five
     * tests.
     */
    private static void register(final RegisterGameTestsEvent event) {
        final Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("vein_miner"),
                new TestEnvironmentDefinition.AllOf());
        for (final String name : TESTS) {
            // The tree test runs in the nerve room, the others in the empty structure.
            final Identifier structure = name.equals("vein_fells_a_tree") ? ROOM : EMPTY_STRUCTURE;
            final TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                    environment,
                    structure,
                    100,
                    0,
                    true,
                    Rotation.NONE);
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    data));
        }
    }

    // -- the tests ----------------------------------------------------------------------------------------------------

    /**
     * One block of the trunk, and the whole tree is on the ground.
     */
    private static void fellsATree(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // absolutePos turns the structure-relative (1,1,1) into world coordinates, so every offset
        // below lies inside this test's structure.
        final BlockPos base = helper.absolutePos(new BlockPos(1, 1, 1));
        final BlockPos far = base.offset(4, 3, 4);
        // Clears the 5 x 4 x 5 box from base to base+(4,3,4), so leftovers from an earlier run
        // cannot join the tree.
        fill(level, base, far, Blocks.AIR.defaultBlockState());

        // An oak trunk four high, with a diagonal branch off its top.
        final List<BlockPos> tree = List.of(
                base.offset(2, 0, 2), base.offset(2, 1, 2), base.offset(2, 2, 2),
                base.offset(2, 3, 2), base.offset(3, 3, 3), base.offset(4, 3, 4));
        for (final BlockPos p : tree) {
            level.setBlockAndUpdate(p, Blocks.OAK_LOG.defaultBlockState());
        }
        // One trunk block as bark: the miner takes the wood along with the logs.
        level.setBlockAndUpdate(base.offset(2, 3, 2), Blocks.OAK_WOOD.defaultBlockState());

        // Logs it must not take: a birch touching the trunk, and an oak not touching the tree.
        final BlockPos birch = base.offset(1, 1, 2);
        // The lone oak is two blocks from the trunk on both x and z, so it touches no block of the
        // tree.
        final BlockPos lone = base.offset(0, 0, 0);
        level.setBlockAndUpdate(birch, Blocks.BIRCH_LOG.defaultBlockState());
        level.setBlockAndUpdate(lone, Blocks.OAK_LOG.defaultBlockState());

        // The player stands at (0,0,4) of the box, clear of the tree, holding an iron axe.
        final ServerPlayer player = player(helper, base.offset(0, 0, 4), Items.IRON_AXE);
        VeinMiner.set(player, new VeinSettings(true, VeinShape.SHAPELESS, 64, 1, true));
        // Breaks the trunk's bottom block, base+(2,0,2); every other tree block must come down
        // through the miner.
        player.gameMode.destroyBlock(tree.getFirst());

        // A failed assertion throws, so the finally block still cleans up, and succeed is reached
        // only when every check passed.
        helper.runAfterDelay(SETTLE, () -> {
            try {
                for (final BlockPos p : tree) {
                    helper.assertTrue(level.getBlockState(p).isAir(), "the tree's block at " + p + " still stands");
                }
                helper.assertTrue(level.getBlockState(birch).is(Blocks.BIRCH_LOG),
                        "the birch beside the oak was taken");
                helper.assertTrue(level.getBlockState(lone).is(Blocks.OAK_LOG),
                        "the lone oak, not touching the tree, was taken");

                // One point of wear per block: the tree has six blocks, the bark block included,
                // so the axe must show damage 6.
                final int damage = player.getMainHandItem().getDamageValue();
                helper.assertTrue(damage == tree.size(),
                        "the axe took " + damage + " wear for " + tree.size() + " blocks");

                // Every block's drop lands at the player's feet or in the inventory.
                final int logs = itemsNear(level, player, Items.OAK_LOG)
                        + itemsNear(level, player, Items.OAK_WOOD)
                        + player.getInventory().countItem(Items.OAK_LOG)
                        + player.getInventory().countItem(Items.OAK_WOOD);
                // Drops within a block of the player and items already in the inventory together
                // must equal six; itemsIn only feeds the message, showing how many drops stayed by
                // the tree.
                helper.assertTrue(logs == tree.size(),
                        logs + " logs landed at the player's feet, not " + tree.size()
                                + "; " + itemsIn(level, base, far) + " items lie in the tree's box");
            } finally {
                fill(level, base, far, Blocks.AIR.defaultBlockState());
                // Item entities are discarded from the box widened by one block, so drops cannot
                // count toward a later run.
                clearItems(level, base, far);
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    /**
     * A shaft walks until its block changes, and stops there.
     */
    private static void shaftStops(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        // A solid 3 x 11 x 3 stone column; top is the centre of its top layer.
        fill(level, base, base.offset(2, 10, 2), Blocks.STONE.defaultBlockState());

        // Cobblestone at depth two is taken with the stone; dirt at depth four stops the shaft.
        final BlockPos top = base.offset(1, 10, 1);
        // Depths count down from top: depth 2 is cobblestone and depth 4 is dirt.
        level.setBlockAndUpdate(top.below(2), Blocks.COBBLESTONE.defaultBlockState());
        level.setBlockAndUpdate(top.below(4), Blocks.DIRT.defaultBlockState());

        // The player stands on the column, directly above the block it breaks.
        final ServerPlayer player = player(helper, top.above(), Items.STONE_PICKAXE);
        VeinMiner.set(player, new VeinSettings(true, VeinShape.DOWN, 10, 1, true));
        player.gameMode.destroyBlock(top);

        helper.runAfterDelay(SETTLE, () -> {
            try {
                // Depths 0 to 3 must be air, the cobblestone at 2 included; that is four blocks,
                // the same count the wear check expects.
                for (int d = 0; d < 4; d++) {
                    helper.assertTrue(level.getBlockState(top.below(d)).isAir(),
                            "the shaft stopped above depth " + d);
                }
                helper.assertTrue(level.getBlockState(top.below(4)).is(Blocks.DIRT),
                        "the pickaxe took the dirt");
                helper.assertTrue(level.getBlockState(top.below(5)).is(Blocks.STONE),
                        "the shaft went on past the dirt");
                // The block east of depth 1 is part of the column's wall and must remain, so the
                // shaft is one block wide.
                helper.assertTrue(level.getBlockState(top.below(1).east()).is(Blocks.STONE),
                        "a 1 x 1 shaft took its wall");

                final int damage = player.getMainHandItem().getDamageValue();
                helper.assertTrue(damage == 4, "the pickaxe took " + damage + " wear for 4 blocks");
            } finally {
                fill(level, base, base.offset(2, 10, 2), Blocks.AIR.defaultBlockState());
                clearItems(level, base, base.offset(2, 11, 2));
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    /**
     * A two-tall tunnel walks until a tile of water joins it, and leaves the water standing.
     */
    private static void tunnelStopsShortOfWater(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        // Stone fills x 0 to 3, y -1 to 2, z 0 to 9 around base, so the tunnel has stone on every
        // side except where the water is placed.
        fill(level, base.offset(0, -1, 0), base.offset(3, 2, 9), Blocks.STONE.defaultBlockState());

        // Room for the player at the tunnel's mouth.
        level.setBlockAndUpdate(base.offset(1, 0, 0), Blocks.AIR.defaultBlockState());
        // Clearing (1,0,0) and (1,1,0) gives the player a two-high space at the mouth.
        level.setBlockAndUpdate(base.offset(1, 1, 0), Blocks.AIR.defaultBlockState());

        // Water beside the tunnel's upper block at z = 5.
        final BlockPos water = base.offset(2, 1, 5);
        // Water at x = 2 lies beside (1,1,5), the tunnel's upper block at z = 5, but not beside
        // the floor block (1,0,5) under it.
        level.setBlockAndUpdate(water, Blocks.WATER.defaultBlockState());

        final ServerPlayer player = player(helper, base.offset(1, 0, 0), Items.IRON_PICKAXE);
        VeinMiner.set(player, new VeinSettings(true, VeinShape.TUNNEL, 8, 1, true));
        // Breaks the floor block in front of the player at z = 1; the checks below expect both
        // rows to be taken along +z from there.
        player.gameMode.destroyBlock(base.offset(1, 0, 1));

        helper.runAfterDelay(SETTLE, () -> {
            try {
                // Both rows come down from z = 1 to z = 4.
                for (int z = 1; z <= 4; z++) {
                    helper.assertTrue(level.getBlockState(base.offset(1, 0, z)).isAir()
                                    && level.getBlockState(base.offset(1, 1, z)).isAir(),
                            "the tunnel stopped before z = " + z);
                }
                // The floor block at z = 5 has no water beside it and is taken.
                helper.assertTrue(level.getBlockState(base.offset(1, 0, 5)).isAir(),
                        "the floor block with no water beside it stayed");
                // The tile above it is not.
                helper.assertTrue(level.getBlockState(base.offset(1, 1, 5)).is(Blocks.STONE),
                        "the tunnel opened onto the water");
                // Nothing past the water is taken.
                helper.assertTrue(level.getBlockState(base.offset(1, 0, 6)).is(Blocks.STONE),
                        "the tunnel went on past the water");
                // The water tile must still hold fluid after the blocks around it were mined.
                helper.assertTrue(!level.getFluidState(water).isEmpty(), "the water is gone");
            } finally {
                fill(level, base.offset(0, -1, 0), base.offset(3, 2, 9), Blocks.AIR.defaultBlockState());
                clearItems(level, base.offset(0, -1, 0), base.offset(3, 2, 9));
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    /**
     * A nearly worn pickaxe stops the shaft with one use left instead of breaking.
     */
    private static void keepsTheLastPoint(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        // A 3 x 12 x 3 column, one layer taller than the one in shaftStops.
        fill(level, base, base.offset(2, 11, 2), Blocks.STONE.defaultBlockState());

        final BlockPos top = base.offset(1, 11, 1);
        final ServerPlayer player = player(helper, top.above(), Items.IRON_PICKAXE);
        final ItemStack pick = player.getMainHandItem();
        // Damage set to max minus 5 leaves five uses, for which VeinRules.budget is expected to
        // return 3.
        pick.setDamageValue(pick.getMaxDamage() - 5);
        helper.assertTrue(VeinRules.budget(player) == 3, "a pickaxe with 5 uses left may take "
                + VeinRules.budget(player) + " more, not 3");

        VeinMiner.set(player, new VeinSettings(true, VeinShape.DOWN, 12, 1, true));
        // The block broken by hand plus a budget of 3 makes four blocks, depths 0 to 3, and 5 uses
        // minus 4 leaves the 1 checked below.
        player.gameMode.destroyBlock(top);

        helper.runAfterDelay(SETTLE, () -> {
            try {
                final ItemStack held = player.getMainHandItem();
                // The held stack must still be an iron pickaxe; one that had broken would no
                // longer be.
                helper.assertTrue(held.is(Items.IRON_PICKAXE), "the pickaxe broke");
                helper.assertTrue(held.getMaxDamage() - held.getDamageValue() == 1,
                        "the pickaxe has " + (held.getMaxDamage() - held.getDamageValue()) + " uses left, not 1");
                for (int d = 0; d < 4; d++) {
                    helper.assertTrue(level.getBlockState(top.below(d)).isAir(), "block " + d + " of the shaft stands");
                }
                // Depth 4 is the first block past the four the pickaxe could pay for.
                helper.assertTrue(level.getBlockState(top.below(4)).is(Blocks.STONE),
                        "the shaft went past what the pickaxe could take");
            } finally {
                fill(level, base, base.offset(2, 11, 2), Blocks.AIR.defaultBlockState());
                clearItems(level, base, base.offset(2, 12, 2));
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    /**
     * Switched off or sneaking, the miner takes only the one block.
     */
    private static void offOrSneakingTakesOne(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(1, 2, 1));
        fill(level, base, base.offset(2, 6, 2), Blocks.STONE.defaultBlockState());
        // top is the centre of the top layer of a 3 x 7 x 3 stone column.
        final BlockPos top = base.offset(1, 6, 1);

        final ServerPlayer player = player(helper, top.above(), Items.IRON_PICKAXE);
        // With the first flag false, the check at tick 10 expects only the broken block to go.
        VeinMiner.set(player, new VeinSettings(false, VeinShape.DOWN, 6, 1, true));
        player.gameMode.destroyBlock(top);

        // The three stages run at ticks 10, 20 and 50; each breaks the next block down by hand,
        // top first, then depth 1, then depth 2.
        helper.runAfterDelay(10, () -> {
            // Switched off, the block below stays.
            helper.assertTrue(level.getBlockState(top.below()).is(Blocks.STONE),
                    "the miner took more than one block while off");

            // Sneaking keeps one too, with everything switched on.
            VeinMiner.set(player, new VeinSettings(true, VeinShape.DOWN, 6, 1, true));
            // Sneaking is set before the break, so it is in effect when destroyBlock runs.
            player.setShiftKeyDown(true);
            player.gameMode.destroyBlock(top.below());
        });
        helper.runAfterDelay(20, () -> {
            // Depth 2 still standing shows that the sneaking break at depth 1 took only that
            // block.
            helper.assertTrue(level.getBlockState(top.below(2)).is(Blocks.STONE),
                    "the miner took more than one block while sneaking");

            // Let go, and it runs again: the checks above passed because the miner held back.
            player.setShiftKeyDown(false);
            // Unsneaking and breaking depth 2 must take depths 2 through 6, five blocks, down to
            // the column's bottom layer at base.
            VeinMiner.set(player, new VeinSettings(true, VeinShape.DOWN, 5, 1, true));
            player.gameMode.destroyBlock(top.below(2));
        });
        // Runs 30 ticks after the last break, the same wait as SETTLE.
        helper.runAfterDelay(50, () -> {
            try {
                for (int d = 2; d <= 6; d++) {
                    helper.assertTrue(level.getBlockState(top.below(d)).isAir(), "the shaft stopped above depth " + d);
                }
            } finally {
                fill(level, base, base.offset(2, 6, 2), Blocks.AIR.defaultBlockState());
                clearItems(level, base, base.offset(2, 7, 2));
                leave(helper, player);
            }
            helper.succeed();
        });
    }

    // -- helpers ------------------------------------------------------------------------------------------------------

    /**
     * Ticks to wait for the mining to finish.
     */
    private static final int SETTLE = 30;

    /**
     * Flag 2 sends each change to clients without notifying neighbours, unlike setBlockAndUpdate,
     * which the tests use for single blocks.
     */
    private static void fill(final ServerLevel level, final BlockPos from, final BlockPos to, final BlockState state) {
        for (final BlockPos p : BlockPos.betweenClosed(from, to)) {
            level.setBlock(p, state, 2);
        }
    }

    /**
     * Sums stack counts rather than entities, so one entity holding two logs counts as two; the
     * search box is the player's box widened by one block on each side.
     */
    private static int itemsNear(final ServerLevel level, final ServerPlayer player, final Item item) {
        int n = 0;
        for (final ItemEntity e
                : level.getEntitiesOfClass(ItemEntity.class,
                        player.getBoundingBox().inflate(1.0))) {
            if (e.getItem().is(item)) {
                n += e.getItem().getCount();
            }
        }
        return n;
    }

    /**
     * Counts item entities, not items, and serves only in a failure message.
     */
    private static int itemsIn(final ServerLevel level, final BlockPos from, final BlockPos to) {
        return level.getEntitiesOfClass(ItemEntity.class,
                AABB.encapsulatingFullBlocks(from, to).inflate(1.0)).size();
    }

    /**
     * Widened by one block so that drops lying just outside the box are removed as well.
     */
    private static void clearItems(final ServerLevel level, final BlockPos from, final BlockPos to) {
        for (final ItemEntity e
                : level.getEntitiesOfClass(ItemEntity.class,
                        AABB.encapsulatingFullBlocks(from, to).inflate(1.0))) {
            e.discard();
        }
    }

    /**
     * A real {@link ServerPlayer} in the test world, standing with its feet on {@code feet}.
     *
     * <p>On an embedded connection, so the player list has somewhere to send its packets.
     */
    private static ServerPlayer player(final GameTestHelper helper, final BlockPos feet, final Item tool) {
        final MinecraftServer server = helper.getLevel().getServer();
        // A random name for each player.
        final String name = "vein" + Integer.toHexString(
                ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        final CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        // The player is built from the cookie's profile and client information, and the same
        // cookie then goes to placeNewPlayer.
        final ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        final Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is created only for its side effect: it takes the connection as its handler,
        // so the connection has a channel to write to.
        new EmbeddedChannel(connection);
        // Adds the player to the server's player list, which sends its packets through this
        // connection.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // Survival mode, so breaking wears the tool as the wear checks expect.
        player.setGameMode(GameType.SURVIVAL);
        // Stands the player at the bottom centre of feet, with yaw and pitch 0.
        player.snapTo(Vec3.atBottomCenterOf(feet), 0f, 0f);
        // A fresh stack each time, so wear starts at zero.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(tool));
        return player;
    }

    /**
     * Removes the player from the player list, unless it is gone already.
     */
    private static void leave(final GameTestHelper helper, final ServerPlayer player) {
        final MinecraftServer server = helper.getLevel().getServer();
        // Compares by identity, so a second call, or a different player with the same UUID,
        // removes nothing.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }
}
