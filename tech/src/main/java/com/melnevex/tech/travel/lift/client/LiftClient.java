/*
 * Registers the lift's client-side pieces on the mod event bus, and only in the client
 * distribution. One listener binds the lift and storage menu types to their screens, and the other
 * assigns renderers to the lift-style entities and the trolley.
 */
package com.melnevex.tech.travel.lift.client;

import com.melnevex.tech.client.LiftCarRenderer;
import com.melnevex.tech.travel.bell.BellContent;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.lift.LiftMenu;
import com.melnevex.tech.travel.lift.LiftStoreMenu;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.zipline.ZipContent;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client wiring: menu screens + the car renderers. */
@Mod(value = "melnevex_tech", dist = Dist.CLIENT)
public final class LiftClient {
    public LiftClient(IEventBus modBus) {
        // Both listeners run when the mod bus fires the matching registration events; the
        // constructor itself registers no screens or renderers.
        modBus.addListener(LiftClient::screens);
        modBus.addListener(LiftClient::renderers);
    }

    private static void screens(RegisterMenuScreensEvent event) {
        // Each factory casts the generic menu, so each registered menu type must create the
        // matching menu class.
        event.register(LiftContent.LIFT_MENU.get(),
                (menu, inventory, title) -> new LiftScreen((LiftMenu) menu, inventory, title));
        event.register(LiftContent.STORE_MENU.get(),
                (menu, inventory, title) -> new LiftStoreScreen((LiftStoreMenu) menu, inventory, title));
    }

    /**
     * LiftCarRenderer::new serves three entity types here, so that renderer must handle each of
     * them.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(LiftContent.LIFT_CAR.get(), LiftCarRenderer::new);
        // The balance car and the diving bell are lift cars too; the trolley is drawn by its rider alone.
        event.registerEntityRenderer(BalanceContent.BALANCE_CAR.get(), LiftCarRenderer::new);
        event.registerEntityRenderer(BellContent.DIVING_BELL.get(), LiftCarRenderer::new);
        // NoopRenderer gives the trolley a registered renderer that draws nothing itself.
        event.registerEntityRenderer(ZipContent.TROLLEY.get(), NoopRenderer::new);
    }
}
