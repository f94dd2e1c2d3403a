package com.melnevex.adventure.species;

import com.melnevex.adventure.net.AdventureNetwork;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The kit's two-way wire: effects sent to a client, and actions a client asks a kit to
 * run on the server.
 */
public final class KitMessages {
    /**
     * What a kit does when a player asks it to act, by id.
     */
    private static final Map<String, BiConsumer<ServerPlayer, Integer>> ACTIONS =
        new ConcurrentHashMap<>();

    /**
     * Sends a kit effect packet to this one client.
     */
    public static void fx(ServerPlayer to, String id, int data, List<Long> values) {
        PacketDistributor.sendToPlayer(to, new AdventureNetwork.KitFx(id, data, values));
    }

    /** Register the handler for actions under {@code id}. */
    public static void onAction(String id, BiConsumer<ServerPlayer, Integer> handler) {
        // A second registration under the same id replaces the first.
        ACTIONS.put(id, handler);
    }

    /** Run the action registered under {@code id}, if any. */
    public static void action(ServerPlayer from, String id, int data) {
        // An id with no handler is silently ignored.
        var handler = ACTIONS.get(id);
        if (handler != null) handler.accept(from, data);
    }

    /**
     * Holds only static wiring; never instantiated.
     */
    private KitMessages() {}
}
