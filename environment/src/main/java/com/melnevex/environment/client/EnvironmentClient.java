package com.melnevex.environment.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.client.dev.EnvironmentCaptureShots;
import com.melnevex.environment.weather.client.ClientWeather;

import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.components.debug.DebugScreenProfile;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The client half: the plumb HUD layer, this mod's F3 entry and the client weather.
 */
@Mod(value = MelneVexEnvironment.MOD_ID, dist = Dist.CLIENT)
public final class EnvironmentClient {

    /** This mod's F3 entry. */
    public static final Identifier DEBUG_ENTRY = Identifier.fromNamespaceAndPath(
            MelneVexEnvironment.MOD_ID, "environment");

    /**
     * This constructor runs only on the physical client, so the HUD and debug classes are never
     * loaded on a dedicated server.
     */
    public EnvironmentClient(IEventBus modBus) {
        Documentation.register(MelneVexEnvironment.MOD_ID, "environment");

        modBus.addListener(EnvironmentClient::layers);
        modBus.addListener(EnvironmentClient::debugEntries);
        // The client side of the local weather: payload handlers, easing, sounds, fog and clouds.
        ClientWeather.init(modBus);

        // screenshot capture, only when enabled.
        if (ScreenCapture.ENABLED) {
            EnvironmentCaptureShots.registerAll();
        }
    }

    /**
     * One HUD instance is created per registration, and its render method is the layer callback.
     */
    private static void layers(RegisterGuiLayersEvent event) {
        // the plumb is drawn above the air bubbles.
        PlumbHud hud = new PlumbHud();
        // Layer order is relative to the vanilla air layer, so the plumb draws after, and on top
        // of, the bubbles.
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath(MelneVexEnvironment.MOD_ID, "plumb"),
                hud::render);
    }

    private static void debugEntries(RegisterDebugEntriesEvent event) {
        event.register(DEBUG_ENTRY, new EnvironmentDebugEntry());
        // The entry is switched on in the default F3 profile, so it appears without the player
        // enabling it.
        event.includeInProfile(DEBUG_ENTRY, DebugScreenProfile.DEFAULT,
                DebugScreenEntryStatus.IN_OVERLAY);
    }
}
