/*
 * Wires the client side of the water sync: both water payload types are handed to
 * WaterClientState.receive, and that state is cleared when the player logs out.
 */
package com.melnevex.portals.water;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Registers the water payload handlers on the client and drops client state on disconnect. */
@EventBusSubscriber(modid = "melnevex_portals", value = Dist.CLIENT)
public final class WaterClientEvents {

    private WaterClientEvents() {}

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WaterEventsPayload.TYPE, (payload, context) -> WaterClientState.receive(payload));
        event.register(WaterCurrentPayload.TYPE, (payload, context) -> WaterClientState.receive(payload));
    }

    @SubscribeEvent
    static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here drops the water state of the old connection, so none of it carries over to
        // the next one.
        WaterClientState.clear();
    }
}
