package com.melnevex.portals.client;

import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldMapService;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The player-side of the world map: holds each dimension's surface raster as it
 * arrives, receives the waypoints, live players and offers, and opens the map on demand.
 *
 * <p>Everything held here is dropped on logging out.
 */
public final class WorldMapClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Opens the world map. */
    public static final KeyMapping OPEN =
            new KeyMapping(
                    "key.melnevex_portals.world_map",
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    77,
                    KeyMapping.Category.GAMEPLAY);

    private static final Map<Identifier, Held> MAPS = new HashMap<>();
    private static final Map<Identifier, List<WorldMapPayloads.Place>> PLACES = new HashMap<>();
    private static @Nullable Identifier playersFor;
    private static List<WorldMapPayloads.Marker> players = List.of();
    private static List<WorldMapPayloads.Offer> offers = List.of();

    /**
     * Bumped whenever the map's data changes, so a cached drawing can tell it is out of date.
     *
     * <p>The live players are left out: their positions arriving does not bump it.
     */
    private static int version;

    /**
     * The dimension whose data was set locally by {@link #show}.
     *
     * <p>While it is set, payloads for that dimension are ignored, as are offers from the
     * server. Payloads for other dimensions still arrive and are kept.
     */
    private static @Nullable Identifier shownForCapture;

    private WorldMapClient() {}

    static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN));
        modBus.addListener(WorldMapClient::registerPayloads);
        NeoForge.EVENT_BUS.addListener(WorldMapClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(
                WorldMapPayloads.Map.TYPE, (payload, context) -> receive(payload));
        event.register(
                WorldMapPayloads.Places.TYPE,
                (payload, context) -> {
                    // Payloads for the dimension set by show are dropped so locally produced
                    // places are not overwritten by the server's.
                    if (payload.dimension().equals(shownForCapture)) return;
                    PLACES.put(payload.dimension(), payload.places());
                    version++;
                });
        event.register(
                WorldMapPayloads.Players.TYPE,
                (payload, context) -> {
                    // Only one dimension's players are kept at a time; playersFor records which,
                    // and players() returns an empty list for any other.
                    if (payload.dimension().equals(shownForCapture)) return;
                    playersFor = payload.dimension();
                    // The version is not bumped here, so live positions alone never invalidate a
                    // cached drawing.
                    players = payload.players();
                });
        event.register(
                WorldMapPayloads.Offers.TYPE,
                (payload, context) -> {
                    // Any shown data blocks all server offers, whatever dimension they concern.
                    if (shownForCapture != null) return;
                    offers = payload.offers();
                    version++;
                });
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every queued press is consumed even when the screen cannot open, so presses made while
        // another screen is up do not open the map later.
        while (OPEN.consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null) {
                mc.gui.setScreen(new WorldMapScreen());
            }
        }
    }

    private static void receive(WorldMapPayloads.Map payload) {
        // A dimension set by show keeps its local raster until logging out clears the maps.
        if (payload.dimension().equals(shownForCapture)) return;
        if (!payload.available()) {
            // An unavailable map is still stored, with a null raster, so the screen can tell "none
            // available" apart from "not received yet".
            MAPS.put(payload.dimension(), new Held(payload.dimension(), 0, null, 0, 0, false));
            return;
        }
        // On a failed unpack the previous entry for the dimension, if any, is kept and the version
        // is left unchanged.
        try {
            PlanetMap map = WorldMapService.unpack(payload);
            MAPS.put(payload.dimension(), new Held(
                    payload.dimension(), payload.key(), map,
                    payload.spawnX(), payload.spawnZ(), payload.bands()));
        } catch (DataFormatException | IllegalArgumentException e) {
            LOGGER.warn("Hard Hoof: the world map for {} could not be read", payload.dimension(), e);
        }
    }

    /** Everything needed to draw one dimension; the raster is null when none is available. */
    record Held(
            Identifier dimension,
            long key,
            @Nullable PlanetMap map,
            int spawnX,
            int spawnZ,
            boolean bands) {
        boolean available() {
            return map != null;
        }
    }

    /**
     * Null means nothing has arrived for the dimension yet, which differs from a held entry whose
     * raster is unavailable.
     */
    static @Nullable Held map(Identifier dimension) {
        return MAPS.get(dimension);
    }

    static List<WorldMapPayloads.Place> places(Identifier dimension) {
        return PLACES.getOrDefault(dimension, List.of());
    }

    static List<WorldMapPayloads.Marker> players(Identifier dimension) {
        return dimension.equals(playersFor) ? players : List.of();
    }

    /** The offers last received or shown. */
    static List<WorldMapPayloads.Offer> offers() {
        return offers;
    }

    static int version() {
        return version;
    }

    /** Sends a waypoint request to the server. */
    static void send(WorldMapPayloads.Waypoint waypoint) {
        ClientPacketDistributor.sendToServer(waypoint);
    }

    /**
     * Shows data that was produced here rather than received.
     *
     * <p>It replaces whatever was held for the dimension, and from then on payloads for
     * that dimension, and offers, are set aside.
     */
    static void show(
            Identifier dimension,
            Held map,
            List<WorldMapPayloads.Place> places,
            List<WorldMapPayloads.Marker> others,
            List<WorldMapPayloads.Offer> waiting) {
        // Set first, so every payload handled afterwards for this dimension is ignored.
        shownForCapture = dimension;
        MAPS.put(dimension, map);
        PLACES.put(dimension, places);
        playersFor = dimension;
        players = others;
        offers = waiting;
        version++;
    }

    /**
     * shownForCapture is reset here, so payloads for that dimension and offers are accepted
     * again after logging back in.
     */
    private static void clear() {
        shownForCapture = null;
        MAPS.clear();
        PLACES.clear();
        players = List.of();
        playersFor = null;
        offers = List.of();
        // Bumped so a drawing cached before logging out is seen as out of date.
        version++;
    }
}
