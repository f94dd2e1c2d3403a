package com.melnevex.magic.school.eldritch.client;

import com.melnevex.magic.school.eldritch.EldritchNetwork;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * The client half of the Eldritch Glimpse: registers the Readout handler and
 * the overlay layer, and clears the overlay when the player leaves a server.
 */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class EldritchClient {

    private EldritchClient() {}

    /**
     * Binds the Readout payload to the overlay. The overlay is updated inside
     * {@code enqueueWork} so it happens on the main client thread.
     */
    @SubscribeEvent
    static void payloads(RegisterClientPayloadHandlersEvent event) {
        // The handler runs on the network thread, so the overlay is only touched from the queued
        // task; calling show directly here would race the render thread.
        event.register(EldritchNetwork.Readout.TYPE,
                (payload, context) -> context.enqueueWork(() -> GlimpseOverlay.show(payload)));
    }

    /**
     * Draws the Glimpse above the chat layer.
     */
    @SubscribeEvent
    static void layers(RegisterGuiLayersEvent event) {
        // Registering above chat keeps the Glimpse visible while chat messages are showing; the
        // layer id must stay unique within the mod namespace.
        event.registerAbove(VanillaGuiLayers.CHAT,
                Identifier.fromNamespaceAndPath("melnevex_magic", "glimpse"),
                GlimpseOverlay::render);
    }

    /**
     * A Glimpse left on screen after logging out has nothing to point at.
     */
    @SubscribeEvent
    static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this the last Readout would stay drawn on the title screen and reappear on the
        // next server joined.
        GlimpseOverlay.clear();
    }
}
