/*
 * Sets up and tears down summon GameTests. caster joins a player through the server's player list,
 * summon wraps Summons.summon and fails the test when no summon comes back, and leave dismisses
 * each caster's summons and then removes the player. The joined players stay listed until leave
 * removes them, so a test should end with leave.
 */
package com.melnevex.core.bond;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * GameTest helpers for summons: a caster joined as a real player, summons called for it, and
 * cleanup that also sends the caster's summons away.
 */
public final class SummonTesting {

    /** A survival-mode caster, named from {@code prefix}, standing at {@code pos} relative to the test. */
    public static ServerPlayer caster(GameTestHelper helper, String prefix, Vec3 pos) {
        MinecraftServer server = helper.getLevel().getServer();
        // A four-digit hex suffix from 0x1000 up keeps names from different calls apart, e.g.
        // prefix "c" gives something like "c3fa2".
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x1000, 0xFFFF));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name.substring(0, Math.min(16, name.length()))), false);
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a channel of its own, so packets sent to this
        // player go into memory with no socket behind them.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        player.setPos(helper.absoluteVec(pos));
        player.setGameMode(GameType.SURVIVAL);
        // No real client will report that it has loaded, so the server is told that it has.
        player.connection.markClientLoaded();
        return player;
    }

    /** Calls a summon of {@code type} for the caster at {@code pos}, relative to the test. */
    public static Mob summon(GameTestHelper helper, ServerPlayer caster, EntityType<?> type, BlockPos pos,
                             Summons.Terms terms) {
        return summon(helper, caster, type, pos, terms, mob -> {});
    }

    /** As {@link #summon(GameTestHelper, ServerPlayer, EntityType, BlockPos, Summons.Terms)}, with {@code prepare} run first. */
    public static Mob summon(GameTestHelper helper, ServerPlayer caster, EntityType<?> type, BlockPos pos,
                             Summons.Terms terms, Consumer<Mob> prepare) {
        Summons.Result result = Summons.summon(caster, type, helper.getLevel(),
                helper.absoluteVec(Vec3.atBottomCenterOf(pos)), terms, prepare);
        // A refused or empty summoning fails the test with the refusal's message.
        if (!result.ok() || result.summon() == null) {
            helper.fail("no summon: " + result.message().getString());
        }
        return result.summon();
    }

    /** Sends the players' summons away and removes the players, those still listed. */
    public static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer p : players) {
            // Summons go first, ended as dismissed while their caster is still listed.
            for (Mob mob : Summons.summonsOf(p.getUUID())) {
                Summons.dismiss(mob);
            }
            // Only a player still listed under this UUID as this very object is removed, so one
            // who already left or was replaced is not removed twice.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
                server.getPlayerList().remove(p);
            }
        }
    }

    private SummonTesting() {}
}
