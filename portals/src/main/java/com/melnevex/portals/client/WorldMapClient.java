package com.melnevex.portals.client;

import com.melnevex.portals.client.space.starmap.StarMap;
import com.melnevex.portals.client.space.starmap.course.MapRoute;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.WaterMap;
import com.melnevex.portals.map.WorldMapPayloads;
import com.melnevex.portals.map.WorldMapService;
import com.melnevex.portals.space.free.FreeSpace;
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

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * The world map, client side: the keybind that opens it, the maps the server has sent, and the markers and offers around it.
 */
public final class WorldMapClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Opens the world map, or the star map, wherever {@link MapRoute} sends the key. */
    public static final KeyMapping OPEN = new KeyMapping("key.melnevex_portals.world_map", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, KeyMapping.Category.GAMEPLAY);

    /** The maps that have arrived, by dimension; an unavailable one is held with no map. */
    private static final Map<Identifier, Held> MAPS = new HashMap<>();
    /** The places each dimension holds, keyed by the dimension whose name they carry. */
    private static final Map<Identifier, List<WorldMapPayloads.Place>> PLACES = new HashMap<>();
    /** Which dimension's players are held, and who is there. */
    private static @Nullable Identifier playersFor;
    private static List<WorldMapPayloads.Marker> players = List.of();
    private static List<WorldMapPayloads.Offer> offers = List.of();
    /** Where the rain is coming down, by dimension. */
    private static final Map<Identifier, Weather> WEATHER = new HashMap<>();
    /** The water maps by dimension, with the live ones kept apart. */
    private static final Map<Identifier, Water> WATER = new HashMap<>();
    private static final Map<Identifier, Water> LIVE_WATER = new HashMap<>();
    /** Counts what the map changes, so the open screen redraws its markers rather than sitting still until it is closed. */
    private static int version;
    /** The dimension a captured picture is on show for; no payload for that dimension writes over it. */
    private static @Nullable Identifier shownForCapture;

    /**
     * Holds only static state, so it is never made.
     */
    private WorldMapClient() {
    }

    /**
     * Key and payload handlers go on the mod bus, the tick and logout listeners on the game bus;
     * the mappings and handlers must be registered before the bus fires them.
     */
    static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(OPEN));
        modBus.addListener(WorldMapClient::registerPayloads);
        NeoForge.EVENT_BUS.addListener(WorldMapClient::tick);
        // The maps are the server's, so they go when the connection does.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // Map payloads go through receive, which does the same capture check as the other
        // handlers.
        event.register(WorldMapPayloads.Map.TYPE, (payload, context) -> receive(payload));
        event.register(WorldMapPayloads.Water.TYPE, (payload, context) -> {
            // A captured picture on show keeps its own.
            if (payload.dimension().equals(shownForCapture)) {
                return;
            }
            try {
                // Unpacked before anything is stored, so a payload that throws leaves the previous
                // water map for that dimension in place.
                final WaterMap map = WaterMap.unpack(payload);
                final Minecraft mc = Minecraft.getInstance();
                (payload.live() ? LIVE_WATER : WATER).put(payload.dimension(),
                        new Water(map, payload.key(), mc.level == null ? 0L : mc.level.getGameTime()));
            } catch (final DataFormatException | IllegalArgumentException e) {
                LOGGER.warn("Hard Hoof: invalid water map for {}", payload.dimension(), e);
            }
        });
        event.register(WorldMapPayloads.Places.TYPE, (payload, context) -> {
            // A captured picture on show keeps its own.
            if (payload.dimension().equals(shownForCapture)) {
                return;
            }
            PLACES.put(payload.dimension(), payload.places());
            // Bumped so an open screen picks the new places up; water, players and weather change
            // the view without bumping it.
            version++;
        });
        event.register(WorldMapPayloads.Players.TYPE, (payload, context) -> {
            // A captured picture on show keeps its own.
            if (payload.dimension().equals(shownForCapture)) {
                return;
            }
            // Only one dimension's players are ever held: a payload for another dimension replaces
            // the whole list.
            playersFor = payload.dimension();
            players = payload.players();
        });
        event.register(WorldMapPayloads.Offers.TYPE, (payload, context) -> {
            // Offers are not per dimension, so any captured picture on show keeps its own.
            if (shownForCapture != null) {
                return;
            }
            offers = payload.offers();
            version++;
        });
        event.register(WorldMapPayloads.Weather.TYPE, (payload, context) -> {
            // A captured picture on show keeps its own.
            if (payload.dimension().equals(shownForCapture)) {
                return;
            }
            final Minecraft mc = Minecraft.getInstance();
            WEATHER.put(payload.dimension(), new Weather(payload, mc.level != null ? mc.level.getGameTime() : 0L));
        });
    }

    /**
     * Drains every queued press in one tick, so several presses between ticks each get routed, not
     * just the last.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        while (OPEN.consumeClick()) {
            // MapRoute decides from whether there is a player, whether a screen is already open,
            // whether the player stands in free space, and whether the star map can open; any
            // other answer does nothing.
            switch (MapRoute.mapKey(mc.player != null, mc.gui.screen() != null,
                    mc.player != null && FreeSpace.is(mc.player.level()), StarMap.available())) {
                case WORLD_MAP -> mc.gui.setScreen(new WorldMapScreen());
                case STAR_MAP -> StarMap.open(null);
                default -> {
                }
            }
        }
    }

    private static void receive(WorldMapPayloads.Map payload) {
        if (payload.dimension().equals(shownForCapture)) {
            return;
        }
        if (!payload.available()) {
            // The server holds no map here: keep an entry that says so.
            MAPS.put(payload.dimension(), new Held(payload.dimension(), 0, null, 0, 0, false));
            return;
        }
        try {
            // A map that cannot be read is logged and left out.
            PlanetMap map = WorldMapService.unpack(payload);
            MAPS.put(payload.dimension(), new Held(payload.dimension(), payload.key(), map,
                    payload.spawnX(), payload.spawnZ(), payload.bands()));
        } catch (DataFormatException | IllegalArgumentException e) {
            LOGGER.warn("Hard Hoof: the world map for {} could not be read", payload.dimension(), e);
        }
    }

    /** The map held for {@code dimension}, or null when none has come. */
    static @Nullable Held map(Identifier dimension) {
        return MAPS.get(dimension);
    }

    /** The places within {@code dimension}, as the server sees them. */
    static List<WorldMapPayloads.Place> places(Identifier dimension) {
        // Never null: a dimension with no places yet gives an empty list.
        return PLACES.getOrDefault(dimension, List.of());
    }

    /** The players the server says are in {@code dimension}; empty when the last word was for some other dimension. */
    static List<WorldMapPayloads.Marker> players(Identifier dimension) {
        // Asking for any dimension other than the last one sent gives an empty list, not stale
        // players.
        return dimension.equals(playersFor) ? players : List.of();
    }

    /** The offers last received. */
    static List<WorldMapPayloads.Offer> offers() {
        return offers;
    }

    /** The weather last received for {@code dimension}, or null when none has come. */
    static @Nullable Weather weather(Identifier dimension) {
        return WEATHER.get(dimension);
    }

    /** Puts the weather of {@code dimension} up directly, stamped with the current game time. */
    static void showWeather(Identifier dimension, WorldMapPayloads.Weather payload) {
        final Minecraft mc = Minecraft.getInstance();
        // Unlike the payload handler, this skips the capture check and writes even for the
        // captured dimension.
        WEATHER.put(dimension, new Weather(payload, mc.level != null ? mc.level.getGameTime() : 0L));
    }

    /** The water held for {@code dimension}, only when it was sent for the map held now. */
    static @Nullable Water water(Identifier dimension, boolean live) {
        // Water is only returned when its key matches the held map's key, so water sent for an
        // earlier map of the same dimension is hidden until a matching map arrives.
        final Water water = (live ? LIVE_WATER : WATER).get(dimension);
        final Held held = MAPS.get(dimension);
        return water != null && held != null && water.key() == held.key() ? water : null;
    }

    /** Counts what the map draws, so an open screen redraws its markers. */
    static int version() {
        return version;
    }

    static void send(WorldMapPayloads.Waypoint waypoint) {
        ClientPacketDistributor.sendToServer(waypoint);
    }

    /** Shows the map for {@code dimension} from a capture; server payloads for it are ignored from then on. */
    static void show(Identifier dimension, Held map, List<WorldMapPayloads.Place> places,
                     List<WorldMapPayloads.Marker> others, List<WorldMapPayloads.Offer> waiting) {
        // Set first, so from here on every per-dimension payload for this dimension, and all
        // offers, are dropped; only clear() sets it back to null.
        shownForCapture = dimension;
        MAPS.put(dimension, map);
        PLACES.put(dimension, places);
        playersFor = dimension;
        players = others;
        offers = waiting;
        version++;
    }

    /**
     * Weather, water and maps are dropped, and shownForCapture is reset.
     */
    private static void clear() {
        MAPS.clear();
        PLACES.clear();
        WEATHER.clear();
        WATER.clear();
        LIVE_WATER.clear();
        players = List.of();
        playersFor = null;
        offers = List.of();
        shownForCapture = null;
        // So an open screen redraws without the old data.
        version++;
    }

    /** What the server sent for a dimension: the map, when it could be read, and the spawn. */
    record Held(Identifier dimension, long key, @Nullable PlanetMap map, int spawnX, int spawnZ, boolean bands) {
        /**
         * False both for a dimension the server said has no map and for any Held built with a null
         * map.
         */
        boolean available() {
            return map != null;
        }
    }

    /** The weather as the server said it, and the game time it came. */
    record Weather(WorldMapPayloads.Weather payload, long received) {
    }

    /** A water map, the key of the map it belongs to, and the game time it came. */
    record Water(WaterMap map, long key, long received) {
    }
}
