package com.melnevex.portals.space.free.worlds;

import com.melnevex.core.space.celestial.BodyDefinition;
import com.melnevex.core.space.celestial.BodyGeometry;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.free.SpaceWorlds;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.system.CelestialEngine;
import com.melnevex.portals.space.system.SystemWorld;
import com.melnevex.portals.space.system.SystemWorldData;
import com.melnevex.portals.space.system.SystemWorldData.BodyLevel;
import com.melnevex.portals.space.system.SystemWorldData.Stored;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** The dimension behind each landable body of the saved star system, and
 * every body's clock meridian.
 *
 * <p>A body's level is made the first time it is asked for. The anchored
 * home keeps the world it was anchored to; the other bodies keep the
 * level recorded for them, or else the dimension their id names.
 *
 * <p>Each body's meridian is predicted from its model in the background,
 * so the system table can be sent before any level is made.
 */
public final class BodyWorlds implements SpaceWorlds.Provider {
    private static final Logger LOGGER = LogUtils.getLogger();

    static final BodyWorlds INSTANCE = new BodyWorlds();

    /** Everything held about one server's run, in one place.
     *
     * <p>{@link #queue} is the chain every prediction joins, so bodies are
     * worked out one after the other. */
    static final class Session {
        final MinecraftServer server;
        /** Each body's predicted clock meridian, by body id. */
        final Map<String, CompletableFuture<Integer>> predicted = new ConcurrentHashMap<>();
        /** A body's geometry, made from its definition, by body id. */
        final Map<String, BodyGeometry> bodyGeometry = new ConcurrentHashMap<>();
        /** The geometry remembered per level, so it is looked up once. */
        final Map<ResourceKey<Level>, BodyGeometry> levelGeometry = new ConcurrentHashMap<>();
        /** The tail of the prediction chain: each prediction runs after the last. */
        CompletableFuture<?> queue = CompletableFuture.completedFuture(null);
        /** Whether the unsaved-system notice has been logged. */
        boolean warnedUnsaved;

        Session(MinecraftServer server) {
            this.server = server;
        }
    }

    /** The current session, or null outside a server run. */
    private static volatile @Nullable Session session;

    private BodyWorlds() {}

    public static void install(final IEventBus modBus) {
        modBus.addListener(BodyWorlds::registerPayloads);
        modBus.addListener(WorldsGameTests::registerFunctions);
        modBus.addListener(WorldsGameTests::registerTests);
        NeoForge.EVENT_BUS.addListener(BodyWorlds::aboutToStart);
        NeoForge.EVENT_BUS.addListener(BodyWorlds::started);
        NeoForge.EVENT_BUS.addListener(BodyWorlds::stopped);
        NeoForge.EVENT_BUS.addListener(BodyWorlds::login);
        NeoForge.EVENT_BUS.addListener(BodyWorlds::levelLoaded);
        FreeSpaceGrids.install();
    }

    private static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // The protocol version a client must match to read the table.
        event.registrar("4").playToClient(BodiesPayload.TYPE, BodiesPayload.STREAM_CODEC);
    }

    /** The instance installed as the {@link SpaceWorlds} provider. */
    public static BodyWorlds get() {
        return INSTANCE;
    }

    /** The geometry of the body {@code level} belongs to, or null when it
     * is no body's, the engine is not active or no system is saved.
     * Remembered per level. */
    public static @Nullable BodyGeometry geometryOf(final ServerLevel level) {
        MinecraftServer server = level.getServer();
        Session current = session(server);
        // A cached geometry is returned even after the engine stops being active or the system
        // stops being saved; the cache lives only as long as the session.
        BodyGeometry cached = current.levelGeometry.get(level.dimension());
        if (cached != null) return cached;
        if (!CelestialEngine.active(server)) return null;
        String id = INSTANCE.bodyOf(level);
        if (id == null) return null;
        Stored home = saved(server);
        if (home == null) return null;
        BodyGeometry geometry = geometry(server, home, id);
        // A null geometry is not cached, so the lookup is tried again on the next call.
        if (geometry != null) {
            current.levelGeometry.put(level.dimension(), geometry);
        }
        return geometry;
    }

    /** A body's geometry, made from its definition the first time it is
     * asked for and then remembered. */
    private static @Nullable BodyGeometry geometry(
        final MinecraftServer server, final Stored home, final String id) {
        Session current = session(server);
        BodyGeometry cached = current.bodyGeometry.get(id);
        if (cached != null) return cached;
        BodyDefinition definition = CelestialEngine.definition(server,
            home.system().index(), id);
        if (definition == null) return null;
        BodyGeometry geometry = BodyGeometry.of(definition);
        // Two threads may both build the geometry; the later put wins, which is harmless because
        // both come from the same definition.
        current.bodyGeometry.put(id, geometry);
        return geometry;
    }

    /** The current session, replaced when a different server asks for one. */
    static Session session(final MinecraftServer server) {
        // The field is read once into a local so the check and the return use the same session
        // even if another thread replaces it.
        Session s = session;
        // A session kept from an earlier server in the same process is dropped, so no cached
        // geometry or prediction leaks into the next run.
        if (s == null || s.server != server) {
            s = new Session(server);
            session = s;
        }
        return s;
    }

    /** The saved home system, or null while none is stored or the data is
     * quarantined. */
    static @Nullable Stored saved(final MinecraftServer server) {
        SystemWorldData data = SystemWorld.data(server);
        // Quarantined data is treated as if nothing were saved, so no level is made or looked up
        // from it.
        return data.quarantined() || data.stored() == null ? null : SystemWorld.home(server);
    }

    /** The dimension of the anchored home body, or null when it is
     * anchored to a preset or its source is no valid id. */
    static @Nullable ResourceKey<Level> homeKey(final Stored home) {
        // A home anchored to a preset has no existing world to point to, so callers fall back to
        // the recorded or generated dimension.
        if (home.anchor().preset()) return null;
        Identifier id = Identifier.tryParse(home.anchor().source());
        return id == null ? null : ResourceKey.create(Registries.DIMENSION, id);
    }

    static boolean isHome(final Stored home, final String bodyId) {
        return bodyId.equals(home.system().homeId());
    }

    /** The landable body with this id in the saved system, or null. */
    static @Nullable Body landable(final Stored home, final String bodyId) {
        Body body = home.system().body(bodyId).orElse(null);
        return body != null && body.landable() ? body : null;
    }

    /** The dimension {@code bodyId}'s level is or will be: the anchored
     * home's own world, else the level recorded for the body, else the
     * dimension its id names. */
    static Identifier dimensionOf(final MinecraftServer server, final Stored home, final String bodyId) {
        if (isHome(home, bodyId)) {
            ResourceKey<Level> key = homeKey(home);
            if (key != null) return key.identifier();
        }
        BodyLevel saved = SystemWorld.data(server).bodyLevel(bodyId);
        return saved != null ? saved.dimension() : BodyPlanets.dimensionId(
            home.system().index(), bodyId);
    }

    private static PortalWorldData catalog(final MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
    }

    /** The settings a body's world is made with: the loaded level's
     * generator when there is one, else its catalogue entry, else the rule
     * from the system and the body's definition. */
    static PlanetSettings requested(final MinecraftServer server, final Stored home, final Body body) {
        Identifier id = dimensionOf(server, home, body.id());
        ServerLevel live = loaded(server, home, body.id());
        if (live != null) {
            java.util.Optional<PlanetChunkGenerator> generator = PlanetWorlds.generator(live);
            if (generator.isPresent()) return generator.get().settings();
        }
        java.util.Optional<PlanetSettings> made = catalog(server).catalog()
            .get(id).flatMap(d -> d.generator().planet());
        return made.orElseGet(() -> BodyPlanets.settings(home.system(), body,
            BodyPlanets.tallHome(home.anchor().spec()),
            CelestialEngine.definition(server, home.system().index(), body.id())));
    }

    /** {@code requested} with the seed its terrain is actually generated
     * from. */
    static PlanetSettings actual(final MinecraftServer server, final PlanetSettings requested) {
        return requested.withSeed(PlanetWorlds.terrainSeed(SystemWorld.worldSeed(server), requested.seed()));
    }

    /** Whether {@code bodyId}'s level is loaded or in the catalogue. */
    static boolean exists(final MinecraftServer server, final Stored home, final String bodyId) {
        Identifier id = dimensionOf(server, home, bodyId);
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id)) != null
            || catalog(server).catalog().contains(id);
    }

    /** The loaded level behind {@code bodyId}'s world, or null. */
    static @Nullable ServerLevel loaded(final MinecraftServer server, final Stored home, final String bodyId) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionOf(server, home, bodyId)));
    }

    // === SpaceWorlds.Provider ===

    @Override
    public @Nullable String bodyOf(final ServerLevel level) {
        MinecraftServer server = level.getServer();
        Stored home = saved(server);
        if (home == null) return null;
        Identifier id = level.dimension().identifier();
        StarSystem system = home.system();
        // The home is matched by its anchor's source text, before any recorded level, so a
        // recorded entry can never claim the home's world.
        if (id.toString().equals(home.anchor().source())) return system.homeId();
        for (java.util.Map.Entry<String, BodyLevel> e : SystemWorld.data(server).bodyLevels().entrySet()) {
            if (e.getValue().dimension().equals(id)) {
                return e.getKey();
            }
        }
        // A body's level with no record yet is found by the dimension its
        // id names, when the level is one of this mod's planets.
        if (id.getNamespace().equals("melnevex_portals")
                && !PlanetWorlds.generator(level).isEmpty()) {
            for (Body b : system.bodies()) {
                // The home is skipped here because its level is the anchored world, never a
                // generated one.
                if (b.landable() && !b.id().equals(system.homeId())
                    && BodyPlanets.dimensionId(system.index(), b.id()).equals(id)) {
                    return b.id();
                }
            }
        }
        return null;
    }

    @Override
    public @Nullable ServerLevel levelFor(final MinecraftServer server, final String bodyId) {
        // Called off the server thread, this answers null rather than loading or making a level.
        if (!server.isSameThread()) {
            // Levels are only loaded or made on the server thread.
            LOGGER.error("Hard Hoof: a body's level was asked for off the server thread ({})", bodyId,
                new IllegalStateException());
            return null;
        }
        Stored home = saved(server);
        if (home == null) {
            // Logged once per session.
            Session s = session(server);
            if (!s.warnedUnsaved) {
                LOGGER.info("Hard Hoof: no body gets a level while the home system is not saved");
            }
            // The flag is set after the check so the notice is logged once per session, however
            // often this is called.
            s.warnedUnsaved = true;
            return null;
        }
        Body body = landable(home, bodyId);
        if (body == null) return null;
        Identifier id = dimensionOf(server, home, bodyId);
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        ServerLevel level = server.getLevel(key);
        // A catalogued level is loaded rather than made, so an existing world is never generated a
        // second time.
        if (level == null && catalog(server).catalog().contains(id)) {
            // A catalogued level that is not loaded is loaded through the
            // command manager.
            level = PortalCommandHooks.manager().ensureLoaded(server, id).orElse(null);
        }
        // The home's level is returned before the make step, so a missing home world answers null
        // and is never generated.
        if (isHome(home, bodyId)) {
            // The home's level is never made or recorded here.
            return level;
        }
        if (level == null) {
            level = make(server, home, body, id);
        }
        if (level != null) {
            // Recording runs for a loaded level as well as a new one, so the saved meridian
            // follows what the level actually keeps.
            record(server, bodyId, level);
        }
        return level;
    }

    /** Makes a body's world on the server thread, checks its meridian
     * against the prediction and resends the table. */
    private static @Nullable ServerLevel make(
        final MinecraftServer server, final Stored home, final Body body, final Identifier id) {
        PlanetSettings settings = requested(server, home, body);
        // The time is measured only around the make call, which runs on the server thread and can
        // stall it.
        long start = System.nanoTime();
        java.util.Optional<ServerLevel> made = PlanetWorlds.createWithId(
            server, id, settings);
        long millis = (System.nanoTime() - start) / 1_000_000L;
        if (made.isEmpty()) {
            LOGGER.error("Hard Hoof: the world of {} ({}) could not be made as {}; see above",
                body.designation(), body.id(), id);
            return null;
        }
        LOGGER.info("Hard Hoof: made the world of {} \"{}\" ({}) as {}: {}x{} chunks,"
                + " generation {}, {}, {}% sea, in {} ms on the server thread",
            body.designation(), body.name(), body.id(), id,
            settings.sizeX(), settings.sizeZ(), settings.generation(),
            settings.climate().id(), settings.ocean(), millis);
        ServerLevel level = made.get();
        // A finished prediction that disagrees with the made level is
        // reported.
        CompletableFuture<Integer> predicted = session(server).predicted.get(body.id());
        // getNow does not wait; a prediction still running is not compared.
        Integer guess = predicted == null ? null : predicted.getNow(null);
        int actual = meridian(level);
        if (guess != null && guess.intValue() != actual) {
            LOGGER.warn("Hard Hoof: {} was posed with its clock at x {}, but its level keeps it at x {}",
                body.id(), guess, actual);
        }
        FreeSpaceGrids.made(server, level);
        // The resend is scheduled rather than done inline, so the caller's level is returned
        // before the table is built.
        server.execute(() -> sendTable(server));
        return level;
    }

    /** Records a body's level and its meridian. */
    private static void record(
        final MinecraftServer server, final String bodyId, final ServerLevel level) {
        SystemWorldData.BodyLevel made = new SystemWorldData.BodyLevel(
            level.dimension().identifier(), meridian(level));
        SystemWorld.data(server).putBodyLevel(bodyId, made);
    }

    /** Where a level keeps its clock's meridian, read off its planet
     * generator; zero for a level without one. */
    static int meridian(final ServerLevel level) {
        return PlanetWorlds.generator(level)
            .map(g -> PlanetTime.describe(g).referenceX()).orElse(0);
    }

    @Override
    public @Nullable PlanetFrame frameOf(final MinecraftServer server, final String bodyId) {
        Stored home = saved(server);
        if (home == null) return null;
        Body body = landable(home, bodyId);
        if (body == null) return null;
        if (isHome(home, bodyId)) {
            ResourceKey<Level> key = homeKey(home);
            ServerLevel level = key == null ? null : server.getLevel(key);
            // The loaded level's own frame; else its catalogue entry's;
            // else the anchor's spec.
            PlanetFrame live = level == null ? null : frame(level);
            // The catalogue is consulted only when no live frame was found and the home has a
            // dimension key.
            PlanetFrame storedFrame = live == null && key != null
                ? catalog(server).catalog().get(key.identifier())
                    .flatMap(d -> d.generator().planet()).map(BodyPlanets::frame).orElse(null)
                : null;
            // Frames are tried in order: live level, catalogue entry, anchor spec. The body's
            // geometry is then attached, and may be null.
            return (live != null ? live : storedFrame != null
                ? storedFrame : BodyPlanets.frame(home.anchor().spec()))
                    .withPhysical(geometry(server, home, bodyId));
        }
        return BodyPlanets.frame(requested(server, home, body))
            .withPhysical(geometry(server, home, bodyId));
    }

    static @Nullable PlanetFrame frame(final ServerLevel level) {
        return SpaceMotion.frame(level);
    }

    @Override
    public int referenceX(final MinecraftServer server, final String bodyId) {
        OptionalInt known = knownReference(server, bodyId);
        if (known.isPresent()) return known.getAsInt();
        CompletableFuture<Integer> pending = predict(server, bodyId);
        if (pending == null) return 0;
        try {
            // join blocks the caller until every prediction queued ahead of this one has finished
            // too.
            return pending.join();
        } catch (RuntimeException failure) {
            // predict logs the failure; fall back to zero.
            return 0;
        }
    }

    /** A body's clock meridian from what is already known - its loaded
     * level, the saved record, or a finished prediction - or empty while
     * only a prediction could give it. Zero when no system is saved or the
     * body is not landable. */
    static OptionalInt knownReference(final MinecraftServer server, final String bodyId) {
        Stored home = saved(server);
        // Zero, not empty, for an unsaved system or an unlandable body, so referenceX never queues
        // a prediction for them.
        if (home == null || landable(home, bodyId) == null) return OptionalInt.of(0);
        ServerLevel level = loaded(server, home, bodyId);
        // A loaded level without a planet generator is passed over, so a recorded value or a
        // prediction is used instead of the zero meridian would give.
        if (level != null && PlanetWorlds.generator(level).isPresent()) {
            int meridian = meridian(level);
            // The home's meridian is never written as a body record, matching levelFor, which
            // never records the home.
            if (!isHome(home, bodyId)) {
                // The observed meridian becomes the body's record.
                SystemWorld.data(server).putBodyLevel(bodyId,
                    new SystemWorldData.BodyLevel(level.dimension().identifier(), meridian));
            }
            return OptionalInt.of(meridian);
        }
        // The home ignores any saved record and relies on its loaded level or a prediction.
        BodyLevel saved = isHome(home, bodyId) ? null : SystemWorld.data(server).bodyLevel(bodyId);
        if (saved != null) return OptionalInt.of(saved.referenceX());
        CompletableFuture<Integer> predicted = session(server).predicted.get(bodyId);
        Integer done = predicted == null ? null : predicted.getNow(null);
        return done == null ? OptionalInt.empty() : OptionalInt.of(done);
    }

    /** Predicts a body's clock meridian from its model on a background
     * worker, or returns the prediction already asked for. Predictions are
     * queued one after the other, and the table is resent when each one
     * finishes. Null when no system is saved or the body is not landable. */
    static @Nullable CompletableFuture<Integer> predict(final MinecraftServer server, final String bodyId) {
        Stored home = saved(server);
        if (home == null) return null;
        Body body = landable(home, bodyId);
        if (body == null) return null;
        Session s = session(server);
        CompletableFuture<Integer> known = s.predicted.get(bodyId);
        if (known != null) return known;
        // The prediction uses the actual terrain seed, so it matches the level that would be
        // generated.
        PlanetSettings settings = actual(server, requested(server, home, body));
        // Settings are worked out before the lock, so the lock is held only for the check, the
        // queue link and the map write.
        synchronized (s) {
            // Checked again under the lock so a body is queued only once.
            known = s.predicted.get(bodyId);
            if (known != null) return known;
            // handleAsync runs whether the previous prediction succeeded or failed, so one failed
            // body never stalls the bodies queued after it; the failure passed in is ignored on
            // purpose.
            CompletableFuture<Integer> future = s.queue.handleAsync((ignored, failure) -> {
                long start = System.nanoTime();
                // The arrival x is wrapped into 0..blocksX-1 with floorMod, so a negative arrival
                // still lands on the map; for blocksX 512, an arrival of -10 gives 502.
                int x = Math.floorMod(new PlanetModel(settings).arrival()[0], settings.blocksX());
                LOGGER.info("Hard Hoof: {} keeps its clock at x {} (its model, {}x{} chunks, worked out in {} ms)",
                    bodyId, x, settings.sizeX(), settings.sizeZ(),
                    (System.nanoTime() - start) / 1_000_000L);
                return x;
            }, Util.backgroundExecutor());
            // The future is published before it can finish, so later callers share it instead of
            // queueing again.
            s.predicted.put(bodyId, future);
            // The new future becomes the tail, so the next body's work waits for this one.
            s.queue = future;
            // A failed prediction stays in the map as a failed future, so the body is not queued
            // again this session; referenceX then answers zero for it.
            future.whenComplete((x, failure) -> {
                if (failure != null) {
                    LOGGER.error("Hard Hoof: the clock meridian of {} could not be worked out",
                        bodyId, failure);
                } else {
                    // The table is rebuilt on the server thread, because it reads levels and saved
                    // data.
                    server.execute(() -> sendTable(server));
                }
            });
            return future;
        }
    }

    /** Predicts every landable body whose meridian is not yet known. */
    static void predictAll(final MinecraftServer server) {
        Stored home = saved(server);
        if (home == null) return;
        for (Body body : home.system().landable()) {
            if (knownReference(server, body.id()).isEmpty()) {
                predict(server, body.id());
            }
        }
    }

    // === the table ===

    /** The system table: the home first, then the other landable bodies,
     * at most 256 rows. A body is left out until its frame and meridian
     * are known. */
    static BodiesPayload table(final MinecraftServer server) {
        Stored home = saved(server);
        List<BodiesPayload.Entry> out = new ArrayList<>();
        if (home == null) return new BodiesPayload(out);
        List<Body> bodies = new ArrayList<>(home.system().landable());
        // The sort is stable, so the home comes first and the other bodies keep the system's
        // order.
        bodies.sort((a, b) -> Boolean.compare(!isHome(home, a.id()), !isHome(home, b.id())));
        for (Body body : bodies) {
            // The cap counts added rows only; skipped bodies do not use it up.
            if (out.size() >= 256) break;
            PlanetFrame frame = INSTANCE.frameOf(server, body.id());
            OptionalInt meridian = knownReference(server, body.id());
            // A body skipped here appears once its prediction finishes and the table is resent.
            if (frame == null || meridian.isEmpty()) continue;
            java.util.Optional<Identifier> level = exists(server, home, body.id())
                ? java.util.Optional.of(dimensionOf(server, home, body.id()))
                : java.util.Optional.empty();
            PlanetSettings settings = requested(server, home, body);
            out.add(BodiesPayload.Entry.of(body.id(), level, frame, meridian.getAsInt(),
                settings.profile(), settings.environment()));
        }
        return new BodiesPayload(out);
    }

    static void sendTable(final MinecraftServer server) {
        BodiesPayload payload = table(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, payload);
        }
    }

    private static void send(final ServerPlayer player, final BodiesPayload payload) {
        // Only players whose connection has the channel get the table, so a client without it is
        // not sent an unknown payload.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    // === the command's report ===

    /** The command's report of one body's world: the home's, or whether
     * its level has been made. Null when no system is saved or the body is
     * not landable. */
    public static @Nullable Component status(final MinecraftServer server, final String bodyId) {
        Stored home = saved(server);
        if (home == null) return null;
        if (landable(home, bodyId) == null) return null;
        String key = "command.melnevex_portals.space.system.world.";
        Identifier id = dimensionOf(server, home, bodyId);
        if (isHome(home, bodyId)) return Component.translatable(key + "home", id.toString());
        return Component.translatable(key + (exists(server, home, bodyId) ? "made" : "unmade"), id.toString());
    }

    // === lifecycle ===

    private static void aboutToStart(final ServerAboutToStartEvent event) {
        // A fresh session at each start, so nothing cached carries over from a previous run in the
        // same process.
        session = new Session(event.getServer());
        SpaceWorlds.install(INSTANCE);
    }

    private static void started(final ServerStartedEvent event) {
        predictAll(event.getServer());
    }

    private static void stopped(final ServerStoppedEvent event) {
        Session s = session;
        // Only the session of the stopping server is cleared; one already replaced by a newer
        // server is kept.
        if (s != null && s.server == event.getServer()) {
            session = null;
        }
        // The free-space grids are forgotten with the server.
        FreeSpaceGrids.reset();
    }

    private static void login(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, table(player.level().getServer()));
        }
    }

    private static void levelLoaded(final LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only a planet level can change what the table holds.
            MinecraftServer server = level.getServer();
            // The isRunning check skips the work while the server is starting or stopping;
            // predictions for startup are queued from started instead.
            if (!PlanetWorlds.generator(level).isEmpty() && server.isRunning()) {
                // Deferred to a later tick so the level is fully registered before the table reads
                // it.
                server.execute(() -> {
                    predictAll(server);
                    sendTable(server);
                });
            }
        }
    }

    /** The catalogue entry of {@code bodyId}'s dimension, or empty when no
     * system is saved or the dimension is not catalogued. */
    static java.util.Optional<DimensionDefinition> definition(
        final MinecraftServer server, final String bodyId) {
        Stored home = saved(server);
        return home == null ? java.util.Optional.empty()
            : catalog(server).catalog().get(dimensionOf(server, home, bodyId));
    }
}
