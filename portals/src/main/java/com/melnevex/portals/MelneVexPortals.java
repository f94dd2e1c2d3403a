/*
 * Mod entry point that wires the portal mod together. The constructor registers generators,
 * payloads, services and listeners on the mod bus and the game bus, and adds client wiring only on
 * the client side. A single dimension manager and a single network are shared: streaming and
 * interactions are built on the network, and crossings are built on the dimensions, the network
 * and the streamer. Server lifecycle events then reach the services through the private handlers:
 * startup restores dimensions, each tick advances four services in a fixed order, login and logout
 * fan out per player, and stopping and stopped clear per-server state in two stages.
 */
package com.melnevex.portals;

import com.melnevex.core.claim.Claims;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.WaterSupply;
import com.melnevex.core.team.TeamService;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.distant.DistantClient;
import com.melnevex.portals.client.space.ClientPlanet;
import com.melnevex.portals.client.space.descent.DescentClient;
import com.melnevex.portals.client.space.free.fly.FreeFlightClient;
import com.melnevex.portals.client.space.free.handoff.HandoffClient;
import com.melnevex.portals.client.space.free.render.FreeRenderClient;
import com.melnevex.portals.client.space.free.worlds.ClientWorlds;
import com.melnevex.portals.client.space.globe.GlobeClient;
import com.melnevex.portals.client.space.motion.Altimeter;
import com.melnevex.portals.client.space.sky.SpaceSkyClient;
import com.melnevex.portals.client.space.starmap.course.CourseClient;
import com.melnevex.portals.client.space.system.ClientSystem;
import com.melnevex.portals.client.space.system.PlanetIlluminationClient;
import com.melnevex.portals.client.space.view.SpaceViewClient;
import com.melnevex.portals.client.water.WaterSurfaceRenderer;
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
import com.melnevex.portals.distant.DistantChunks;
import com.melnevex.portals.far.FarTerrainService;
import com.melnevex.portals.gametest.PortalGameTests;
import com.melnevex.portals.interaction.PortalInteractionService;
import com.melnevex.portals.lighting.PortalLightBridge;
import com.melnevex.portals.map.WorldMapService;
import com.melnevex.portals.net.PortalNetwork;
import com.melnevex.portals.pregen.Pregen;
import com.melnevex.portals.space.descent.Descent;
import com.melnevex.portals.space.free.fly.FreeFlight;
import com.melnevex.portals.space.free.handoff.SpaceHandoff;
import com.melnevex.portals.space.free.worlds.BodyWorlds;
import com.melnevex.portals.space.motion.PlanetCentreTravel;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.PlanetIllumination;
import com.melnevex.portals.space.system.SystemWorld;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.stream.RemoteWorldStreamer;
import com.melnevex.portals.swell.PortalSea;
import com.melnevex.portals.water.WaterGameTests;
import com.melnevex.portals.water.WaterSimulation;
import com.melnevex.portals.wrap.WrapShift;
import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
    /** The mod id. */
    public static final String MOD_ID = "melnevex_portals";

    /**
     * Public and static, so any class can log through this logger; here it logs the startup and
     * restore lines.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Field initializers run in declaration order before the constructor body, so dimensions and
     * network must stay above the services built from them; moving them below would hand those
     * services null.
     */
    private final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
    private final PortalNetwork network = new PortalNetwork();
    private final RemoteWorldStreamer streaming =
            new RemoteWorldStreamer(this.network);
    /**
     * Crossings holds the same dimension manager, network and streamer objects that the tick,
     * logout and stop handlers use, so state changed through one path is seen by the others.
     */
    private final PortalCrossingService crossings =
            new PortalCrossingService(this.dimensions, this.network, this.streaming);
    private final PortalInteractionService interactions =
            new PortalInteractionService(this.network);
    /**
     * The world map takes no dependencies here; it is fed only through the bus listeners and the
     * team and claim callbacks below.
     */
    private final WorldMapService worldMap = new WorldMapService();

    /**
     * Runs once when the mod loads and only registers things; gameplay work starts later, when the
     * listeners added here receive events.
     */
    public MelneVexPortals(ModContainer container, IEventBus modBus) {
        PortalChunkGenerators.register(modBus);
        PortalTicketSink.register(modBus);
        PlanetFeatures.register(modBus);
        // Method references bind to these field instances, so the payloads and map registration
        // use the same objects that later ticks and logins reach.
        modBus.addListener(this.network::register);
        modBus.addListener(this.worldMap::register);
        // The map is told when teams or claimed bases change.
        TeamService.listen(this.worldMap::teamsChanged);
        Claims.listen(this.worldMap::basesChanged);
        NeoForge.EVENT_BUS.addListener(this.worldMap::registerCommands);
        modBus.addListener(WrapShift::register);
        FarTerrainService.install(modBus);
        SpaceMotion.install(modBus);
        PlanetCentreTravel.install(modBus);
        SpaceView.install(modBus);
        SystemWorld.install(modBus);
        CelestialEngine.install();
        PlanetIllumination.install();
        BodyWorlds.install(modBus);
        SpaceHandoff.install(modBus);
        Descent.install();
        FreeFlight.install(modBus);
        Pregen.install(modBus);
        DistantChunks.install(modBus);
        PortalGameTests.install(modBus);
        WaterSimulation.install(modBus);
        WaterGameTests.install(modBus);
        // Water supply operations are backed by the water simulation.
        WaterSupply.install(WaterSimulation::withdraw);
        WaterSupply.installDeposit(WaterSimulation::deposit);
        WaterSupply.installSurvey(WaterSimulation::stored);
        WaterSupply.installReshape(WaterSimulation::reshape);
        WaterSupply.installTransfer(WaterSimulation::transfer);
        WaterSupply.installRoom(WaterSimulation::room);
        PortalCommandHooks.install(this.dimensions, this.network);

        // Core's world maker and planet facts hooks receive this module's planet implementations.
        WorldMaker.install(new PlanetWorlds());
        PlanetFacts.install(new PlanetFactsImpl());
        PortalSea.install();
        // The instanceof check means client-side level unloads are ignored; only server levels
        // release their planet bounds.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                PlanetWorlds.releaseBounds(level);
            }
        });
        NeoForge.EVENT_BUS.addListener(PortalCommands::register);
        PortalLightBridge.install();

        // The event type each handler takes is inferred from its parameter, so these six calls
        // subscribe to six different server and player events.
        NeoForge.EVENT_BUS.addListener(this::starting);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::login);
        NeoForge.EVENT_BUS.addListener(this::logout);
        NeoForge.EVENT_BUS.addListener(this::stopping);
        NeoForge.EVENT_BUS.addListener(this::stopped);
        // The check comes after all common wiring, so a client runs everything above plus the
        // client bootstrap.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientBootstrap.init(modBus);
        }
        // The version comes from the mod container's metadata.
        LOGGER.info("MelneVex_Portals {} initialized", container.getModInfo().getVersion());
    }

    private void starting(ServerStartingEvent event) {
        // The returned count is only logged; crossings are started after the restore completes.
        int restored = this.dimensions.restoreAtStartup(event.getServer());
        this.crossings.onServerStarted(event.getServer());
        LOGGER.info("Restored {} runtime portal dimensions", restored);
    }

    private void tick(ServerTickEvent.Post event) {
        // Fetched each tick; computeIfAbsent creates the saved data on first use, so the portal
        // list is never missing.
        PortalWorldData data = event.getServer().getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE);
        this.streaming.tick(event.getServer(), data.portals());
        // Crossings gets the whole tick event, while the other services get only the server.
        this.crossings.onServerTick(event);
        this.interactions.onServerTick(event.getServer());
        this.worldMap.tick(event.getServer());
    }

    private void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players go on; any other entity returns with nothing synced.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Command hooks are synced to the player before crossings and the world map handle the
        // login.
        PortalCommandHooks.syncToPlayer(player);
        this.crossings.onPlayerLoggedIn(player);
        this.worldMap.login(player);
    }

    private void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Each service drops its own per-player state; the order mirrors the tick order of the
        // services.
        this.streaming.onPlayerLogout(player);
        this.crossings.onPlayerLoggedOut(player);
        this.interactions.onPlayerLogout(player);
        this.worldMap.logout(player);
    }

    private void stopping(ServerStoppingEvent event) {
        // Runs while levels still exist, so the light bridge can still look up each level by key
        // through the server.
        PortalLightBridge.clear(false, event.getServer()::getLevel);
        this.streaming.onServerStopping();
        // Crossings and interactions are reset at stopping, while dimension ids, sessions and the
        // map wait until the server has fully stopped.
        this.crossings.reset();
        this.interactions.reset();
    }

    private void stopped(ServerStoppedEvent event) {
        // Levels are gone; forget their ids so the next world restores fresh.
        this.dimensions.reset();
        // Network sessions are dropped only after the server is gone, so none outlive that server.
        this.network.clearSessions();
        this.worldMap.reset();
    }

    /**
     * Client wiring, kept in its own class so the dedicated server never
     * loads it; only run on {@code Dist.CLIENT}.
     */
    private static final class ClientBootstrap {
        /**
         * Called only from the Dist check in the constructor; it installs renderers and client
         * services, then client game-bus listeners.
         */
        static void init(IEventBus bus) {
            WaterSurfaceRenderer.install(bus);
            PortalClient.init(bus);
            SpaceSkyClient.init(bus);
            Altimeter.install(bus);
            SpaceViewClient.init(bus);
            DistantClient.init(bus);
            HandoffClient.init(bus);
            ClientSystem.init(bus);
            PlanetIlluminationClient.install();
            ClientWorlds.init(bus);
            DescentClient.init(bus);
            FreeFlightClient.init(bus);
            // Client levels take their frame from the planet, else from the far-terrain grid.
            SpaceMotion.installClientFrames(level -> ClientPlanet.frame((net.minecraft.client.multiplayer.ClientLevel) level));
            PortalCommandHooks.installClientDiagnostics(
                    PortalClient::diagnosticsReport);
            NeoForge.EVENT_BUS.addListener(PortalClient::onClientTick);
            NeoForge.EVENT_BUS.addListener(PortalClient::onOpaqueFeatures);
            NeoForge.EVENT_BUS.addListener(PortalClientCommands::register);
            // Registered on the game bus, so PortalClient learns of every client logout.
            NeoForge.EVENT_BUS.addListener(ClientBootstrap::disconnect);
            GlobeClient.init(bus);
            FreeRenderClient.init(bus);
            CourseClient.init(bus);
        }

        /**
         * Only forwards the logout; the event's contents are not read.
         */
        static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) {
            PortalClient.onClientDisconnect();
        }
    }
}
