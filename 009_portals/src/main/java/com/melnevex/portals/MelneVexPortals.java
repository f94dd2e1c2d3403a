/*
 * Wires the portal mod into NeoForge and routes server lifecycle, tick and player events to one
 * shared set of services. The constructor registers generators, tickets, features, payloads,
 * commands and hooks on the mod bus and the game bus, and installs the world-maker and
 * planet-facts implementations into core. The services are fields built once per mod instance, and
 * the streamer and crossing service are handed the same network and dimension manager, so they
 * share that state. On shutdown, per-player and streaming state is cleared while the server is
 * stopping, and dimensions, network sessions and map state after it has stopped. Client-only
 * wiring runs only on the client dist.
 */
package com.melnevex.portals;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.team.TeamService;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.command.PortalClientCommands;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.crossing.PortalCrossingService;
import com.melnevex.portals.dim.PortalChunkGenerators;
import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetFactsImpl;
import com.melnevex.portals.dim.planet.PlanetFeatures;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.far.FarTerrainService;
import com.melnevex.portals.gametest.PortalGameTests;
import com.melnevex.portals.interaction.PortalInteractionService;
import com.melnevex.portals.lighting.PortalLightBridge;
import com.melnevex.portals.map.WorldMapService;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.stream.RemoteWorldStreamer;
import com.melnevex.portals.wrap.WrapShift;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(MelneVexPortals.MOD_ID)
public final class MelneVexPortals {
    public static final String MOD_ID = "melnevex_portals";
    public static final Logger LOGGER = LogUtils.getLogger();
    private final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
    private final PortalNetwork network = new PortalNetwork();
    /**
     * Field initializers run in declaration order, so network must be built before the streamer
     * and crossing service that take it, and dimensions before crossings.
     */
    private final RemoteWorldStreamer streaming = new RemoteWorldStreamer(network);
    private final PortalCrossingService crossings = new PortalCrossingService(dimensions, network, streaming);
    private final PortalInteractionService interactions = new PortalInteractionService(network);
    private final WorldMapService worldMap = new WorldMapService();

    public MelneVexPortals(ModContainer container, IEventBus modBus) {
        PortalChunkGenerators.register(modBus);
        PortalTicketSink.register(modBus);
        PlanetFeatures.register(modBus);
        modBus.addListener(network::register);
        modBus.addListener(worldMap::register);
        TeamService.listen(worldMap::teamsChanged);
        NeoForge.EVENT_BUS.addListener(worldMap::registerCommands);
        modBus.addListener(WrapShift::register);
        FarTerrainService.install(modBus);
        PortalGameTests.install(modBus);
        PortalCommandHooks.install(dimensions, network);
        WorldMaker.install(new PlanetWorlds());
        PlanetFacts.install(new PlanetFactsImpl());
        // Planet bounds of a server level are released when that level unloads
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            LevelAccessor accessor = event.getLevel();
            if (accessor instanceof ServerLevel level) {
                PlanetWorlds.releaseBounds(level);
            }
        });
        NeoForge.EVENT_BUS.addListener(PortalCommands::register);
        PortalLightBridge.install();
        NeoForge.EVENT_BUS.addListener(this::starting);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::login);
        NeoForge.EVENT_BUS.addListener(this::logout);
        NeoForge.EVENT_BUS.addListener(this::stopping);
        NeoForge.EVENT_BUS.addListener(this::stopped);
        if (FMLEnvironment.getDist() == Dist.CLIENT) { ClientBootstrap.init(modBus); }
        LOGGER.info("MelneVex_Portals {} initialized", container.getModInfo().getVersion());
    }

    private void starting(ServerStartingEvent event) {
        // Saved runtime dimensions are restored first, before the crossing service is told the
        // server started; the returned count is only used for the log line below.
        int restored = dimensions.restoreFromCatalog(event.getServer());
        crossings.onServerStarted(event.getServer());
        LOGGER.info("Restored {} runtime portal dimensions", restored);
    }

    private void tick(ServerTickEvent.Post event) {
        // The Post phase runs after the server's own tick work. computeIfAbsent returns the saved
        // portal data, creating it empty on first use, so the streamer always gets a portal list
        // even before any portal exists.
        streaming.tick(event.getServer(), event.getServer().getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE).portals());
        crossings.onServerTick(event);
        interactions.onServerTick(event.getServer());
        worldMap.tick(event.getServer());
    }

    private void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The event is typed on Player, so the pattern check limits the work to server-side
        // players and skips any other Player instance.
        if (event.getEntity() instanceof ServerPlayer player) {
            PortalCommandHooks.syncToPlayer(player);
            crossings.onPlayerLoggedIn(player);
            worldMap.login(player);
        }
    }

    /**
     * Each service drops its state for the leaving player, so streams, crossings and interactions
     * do not keep references to a disconnected player.
     */
    private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            streaming.onPlayerLogout(player);
            crossings.onPlayerLoggedOut(player);
            interactions.onPlayerLogout(player);
            worldMap.logout(player);
        }
    }

    /**
     * Levels are still loaded while the server is stopping, so the light bridge can still look
     * levels up by key here; streaming, crossings and interactions are emptied before the levels
     * go away.
     */
    private void stopping(ServerStoppingEvent event) {
        PortalLightBridge.clear(false, event.getServer()::getLevel);
        streaming.onServerStopping();
        crossings.reset();
        interactions.reset();
    }

    /**
     * The mod instance outlives a single server, as when an integrated server is started again
     * from the same client, so dimensions, network sessions and map state are cleared here to let
     * the next server start empty.
     */
    private void stopped(ServerStoppedEvent event) {
        dimensions.reset();
        network.clearSessions();
        worldMap.reset();
    }

    /** Everything that touches client-only classes lives here, so the dedicated server never loads it. */
    private static final class ClientBootstrap {
        static void init(IEventBus bus) {
            PortalClient.init(bus);
            PortalCommandHooks.installClientDiagnostics(PortalClient::diagnosticsReport);
            NeoForge.EVENT_BUS.addListener(PortalClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(PortalClient::onOpaqueFeatures);
            NeoForge.EVENT_BUS.addListener(PortalClientCommands::register);
            NeoForge.EVENT_BUS.addListener(ClientBootstrap::disconnect);
        }

        /**
         * Client-side portal state is dropped when the local player logs out, so nothing carries
         * over into the next connection.
         */
        static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
            PortalClient.onClientDisconnect();
        }
    }
}
