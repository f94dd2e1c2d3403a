/*
 * Registers four NeoForge game tests and runs them on fake players. The static block puts each
 * test function in a deferred register. install attaches that register and the register listener
 * to the mod bus. register then builds one test per TESTS entry on the pen structure. Each test
 * gets its players from player(), which builds the pen, joins a survival player over an in-memory
 * connection, gives it a species and runs that kit's wake hook. Each test makes its checks, and
 * leave() in a finally block removes the players before succeed runs.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests for the Kin A kits: the Hellcat's nine lives and fire resistance,
 * the Arctic Fox's winter coat and the Goat's iron gut.
 */
final class KinAGameTests {

    /**
     * Structure template that every test runs in; player() lays the stone floor and roof inside
     * it.
     */
    private static final Identifier PEN =
            Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

    /**
     * register() builds each test's ResourceKey from the same id as the entries below, so every
     * TESTS key needs a matching entry here.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    /**
     * Tick budget for each test, passed as the maximum ticks in TestData. Map.of has no fixed
     * iteration order, so the tests are registered in no set order.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "kin_a_nine_lives_saves", 20,
            "kin_a_hellcat_fireproof", 20,
            "kin_a_fox_winter_coat", 20,
            "kin_a_goat_iron_gut", 20);

    static {
        // Each supplier hands back a method reference, so the registry holds a
        // Consumer<GameTestHelper> that the framework calls with the test's helper.
        FUNCTIONS.register("kin_a_nine_lives_saves", () -> KinAGameTests::nineLivesSaves);
        FUNCTIONS.register("kin_a_hellcat_fireproof", () -> KinAGameTests::hellcatFireproof);
        FUNCTIONS.register("kin_a_fox_winter_coat", () -> KinAGameTests::foxWinterCoat);
        FUNCTIONS.register("kin_a_goat_iron_gut", () -> KinAGameTests::goatIronGut);
    }

    /**
     * Must run with the mod event bus so the functions exist in the TEST_FUNCTION registry before
     * register() refers to them by key.
     */
    static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(KinAGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // A single AllOf environment with no members, shared by all four tests.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(id("kin_a"),
                new TestEnvironmentDefinition.AllOf());
        // The TestData arguments are the shared environment, the pen, the tick budget, zero setup
        // ticks, a required test and no rotation.
        TESTS.forEach((name, ticks) -> event.registerTest(id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment, PEN, ticks, 0, true, Rotation.NONE))));
    }

    /** A lethal hit costs a Hellcat one life and leaves it at 4 health; a second hit inside the flare does nothing. */
    private static void nineLivesSaves(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.HELLCAT);
        ServerLevel level = helper.getLevel();
        try {
            helper.assertTrue(Hellcat.lives(player) == 9,
                    "a new Hellcat has " + Hellcat.lives(player) + " lives, not 9");

            // 1000 damage exceeds a player's health, so only the nine-lives save can leave the
            // player alive at 4 health.
            player.hurtServer(level, level.damageSources().generic(), 1000);
            helper.assertTrue(player.isAlive(), "a lethal hit killed a Hellcat with lives left");
            helper.assertTrue(player.getHealth() == 4,
                    "a saved Hellcat has " + player.getHealth() + " health, not 4");
            helper.assertTrue(Hellcat.lives(player) == 8,
                    "a saved Hellcat has " + Hellcat.lives(player) + " lives, not 8");

            // The very next hit lands inside the flare: it must neither hurt
            // the cat nor spend another life.
            player.hurtServer(level, level.damageSources().generic(), 1000);
            // This hit lands in the same tick as the first, so it falls inside the flare that the
            // first save started.
            helper.assertTrue(player.isAlive() && player.getHealth() == 4,
                    "a hit inside the 1.5 s flare hurt the Hellcat");
            helper.assertTrue(Hellcat.lives(player) == 8,
                    "a hit inside the flare cost a second life");
        } finally {
            // A failed assertion throws, so the finally block still removes the fake player.
            // succeed() is reached only when every check passes.
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Fire does not hurt a dry Hellcat, and lava hurts it half as much as a Goat. */
    private static void hellcatFireproof(GameTestHelper helper) {
        ServerPlayer cat = player(helper, Species.HELLCAT);
        ServerPlayer goat = player(helper, Species.GOAT);
        ServerLevel level = helper.getLevel();
        try {
            // Baseline health before the fire hits; the lava check below reuses it, which is valid
            // only because the fire check has just shown the cat took no damage.
            float full = cat.getHealth();
            cat.hurtServer(level, level.damageSources().inFire(), 4);
            cat.hurtServer(level, level.damageSources().onFire(), 4);
            helper.assertTrue(cat.getHealth() == full,
                    "fire hurt a dry Hellcat: " + cat.getHealth() + " of " + full);

            float goatFull = goat.getHealth();
            // Both players take the same 8 lava damage. If the Goat loses 8, the cat's loss must
            // fall strictly between 3.975 and 4.025 to pass. The goatLost > 0 guard stops two zero
            // losses from passing.
            cat.hurtServer(level, level.damageSources().lava(), 8);
            goat.hurtServer(level, level.damageSources().lava(), 8);
            float catLost = full - cat.getHealth();
            float goatLost = goatFull - goat.getHealth();
            helper.assertTrue(goatLost > 0 && Math.abs(catLost * 2 - goatLost) < 0.05,
                    "lava took " + catLost + " from a Hellcat and " + goatLost + " from a Goat: "
                            + "not half");
        } finally {
            leave(helper, cat, goat);
        }
        helper.succeed();
    }

    /** Powder snow holds an Arctic Fox but not a Goat, and freezing does not hurt the Fox. */
    private static void foxWinterCoat(GameTestHelper helper) {
        ServerPlayer fox = player(helper, Species.ARCTIC_FOX);
        ServerPlayer goat = player(helper, Species.GOAT);
        ServerLevel level = helper.getLevel();
        try {
            // The species players join with no boots, so a pass for the Fox has to come from its
            // kit.
            helper.assertTrue(PowderSnowBlock.canEntityWalkOnPowderSnow(fox),
                    "powder snow does not hold an Arctic Fox");
            helper.assertTrue(!PowderSnowBlock.canEntityWalkOnPowderSnow(goat),
                    "powder snow holds a Goat in plain boots");

            float full = fox.getHealth();
            fox.hurtServer(level, level.damageSources().freeze(), 4);
            helper.assertTrue(fox.getHealth() == full,
                    "freezing hurt an Arctic Fox");
        } finally {
            leave(helper, fox, goat);
        }
        helper.succeed();
    }

    private static void goatIronGut(GameTestHelper helper) {
        ServerPlayer player = player(helper, Species.GOAT);
        ServerLevel level = helper.getLevel();
        try {
            // Food 10 leaves room below the cap of 20: leaves add 1 (10→11), then a hay bale adds
            // 3 (11→14).
            player.getFoodData().setFoodLevel(10);
            ItemStack leaves = new ItemStack(Items.OAK_LEAVES, 4);
            player.setItemInHand(InteractionHand.MAIN_HAND, leaves);
            // Drives the normal right-click item-use path. Eating one leaf block should drop the
            // held stack from 4 to 3.
            player.gameMode.useItem(player, level, leaves, InteractionHand.MAIN_HAND);
            helper.assertTrue(player.getFoodData().getFoodLevel() == 11,
                    "a Goat ate leaves and has " + player.getFoodData().getFoodLevel() + " food, not 11");
            helper.assertTrue(player.getMainHandItem().getCount() == 3,
                    "a Goat ate leaves and still holds " + player.getMainHandItem().getCount());

            ItemStack hay = new ItemStack(Items.HAY_BLOCK, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, hay);
            player.gameMode.useItem(player, level, hay, InteractionHand.MAIN_HAND);
            helper.assertTrue(player.getFoodData().getFoodLevel() == 14,
                    "a Goat ate a hay bale and has " + player.getFoodData().getFoodLevel() + " food, not 14");

            // A full belly will not eat.
            player.getFoodData().setFoodLevel(20);
            // With food at 20, the grass stack must stay at 2, showing that the use was refused.
            ItemStack more = new ItemStack(Items.SHORT_GRASS, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, more);
            player.gameMode.useItem(player, level, more, InteractionHand.MAIN_HAND);
            helper.assertTrue(player.getMainHandItem().getCount() == 2,
                    "a full Goat ate grass");
        } finally {
            leave(helper, player);
        }
        helper.succeed();
    }

    /** Floors and roofs the pen, then joins a survival player woken from NEW as the given species. */
    private static ServerPlayer player(GameTestHelper helper, Species species) {
        // Stone floor at y=0 and roof at y=3 over an 11×11 area, relative to the test origin; the
        // player is placed at (5.5, 1, 5.5), the centre of the floor.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                helper.setBlock(x, 3, z, Blocks.STONE);
            }
        }
        MinecraftServer server = helper.getLevel().getServer();
        // nextInt(0x1000, 0xFFFF) returns 0x1000 to 0xFFFE, so the suffix always has four hex
        // digits. Two players in one test also differ by their random UUIDs.
        String name = "kin" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // A connection bound to an EmbeddedChannel gives placeNewPlayer a channel without any real
        // network.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Adds the player to the server's player list and sets up player.connection, which
        // markClientLoaded below relies on.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // absoluteVec turns the pen-relative position into world coordinates.
        player.setPos(helper.absoluteVec(new Vec3(5.5, 1, 5.5)));
        player.setGameMode(GameType.SURVIVAL);
        player.connection.markClientLoaded();

        // The wake moment, set directly rather than through the waking pipeline.
        SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED,
                false, helper.getLevel().getGameTime()));
        // Runs after SpeciesData.set, so the wake hook reads the species just stored.
        species.kit().onWake(player);
        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            // The identity check skips a player that is no longer listed, or whose UUID now maps
            // to a different player object.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) server.getPlayerList().remove(p);
        }
    }

    /**
     * Same adventure namespace as PEN and the FUNCTIONS register, so test ids, function keys and
     * the environment id line up.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private KinAGameTests() {
    }
}
