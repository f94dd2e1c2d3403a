/*
 * Client-only setup that registers the water documentation and, through the mod event bus,
 * attaches the siphon hose renderer to siphon end block entities.
 */
package com.melnevex.tech.water.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.tech.water.WaterControlContent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-side wiring for the water blocks: their documentation and the siphon hose renderer.
 */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class WaterControlClient {
	public WaterControlClient(IEventBus bus) {
		Documentation.register("melnevex_tech", "water");
		bus.addListener(WaterControlClient::renderers);
	}

	private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		// The renderer's constructor serves as the provider, so the game builds the renderer from
		// its context.
		event.registerBlockEntityRenderer(WaterControlContent.SIPHON_END_ENTITY.get(), SiphonHoseRenderer::new);
	}
}
