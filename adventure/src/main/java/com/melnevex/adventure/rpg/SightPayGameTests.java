/*
 * Runs one game test that checks who gets paid for mining ore Sight has marked. The test lays a
 * stone floor in the pen, builds a survival player with an in-memory connection, and places three
 * ores: natural copper, copper recorded in the chunk as placed by hand, and iron. It aims Sight at
 * copper, mines each ore through the game mode and compares Sight, Arcana and Mining XP before and
 * after each break. install must be given the mod bus so both the deferred function register and
 * the RegisterGameTestsEvent listener are hooked. The finally block clears the ores and removes
 * the player even when an assertion throws.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.sight.Sight;
import com.melnevex.core.sight.SightRules;
import com.melnevex.core.sight.SightSettings;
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
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mining an ore Sight is showing pays Sight and Arcana XP; mining one Sight is
 * not showing, or ore a hand placed, pays neither. Mining the ores still pays
 * Mining XP.
 */
public final class SightPayGameTests {
    private static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * Test functions live in Registries.TEST_FUNCTION under this namespace; the key built in
     * register must name the same path that the static block registers.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    static {
        // Registered when the class loads, so the entry is already in FUNCTIONS when install hands
        // the register to the bus.
        FUNCTIONS.register("sight_pays_found_ore", () -> SightPayGameTests::paysFoundOre);
    }

    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(SightPayGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                id("sight_pay"), new TestEnvironmentDefinition.AllOf());
        // The test instance points at the function by its resource key and runs inside the PEN
        // structure under the sight_pay environment registered just above.
        event.registerTest(id("sight_pays_found_ore"), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id("sight_pays_found_ore")),
                new TestData<>(env, PEN, 40, 0, true, Rotation.NONE)));
    }

    private static void paysFoundOre(GameTestHelper t) {
        ServerLevel level = t.getLevel();
        // stone floor under the pen
        for (int x = 0; x <= 10; x++)
            for (int z = 0; z <= 10; z++)
                t.setBlock(x, 0, z, Blocks.STONE);

        // a real player, so the breaks go through the game mode as in play
        ServerPlayer player = survivor(t);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));

        // natural copper, copper recorded as placed by hand, and iron; Sight is aimed at copper
        BlockPos ore = t.absolutePos(new BlockPos(5, 1, 2));
        BlockPos placed = t.absolutePos(new BlockPos(5, 2, 2));
        BlockPos iron = t.absolutePos(new BlockPos(5, 3, 2));
        try {
            level.setBlockAndUpdate(ore, Blocks.COPPER_ORE.defaultBlockState());
            level.setBlockAndUpdate(placed, Blocks.COPPER_ORE.defaultBlockState());
            level.setBlockAndUpdate(iron, Blocks.IRON_ORE.defaultBlockState());
            // The position is stored as its packed long in the chunk's PLACED_ORES data; this
            // record is what sets the second copper apart from the first, since both blocks have
            // the same state.
            level.getChunkAt(placed).getData(RpgData.PLACED_ORES).add(placed.asLong());

            Tuft.set(player, 50.0f);
            Sight.set(player, new SightSettings(true, List.of("copper")));
            // mark the shown ores now rather than waiting for the next look
            Sight.lookNow(player);
            t.assertTrue(Sight.marked(player, ore, level.getBlockState(ore)),
                    "Sight is not showing the copper ore");
            t.assertTrue(!Sight.marked(player, iron, level.getBlockState(iron)),
                    "Sight shows iron, which it was not asked for");

            // Baselines are read just before each break, so the checks compare gains rather than
            // absolute XP.
            long sight = xp(player, Skill.SIGHT), arcana = xp(player, Skill.ARCANA);
            long mining = xp(player, Skill.MINING);
            boolean survival = !player.isCreative();
            t.assertTrue(mine(player, ore), "the player could not mine the copper ore");
            t.assertTrue(xp(player, Skill.MINING) - mining > 0,
                    "mining the copper ore paid no Mining XP at all (survival " + survival
                    + ", block now " + level.getBlockState(ore)
                    + "): the drops event did not reach Adventure's XP");
            // Copper is expected to be worth an ore value of 3 here. If RpgEvents.oreValue rates
            // copper differently, this check and the Arcana check below must change with it.
            t.assertTrue(xp(player, Skill.SIGHT) - sight == SightRules.sightXp(3),
                    "Sight XP for a shown copper ore was " + (xp(player, Skill.SIGHT) - sight) + ", not "
                    + SightRules.sightXp(3) + " (Mining paid " + (xp(player, Skill.MINING) - mining) + ")");
            t.assertTrue(xp(player, Skill.ARCANA) - arcana == SightRules.arcanaXp(3),
                    "Arcana XP for a shown copper ore was " + (xp(player, Skill.ARCANA) - arcana) + ", not "
                    + SightRules.arcanaXp(3));

            // Rebased after the first copper, so the placed-copper check expects no change from
            // the totals it already paid.
            sight = xp(player, Skill.SIGHT);
            arcana = xp(player, Skill.ARCANA);
            t.assertTrue(mine(player, placed), "the player could not mine the placed copper");
            t.assertTrue(xp(player, Skill.SIGHT) == sight && xp(player, Skill.ARCANA) == arcana,
                    "copper placed by hand paid Sight or Arcana XP");

            // ore Sight was not showing pays no Sight or Arcana XP, but still pays Mining XP
            mining = xp(player, Skill.MINING);
            // Mining baseline was reset just above, so a Mining gain here comes from the iron
            // alone.
            t.assertTrue(mine(player, iron), "the player could not mine the iron ore");
            t.assertTrue(xp(player, Skill.SIGHT) == sight && xp(player, Skill.ARCANA) == arcana,
                    "iron that Sight was not showing paid Sight or Arcana XP");
            t.assertTrue(xp(player, Skill.MINING) - mining > 0, "the iron paid no Mining XP");
        } finally {
            for (BlockPos p : List.of(ore, placed, iron)) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            // Dropping the player from the list keeps a stray player out of later tests in the
            // same run.
            level.getServer().getPlayerList().remove(player);
        }
        t.succeed();
    }

    private static ServerPlayer survivor(GameTestHelper t) {
        MinecraftServer server = t.getLevel().getServer();
        // nextInt(0x1000, 0xffff) always yields four hex digits, so the name has a fixed length;
        // with the random UUID, separate runs do not share a profile.
        String name = "sight" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xffff));
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, t.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Binding the connection to an EmbeddedChannel gives it a channel without a socket, which
        // placeNewPlayer needs.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Replaces the listener that placeNewPlayer set with one whose send drops every packet, so
        // nothing goes out over the embedded channel.
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie) {
            @Override public void send(Packet<?> packet) {}
        };
        // Survival, so the break takes the normal drop path, which the Mining XP assertion's
        // message says Adventure's XP depends on.
        player.setGameMode(GameType.SURVIVAL);
        player.setPos(t.absoluteVec(new Vec3(2.5, 1, 2.5)));
        return player;
    }

    private static long xp(ServerPlayer player, Skill skill) {
        return RpgData.rpg(player).xp(skill);
    }

    /**
     * A real player breaking a real block through the game mode; false if
     * there is nothing there or the break fails.
     */
    private static boolean mine(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        // Air is rejected first, so a block already gone reads as a failed mine; otherwise the
        // result is whatever destroyBlock reports.
        return !state.isAir() && player.gameMode.destroyBlock(pos);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private SightPayGameTests() {}
}
