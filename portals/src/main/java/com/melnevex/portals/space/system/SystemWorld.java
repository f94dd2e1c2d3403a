package com.melnevex.portals.space.system;

import com.melnevex.core.space.celestial.BodyDefinition;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemGenerator;
import com.melnevex.core.space.system.SystemScale;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The world's star systems on the server, and sending them to players.
 *
 * <p>The system is generated here, on the server, from the world seed and the {@link HomeAnchor};
 * what crosses the wire is {@link SystemPayload} and {@link CelestialPayload}.
 */
public final class SystemWorld {
    private static final Logger LOGGER = LogUtils.getLogger();

    private SystemWorld() {}

    public static void install(IEventBus modBus) {
        modBus.addListener(SystemWorld::registerPayloads);
        modBus.addListener(SystemWorldGameTests::registerFunctions);
        modBus.addListener(SystemWorldGameTests::registerTests);
        NeoForge.EVENT_BUS.addListener(SystemWorld::levelLoaded);
        NeoForge.EVENT_BUS.addListener(SystemWorld::started);
        NeoForge.EVENT_BUS.addListener(SystemWorld::stopped);
        NeoForge.EVENT_BUS.addListener(SystemWorld::login);
        NeoForge.EVENT_BUS.addListener(SystemWorld::changedLevel);
        NeoForge.EVENT_BUS.addListener(SystemWorld::snapshots);
        NeoForge.EVENT_BUS.addListener(SystemCommands::register);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Each payload is registered under its own registrar with network version "1".
        event.registrar("1")
            .playToClient(SystemPayload.TYPE, SystemPayload.STREAM_CODEC);
        event.registrar("1")
            .playToClient(CelestialPayload.TYPE, CelestialPayload.STREAM_CODEC);
    }

    public static SystemWorldData data(MinecraftServer server) {
        // The datum is created empty on first use, so this never returns null.
        return server.getDataStorage().computeIfAbsent(SystemWorldData.TYPE);
    }

    /** The seed the system is generated from: the world's own. */
    public static long worldSeed(MinecraftServer server) {
        return server.getWorldGenSettings().options().seed();
    }

    /**
     * The home system: the saved one while the catalogue agrees with it, otherwise one kept in
     * memory for this server, and stored as soon as a real anchor can be stored.
     */
    public static SystemWorldData.Stored home(MinecraftServer server) {
        SystemWorldData data = data(server);
        SystemWorldData.Stored saved = data.stored();
        // The catalogue's home system, if the engine has one.
        StarSystem numerical = CelestialEngine.catalogue(server, 0);
        // The saved home is used as is only while the catalogue has no home or holds an equal one.
        if (saved != null && (numerical == null || numerical.equals(saved.system()))) return saved;

        if (numerical != null) {
            // The catalogue's home is kept in memory across calls and never written back.
            var anchor = saved == null ? HomeAnchor.choose(server) : saved.anchor();
            var cached = unsaved;
            // The cache is rebuilt whenever the server, the catalogue system instance, or the
            // anchor changes, so nothing is carried over from a previous server.
            if (cached == null || unsavedFor != server
                    || cached.system() != numerical || !cached.anchor().equals(anchor)) {
                unsaved = cached = new SystemWorldData.Stored(anchor, numerical);
                unsavedFor = server;
            }
            return cached;
        }

        var anchor = HomeAnchor.choose(server);
        // Preset anchors and unreadable saves get a home kept only in memory.
        if (anchor.preset() || data.quarantined()) {
            var cached = unsaved;
            if (cached != null && unsavedFor == server && cached.anchor().equals(anchor)) return cached;
            cached = make(server, anchor);
            unsaved = cached;
            unsavedFor = server;
            return cached;
        }
        return anchor(server, data, anchor);
    }

    /**
     * These hold the in-memory home and the server it belongs to; they are reset on stop and
     * whenever a home is stored.
     */
    private static SystemWorldData.@Nullable Stored unsaved;
    private static @Nullable MinecraftServer unsavedFor;

    /**
     * The system with this index: the home for {@code 0}, the catalogue's if it has one, and
     * generated and discovered otherwise.
     */
    public static StarSystem system(MinecraftServer server, int index) {
        var home = home(server);
        if (index == 0) return home.system();
        StarSystem saved = CelestialEngine.catalogue(server, index);
        if (saved != null) return saved;
        var physical = CelestialEngine.definition(server, 0, home.system().homeId());
        // The scale comes from the physical home when the engine defines one, and otherwise from
        // the anchor's spec alone.
        SystemScale scale = physical == null ? SystemScale.of(home.anchor().spec())
            : SystemScale.fromPhysicalHome(physical.massKg(), physical.radiusMetres(),
                home.anchor().spec().yearTicks());
        StarSystem generated = CelestialEngine.numericalWorld(server)
            ? SystemGenerator.generateNumerical(worldSeed(server), index, scale)
            : SystemGenerator.generate(worldSeed(server), index, scale);
        // A generated system is handed to the engine, so a later call may find it through the
        // catalogue.
        CelestialEngine.discover(server, generated);
        return generated;
    }

    /** A freshly generated home system for this anchor. */
    static SystemWorldData.Stored make(MinecraftServer server, HomeAnchor.Anchor anchor) {
        // Preset anchors always use the plain generator, even in a numerical world.
        return new SystemWorldData.Stored(anchor, CelestialEngine.numericalWorld(server) && !anchor.preset()
            ? SystemGenerator.homeNumerical(worldSeed(server), anchor.spec())
            : SystemGenerator.home(worldSeed(server), anchor.spec()));
    }

    private static SystemWorldData.Stored anchor(MinecraftServer server, SystemWorldData data, HomeAnchor.Anchor anchor) {
        // Store the catalogue's home if there is one, else a freshly made one, and drop the
        // in-memory home.
        StarSystem numerical = CelestialEngine.catalogue(server, 0);
        var made = numerical == null ? make(server, anchor)
            : new SystemWorldData.Stored(anchor, numerical);
        // The system is logged only when it is first stored; when a home already exists, the made
        // one is returned but not kept.
        if (data.store(made)) {
            StarSystem s = made.system();
            LOGGER.info("Hard Hoof: the world's home system is {} ({}, a {} star, {} bodies),"
                    + " anchored on {}",
                s.name(), s.catalogue(), s.primary().classification(), s.bodies().size(), anchor.source());
        }
        // After storing, the saved home is the authority, so the in-memory copy must not outlive
        // this call.
        unsaved = null;
        unsavedFor = null;
        return made;
    }

    /**
     * Store the home once a loaded server level gives an anchor, and send it to every player
     * online.
     */
    private static void levelLoaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();
        var data = data(server);
        // The home is anchored only once; quarantined data never gets a new anchor.
        if (data.stored() != null || data.quarantined()) return;
        HomeAnchor.Anchor anchor = HomeAnchor.of(level);
        if (anchor == null) return;
        var payload = new SystemPayload(anchor(server, data, anchor).system());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, payload);
        }
    }

    /** Settle the home as soon as the server is up. */
    private static void started(ServerStartedEvent event) {
        // This runs home at startup so the home is fixed before any player asks for it.
        home(event.getServer());
    }

    private static void stopped(ServerStoppedEvent event) {
        // The static cache would otherwise keep a stopped server, and its home, alive into the
        // next session.
        unsaved = null;
        unsavedFor = null;
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) send(p);
    }

    /** Send the home again whenever the player changes dimension. */
    private static void changedLevel(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            send(p);
        }
    }

    /** Send the player the home system and the current snapshot. */
    public static void send(ServerPlayer player) {
        send(player, new SystemPayload(home(player.level().getServer()).system()));
        sendSnapshot(player);
    }

    /** Send every player the home snapshot each server tick. */
    private static void snapshots(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            sendSnapshot(player);
        }
    }

    /** Only the home system's snapshot (index 0) is sent. */
    private static void sendSnapshot(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        var snapshot = CelestialEngine.snapshot(server, 0);
        if (snapshot == null) return;
        var payload = new CelestialPayload(0, snapshot, CelestialEngine.stalled(server, 0));
        // Only to clients that have the channel.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static void send(ServerPlayer player, SystemPayload payload) {
        if (player.connection == null || !player.connection.hasChannel(payload)) return;
        PacketDistributor.sendToPlayer(player, payload);
    }

}
