/*
 * Reads a system property once at install, and if it parses as an integer registers a listener
 * that runs after every server tick. On the first tick where the integrated server is unpublished
 * and its first player has ticked at least HOST_SETTLE_TICKS times, it turns authentication off
 * and publishes to LAN on that port.
 */
package com.melnevex.core.dev;

import com.melnevex.core.MelneVexCore;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Opens the client's own integrated server to the LAN the way "Open to LAN" does,
 * but automatically once a world is running.
 *
 * Off unless <code>-Dhardhoof.dev.lan=&lt;port&gt;</code> is set.
 *
 * Auth is switched off for the world, so the port answers anyone who can reach it.
 */
public final class DevLan {
    /**
     * The system property whose value is the port.
     */
    private static final String PROPERTY = "melnevex.dev.lan";

    // Wait until the local player has ticked this long before publishing.
    private static final int HOST_SETTLE_TICKS = 40;

    private DevLan() {
    }

    public static void install() {
        var port = System.getProperty(PROPERTY);
        if (port == null || port.isBlank()) {
            return;
        }

        int listen;
        try {
            // Surrounding whitespace is stripped; any integer is accepted here, with no port range
            // check.
            listen = Integer.parseInt(port.strip());
        } catch (NumberFormatException e) {
            MelneVexCore.LOGGER.warn("Ignoring -D{}={}: not a port", PROPERTY, port);
            return;
        }

        // The parsed port is captured once; the listener then runs on every server tick for the
        // life of the game.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event ->
                tick(event.getServer(), listen)
        );
    }

    private static void tick(MinecraftServer server, int port) {
        // Dedicated servers are never touched, and once the server is published every later tick
        // returns here.
        if (server.isDedicatedServer() || server.isPublished()) {
            return;
        }

        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        // No player in the world yet: nothing to publish.
        if (players.isEmpty()) {
            return;
        }

        // The first player in the list is taken as the host.
        if (players.getFirst().tickCount < HOST_SETTLE_TICKS) {
            return;
        }

        server.setUsesAuthentication(false);
        var published = server.publishServer(MinecraftServer.MultiplayerScope.LAN, true, port);
        MelneVexCore.LOGGER.info("Dev LAN: {} on port {}", published ? "published" : "could not publish", port);
    }
}
