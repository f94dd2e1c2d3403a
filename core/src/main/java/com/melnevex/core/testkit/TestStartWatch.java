package com.melnevex.core.testkit;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.perf.Bench;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestTicker;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;

import org.jspecify.annotations.Nullable;

/**
 * Fails a game test whose chunks never become entity ticking, instead of letting the run wait
 * on it forever.
 *
 * <p>Every {@link #EVERY} server ticks the running tests are checked. A test that has not started
 * is timed; once it has waited both the time limit and {@link #LIMIT_TICKS} ticks and its own
 * chunks are still not all entity ticking, it is failed with a report of its chunks, the ring
 * around them and all threads. While a test waits, the server thread briefly yields each tick so
 * chunk work can catch up.</p>
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class TestStartWatch {
    private TestStartWatch() {}

    /**
     * Default seconds a test may wait to start; overridden by the system property
     * {@code melnevex.gametest.startLimitSeconds}.
     */
    static final int LIMIT_SECONDS_DEFAULT = 120;

    /** Ticks it must have been waiting too, so a slow server is not failed on wall time alone. */
    static final int LIMIT_TICKS = 60 * 40;

    private static final int EVERY = 20;

    /** Waits at least this long are logged once the test has started. */
    private static final long NOTE_NANOS = 2_000_000_000L;

    /** Radius in chunks of the ring around the test's own chunks that the failure report describes. */
    private static final int RING = 2;

    /** Each test waiting, and the nanos and the tick its wait began at. */
    private static final Map<GameTestInfo, Long[]> WAITING = new IdentityHashMap<>();

    /** The runner's private list of running tests, looked up once; if that fails the watch turns off. */
    private static @Nullable Field testInfos;
    private static boolean broken;

    /**
     * Once a test has waited {@link #GIVE_WAY_AFTER_NANOS}, the server thread parks for
     * {@link #GIVE_WAY_NANOS} each tick to leave time for chunk work. The system property
     * {@code melnevex.gametest.giveWay=false} turns this off.
     */
    private static final long GIVE_WAY_AFTER_NANOS = 100_000_000L;
    private static final long GIVE_WAY_NANOS = 1_000_000L;
    private static final boolean GIVE_WAY_ON = !"false".equals(
            System.getProperty("melnevex.gametest.giveWay"));
    private static boolean giveWay;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Off while benchmarking, when game tests are disabled, or once reflection on the runner
        // has failed; a broken watch stays off for the rest of the run.
        if (broken || Bench.ON || !GameTestHooks.isGametestEnabled()) {
            return;
        }
        // Yield for a moment while a test is still waiting for its chunks.
        if (giveWay) {
            LockSupport.parkNanos(GIVE_WAY_NANOS);
        }
        // Checks happen once a second at 20 ticks per second; the yield above still runs on the
        // other ticks.
        if (event.getServer().getTickCount() % EVERY != 0) {
            return;
        }
        Collection<GameTestInfo> running = ticking();
        if (running == null) {
            return;
        }
        long now = System.nanoTime();
        // Set again below if a test is still waiting.
        giveWay = false;
        int tick = event.getServer().getTickCount();

        // Drop tests that started, finished or left the runner; log long waits of those that started.
        WAITING.entrySet().removeIf(e -> {
            GameTestInfo info = e.getKey();
            // An entry stays only while its test is still unstarted, unfinished and still held by
            // the runner; everything else is dropped so the map cannot grow with tests that are
            // gone.
            if (!info.isDone() && !info.hasStarted() && running.contains(info)) {
                return false;
            }
            long waited = now - e.getValue()[0];
            // Only started tests are logged; a test that finished or left without starting is
            // dropped quietly.
            if (info.hasStarted() && waited >= NOTE_NANOS) {
                MelneVexCore.LOGGER.info(
                        "Game test {} waited {} ms and {} ticks for its chunks before it started",
                        info.id(), waited / 1_000_000L, tick - e.getValue()[1]);
            }
            return true;
        });

        // Read on every check, so the property can be changed while the server runs. A value of
        // 120 gives a limit of 120 * 1_000_000_000 ns.
        long limit = Long.getLong("melnevex.gametest.startLimitSeconds", LIMIT_SECONDS_DEFAULT)
                * 1_000_000_000L;
        for (GameTestInfo info : running) {
            if (info.isDone() || info.hasStarted()) {
                continue;
            }
            // Only tests whose tick is below -1 are watched.
            if (info.getTick() >= -1) {
                continue;
            }
            // The first time a test is seen here, its wait starts now at this tick; later checks
            // keep those values.
            Long[] since = WAITING.computeIfAbsent(info, i -> new Long[] {now, (long) tick});
            if (now - since[0] >= GIVE_WAY_AFTER_NANOS && GIVE_WAY_ON) {
                giveWay = true;
            }
            // Both limits must pass. With the defaults that is 120 s and 2400 ticks, so a server
            // running at half speed is not failed until about 240 s have passed.
            if (now - since[0] < limit || tick - since[1] < LIMIT_TICKS) {
                continue;
            }
            // Removed before the chunks are checked, so a test that turns out ready starts a new
            // wait on its next check and is not checked against the limit every second from then
            // on.
            WAITING.remove(info);
            // The test's own chunks. The structure block can be gone while the test is leaving,
            // and then there is nothing to check.
            LongSet own = new LongLinkedOpenHashSet();
            try {
                info.getTestInstanceBlockEntity().getStructureBoundingBox().intersectingChunks()
                        .forEach(cp -> own.add(cp.pack()));
            } catch (IllegalStateException e) {
                continue;
            }
            // An empty set of own chunks counts as ready, so the test is not failed.
            boolean ready = own.longStream()
                    .allMatch(key -> info.getLevel().areEntitiesActuallyLoadedAndTicking(ChunkPos.unpack(key)));
            if (!ready) {
                fail(info, own, (now - since[0]) / 1_000_000_000L, tick - since[1]);
            }
        }
    }

    private static void fail(GameTestInfo info, LongSet own, long seconds, long ticks) {
        ServerLevel level = info.getLevel();
        List<String> waitingOn = new ArrayList<>();
        List<String> detail = new ArrayList<>();

        // Own chunks padded by RING on each side. A single own chunk gives a 5x5 square of 25 keys
        // that overlaps itself; the set removes the duplicates.
        LongSet ring = new LongLinkedOpenHashSet();
        for (LongIterator it = own.iterator(); it.hasNext();) {
            long key = it.nextLong();
            int cx = ChunkPos.getX(key);
            int cz = ChunkPos.getZ(key);
            for (int dx = -RING; dx <= RING; dx++) {
                for (int dz = -RING; dz <= RING; dz++) {
                    ring.add(ChunkPos.pack(cx + dx, cz + dz));
                }
            }
        }
        // Each of the test's own chunks, ready or not.
        for (LongIterator own_it = own.iterator(); own_it.hasNext();) {
            long key = own_it.nextLong();
            boolean ready = level.areEntitiesActuallyLoadedAndTicking(ChunkPos.unpack(key));
            String state = holder(level, key) + ", entities "
                    + (level.areEntitiesLoaded(key) ? "loaded" : "not loaded");
            detail.add(chunk(key) + (ready ? " ready, " : " NOT READY, ") + state);
            if (!ready) {
                waitingOn.add(chunk(key) + " (" + state + ")");
            }
        }
        // Ring chunks around them that are not FULL yet.
        int unheld = 0;
        for (LongIterator it = ring.iterator(); it.hasNext();) {
            long key = it.nextLong();
            ChunkHolder holder = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(key);
            // Own chunks are reported above, and a ring chunk whose full future is done needs no
            // listing.
            if (own.contains(key)
                    || holder != null && holder.getFullChunkFuture().isDone()) {
                continue;
            }
            detail.add("ring " + chunk(key) + " not FULL, " + holder(level, key));
            if (holder == null) {
                unheld++;
            } else {
                // Only ring chunks that have a holder go into the failure message; ones without a
                // holder appear only in the log detail and in the count.
                waitingOn.add("ring " + chunk(key) + " (" + holder(level, key) + ")");
            }
        }
        // Ring chunks without a holder are counted, not listed one by one.
        if (unheld > 0) {
            waitingOn.add(unheld + " ring chunks not loaded at all");
        }
        // Locale.ROOT keeps the numbers the same on every machine. The message lists at most four
        // causes; with 7 it shows four and then " and 3 more".
        String message = String.format(Locale.ROOT,
                "the test never started: after %d s and %d ticks its chunks were still not entity ticking; "
                        + "waiting on %s; light work pending: %s. The log has every chunk and thread",
                seconds, ticks,
                waitingOn.isEmpty() ? "nothing we can see"
                        : String.join("; ", waitingOn.subList(0, Math.min(4, waitingOn.size())))
                                + (waitingOn.size() > 4 ? " and " + (waitingOn.size() - 4) + " more" : ""),
                level.getChunkSource().getLightEngine().hasLightWork());
        MelneVexCore.LOGGER.error(
                "Game test {} {}.\nIts chunks and the ring round them (radius {}):\n  {}\n{}",
                info.id(), message, RING, String.join("\n  ", detail), threads());
        // The message goes to the test as its failure reason; the full chunk and thread report
        // goes only to the log.
        info.fail(Component.literal(message));
    }

    private static String chunk(long key) {
        return "[" + ChunkPos.getX(key) + ", " + ChunkPos.getZ(key) + "]";
    }

    /** The state of one chunk's holder, or "no holder". */
    private static String holder(ServerLevel level, long key) {
        ChunkHolder h = level.getChunkSource().chunkMap.getVisibleChunkIfPresent(key);
        if (h == null) {
            return "no holder";
        }
        // The first status step whose future is still pending.
        String stuck = "none";
        // Futures are taken in the order getAllFutures gives them; a null future is skipped and
        // not counted as pending.
        for (Pair<ChunkStatus, CompletableFuture<ChunkResult<ChunkAccess>>> f : h.getAllFutures()) {
            CompletableFuture<?> cf = f.getSecond();
            if (cf != null && !cf.isDone()) {
                stuck = f.getFirst().toString();
                break;
            }
        }
        return "ticket level " + h.getTicketLevel()
                + ", " + h.getFullStatus()
                + ", latest " + h.getLatestStatus()
                + ", saved " + h.getPersistedStatus()
                + ", first unfinished step " + stuck
                + ", full " + done(h.getFullChunkFuture())
                + ", ticking " + done(h.getTickingChunkFuture())
                + ", entity ticking " + done(h.getEntityTickingChunkFuture())
                + (level.getForceLoadedChunks().contains(key) ? ", forced" : "");
    }

    private static String done(CompletableFuture<?> future) {
        return future.isDone() ? "done" : "pending";
    }

    private static String threads() {
        StringBuilder out = new StringBuilder("Threads:\n");
        // Includes the monitors and synchronizers each thread holds, which can be costly with many
        // threads; this only runs when a test fails.
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            out.append('"').append(t.getThreadName()).append("\" ").append(t.getThreadState());
            if (t.getLockName() != null) {
                out.append(" on ").append(t.getLockName());
            }
            if (t.getLockOwnerName() != null) {
                out.append(" held by \"").append(t.getLockOwnerName()).append('"');
            }
            out.append('\n');
            // At most 40 frames per thread.
            StackTraceElement[] stack = t.getStackTrace();
            // Frames are capped at 40 per thread so the log stays readable; the rest are shown as
            // a count.
            for (int i = 0; i < Math.min(40, stack.length); i++) {
                out.append("    at ").append(stack[i]).append('\n');
            }
            if (stack.length > 40) {
                out.append("    ... ").append(stack.length - 40).append(" more\n");
            }
        }
        return out.toString();
    }

    /** The runner's running tests, read by reflection; if that fails the watch turns itself off. */
    private static @Nullable Collection<GameTestInfo> ticking() {
        try {
            if (testInfos == null) {
                // Looked up once and then reused; a rename or a change of type lands in the catch
                // and turns the watch off for good.
                testInfos = GameTestTicker.class.getDeclaredField("testInfos");
                testInfos.setAccessible(true);
            }
            return (Collection<GameTestInfo>) testInfos.get(GameTestTicker.SINGLETON);
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            MelneVexCore.LOGGER.warn("TestStartWatch cannot see the running game tests, so it is off: {}", e.toString());
            return null;
        }
    }
}
