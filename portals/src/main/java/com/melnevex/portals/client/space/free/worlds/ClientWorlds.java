/*
 * Keeps the client's table of planet surfaces in step with the server: each BodiesPayload is
 * turned into surfaces by surfaces() and swapped into ClientBodies in one replace, and logging out
 * empties the table. The conversion runs where the payload is received, while the replace is
 * queued onto the client's main thread.
 */
package com.melnevex.portals.client.space.free.worlds;

import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.worlds.BodiesPayload;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** How planets arrive: {@link BodiesPayload} replaces the client's surfaces whole. */
public final class ClientWorlds {
    private ClientWorlds() {}

    public static void init(IEventBus modBus) {
        // enqueueWork defers the replace from the network handler to the main thread, so readers
        // of ClientBodies never see a half-built table.
        modBus.addListener((RegisterClientPayloadHandlersEvent event) ->
                event.register(BodiesPayload.TYPE, (payload, ctx) ->
                        ctx.enqueueWork(() -> ClientBodies.replace(surfaces(payload)))));
        // Clearing on logout means the next server starts with no planets until its own payload
        // arrives.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ClientBodies.clear());
    }

    /**
     * The wire rows as the client keeps them. Rows without a frame are dropped.
     */
    public static Map<String, ClientBodies.Surface> surfaces(BodiesPayload payload) {
        // LinkedHashMap keeps the payload's row order; a repeated bodyId overwrites the earlier
        // surface but keeps its first position.
        Map<String, ClientBodies.Surface> out = new LinkedHashMap<>();
        for (BodiesPayload.Entry e : payload.bodies()) {
            PlanetFrame frame = e.frame();
            if (frame == null) continue;
            // A row with no level gets a null dimension key rather than being dropped.
            out.put(e.bodyId(), new ClientBodies.Surface(e.bodyId(),
                    e.level().map(id -> ResourceKey.create(Registries.DIMENSION, id)).orElse(null),
                    frame, e.referenceX(), e.profile(), e.environment()));
        }
        return out;
    }

}
