/*
 * Cancels the fire screen overlay for a hellcat player without the Hellcat DOUSED condition. Every
 * other overlay type, and the fire overlay for other players or a doused hellcat, passes through
 * untouched.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.kit.Hellcat;
import com.melnevex.core.condition.Conditions;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ExtractBlockScreenEffectEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Hides the fire screen overlay for a hellcat that isn't doused. */
public final class HellcatFx {
    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(HellcatFx::fireOverlay);
    }

    private static void fireOverlay(ExtractBlockScreenEffectEvent event) {
        if (event.getOverlayType() != ExtractBlockScreenEffectEvent.OverlayType.FIRE) {
            return;
        }
        LocalPlayer player = event.getPlayer();
        // Cancelling the event suppresses only this overlay. Whether the player is actually
        // burning is not checked here.
        if (SpeciesData.is(player, Species.HELLCAT) && !Conditions.has(player, Hellcat.DOUSED.getId())) {
            event.setCanceled(true);
        }
    }

    private HellcatFx() {
    }
}
