/*
 * Runs one numerical many-body simulation per discovered star system on a small pool of
 * single-thread workers, driven by NeoForge server lifecycle and tick events. At startup it
 * decides whether the world gets a session: load the existing checkpoint, create a fresh one for a
 * new world, or run without one. Once the server has started, it rebuilds entries from the saved
 * records and checks the home catalogue against the saved world bindings. Each pre-tick moves
 * every entry's target time forward, copies the latest worker results into the saved data, then
 * queues another worker run. Workers only replace an entry's volatile Published value and clear
 * its busy flag; all Staged records and saved-data writes happen on the server thread.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.celestial.BodyDefinition;
import com.melnevex.core.space.celestial.CelestialInitialState;
import com.melnevex.core.space.celestial.ManyBodySimulation;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.system.HomeSpec;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Server-side scheduler that advances every discovered star system on background worker threads.
 *
 * <p>Worker threads never touch Minecraft or saved data. Each server tick copies complete
 * checkpoints into the saved engine data.</p>
 */
public final class CelestialEngine {
    /** The fixed server tick length in seconds. */
    private static final double SERVER_TICK_SECONDS = 0.05D;

    /** Default integration step in seconds. */
    public static final double DEFAULT_STEP_SECONDS = SERVER_TICK_SECONDS;

    /** Upper bound on substeps in one worker pass. */
    private static final int MAX_SUBSTEPS = 4_096;

    /**
     * Size of one advance call inside a worker run, so the interrupt flag is checked and a fresh
     * Published is written at least every 64 substeps; a full run of 4,096 substeps is at most 64
     * such chunks.
     */
    private static final int INTERRUPT_EVERY_SUBSTEPS = 64;
    /**
     * One budget shared by all workers during shutdown, not five seconds for each.
     */
    private static final long STOP_TIMEOUT_SECONDS = 5L;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile so callers on any thread see the current value; null means this world runs without
     * the numerical engine.
     */
    private static volatile @Nullable Session session;
    private static boolean installed;

    private CelestialEngine() {
    }

    /** Registers the server lifecycle listeners; repeated calls are harmless. */
    public static void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.addListener(CelestialEngine::aboutToStart);
        NeoForge.EVENT_BUS.addListener(CelestialEngine::started);
        NeoForge.EVENT_BUS.addListener(CelestialEngine::levelLoaded);
        NeoForge.EVENT_BUS.addListener(CelestialEngine::beforeTick);
        NeoForge.EVENT_BUS.addListener(CelestialEngine::stopping);
        NeoForge.EVENT_BUS.addListener(CelestialEngine::stopped);
    }

    /** True only for an uninitialized world with neither legacy bindings nor an engine checkpoint file. */
    static boolean createFresh(
            boolean initialized,
            boolean legacyPresent,
            boolean engineFilePresent) {
        // A loaded world whose overworld is already initialized returns false even with no files
        // at all, so an existing world never gets an engine silently created for it.
        return !initialized && !legacyPresent && !engineFilePresent;
    }

    private static void aboutToStart(ServerAboutToStartEvent event) {
        final MinecraftServer server = event.getServer();
        final SavedDataStorage storage = server.getDataStorage();
        final Path dataFolder = server.getWorldPath(LevelResource.DATA);
        // Checked on disk apart from storage.get so a checkpoint file that exists but yields no
        // data can be told apart from a missing one in the non-fresh branch below.
        final boolean engineFilePresent = Files.exists(CelestialEngineData.TYPE.id()
                .withSuffix(".dat")
                .resolveAgainst(dataFolder));
        final CelestialEngineData data = storage.get(CelestialEngineData.TYPE);
        if (data != null) {
            // Quarantined data stops the server start instead of starting over, so the unreadable
            // file is not replaced.
            if (data.quarantined()) {
                session = null;
                throw new IllegalStateException("Hard Hoof celestial checkpoint is unreadable; "
                        + "its file is preserved");
            }
            session = new Session(server, data);
            return;
        }
        // Legacy bindings count as present if their file exists or the storage can load them.
        final boolean legacyPresent = Files.exists(SystemWorldData.TYPE.id()
                .withSuffix(".dat")
                .resolveAgainst(dataFolder))
                || storage.get(SystemWorldData.TYPE) != null;
        final boolean fresh = createFresh(
                server.getWorldData().overworldData().isInitialized(),
                legacyPresent,
                engineFilePresent);
        // A world that is not fresh and has no engine file runs without a session, so
        // numericalWorld reports false for it.
        if (!fresh) {
            if (engineFilePresent) {
                throw new IllegalStateException("Hard Hoof celestial checkpoint could not be "
                        + "loaded; its file is preserved");
            }
            session = null;
            return;
        }
        final CelestialEngineData created = new CelestialEngineData();
        // Persisted and verified before the session is set, so a failed write aborts startup with
        // no session left behind.
        persist(server, created);
        session = new Session(server, created);
    }

    private static void started(ServerStartedEvent event) {
        final MinecraftServer server = event.getServer();
        final Session current = matching(server);
        if (current == null) return;
        try {
            // The stored home catalogue must match the system bound in the saved world data.
            final SystemWorldData bindings = SystemWorld.data(server);
            final CelestialEngineData.SystemRecord homeRecord = current.data.system(0);
            // Because && binds tighter than ||, this throws when a home record exists and either
            // the bindings are quarantined or stored bindings hold a different system.
            if (homeRecord != null
                    && (bindings.quarantined() || bindings.stored() != null
                    && !homeRecord.catalogue().equals(bindings.stored().system()))) {
                throw new IllegalStateException("Hard Hoof celestial catalogue and saved world "
                        + "bindings disagree; both files are preserved");
            }
            // Copying into a TreeMap adds records in ascending index order, so the home system at
            // index 0 is built first.
            for (final CelestialEngineData.SystemRecord record : new TreeMap<>(current.data.systems()).values()) {
                current.add(record);
            }
            initializeHome(server, current);
            current.stage();
            persist(server, current.data);
            LOGGER.info("Hard Hoof: celestial engine resumed {} discovered systems{}",
                    current.systems.size(),
                    current.systems.isEmpty() ? "; waiting for a looping planet" : "");
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: celestial engine could not start; existing checkpoints are "
                    + "preserved", e);
            current.shutdown();
            session = null;
            throw new IllegalStateException("Hard Hoof celestial engine could not resume its " +
                    "numerical checkpoint", e);
        }
    }

    /** True when the current server tracks the home system. */
    public static boolean active(MinecraftServer server) {
        final Session current = matching(server);
        // A session can exist while the home system is not yet tracked, for example with a preset
        // home.
        return current != null && current.systems.containsKey(0);
    }

    public static boolean numericalWorld(MinecraftServer server) {
        return matching(server) != null;
    }

    /** The last staged checkpoint of one tracked system, or null when that system is unknown. */
    public static @Nullable SystemSnapshot snapshot(MinecraftServer server, int index) {
        final Session current = matching(server);
        final Entry entry = current == null ? null : current.systems.get(index);
        // Reads the staged copy, not the worker's latest result, so callers see the same state
        // that was last written to the saved data.
        return entry == null ? null : entry.staged.checkpoint().snapshot();
    }

    /** The body definition with the given identifier in one tracked system, or null. */
    public static @Nullable BodyDefinition definition(MinecraftServer server, int index, String id) {
        final Session current = matching(server);
        final Entry entry = current == null ? null : current.systems.get(index);
        if (entry == null) return null;
        // Linear search over the staged definitions; returns null when no body has that
        // identifier.
        return entry.staged.checkpoint().definitions().stream()
                .filter(body -> body.id().equals(id)).findFirst().orElse(null);
    }

    /** Whether one tracked system has stopped advancing: a numerical failure or a terminal contact. */
    public static boolean stalled(MinecraftServer server, int index) {
        final Session current = matching(server);
        final Entry entry = current == null ? null : current.systems.get(index);
        if (entry == null) return false;
        final Staged view = entry.staged;
        return view.failed() || view.checkpoint().contact() != null;
    }

    /** The fixed catalogue stored for one index, tracked or merely remembered. */
    public static @Nullable StarSystem catalogue(MinecraftServer server, int index) {
        final Session current = matching(server);
        final Entry entry = current == null ? null : current.systems.get(index);
        final CelestialEngineData.SystemRecord saved = current == null ? null : current.data.system(index);
        // A tracked entry takes priority; otherwise the saved record is used, which covers systems
        // that are stored but not tracked.
        return entry != null ? entry.catalogue : saved == null ? null : saved.catalogue();
    }

    /**
     * Starts tracking one discovered system. Discoveries other than index 0 are ignored until the
     * home system is tracked. Repeated calls for an already tracked system are harmless.
     */
    public static void discover(MinecraftServer server, StarSystem catalogue) {
        final Session current = matching(server);
        // These early returns come before the thread check, so repeated calls for a tracked system
        // return quietly from any thread.
        if (current == null || !current.accepting || current.systems.containsKey(catalogue.index()))
            return;
        if (!server.isSameThread()) {
            throw new IllegalStateException("celestial discovery requires the server thread");
        }
        if (catalogue.index() < 0) {
            throw new IllegalArgumentException("negative celestial system index");
        }

        // Non-home discoveries made before the home is tracked are dropped, not queued; they must
        // be discovered again later.
        if (catalogue.index() != 0 && !current.systems.containsKey(0))
            return;
        List<BodyDefinition> definitions = CelestialInitialState.definitions(catalogue);
        if (catalogue.index() == 0) {
            // The home body takes the environment of the world's bound home anchor.
            final HomeSpec homeSpec = SystemWorld.home(server).anchor().spec();
            definitions = definitions.stream().map(body -> body.id().equals(catalogue.homeId())
                    ? body.withEnvironment(homeSpec.profile(), homeSpec.layout(),
                    homeSpec.environment())
                    : body).toList();
        }
        final Entry home = current.systems.get(0);
        // Example: with the home snapshot at 1,200 s and its target at 1,203.5 s, the new system
        // starts at 1,200 s with target 1,203.5 s and catches up alongside the home.
        final double epoch = home == null ? 0.0D : home.staged.checkpoint().snapshot().epochSeconds();
        // New systems start at the home epoch and share the home's scheduling target.
        final double target = home == null ? epoch : home.targetSeconds;
        final SystemSnapshot initial = CelestialInitialState.initialize(
                definitions,
                epoch,
                SERVER_TICK_SECONDS);
        current.add(new CelestialEngineData.SystemRecord(
                catalogue,
                definitions,
                initial,
                target,
                null));
        // The record goes into the saved data right away, but it reaches disk only at the next
        // persist or save.
        current.data.put(current.systems.get(catalogue.index()).staged.checkpoint());
    }

    /**
     * Does nothing when the home is already tracked, so the startup and level-load paths can both
     * call it.
     */
    private static void initializeHome(MinecraftServer server, Session current) {
        if (current.systems.containsKey(0)) return;
        final SystemWorldData.Stored home = SystemWorld.home(server);
        // Only a non-preset home is discovered here.
        if (!home.anchor().preset()) {
            discover(server, home.system());
        }
    }

    /**
     * Covers a home anchor that only becomes available when a level loads after the server has
     * started running.
     */
    private static void levelLoaded(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        final MinecraftServer server = level.getServer();
        final Session current = matching(server);
        if (current == null || !current.accepting
                || !server.isRunning()
                || current.systems.containsKey(0)
                || HomeAnchor.of(level) == null) return;
        initializeHome(server, current);
        current.stage();
        persist(server, current.data);
        // The home may become tracked only here, so the day-length table is sent again.
        PlanetTime.sendTable(server);
    }

    /**
     * Writes the data, saves synchronously, then reads the file back and compares its system
     * records; a mismatch, a quarantined result or an I/O error throws.
     */
    private static void persist(MinecraftServer server, CelestialEngineData data) {
        final SavedDataStorage storage = server.getDataStorage();
        storage.set(CelestialEngineData.TYPE, data);
        storage.saveAndJoin();
        final Path path = CelestialEngineData.TYPE.id().withSuffix(".dat")
                .resolveAgainst(server.getWorldPath(LevelResource.DATA));
        try {
            final CompoundTag disk = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            final CelestialEngineData restored = CelestialEngineData.CODEC
                    .parse(NbtOps.INSTANCE, disk.get("data")).getOrThrow();
            if (restored.quarantined() || !restored.systems().equals(data.systems()))
                throw new IllegalStateException("Hard Hoof celestial checkpoint was not persisted completely");
        } catch (IOException e) {
            throw new IllegalStateException("Hard Hoof celestial checkpoint could not be persisted", e);
        }
    }

    /**
     * Compares server identity, so a session left from another server instance is never used.
     */
    private static @Nullable Session matching(MinecraftServer server) {
        final Session current = session;
        return current != null && current.server == server ? current : null;
    }

    /**
     * Adds one tick of 0.05 s to each target; after 20 ticks every target is 1 s further ahead,
     * and the workers try to close that gap.
     */
    private static void beforeTick(ServerTickEvent.Pre event) {
        final Session current = matching(event.getServer());
        if (current == null || !current.accepting) return;

        for (final Entry entry : new TreeMap<>(current.systems).values()) {
            entry.targetSeconds += SERVER_TICK_SECONDS;
            // A non-finite target would make every schedule comparison meaningless, so the tick
            // fails instead.
            if (!Double.isFinite(entry.targetSeconds)) {
                throw new IllegalStateException("celestial scheduling clock overflow");
            }
            final Published published = entry.published;
            // The flag makes a worker failure log only once per entry, even though it stays
            // published.
            if (published.failure() != null && !entry.failureReported) {
                entry.failureReported = true;
                LOGGER.error("Hard Hoof: celestial system {} stopped after a numerical failure; its "
                        + "last checkpoint is retained", entry.catalogue.catalogue(), published.failure());
            }
        }
        // Staging before scheduling captures what the workers published since the last tick,
        // before new runs start writing again.
        current.stage();
        // Every tracked system is scheduled each tick.
        for (final Entry entry : new TreeMap<>(current.systems).values()) current.schedule(entry);
    }

    private static void stopping(ServerStoppingEvent event) {
        final Session current = matching(event.getServer());
        if (current == null) return;
        // Workers are halted first so the final stage copies results that no longer change.
        current.shutdown();
        current.stage();
    }

    private static void stopped(ServerStoppedEvent event) {
        final Session current = matching(event.getServer());
        if (current == null) return;
        current.shutdown();
        // Clearing the session makes every public query return its empty result after the server
        // stops.
        session = null;
    }

    /**
     * Mutable per-system state shared between the server thread and the one worker that runs it.
     */
    private static final class Entry {
        final StarSystem catalogue;
        final List<BodyDefinition> definitions;
        final ManyBodySimulation simulation;
        final AtomicBoolean busy = new AtomicBoolean(); // set while a worker run is queued or running
        volatile Published published; // written by the worker, read on the server tick
        volatile Staged staged; // replaced on the server tick
        double targetSeconds; // advanced on the server tick
        boolean failureReported; // server tick only

        Entry(CelestialEngineData.SystemRecord record) {
            catalogue = record.catalogue();
            definitions = record.definitions();
            // Builds the simulation from the saved snapshot, then advances to its own epoch with
            // zero substeps to get an initial result.
            simulation = new ManyBodySimulation(definitions, record.snapshot());
            final ManyBodySimulation.Advance initial = simulation.advance(
                    record.snapshot().epochSeconds(),
                    0);
            published = new Published(
                    initial.snapshot(),
                    record.contact() == null ? initial.contact() : record.contact(),
                    null);
            targetSeconds = record.targetSeconds();
            staged = checkpoint();
        }

        /** Advances the simulation toward target in chunks on a worker thread, publishing each result. */
        void run(double target) {
            try {
                for (int remaining = MAX_SUBSTEPS; remaining > 0
                        && !Thread.currentThread().isInterrupted(); ) {
                    final ManyBodySimulation.Advance result = simulation.advance(
                            target,
                            Math.min(remaining, INTERRUPT_EVERY_SUBSTEPS));
                    published = new Published(result.snapshot(), result.contact(), null);
                    remaining -= result.substeps();
                    if (result.contact() != null || result.backlogSeconds() <= 0.0D
                            || result.substeps() == 0) return;
                }
            } catch (RuntimeException e) {
                // A failure keeps the last good snapshot and contact and only attaches the
                // exception, so schedule skips this entry from then on.
                final Published before = published;
                published = new Published(before.snapshot(), before.contact(), e);
            } finally {
                // Cleared on every exit path so schedule can queue this entry again.
                busy.set(false);
            }
        }

        /** Builds a saved record from the last published state. */
        Staged checkpoint() {
            final Published complete = published;
            return new Staged(new CelestialEngineData.SystemRecord(
                    catalogue,
                    definitions,
                    complete.snapshot(),
                    targetSeconds,
                    complete.contact()), complete.failure() != null);
        }
    }

    /**
     * Holds one server's engine state: the saved data, the tracked entries keyed by index, and the
     * worker executors.
     */
    private static final class Session {
        final MinecraftServer server;
        final CelestialEngineData data;
        final Map<Integer, Entry> systems = new ConcurrentHashMap<>();
        final ExecutorService[] workers; // a system always runs on the worker for its index modulo the count
        boolean accepting = true;

        Session(MinecraftServer server, CelestialEngineData data) {
            this.server = server;
            this.data = data;
            // Half the available processors, between 1 and 4.
            final int count = Math.clamp(Runtime.getRuntime().availableProcessors() / 2, 1, 4);
            workers = new ExecutorService[count];
            for (int i = 0; i < count; ++i) {
                final int stripe = i;
                workers[i] = Executors.newSingleThreadExecutor(task -> {
                    final Thread thread = new Thread(task, "Hard Hoof celestial " + stripe);
                    // Daemon threads do not keep the JVM alive if shutdown times out.
                    thread.setDaemon(true);
                    return thread;
                });
            }
        }

        void add(CelestialEngineData.SystemRecord record) {
            // Replaces any entry already stored at that index.
            systems.put(record.catalogue().index(), new Entry(record));
        }

        void schedule(Entry entry) {
            final Published complete = entry.published;
            // Failed or contacted systems are never scheduled again, and a system whose snapshot
            // has already reached its target is skipped.
            if (!accepting || complete.failure() != null || complete.contact() != null) return;
            if (entry.targetSeconds <= complete.snapshot().epochSeconds()) return;
            // The compare-and-set allows at most one queued or running run per entry; the run
            // clears the flag when it ends.
            if (!entry.busy.compareAndSet(false, true)) return;
            // The target is captured here on the server thread, so later tick increments do not
            // change a run already queued.
            final double target = entry.targetSeconds;
            try {
                // floorMod keeps the worker index in range, and each index always maps to the same
                // single-thread worker.
                workers[Math.floorMod(entry.catalogue.index(), workers.length)]
                        .execute(() -> entry.run(target));
            } catch (RejectedExecutionException e) {
                entry.busy.set(false);
                // A rejection after shutdown has begun is expected and ignored; one while still
                // accepting is rethrown.
                if (accepting) throw e;
            }
        }

        void stage() {
            // Ascending index order keeps the writes to the saved data in a fixed order.
            for (final Entry entry : new TreeMap<>(systems).values()) {
                entry.staged = entry.checkpoint();
                data.put(entry.staged.checkpoint());
            }
        }

        void shutdown() {
            // Only the first call does any work, because accepting is cleared right away.
            if (!accepting) return;
            accepting = false;
            for (final ExecutorService worker : workers) worker.shutdown();
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(STOP_TIMEOUT_SECONDS);
            boolean interrupted = false;
            for (final ExecutorService worker : workers) {
                final long left = Math.max(0L, deadline - System.nanoTime());
                try {
                    // shutdownNow interrupts a worker that outlasts the shared deadline, and the
                    // run loop checks for this between chunks.
                    if (!worker.awaitTermination(left, TimeUnit.NANOSECONDS))
                        worker.shutdownNow();
                } catch (InterruptedException e) {
                    interrupted = true;
                    worker.shutdownNow();
                }
            }
            // The caller's interrupt status is restored after every worker has been dealt with.
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Replaced as a whole through a volatile field, so readers never see a snapshot paired with
     * another run's contact or failure.
     */
    private record Published(SystemSnapshot snapshot, ManyBodySimulation.@Nullable Contact contact,
                             @Nullable RuntimeException failure) {
    }

    /**
     * The saved record for one system, plus whether its worker had failed at the time it was
     * staged.
     */
    private record Staged(CelestialEngineData.SystemRecord checkpoint, boolean failed) {
    }
}
