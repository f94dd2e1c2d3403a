/*
 * Client-only entry point: registers the surface model type, installs the environment sampler on
 * the mod bus, and clears every live model's cached pieces each time the client player logs in.
 */
package com.melnevex.core.client.surface;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class SurfaceClient {
    public SurfaceClient(IEventBus bus) {
        bus.addListener(SurfaceBlockModel::register);
        SurfaceEnvironmentClient.install(bus);
        // Cached pieces are dropped when the player logs in.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) ->
                SurfaceBlockModel.clearCaches());
    }
}
