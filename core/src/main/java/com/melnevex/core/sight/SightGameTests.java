/*
 * Runs Sight's game tests, each with a test player built on the real server. Every test swaps in a
 * fixed `SightProgress`, places ore blocks a set number of blocks above the player's eyes, sets
 * the tuft pool and Sight settings, forces a look with `Sight.lookNow`, and checks the outcome
 * through `Sight.marked` and the `Status` from `Sight.told`. The installed progress source is a
 * single global value, so each test keeps the previous one and puts it back in `finally`, then
 * clears its blocks to air and logs the player out. `player` also forgets Sight's section indexes
 * before each test, so no cached reading from earlier blocks is reused.
 */
package com.melnevex.core.sight;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.material.DowsingGoggles;
import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for what Sight shows.
 *
 * <p>Sight keeps section indexes between looks, so each test's player opens by forgetting any
 * index built before it.
 */
@SuppressWarnings("unchecked")
final class SightGameTests {

    /**
     * Every test uses this structure id and places the blocks it needs by hand, relative to the
     * player.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * The keys registered here must equal `id(name)` for each test, because `register` points
     * every test instance at the function key built from that same name.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_core");

    /**
     * Each name here must also be registered in the static block below; `register` builds a
     * function key from every name in this array.
     */
    private static final String[] TESTS = {
            "sight_look", "sight_dims", "sight_unlocks", "sight_goggles"};

    static {
        // The suppliers are handed to the deferred register, so the functions are created only
        // when it is attached to the mod bus in `install`.
        FUNCTIONS.register("sight_look", () -> SightGameTests::look);
        FUNCTIONS.register("sight_dims", () -> SightGameTests::dims);
        FUNCTIONS.register("sight_unlocks", () -> SightGameTests::unlocks);
        FUNCTIONS.register("sight_goggles", () -> SightGameTests::goggles);
    }

    private SightGameTests() {
    }

    /** Registers the test functions and the listener that registers the tests. */
    static void install(IEventBus modBus) {
        // Must be called with the mod bus: attaching `FUNCTIONS` is what creates the function
        // entries, and the listener adds the tests that refer to them.
        FUNCTIONS.register(modBus);
        modBus.addListener(SightGameTests::register);
    }

    /**
     * Both function keys and test ids live in the `melnevex_core` namespace, so one helper keeps
     * them matching.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /** Registers the environment and one test per named function. */
    private static void register(RegisterGameTestsEvent event) {
        // One shared environment, an `AllOf` with no members, is registered once and used by every
        // test.
        var environment = event.registerEnvironment(id("sight"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS) {
            // Each test gets a 100-tick limit with no setup ticks, is marked required and is not
            // rotated; the test bodies call `succeed` before that limit matters.
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, EMPTY_STRUCTURE, 100, 0, true, Rotation.NONE);
            event.registerTest(id(name),
                    new FunctionGameTestInstance(
                            ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    /**
     * A look costs what the rules say and shows only what may be seen.
     *
     * <p>Standing at level 0: copper four blocks up and amethyst seven up are shown, diamond
     * (level 12) is not, and iron thirty blocks up is beyond level 0's reach and is not. Breaking
     * one ore must stop it showing and leave the others showing; off shows nothing.
     */
    private static void look(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        // Pins the player at level 0 with no discount and keeps the previous source in `was` so
        // `finally` can restore it.
        SightProgress was = SightProgress.swap(progress(0, 0.0));

        // The ores are stacked straight above the eye block, so their distance from the eyes is
        // the number passed to `above`.
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        BlockPos copper = eyes.above(4);
        // Diamond sits between copper and amethyst, well inside the reach, so only its unlock
        // level can keep it hidden.
        BlockPos diamond = eyes.above(5);
        BlockPos amethyst = eyes.above(7);
        // At 30 blocks up the iron can be hidden only by distance, since iron is open at level 0
        // and is one of the chosen ores.
        BlockPos far = eyes.above(30);
        // Collected so `finally` can clear every placed block, even when an assertion fails
        // partway through.
        List<BlockPos> placed = List.of(copper, diamond, amethyst, far);
        try {
            level.setBlockAndUpdate(copper, Blocks.COPPER_ORE.defaultBlockState());
            level.setBlockAndUpdate(diamond, Blocks.DIAMOND_ORE.defaultBlockState());
            level.setBlockAndUpdate(amethyst, Blocks.BUDDING_AMETHYST.defaultBlockState());
            level.setBlockAndUpdate(far, Blocks.IRON_ORE.defaultBlockState());

            // 50 tuft is enough to pay for one look, so the cost is measured as the drop from 50.
            Tuft.set(player, 50);
            Sight.set(player, new SightSettings(true,
                    List.of("copper", "diamond", "amethyst", "iron")));
            Sight.lookNow(player);

            // The expected drain is recomputed through `SightRules` with the inputs this look
            // should use: level 0's bare reach, 3, 0, no goggles and no discount. The test
            // therefore follows the rules instead of a fixed number.
            double drain = SightRules.drain(SightRules.reach(0, false), 3, 0, false, 0.0);
            // Tuft is a float, so the comparison below allows a 1e-3 difference.
            float spent = 50 - Tuft.get(player);
            helper.assertTrue(Math.abs(spent - SightRules.lookCost(drain)) < 1e-3,
                    "a look took " + spent + " tuft, not " + SightRules.lookCost(drain));

            helper.assertTrue(Sight.marked(player, copper, level.getBlockState(copper)),
                    "the copper ore 4 blocks up is not shown");
            helper.assertTrue(Sight.marked(player, amethyst, level.getBlockState(amethyst)),
                    "the budding amethyst 7 blocks up is not shown");
            helper.assertTrue(!Sight.marked(player, diamond, level.getBlockState(diamond)),
                    "diamond is shown at level 0, before it opens");
            helper.assertTrue(!Sight.marked(player, far, level.getBlockState(far)),
                    "iron 30 blocks up is shown, past the reach of " + SightRules.reach(0, false));

            // `told` gives the last status sent to the player; the check allows for null before
            // reading its fields.
            SightPayloads.Status status = Sight.told(player);
            helper.assertTrue(status != null && !status.dim() && status.level() == 0
                            && status.reach() == SightRules.reach(0, false)
                            && status.maxOres() == 3 && Math.abs(status.drain() - drain) < 1e-3,
                    "the status told the player " + status);

            // Break the copper: unless the section index hears of the break, the copper would
            // still be drawn.
            BlockState copperState = level.getBlockState(copper);
            // The block is broken through the survival game mode so the break goes through normal
            // play; `destroyBlock` returning false fails the test here.
            helper.assertTrue(player.gameMode.destroyBlock(copper),
                    "the player could not break the copper ore");

            Sight.lookNow(player);
            // Uses the state saved before the break, because the position now holds air and
            // `marked` is asked about the ore state.
            helper.assertTrue(!Sight.marked(player, copper, copperState),
                    "a broken ore is still shown: the section index did not hear of the break");
            helper.assertTrue(Sight.marked(player, amethyst, level.getBlockState(amethyst)),
                    "the amethyst stopped showing after the copper was broken");

            // Off shows nothing.
            Sight.set(player, SightSettings.OFF);
            Sight.lookNow(player);
            helper.assertTrue(!Sight.marked(player, amethyst, level.getBlockState(amethyst)),
                    "Sight still shows ore when it is off");
        } finally {
            // `finally` restores the progress source first, then clears the blocks and logs the
            // player out, so the next test starts with the original source and an empty area.
            SightProgress.swap(was);
            for (BlockPos p : placed) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
            leave(helper, player);
        }
        // Reached only when every assertion passed; a failed assertion throws past it, but the
        // cleanup above still runs.
        helper.succeed();
    }

    /**
     * With no tuft a look shows nothing and says so; topping up the pool brings Sight back at
     * once.
     */
    private static void dims(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        SightProgress was = SightProgress.swap(progress(0, 0.0));

        BlockPos copper = BlockPos.containing(player.getEyePosition()).above(3);
        try {
            level.setBlockAndUpdate(copper, Blocks.COPPER_ORE.defaultBlockState());
            Sight.set(player, new SightSettings(true, List.of("copper")));

            // 0.05 tuft is too little for a look, so the look must leave the pool unchanged and
            // report Sight as dim.
            Tuft.set(player, 0.05f);
            Sight.lookNow(player);
            // A tolerance of 1e-4 checks that nothing at all was taken from the 0.05.
            helper.assertTrue(Math.abs(Tuft.get(player) - 0.05f) < 1e-4,
                    "a look that could not be paid for took tuft: " + Tuft.get(player));
            helper.assertTrue(!Sight.marked(player, copper, level.getBlockState(copper)),
                    "Sight shows ore with no tuft");
            SightPayloads.Status dim = Sight.told(player);
            helper.assertTrue(dim != null && dim.dim(), "the status did not say Sight was dim: " + dim);

            // Refilling and looking at once shows that coming back from dim needs no waiting
            // period.
            Tuft.set(player, 50);
            Sight.lookNow(player);
            helper.assertTrue(Sight.marked(player, copper, level.getBlockState(copper)),
                    "Sight did not come back when the tuft did");
            SightPayloads.Status back = Sight.told(player);
            helper.assertTrue(back != null && !back.dim(), "the status still says dim: " + back);
        } finally {
            SightProgress.swap(was);
            level.setBlockAndUpdate(copper, Blocks.AIR.defaultBlockState());
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Choosing a fourth ore before level 10 is not an error - it is not shown until the level
     * that lets the eye keep more at once. Diamond opens at level 12.
     */
    private static void unlocks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        // The test raises the level in steps; `was` keeps the source from before the first swap,
        // and that is the one restored.
        SightProgress was = SightProgress.swap(progress(0, 0.0));

        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        BlockPos diamond = eyes.above(6);
        BlockPos copper = eyes.above(3);
        BlockPos iron = eyes.above(4);
        BlockPos amethyst = eyes.above(5);
        BlockPos coal = eyes.above(7);
        List<BlockPos> placed = List.of(diamond, copper, iron, amethyst, coal);
        try {
            level.setBlockAndUpdate(diamond, Blocks.DIAMOND_ORE.defaultBlockState());
            level.setBlockAndUpdate(copper, Blocks.COPPER_ORE.defaultBlockState());
            level.setBlockAndUpdate(iron, Blocks.IRON_ORE.defaultBlockState());
            level.setBlockAndUpdate(amethyst, Blocks.BUDDING_AMETHYST.defaultBlockState());
            level.setBlockAndUpdate(coal, Blocks.COAL_ORE.defaultBlockState());
            Tuft.set(player, 50);

            // Order matters: copper, iron and amethyst are the first three chosen, coal is the
            // fourth and diamond is fifth, so at level 0 only the first three fit.
            SightSettings all = new SightSettings(
                    true, List.of("copper", "iron", "amethyst", "coal", "diamond"));
            Sight.set(player, all);

            // Level 0: the first three chosen are shown, the fourth is not, and diamond does not
            // open until 12.
            Sight.lookNow(player);
            helper.assertTrue(shown(player, level, copper) && shown(player, level, iron)
                            && shown(player, level, amethyst),
                    "the first three ores chosen are not all shown at level 0");
            helper.assertTrue(!shown(player, level, coal),
                    "a fourth ore is shown at level 0, where three may be watched");
            helper.assertTrue(!shown(player, level, diamond), "diamond is shown before it opens");

            // Level 10: a fourth ore may be watched, so the coal shows.
            SightProgress.swap(progress(10, 0.0));
            Sight.lookNow(player);
            helper.assertTrue(shown(player, level, coal),
                    "the fourth ore is not shown at level 10, where four may be watched");
            helper.assertTrue(!shown(player, level, diamond),
                    "diamond is shown at level 10, before it opens at 12");

            // Level 12: diamond opens.
            SightProgress.swap(progress(12, 0.0));
            // The settings are narrowed to diamond alone, so at level 12 diamond is tested on its
            // own rather than competing with four other ores for a place.
            Sight.set(player, new SightSettings(true, List.of("diamond")));
            Sight.lookNow(player);
            helper.assertTrue(shown(player, level, diamond), "diamond is not shown at level 12");
            SightPayloads.Status status = Sight.told(player);
            // The status must follow the new level: level 12 and the bare reach that `SightRules`
            // gives for it.
            helper.assertTrue(status != null && status.level() == 12
                            && status.reach() == SightRules.reach(12, false),
                    "the status is " + status);
        } finally {
            SightProgress.swap(was);
            for (BlockPos p : placed) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Worn goggles extend the reach, and the ore named by their lens is watched as well, at the
     * cost the rules give for goggles.
     */
    private static void goggles(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper);
        SightProgress was = SightProgress.swap(progress(0, 0.0));

        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        // At 3 blocks the near copper lies within the bare level-0 reach; at 18 blocks the hazy
        // copper lies outside it but inside the goggled reach.
        BlockPos near = eyes.above(3);
        BlockPos hazy = eyes.above(18);
        // Diamond is not among the chosen ores, so it can appear only through the goggles' lens.
        BlockPos diamond = eyes.above(5);
        List<BlockPos> placed = List.of(near, hazy, diamond);
        try {
            level.setBlockAndUpdate(near, Blocks.COPPER_ORE.defaultBlockState());
            level.setBlockAndUpdate(hazy, Blocks.COPPER_ORE.defaultBlockState());
            level.setBlockAndUpdate(diamond, Blocks.DIAMOND_ORE.defaultBlockState());
            Sight.set(player, new SightSettings(true, List.of("copper")));
            Tuft.set(player, 50);

            // Bare, at level 0, the near copper is inside the reach and the far one outside it.
            Sight.lookNow(player);
            helper.assertTrue(shown(player, level, near) && !shown(player, level, hazy),
                    "bare, level 0 shows the near copper and not the copper 18 blocks up");
            helper.assertTrue(!shown(player, level, diamond), "diamond is shown without goggles");
            // Kept only for the failure message below, to set the bare cost beside the goggled
            // one.
            float bareSpent = 50 - Tuft.get(player);

            // Wear goggles with a diamond lens and look again.
            ItemStack worn = new ItemStack((ItemLike) DowsingGoggles.GOGGLES.get());
            // The lens holds a one-count diamond template, which is what makes diamond watched
            // while the goggles are worn.
            worn.set((DataComponentType) DowsingGoggles.LENS.get(),
                    ItemStackTemplate.fromNonEmptyStack(new ItemStack(Items.DIAMOND), 1));
            player.setItemSlot(EquipmentSlot.HEAD, worn);
            // The pool is reset to 50 so that `spent` measures only the goggled look.
            Tuft.set(player, 50);
            Sight.lookNow(player);
            float spent = 50 - Tuft.get(player);
            helper.assertTrue(shown(player, level, hazy),
                    "goggles worn did not extend the reach to the copper 18 blocks up (reach "
                            + SightRules.reach(0, true) + ")");
            helper.assertTrue(shown(player, level, diamond),
                    "the lens ore (diamond) is not watched with the goggles worn");
            // The expected drain uses the goggled level-0 reach, 2 watched ores (the chosen copper
            // plus the lens diamond) and the goggles flag.
            double drain = SightRules.drain(SightRules.reach(0, true), 2, 0, true, 0.0);
            helper.assertTrue(Math.abs(spent - SightRules.lookCost(drain)) < 1e-3,
                    "a look with goggles took " + spent + " tuft, not "
                            + SightRules.lookCost(drain) + " (bare took " + bareSpent + ")");
            SightPayloads.Status status = Sight.told(player);
            helper.assertTrue(status != null && status.goggles()
                            && status.reach() == SightRules.reach(0, true),
                    "the status is " + status);
        } finally {
            SightProgress.swap(was);
            for (BlockPos p : placed) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
            leave(helper, player);
        }
        helper.succeed();
    }

    /**
     * Reads the block's current state, so it cannot check a block that has been broken; `look`
     * saves the ore state before breaking for that reason.
     */
    private static boolean shown(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return Sight.marked(player, pos, level.getBlockState(pos));
    }

    /**
     * Gives every player the same fixed level and discount, whichever player is asked about.
     */
    private static SightProgress progress(int level, double discount) {
        return new SightProgress() {
            @Override
            public int level(Player player) {
                return level;
            }

            @Override
            public double discount(Player player) {
                return discount;
            }
        };
    }

    /**
     * A survival player logged into the test world's server, standing in the test box.
     *
     * <p>Sight's section indexes are forgotten first, so nothing built before this test is used.
     */
    private static ServerPlayer player(GameTestHelper helper) {
        // Done before anything else so that indexes built for earlier tests, or for blocks since
        // replaced, are not reused.
        Sight.forgetSections();
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel level = helper.getLevel();
        // A fresh name per player, so two live test players never share one.
        String name = "sight" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        // A fresh random UUID with the name makes each test player a new profile.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an embedded channel gives it a channel to send through, which
        // it needs once the player is placed on the server.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Adds the player to the server's player list and to the level, as a real login would.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setGameMode(GameType.SURVIVAL);
        // Test-relative coordinates are turned into world ones; 2.5 on x and z puts the player in
        // the middle of block (2, 1, 2) of the test box.
        player.setPos(helper.absoluteVec(new Vec3(2.5, 1.0, 2.5)));
        return player;
    }

    /** Logs {@code player} out if it is still the one online under its id. */
    private static void leave(GameTestHelper helper, ServerPlayer player) {
        MinecraftServer server = helper.getLevel().getServer();
        // Only the same player object is removed, so a different player who holds this UUID is
        // left online, as is a player already logged out.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }
}
