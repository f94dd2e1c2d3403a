/*
 * Creates a real server player for GameTests. It builds a profile and a connection, joins the
 * player through the player list so the join hooks run, then moves it into place, sets survival
 * mode and marks its client loaded. Nothing here removes the player afterwards.
 */
package com.melnevex.core.testkit;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Real players for GameTests, joined through an in-process connection so the player hooks fire
 * as for one who joined. The caller removes them from the player list when done.
 */
public final class TestPlayers {

    /**
     * A survival-mode player whose client counts as loaded, standing in the middle of the block
     * at {@code pos}, relative to the test.
     */
    public static ServerPlayer survivor(GameTestHelper helper, BlockPos pos) {
        MinecraftServer server = helper.getLevel().getServer();
        // Four hex digits keep names apart between tests and within the 16-character limit.
        String name = "test" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        // The cookie supplies both the profile and the client settings, so the constructed player
        // and the join use the same profile.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        // Serverbound, because this is the server end of the connection, which receives from the
        // client.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a live pipeline, so packets to the player go
        // nowhere instead of failing.
        new EmbeddedChannel(connection);
        // Joining goes through the player list's usual path, which is what fires the hooks; it
        // needs the connection's channel set up just before.
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        // Moved after joining, since joining places the player itself.
        player.setPos(helper.absoluteVec(Vec3.atBottomCenterOf(pos)));
        // Set explicitly, so tests get the normal survival rules rather than whatever mode joining
        // assigned.
        player.setGameMode(GameType.SURVIVAL);
        // A player still loading is spared by mobs; tests want one in play.
        player.connection.markClientLoaded();
        return player;
    }

    private TestPlayers() {}
}
