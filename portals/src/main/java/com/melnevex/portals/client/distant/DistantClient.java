package com.melnevex.portals.client.distant;

import com.melnevex.portals.distant.DistantChunks;
import com.melnevex.portals.distant.DistantPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Receives the ring the server keeps loaded for the player, and tells the server how far the player would have it reach.
 *
 * <p>Two jobs, no more: the renderer asks the band, and the server is told the wanted distance whenever it changes.</p>
 */
public final class DistantClient {
    /** The ring the server holds for this player, and the level it holds it in; a band from another level is no use here. */
    private static int band;
    /**
     * Compared by identity in band(), so a band given before a level change reads as 0 once the
     * level object is replaced.
     */
    private static @Nullable ClientLevel bandLevel;

    /** What was last sent, so the server is only told when it changes. */
    private static int told = -1;

    private DistantClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(DistantPayloads.Band.TYPE, (payload, context) -> context.enqueueWork(() -> {
                    band = payload.radius();
                    bandLevel = Minecraft.getInstance().level;
                })));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        // A new connection or a closed one starts the band over.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> forget());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> forget());
    }

    /** The ring the server keeps loaded; 0 when it was given for another level. */
    public static int band() {
        final Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.level == bandLevel ? band : 0;
    }

    private static void forget() {
        band = 0;
        bandLevel = null;
        told = -1;
    }

    private static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        // Without a connection there is nowhere to send, and told stays unchanged so the value
        // goes out once one exists.
        if (mc.getConnection() == null || mc.player == null) {
            return;
        }
        // The render distance while distant chunks are enabled, otherwise nothing.
        final int want = DistantChunks.ENABLED ? mc.options.renderDistance().get() : 0;
        if (want != told) {
            ClientPacketDistributor.sendToServer(new DistantPayloads.Want(want));
            told = want;
        }
    }
}
