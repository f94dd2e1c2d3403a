/*
 * Client-only mod entry point; its constructor registers the tier preview HUD layer and hands the
 * event bus to TierFirstsClient.
 */
package com.melnevex.tech.tier.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class TierClient {

    public TierClient(IEventBus bus) {
        bus.addListener(TierPreviewHud::register);
        TierFirstsClient.init(bus);
    }
}
