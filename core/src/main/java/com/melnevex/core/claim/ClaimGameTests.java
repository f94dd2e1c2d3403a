/*
 * Defines one game test on a real server: a fake player's claim on its own chunk fills up while
 * the player is online, and the chunk becomes protected once the player leaves. TESTS and
 * FUNCTIONS use the same names, so each test registered in register() refers to a test function
 * registered under the same id in registerFunctions(). The test runs in the nerve_room structure,
 * in an environment that sets the full-claim rule to 40 ticks. presenceShieldsOffline polls its
 * conditions each tick until they hold or the timeout runs out.
 */
package com.melnevex.core.claim;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Game tests for claims against a real server. */
final class ClaimGameTests {

    /**
     * The structure every test here is placed in.
     */
    private static final Identifier ROOM = CoreClaims.id("nerve_room");

    /** Timeout in ticks per test. */
    private static final Map<String, Integer> TESTS = Map.of(
            "claims_presence_shields_offline", 300
    );

    private static final Map<String, Supplier<Consumer<GameTestHelper>>> FUNCTIONS = Map.of(
            "claims_presence_shields_offline", () -> ClaimGameTests::presenceShieldsOffline
    );

    private ClaimGameTests() {
    }

    /** Registers the test functions under their test names. */
    static void registerFunctions(RegisterEvent event) {
        // FUNCTIONS holds suppliers, so fn.get() builds the function only when registration runs.
        event.register(Registries.TEST_FUNCTION, helper ->
                FUNCTIONS.forEach((name, fn) -> helper.register(CoreClaims.id(name), fn.get())));
    }

    static void register(RegisterGameTestsEvent event) {
        // a short full-claim time so the tests finish within their timeout.
        Holder<TestEnvironmentDefinition<?>> fast = event.registerEnvironment(CoreClaims.id("claims_fast"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder().set(Claims.FULL_TICKS, 40).build()));

        // Each test gets the fast environment, ROOM, its timeout from TESTS, no setup ticks, and
        // is marked required with no rotation.
        TESTS.forEach((name, ticks) -> event.registerTest(CoreClaims.id(name),
                new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, CoreClaims.id(name)),
                        new TestData(fast, ROOM, ticks, 0, true, Rotation.NONE)
                )));
    }

    /** An online owner's full claim is not shielded; once the owner leaves, the chunk is fully shielded. */
    private static void presenceShieldsOffline(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = player(helper, "claim");
        Party party = Party.solo(player.getUUID());
        // player() has already moved the player into the test structure, so this is the chunk the
        // player stands in.
        ChunkPos chunk = player.chunkPosition();

        // start from an unclaimed chunk.
        Claims.clear(level, chunk, 0);

        // A one-element array, so the polling lambda can change the flag between ticks.
        boolean[] left = {false};
        // Removes the player when the test ends, even on failure or timeout. leave() does nothing
        // if the player is already gone.
        helper.runBeforeTestEnd(() -> leave(helper, player));

        // succeedWhen runs this check every tick and retries whenever it throws. Until the claim
        // is full, each tick fails at the percent check and the test keeps waiting.
        helper.succeedWhen(() -> {
            if (!left[0]) {
                double held = Claims.percent(level, chunk, party);
                if (held < 1.0) {
                    // The message shows the current percent, the full-claim rule, and the activity
                    // value, to help when a run times out.
                    throw helper.assertionException(Component.literal(
                            "claim still " + Math.round(held * 100) + " % (rule " + level.getGameRules().get(Claims.FULL_TICKS)
                                    + " ticks, active " + ClaimMath.active(player.getLastActionTime(), Util.getMillis()) + ")"));
                }

                helper.assertTrue(party.equals(Claims.holder(level, chunk)), "the player does not hold their chunk: " + Claims.holder(level, chunk));
                helper.assertTrue(Claims.protection(level, chunk) == 0.0D, "hazards spared the chunk while its owner was online");

                // the claim is full; now take the owner offline.
                leave(helper, player);
                // From the next tick on, only the protection check below runs.
                left[0] = true;
            }

            double shield = Claims.protection(level, chunk);
            // The check just after leaving may fail, but later ticks retry it until protection
            // reaches 0.999 or the timeout hits.
            if (shield < 0.999) throw helper.assertionException(Component.literal("an offline owner's full claim spares only " + shield));
        });
    }

    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // nextInt(0x1000, 0xFFFF) always gives four hex digits, so names look like "claim1a2b".
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());

        // an embedded channel gives the fake connection a channel to send through.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Adding the player to the player list is what lets leave() find it by UUID later.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);

        // Places the player at the centre of a block three blocks into the structure, one block
        // up.
        player.setPos(helper.absoluteVec(new Vec3(3.5, 1.0, 3.5)));
        player.setGameMode(GameType.SURVIVAL);

        return player;
    }

    private static void leave(GameTestHelper helper, ServerPlayer player) {
        MinecraftServer server = helper.getLevel().getServer();
        // The identity check makes a second call a no-op, since leave() runs both during the test
        // and before it ends.
        if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
            server.getPlayerList().remove(player);
        }
    }
}
