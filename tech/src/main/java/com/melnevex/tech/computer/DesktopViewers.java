package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.DesktopSync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps each open viewer of one computer in step with it, sending each viewer its own share of
 * desktop updates.
 */
public final class DesktopViewers {
    /** Newest input sequence received from each player, with the container it was sent to.
     *  Written by the input packet handler, read here. */
    private static final java.util.Map<java.util.UUID, int[]> RECEIVED = new java.util.HashMap<>();

    /**
     * Sequence 0 means unsequenced and negative values are ignored, so only real key and char
     * input overwrites the last entry. A player keeps only their newest entry, across all
     * computers.
     */
    public static void received(java.util.UUID player, int containerId, int sequence) {
        if (sequence > 0) {
            RECEIVED.put(player, new int[]{containerId, sequence});
        }
    }

    /** The newest input a player sent, as {containerId, sequence}, or null. */
    public static int[] lastReceived(UUID player) {
        return RECEIVED.get(player);
    }

    /** A player left: their input record goes. */
    public static void loggedOut(UUID player) {
        RECEIVED.remove(player);
    }

    /** The server stopped: every input record goes. */
    public static void clearAll() {
        RECEIVED.clear();
    }

    private final Map<UUID, DesktopSync.Viewer> viewers = new HashMap<>();

    /** Stops tracking a player. */
    public void forget(UUID player) {
        viewers.remove(player);
    }

    /** Drops viewers that no longer have this computer open, then sends every open viewer in
     *  this level whatever has changed since its last update. */
    public void sync(ServerLevel level, ComputerHost host) {
        // Viewers are pruned first so a player who closed the screen and reopens it starts with a
        // fresh Viewer and gets a full model again.
        viewers.keySet().removeIf(id -> {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            return !(p != null && p.containerMenu instanceof TerminalMenu menu && menu.owns(host));
        });
        for (ServerPlayer player : level.players()) {
            if (!(player.containerMenu instanceof TerminalMenu menu && menu.owns(host))) {
                continue;
            }
            DesktopSync.Viewer viewer = viewers.computeIfAbsent(player.getUUID(), id -> new DesktopSync.Viewer());
            var got = RECEIVED.get(player.getUUID());
            // An acknowledgement counts only if it was sent to the container this player has open
            // now; one left over from an earlier menu is skipped.
            if (got != null && got[0] == menu.containerId) {
                viewer.acknowledge(got[1]);
            }
            // A null part means nothing changed for this viewer, so no packet is sent.
            DesktopSync.Part part = DesktopSync.next(host.kernel(), viewer);
            if (part != null) {
                PacketDistributor.sendToPlayer(player,
                        new ComputerSyncPayload(menu.containerId, part.more(), part.data()));
            }
        }
    }
}
