/*
 * Game tests for the nature content, registered through NeoForge. A static block files each test
 * body from TESTS as a test function under "melnevex_core", and install hooks the registry and the
 * game-test event onto the mod bus. On that event, register adds one shared environment and one
 * test instance per name, reusing each name as both the test id and the function key. The bark and
 * pulp tests each join a fake survival player, use its held item on blocks through the server game
 * mode, assert blocks and items, and then clear the blocks and drop the player.
 */
package com.melnevex.core.nature;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.datamaps.builtin.NeoForgeDataMaps;

/**
 * Game tests for the nature content: bark from stripping logs, pulp from a water cauldron,
 * and the tags and sign entities of the rubber wood set.
 */
final class NatureGameTests {
    /**
     * The vanilla "empty" structure gives each test a template with no blocks of its own; tests
     * place what they need at positions relative to it.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * Registry of test function bodies under the mod namespace; its entries become real only once
     * it is registered on the mod bus in install.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    /**
     * Single source of test names: the same keys feed both the function registry and the test
     * instances, so a test and its function always share an id. Map.of rejects duplicate names at
     * class load.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "nature_bark_from_stripping", NatureGameTests::barkFromStripping,
            "nature_pulp_from_cauldron", NatureGameTests::pulpFromCauldron,
            "nature_rubber_wood_set", NatureGameTests::woodSet
    );

    static {
        // The supplier returns the same shared method reference each time the registry asks for
        // it.
        TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
    }

    private NatureGameTests() {
    }

    /**
     * Must be called during mod construction, before registries freeze, or neither the functions
     * nor the listener take effect.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(NatureGameTests::register);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private static void register(RegisterGameTestsEvent event) {
        // AllOf with no arguments combines no environment changes, so tests run in the world as it
        // is.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("nature"), new TestEnvironmentDefinition.AllOf());
        // The ResourceKey built from id(name) matches the key the static block registered the
        // function under, which is how the instance finds its body.
        TESTS.keySet().forEach(name -> event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(environment, EMPTY_STRUCTURE, 60, 0, true, Rotation.NONE)
        )));
    }

    /**
     * Strips an oak, a birch and a rubber log with an iron axe and checks the stripped states and the bark dropped.
     */
    private static void barkFromStripping(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Three logs in a row along the east axis, each one block apart, so drops from all three
        // fall inside one shared search box.
        BlockPos oak = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos birch = oak.east(1);
        BlockPos rubber = oak.east(2);

        level.setBlockAndUpdate(oak, Blocks.OAK_LOG.defaultBlockState());
        level.setBlockAndUpdate(birch, Blocks.BIRCH_LOG.defaultBlockState());
        level.setBlockAndUpdate(rubber, CoreNature.RUBBER_LOG.get().defaultBlockState());

        // Checked up front because without a strippables entry the axe would not change the rubber
        // log, and the failure later would be less clear.
        helper.assertTrue(CoreNature.RUBBER_LOG.get().defaultBlockState().typeHolder()
                .getData(NeoForgeDataMaps.STRIPPABLES) != null,
                "the strippables data map has no entry for the rubber log");

        // Two blocks south of the oak log keeps the player in reach of all three logs.
        ServerPlayer player = player(helper, oak.south(2));
        try {
            strip(level, player, oak);
            strip(level, player, birch);
            strip(level, player, rubber);
        } catch (RuntimeException | Error crash) {
            leave(helper, player);
            throw crash;
        }

        // Five ticks give dropped bark time to spawn as item entities before they are counted.
        helper.runAfterDelay(5, () -> {
            try {
                helper.assertTrue(level.getBlockState(oak).is(Blocks.STRIPPED_OAK_LOG),
                        "the oak log was not stripped");
                helper.assertTrue(level.getBlockState(birch).is(Blocks.STRIPPED_BIRCH_LOG),
                        "the birch log was not stripped");
                helper.assertTrue(level.getBlockState(rubber).is(RubberWood.STRIPPED_LOG.get()),
                        "the rubber log did not strip to a stripped rubber log: " + level.getBlockState(rubber));

                // The box reaches 8 blocks out sideways and 3 up and down from the oak log,
                // covering the birch and rubber logs and where their drops land.
                AABB area = new AABB(oak).inflate(8, 3, 8);
                // Oak and rubber each count toward Bark, giving the expected total of 2; birch
                // alone feeds Birch Bark, so 1.
                helper.assertTrue(count(level, area, CoreNature.BARK.get()) == 2,
                        "stripping oak and rubber left " + count(level, area, CoreNature.BARK.get()) + " Bark, not 2");
                helper.assertTrue(count(level, area, CoreNature.BIRCH_BARK.get()) == 1,
                        "stripping birch left " + count(level, area, CoreNature.BIRCH_BARK.get()) + " Birch Bark, not 1");
                helper.succeed();
            } finally {
                // Cleanup runs whether the assertions pass or fail, so leftover logs and items
                // cannot affect later tests in the same area.
                for (BlockPos p : new BlockPos[]{oak, birch, rubber}) {
                    level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
                }
                for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(oak).inflate(8, 3, 8))) {
                    e.discard();
                }
                leave(helper, player);
            }
        });
    }

    private static void pulpFromCauldron(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos cauldron = helper.absolutePos(new BlockPos(1, 2, 1));
        // Level 3 is a full water cauldron, so a successful soak can be seen as a drop to 2.
        level.setBlockAndUpdate(cauldron, Blocks.WATER_CAULDRON.defaultBlockState()
                .setValue(LayeredCauldronBlock.LEVEL, 3));

        ServerPlayer player = player(helper, cauldron.south(3));
        try {
            // Three Bark is expected to do nothing: level stays 3 and no Pulp appears.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CoreNature.BARK.get(), 3));
            use(level, player, cauldron);
            helper.assertTrue(level.getBlockState(cauldron).getValue(LayeredCauldronBlock.LEVEL) == 3,
                    "three Bark soaked");
            helper.assertTrue(pulps(player) == 0, "three Bark made a Pulp");

            // Five Birch Bark is expected to soak: level 3 drops to 2, one Pulp is added, and one
            // bark remains in hand, so the soak used 4.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CoreNature.BIRCH_BARK.get(), 5));
            use(level, player, cauldron);
            helper.assertTrue(level.getBlockState(cauldron).getValue(LayeredCauldronBlock.LEVEL) == 2,
                    "the cauldron kept its level: " + level.getBlockState(cauldron).getValue(LayeredCauldronBlock.LEVEL));
            helper.assertTrue(pulps(player) == 1, "four Birch Bark made " + pulps(player) + " Pulp");
            helper.assertTrue(player.getMainHandItem().getCount() == 1,
                    "the bark left in hand is " + player.getMainHandItem().getCount() + ", not 1");
            helper.succeed();
        } finally {
            level.setBlockAndUpdate(cauldron, Blocks.AIR.defaultBlockState());
            leave(helper, player);
        }
    }

    /**
     * Checks the block tags of the rubber wood set and that the sign block entities accept the rubber signs.
     */
    private static void woodSet(GameTestHelper helper) {
        // Checks only block tags and sign validity, so it needs no player, placed blocks or
        // cleanup.
        helper.assertTrue(RubberWood.PLANKS.get().defaultBlockState().is(BlockTags.PLANKS), "planks are not in #planks");
        helper.assertTrue(RubberWood.STAIRS.get().defaultBlockState().is(BlockTags.WOODEN_STAIRS), "stairs are not wooden stairs");
        helper.assertTrue(RubberWood.SLAB.get().defaultBlockState().is(BlockTags.WOODEN_SLABS), "the slab is not a wooden slab");
        helper.assertTrue(RubberWood.FENCE.get().defaultBlockState().is(BlockTags.WOODEN_FENCES), "the fence is not a wooden fence");
        helper.assertTrue(RubberWood.FENCE_GATE.get().defaultBlockState().is(BlockTags.FENCE_GATES), "the gate is not a fence gate");
        helper.assertTrue(RubberWood.DOOR.get().defaultBlockState().is(BlockTags.WOODEN_DOORS), "the door is not a wooden door");
        helper.assertTrue(RubberWood.TRAPDOOR.get().defaultBlockState().is(BlockTags.WOODEN_TRAPDOORS), "the trapdoor is not a wooden trapdoor");
        helper.assertTrue(RubberWood.STRIPPED_LOG.get().defaultBlockState().is(BlockTags.LOGS), "the stripped log is not a log");
        helper.assertTrue(RubberWood.WOOD.get().defaultBlockState().is(BlockTags.MINEABLE_WITH_AXE),
                "rubber wood is not axe-mineable");

        // isValid checks whether the sign block entity type accepts this block's state; if it did
        // not, a placed rubber sign would get no sign entity.
        helper.assertTrue(BlockEntityTypes.SIGN.isValid(RubberWood.SIGN.get().defaultBlockState()),
                "the sign entity refuses a rubber sign");
        helper.assertTrue(BlockEntityTypes.SIGN.isValid(RubberWood.WALL_SIGN.get().defaultBlockState()),
                "the sign entity refuses a rubber wall sign");
        helper.assertTrue(BlockEntityTypes.HANGING_SIGN.isValid(RubberWood.HANGING_SIGN.get().defaultBlockState()),
                "the hanging sign entity refuses a rubber hanging sign");
        helper.assertTrue(BlockEntityTypes.HANGING_SIGN.isValid(RubberWood.WALL_HANGING_SIGN.get().defaultBlockState()),
                "the hanging sign entity refuses a rubber wall hanging sign");
        helper.succeed();
    }

    private static void use(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Aims at the centre of the block's top face, clicking the upward side, as a player
        // looking down at it would.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        // Goes through the server game mode, so the held item's normal use-on-block logic runs,
        // including survival item costs.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    private static void strip(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Each call puts a new iron axe in hand, replacing whatever was held.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        use(level, player, pos);
    }

    private static int count(ServerLevel level, AABB area, Item item) {
        int n = 0;
        // Counts stacks, not entities, because one item entity can hold several items after drops
        // merge.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, area)) {
            if (e.getItem().is(item)) {
                n += e.getItem().getCount();
            }
        }
        return n;
    }

    private static int pulps(ServerPlayer player) {
        int n = 0;
        // Scans every slot of the inventory container, so Pulp is found wherever the game placed
        // it.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(CoreNature.PULP.get())) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /**
     * Joins a fake survival player over an embedded channel, standing at the given position.
     */
    private static ServerPlayer player(GameTestHelper helper, BlockPos feet) {
        MinecraftServer server = helper.getLevel().getServer();
        // Random suffix between 4096 and 65534 in hex gives four hex digits, keeping names
        // distinct when tests overlap.
        String name = "nature" + Integer.toHexString(ThreadLocalRandom.current().nextInt(4096, 65535));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Attaches the connection as a handler on an in-memory Netty channel, so the join below
        // has a channel to send to without a network socket.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Survival mode makes item use consume items and wear tools, which the pulp counts depend
        // on.
        player.setGameMode(GameType.SURVIVAL);
        player.snapTo(Vec3.atBottomCenterOf(feet), 0, 0);
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        MinecraftServer server = helper.getLevel().getServer();
        // Removes only if the list still holds this exact player under its UUID, so calling it
        // again after removal does nothing.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }
}
