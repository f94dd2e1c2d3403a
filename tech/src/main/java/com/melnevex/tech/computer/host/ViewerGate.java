/*
 * Keeps one DesktopSync.Viewer per player UUID for one computer. On each sync it sends the next
 * part of the kernel's desktop to every player whose open terminal menu belongs to this host. A
 * viewer's acknowledgement comes from the last input that player sent, read through
 * DesktopViewers.
 */
package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.ComputerSyncPayload;
import com.melnevex.tech.computer.DesktopViewers;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.kernel.DesktopSync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * One computer's screen viewers: each player with its screen open gets its own stream of desktop
 * updates, acknowledged by the input it sends back.
 */
public final class ViewerGate {
    private final Map<UUID, DesktopSync.Viewer> viewers = new HashMap<>();

    /** A player opened the screen: their next update starts from scratch. */
    public void opened(UUID player) {
        // Dropping the viewer makes sync create a fresh one, which starts from scratch.
        viewers.remove(player);
    }

    /**
     * Drops viewers that no longer have this computer open, then sends every open viewer in this
     * level what changed since its last update.
     */
    public void sync(ServerLevel level, ComputerHost host) {
        // Pruning checks the whole server's player list, so a viewer in another level keeps its
        // state but gets no updates from the loop below.
        viewers.keySet().removeIf(id -> {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            return !(p != null && p.containerMenu instanceof TerminalMenu menu && menu.owns(host));
        });
        for (ServerPlayer player : level.players()) {
            if (!(player.containerMenu instanceof TerminalMenu menu && menu.owns(host))) {
                continue;
            }
            DesktopSync.Viewer viewer = viewers.computeIfAbsent(player.getUUID(), id -> new DesktopSync.Viewer());
            int[] got = DesktopViewers.lastReceived(player.getUUID());
            // got holds a container id and an acknowledgement. The acknowledgement counts only if
            // it came from the menu open now, not from an earlier screen.
            if (got != null && got[0] == menu.containerId) {
                viewer.acknowledge(got[1]);
            }
            DesktopSync.Part part = DesktopSync.next(host.kernel(), viewer);
            // A null part means there is nothing new for this viewer.
            if (part != null) {
                PacketDistributor.sendToPlayer(player,
                        new ComputerSyncPayload(menu.containerId, part.more(), part.data()));
            }
        }
    }
}
