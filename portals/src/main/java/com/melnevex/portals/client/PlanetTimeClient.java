/*
 * Applies server-sent planet time data on the client. Each PlanetTimePayload is split into three
 * maps keyed by dimension: planet clocks, sky conditions and traversable-centre flags. These go to
 * LocalTime, PlanetTime and SpaceMotion, and the payload's replace flag is passed to all three.
 * Logging out sends empty maps with replace set. After each update, the open level's environment
 * cache and camera attribute probe are refreshed.
 */
package com.melnevex.portals.client;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.dim.planet.PlanetTimePayload;
import com.melnevex.portals.space.motion.SpaceMotion;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/**
 * Client end of {@link PlanetTimePayload}: keeps the client's {@link
 * com.melnevex.core.time.Planet} clocks, sky conditions and centre flags in
 * step with the server.
 */
@EventBusSubscriber(modid = MelneVexPortals.MOD_ID, value = Dist.CLIENT)
public final class PlanetTimeClient {

    /**
     * Only static members, so no instances are made.
     */
    private PlanetTimeClient() {
    }

    @SubscribeEvent
    static void register(RegisterClientPayloadHandlersEvent event) {
        // The handler casts the payload, since it is registered for this payload type alone.
        event.register(PlanetTimePayload.TYPE,
                (payload, context) -> receive((PlanetTimePayload) payload));
    }

    /**
     * One global map, read by every world on the client — a disconnect that
     * missed clearing it would run the next server's days on this one's numbers.
     */
    @SubscribeEvent
    static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Mirrors a full replace with no entries, the same call shape receive uses when replace is
        // set.
        LocalTime.clearClientPlanets();
        PlanetTime.clientConditions(true, Map.of());
        SpaceMotion.clientCentres(true, Map.of());
    }

    static void receive(PlanetTimePayload payload) {
        Map<ResourceKey<Level>, Planet> planets = new HashMap<>();
        Map<ResourceKey<Level>, Boolean> centres = new HashMap<>();
        Map<ResourceKey<Level>, PlanetTime.Conditions> conditions = new HashMap<>();
        for (PlanetTimePayload.Entry entry : payload.planets()) {
            Planet planet = entry.planet();
            // A planetless entry is skipped for all three maps, so they always share one key set.
            if (planet == null) {
                continue;
            }
            // Builds the level key from the entry's dimension id.
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, entry.dimension());
            planets.put(dimension, planet);
            centres.put(dimension, entry.traversableCentre());
            conditions.put(dimension, new PlanetTime.Conditions(
                    entry.profile(), entry.environment(), entry.geometry()));
        }
        // Centres and conditions are set before the clocks; all three get the same replace flag.
        SpaceMotion.clientCentres(payload.replace(), centres);
        PlanetTime.clientConditions(payload.replace(), conditions);
        if (payload.replace()) {
            LocalTime.replaceClientPlanets(planets);
        } else {
            // Without replace, each received planet is put one at a time.
            planets.forEach(LocalTime::putClientPlanet);
        }
        // Drop cached environment attributes so the new values apply at once.
        Minecraft minecraft = Minecraft.getInstance();
        // With no level loaded, as in menus, there is no cache to refresh.
        if (minecraft.level != null) {
            minecraft.level.environmentAttributes().invalidateTickCache();
            Camera camera = minecraft.gameRenderer.mainCamera();
            camera.attributeProbe().reset();
            // The probe is ticked again only when a player exists, sampling at the player's eye
            // position.
            if (minecraft.player != null) {
                camera.attributeProbe().tick(minecraft.level, minecraft.player.getEyePosition());
            }
        }
    }
}
