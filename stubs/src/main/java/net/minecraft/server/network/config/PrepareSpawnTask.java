// Stand-in for Minecraft's net.minecraft.server.network.config.PrepareSpawnTask
package net.minecraft.server.network.config;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;

/**
 * The login step that readies the level a joining player will spawn in and loads the chunks
 * around the spawn point. The stand-in's levels are loaded at once, so the task is ready on its
 * first tick.
 */
public class PrepareSpawnTask {
    /** Ticks the task may go without a keep-alive before the login times out. */
    private static final int TIMEOUT_TICKS = 20 * 60;

    private final MinecraftServer server;
    private final NameAndId player;
    private boolean started;
    private int idleTicks;

    public PrepareSpawnTask(MinecraftServer server, NameAndId player) {
        this.server = server;
        this.player = player;
    }

    public void start(Consumer<Packet<?>> send) {
        started = true;
    }

    /** One tick of waiting; true once the spawn chunks are ready. */
    public boolean tick() {
        if (!started) return false;
        if (++idleTicks > TIMEOUT_TICKS) throw new IllegalStateException("spawn preparation for " + player.name() + " timed out");
        ServerLevel level = server.overworld();
        return level != null;
    }

    /** Resets the time-out: the client is still there. */
    public void keepAlive() {
        idleTicks = 0;
    }

    /** Puts the joining player into the prepared level and hands them the connection. */
    public net.minecraft.server.level.ServerPlayer spawnPlayer(net.minecraft.network.Connection connection,
            net.minecraft.server.network.CommonListenerCookie cookie) {
        ServerLevel level = server.overworld();
        net.minecraft.server.level.ServerPlayer joined = new net.minecraft.server.level.ServerPlayer(server, level,
                new com.mojang.authlib.GameProfile(player.id(), player.name()),
                net.minecraft.server.level.ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(connection, joined, cookie);
        return joined;
    }
    /** Ends the task, whether or not the player was spawned. */
    public void close() {
        started = false;
    }
}
