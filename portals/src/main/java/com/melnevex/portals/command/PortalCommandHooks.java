/*
 * Holds the process-wide hooks that static command code reads: the dimension manager and network
 * set by `install`, and a replaceable supplier for the client diagnostics report. The fields are
 * volatile, so values installed on one thread are seen on others. The sync methods read the
 * world's saved portal data and send the catalog and the doorways, both stamped with a single
 * generation, followed by a refreshed command tree.
 */
package com.melnevex.portals.command;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.net.DimensionCatalogSyncPayload;
import com.melnevex.portals.net.PortalLinkSyncPayload;
import com.melnevex.portals.net.PortalNetwork;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The services the commands and other static code reach: the dimension manager and the network
 * the mod built, and the client's diagnostics report. Installed once at mod construction.
 */
public final class PortalCommandHooks {
    private static volatile RuntimeDimensionManager manager;
    private static volatile PortalNetwork network;
    /**
     * Until a client installs its own report, every caller gets this fixed line.
     */
    private static volatile Supplier<String> clientDiagnostics = () -> "No client diagnostics on this side.";

    private PortalCommandHooks() {
    }

    public static void install(RuntimeDimensionManager dimensions, PortalNetwork portalNetwork) {
        // Null arguments are rejected here, so a later read of `manager` cannot return null once
        // installed.
        manager = Objects.requireNonNull(dimensions, "dimensions");
        network = Objects.requireNonNull(portalNetwork, "network");
    }

    /** The mod's dimension manager. */
    public static RuntimeDimensionManager manager() {
        // Reading the volatile field once means the null check and the return see the same value.
        RuntimeDimensionManager installed = manager;
        if (installed == null) {
            // Calling this before `install` is an error.
            throw new IllegalStateException("MelneVex portals: the command hooks are not installed");
        }
        return installed;
    }

    public static void installClientDiagnostics(Supplier<String> report) {
        clientDiagnostics = Objects.requireNonNull(report, "report");
    }

    /** The client's portal diagnostics, one line per fact. */
    public static String clientDiagnostics() {
        return clientDiagnostics.get();
    }

    /**
     * Sends the dimension catalog and the doorways to every player, and their command trees again
     * so dimension suggestions follow the catalog.
     */
    public static void syncToEveryone(MinecraftServer server) {
        // Each player goes through `syncToPlayer`, so each one gets its own generation number.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncToPlayer(player);
        }
    }

    /** Sends the dimension catalog, the doorways and the command tree to one player. */
    public static void syncToPlayer(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // When no portal data is saved yet, computeIfAbsent creates an empty set, so this never
        // returns null.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        // Before `install`, the generation is 0; after it, one value is taken per call and shared
        // by both payloads.
        long generation = network == null ? 0L : network.nextGeneration();
        PacketDistributor.sendToPlayer(player,
                new DimensionCatalogSyncPayload(generation, data.catalog().byCreationOrder()));
        PacketDistributor.sendToPlayer(player, new PortalLinkSyncPayload(generation, data.portals().all()));
        // The command tree is sent after the catalog, so rebuilt suggestions reflect the catalog
        // just sent.
        server.getCommands().sendCommands(player);
    }
}
