/*
 * Runs a client-side state machine that measures far-terrain cost and its frame-time payoff at a
 * fixed list of camera poses, then appends one CSV row per view. register hooks the client tick,
 * every frame and a watchdog thread, and start is reached only through the ScreenCapture callback.
 * start posts setup to the server thread, which creates or reuses two planet worlds and publishes
 * the planned views. tick then steps each view through teleport, arrival, chunk settling, far
 * readiness, a far-on window and screenshot, and a far-off window and screenshot. Server work goes
 * through server.execute, with the volatile serverBusy flag keeping tick waiting until it
 * finishes.
 */
package com.melnevex.portals.client.far;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Far-terrain measurement driver. It walks fixed views over a tall world and a planet one (chosen by
 * {@link FarProbeSpots}: a vista, the summit, the sea) and, at each, records two things:
 *
 * <ul>
 *   <li><b>Cost</b> — the far terrain's vertices, triangles, bytes, build time, upload time, and the render-thread
 *       per-frame cost ({@code prepare} and {@code draw}).</li>
 *   <li><b>Payoff</b> — a frame-time comparison, far on against far off, on the same fixed camera.</li>
 * </ul>
 *
 * Each view also writes one farprobe-RD.csv row and a screenshot for each side of the comparison. Enabled when
 * {@code ScreenCapture} is on and {@code -Dhardhoof.capture.only} contains {@code far}.
 */
final class FarTerrainProbe {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read from melnevex.far.probe.rd, then melnevex.tall.probe.rd, then 12; it also goes into the
     * CSV and screenshot file names, so each render distance gets its own files.
     */
    private static final int RD = Integer.getInteger("melnevex.far.probe.rd",
            Integer.getInteger("melnevex.tall.probe.rd", 12));
    /** Appended to every still-image name, so a comparison run never overwrites the previous one. */
    private static final String TAG = System.getProperty("melnevex.far.probe.tag", System.getProperty("melnevex.tall.probe.tag", "")).trim();
    /** Fixed seeds, so the run is reproducible. */
    private static final long TALL_SEED = 134216084578029L, BASE_SEED = 11L;

    /**
     * Order matters: overLimit and frame test ordinal ranges (ARRIVE..SHOOT_OFF and
     * SETTLE..SHOOT_OFF), so inserting a constant changes which phases are timed and pose-locked.
     */
    private enum Phase {
        IDLE, SETUP, TELEPORT, ARRIVE, SETTLE, FAR, EASE, MEASURE_ON, SHOOT_ON, OFF, MEASURE_OFF, SHOOT_OFF, RETURN, DONE
    }

    /**
     * One camera pose: block-centred feet coordinates handed to the server teleport, and yaw and
     * pitch in Minecraft degrees that pose reasserts every tick and frame.
     */
    private record View(String name, ResourceKey<Level> dimension,
                        double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Each measurement window is 5 s of wall time, measured from phaseStart, so it does not depend
     * on how fast ticks arrive.
     */
    private static final long MEASURE_NANOS = 5_000_000_000L;
    /**
     * Tick counts at 20 ticks per second (the logs divide by 20): 40 is 2 s of stability, 50 is a
     * 2.5 s ease, and 900 and 600 cap settling and far readiness at 45 s and 30 s.
     */
    private static final int STABLE_TICKS = 40;
    private static final int EASE_TICKS = 50;
    private static final int SETTLE_LIMIT_TICKS = 900;
    private static final int FAR_LIMIT_TICKS = 600;
    /**
     * Millisecond budgets checked by overLimit: 300 s for setup, 150 s per view.
     */
    private static final long SETUP_LIMIT_MS = 300_000;
    private static final long VIEW_LIMIT_MS = 150_000;
    /** If the client stops ticking for this long, the process is halted. */
    private static final long FROZEN_LIMIT_MS = 120_000;

    /**
     * Volatile because these cross threads: the watchdog reads phase, and planned, setupError and
     * serverBusy are written inside server.execute tasks and read by tick on the client thread.
     */
    private static volatile Phase phase = Phase.IDLE;
    private static volatile @Nullable List<View> planned;
    private static volatile @Nullable String setupError;
    private static volatile boolean serverBusy;
    /** Last client tick, nanos; the watchdog compares against this from another thread. */
    private static volatile long heartbeat;

    /**
     * VIEWS is filled once from planned when SETUP finishes, and index selects the current entry;
     * ROWS gains one line per fully measured view and is written by writeCsv.
     */
    private static final List<View> VIEWS = new ArrayList<>();
    private static final List<String> ROWS = new ArrayList<>();

    /**
     * Client-thread state. ticks and phaseStart restart on every to(); viewStart starts the
     * per-view budget; arrivedAt, settledAt and farAt give row its settle and far-ready durations.
     */
    private static int index, ticks, stable, lastChunks, lastQueue;
    private static long phaseStart, viewStart, setupStart, arrivedAt, settledAt, farAt;

    /**
     * Frame intervals in nanoseconds; once full, later frames are dropped rather than overwritten.
     * At the 260 fps cap a 5 s window needs about 1300 slots.
     */
    private static final long[] FRAMES = new long[32768];
    private static int frameCount;
    private static long lastFrame;
    private static boolean recording;

    /**
     * Far-on results held until the far-off window ends: fps, p50 ms and p95 ms, plus the status
     * snapshot, so the cost columns describe far terrain while it was enabled.
     */
    private static double[] onStats = new double[3];
    private static FarTerrainClient.@Nullable Status onStatus;

    private FarTerrainProbe() {}

    /**
     * Nothing is subscribed unless ScreenCapture is enabled and melnevex.capture.only contains
     * "far"; the run itself begins only when the "far_terrain_probe" capture invokes its callback.
     */
    static void register() {
        if (!ScreenCapture.ENABLED || !System.getProperty("melnevex.capture.only", "").contains("far")) return;
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> frame());
        startWatchdog();
        ScreenCapture.registerWhole("far_terrain_probe", p -> {
            start();
            return null;
        });
    }

    /**
     * Requires an integrated server and a player; without them the phase goes straight to DONE.
     * Vsync off, a 260 fps cap and the inactivity limit set to MINIMIZED keep frame times from
     * being pinned to refresh or throttled in an unfocused window, and the HUD is hidden for the
     * screenshots.
     */
    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            LOGGER.error("FARPROBE needs a singleplayer world; nothing measured");
            phase = Phase.DONE;
            return;
        }
        mc.options.renderDistance().set(RD);
        mc.options.enableVsync().set(false);
        mc.options.framerateLimit().set(260);
        mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
        FarTerrainClient.setEnabled(true);
        LOGGER.info("FARPROBE start: rd {} radius {} tag '{}'", RD, FarTerrainClient.RADIUS, TAG);

        // serverBusy is set before the task is posted, so tick cannot see a false value before the
        // server has run it; the finally block clears it even on failure.
        phase = Phase.SETUP;
        setupStart = System.nanoTime();
        serverBusy = true;
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> {
            try {
                CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
                // Time, weather and mob spawning are frozen so views differ only in terrain and
                // the far setting.
                for (String command : List.of(
                        "gamerule advance_time false", "gamerule advance_weather false", "gamerule spawn_mobs false",
                        "weather clear", "time set noon")) {
                    server.getCommands().performPrefixedCommand(source, command);
                }
                // A spectator does not live in the world: no fall damage onto every summit reached, and a flight
                // path through something must not be able to kill the measurement.
                server.getPlayerList().getPlayer(id).setGameMode(GameType.SPECTATOR);
                ServerLevel tall = planet(server, "tallprobe", true, PlanetSettings.tall(
                        TALL_SEED, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70));
                ServerLevel base = planet(server, "tallbase", false, new PlanetSettings(
                        BASE_SEED, 256, 256, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 45, true, false));
                // All three tall-world views are kept, but only the first (vista) view of the base
                // world, prefixed gen2.
                List<View> views = new ArrayList<>(views("tall", tall));
                views.add(views("gen2", base).getFirst());
                // Published last; tick reads it only after serverBusy drops, so the list is
                // complete by then.
                planned = views;
            } catch (Throwable t) {
                // Any throwable becomes setupError, so tick aborts at once instead of waiting out
                // the setup limit.
                LOGGER.error("FARPROBE setup failed", t);
                setupError = t.toString();
            } finally {
                serverBusy = false;
            }
        });
    }

    /** The three places worth measuring on a planet, as camera poses. */
    private static List<View> views(String prefix, ServerLevel level) {
        // orElseThrow and the cast fail when the level has no planet generator; inside start's
        // task that turns into setupError.
        PlanetModel model = ((PlanetChunkGenerator) PlanetWorlds.generator(level).orElseThrow()).model();
        FarProbeSpots s = FarProbeSpots.pick(model);
        LOGGER.info("FARPROBE {} places: vista {} toward {} ({} blocks), summit {} toward {}, sea {}",
                prefix, s.vista(), s.target(), (int) Math.hypot(s.target().x() - s.vista().x(),
                        s.target().z() - s.vista().z()), s.summit(), s.below(), s.sea());
        ResourceKey<Level> d = level.dimension();
        // Camera stands at the block centre, 3 blocks above the ground.
        double vx = s.vista().x() + 0.5, vy = s.vista().ground() + 3, vz = s.vista().z() + 0.5;
        // Tilt up toward the target when it stands higher, at most 25 degrees, but never look down.
        double distance = Math.hypot(s.target().x() - s.vista().x(), s.target().z() - s.vista().z());
        // atan2(rise, run) in degrees is negated because negative pitch looks up. A target 100
        // blocks above the eye at 200 blocks gives 26.6°, so -26.6, clamped to -25; a lower target
        // gives a positive value, clamped to 0.
        float up = Math.clamp((float) -Math.toDegrees(Math.atan2(s.target().ground() - vy, distance)), -25f, 0f);
        List<View> out = new ArrayList<>();
        out.add(new View(prefix + "_vista", d, vx, vy, vz,
                yaw(vx, vz, s.target().x(), s.target().z()), up));
        double sx = s.summit().x() + 0.5, sy = s.summit().ground() + 3, sz = s.summit().z() + 0.5;
        // Pitch 12 looks slightly down toward the lower point.
        out.add(new View(prefix + "_summit", d, sx, sy, sz,
                yaw(sx, sz, s.below().x(), s.below().z()), 12f));
        // Fixed height 70, facing yaw 90 (toward -x) and pitched 55° down onto the water.
        out.add(new View(prefix + "_sea", d, s.sea().x() + 0.5, 70.0, s.sea().z() + 0.5, 90f, 55f));
        return out;
    }

    /** Minecraft yaw for a horizontal direction from (x0,z0) toward (x1,z1). */
    private static float yaw(double x0, double z0, double x1, double z1) {
        // atan2(dz, dx) measures from +x, while Minecraft yaw 0 faces +z, hence the -90. A target
        // straight along +z gives 90 - 90 = 0; one along +x gives -90, which faces +x.
        return (float) Math.toDegrees(Math.atan2(z1 - z0, x1 - x0)) - 90f;
    }

    /** The planet dimension of this kind and name, created once, then found again, so repeated runs reuse the same
     * world. */
    private static ServerLevel planet(MinecraftServer server, String name, boolean tall, PlanetSettings settings) {
        // Reuses the first definition, in creation order, whose planet tall flag matches and whose
        // id path starts with name + "_". Definitions without a planet generator never match. Only
        // when none match is a new world created.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            boolean kind = definition.generator().planet().map(p -> p.isTall() == tall).orElse(false);
            if (kind && definition.id().getPath().startsWith(name + "_")) {
                return PortalCommandHooks.manager().ensureLoaded(server, definition).orElseThrow();
            }
        }
        return PlanetWorlds.create(server, name, settings).orElseThrow();
    }

    private static void tick() {
        // Set on every tick, before any early return, so the watchdog sees an idle-but-alive
        // client as ticking.
        heartbeat = System.nanoTime();
        if (phase == Phase.IDLE || phase == Phase.DONE) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ScreenCapture.hold(100);
        // Any open screen is closed each tick so nothing covers the view being measured or shot.
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        ticks++;
        // When a limit aborts the run, the switch is skipped for this tick.
        if (overLimit()) return;
        MinecraftServer server = mc.getSingleplayerServer();
        switch (phase) {
            case SETUP -> {
                // An error takes precedence; otherwise it waits until the server task has finished
                // and left a plan.
                if (setupError != null) {
                    abort(mc, "setup failed: " + setupError);
                } else if (!serverBusy && planned != null) {
                    VIEWS.addAll(planned);
                    index = 0;
                    phase = Phase.TELEPORT;
                }
            }
            case TELEPORT -> teleport(mc, server);
            case ARRIVE -> {
                View v = current();
                // Arrival means the right dimension and within 2 blocks (squared distance under
                // 4). After 600 ticks the view is skipped with no row.
                if (mc.level.dimension().equals(v.dimension())
                        && mc.player.distanceToSqr(v.x(), v.y(), v.z()) < 4) {
                    arrivedAt = System.nanoTime();
                    stable = 0;
                    // -1 cannot equal a real chunk count, so settle's first tick never counts as
                    // stable.
                    lastChunks = lastQueue = -1;
                    to(Phase.SETTLE);
                } else if (ticks > 600) {
                    LOGGER.error("FARPROBE {} never arrived; skipping", v.name());
                    next(mc);
                }
            }
            case SETTLE -> settle(mc);
            case FAR -> {
                pose(mc);
                // Proceeds on timeout too, with a warning, so far_ready_ms can equal the limit
                // rather than true readiness.
                if (FarTerrainClient.settled() || ticks > FAR_LIMIT_TICKS) {
                    if (!FarTerrainClient.settled()) {
                        LOGGER.warn("FARPROBE {}: far terrain not ready after {} s", current().name(), ticks / 20);
                    }
                    farAt = System.nanoTime();
                    to(Phase.EASE);
                }
            }
            case EASE -> {
                pose(mc);
                if (ticks >= EASE_TICKS) startRecording(Phase.MEASURE_ON);
            }
            case MEASURE_ON -> {
                pose(mc);
                // phaseStart was set by startRecording's to(), so the window runs from the reset
                // of frameCount.
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    recording = false;
                    onStats = frameStats();
                    // Captured before far terrain is disabled, so row reports far-on cost.
                    onStatus = FarTerrainClient.status();
                    to(Phase.SHOOT_ON);
                }
            }
            case SHOOT_ON -> {
                pose(mc);
                // ticks restarts at 0 on each to(), so tick 5 fires exactly once; far is switched
                // off only after tick 10, leaving the screenshot callback time to run.
                if (ticks == 5) shoot(mc, current().name() + "-on");
                if (ticks > 10) {
                    FarTerrainClient.setEnabled(false);
                    to(Phase.OFF);
                }
            }
            case OFF -> {
                pose(mc);
                // OFF eases the same 50 ticks before its window as EASE does, so both sides start
                // from comparable conditions.
                if (ticks >= EASE_TICKS) startRecording(Phase.MEASURE_OFF);
            }
            case MEASURE_OFF -> {
                pose(mc);
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    recording = false;
                    // The row needs both windows, so it is written only after the far-off one.
                    row(mc, frameStats());
                    to(Phase.SHOOT_OFF);
                }
            }
            case SHOOT_OFF -> {
                pose(mc);
                if (ticks == 5) shoot(mc, current().name() + "-off");
                if (ticks > 10) {
                    // Re-enabled before moving on, so the next view begins with far terrain on.
                    FarTerrainClient.setEnabled(true);
                    next(mc);
                }
            }
            case RETURN -> {
                // Finishes once the client is back in the overworld, or after 200 ticks
                // regardless.
                if (mc.level.dimension().equals(Level.OVERWORLD) || ticks > 200) finish(mc);
            }
            default -> {
            }
        }
    }

    private static View current() {
        return VIEWS.get(index);
    }

    /**
     * Every per-phase counter in tick depends on this reset of ticks and phaseStart.
     */
    private static void to(Phase next) {
        phase = next;
        ticks = 0;
        phaseStart = System.nanoTime();
    }

    private static void teleport(Minecraft mc, MinecraftServer server) {
        // Retries on a later tick while a server task is pending.
        if (serverBusy) return;
        View v = current();
        serverBusy = true;
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Spectator mode is reasserted per view before the server-side teleport.
                player.setGameMode(GameType.SPECTATOR);
                player.teleportTo(server.getLevel(v.dimension()), v.x(), v.y(), v.z(),
                        Set.of(), v.yaw(), v.pitch(), true);
            } finally {
                serverBusy = false;
            }
        });
        LOGGER.info("FARPROBE {}: teleporting to {} {} {} {} (yaw {} pitch {})", v.name(),
                v.dimension().identifier(), fmt(v.x()), fmt(v.y()), fmt(v.z()), fmt(v.yaw()), fmt(v.pitch()));
        // Starts the 150 s per-view budget; status counters are reset so build and upload figures
        // cover only this view.
        viewStart = System.nanoTime();
        FarTerrainClient.resetCounters();
        to(Phase.ARRIVE);
    }

    private static void settle(Minecraft mc) {
        pose(mc);
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        int queue = dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
        // Counts consecutive ticks where the loaded-chunk count is unchanged and the compile queue
        // was empty on this and the previous tick; any change resets it. A missing dispatcher
        // yields -1, which never counts.
        stable = chunks == lastChunks && queue == 0 && lastQueue == 0 ? stable + 1 : 0;
        lastChunks = chunks;
        lastQueue = queue;
        if (stable >= STABLE_TICKS || ticks >= SETTLE_LIMIT_TICKS) {
            if (stable < STABLE_TICKS) {
                LOGGER.warn("FARPROBE {}: chunks still changing after {} s", current().name(), ticks / 20);
            }
            settledAt = System.nanoTime();
            stable = 0;
            to(Phase.FAR);
        }
    }

    private static void startRecording(Phase measure) {
        // lastFrame is not reset, so the first recorded interval runs from the frame before
        // recording began.
        FarTerrainClient.resetCounters();
        frameCount = 0;
        recording = true;
        to(measure);
    }

    /** Re-assert the exact pose, so the comparison is over the same view. */
    private static void pose(Minecraft mc) {
        View v = current();
        LocalPlayer player = mc.player;
        player.setYRot(v.yaw());
        player.setXRot(v.pitch());
        // Setting the previous-tick rotations too keeps frame interpolation from blending toward
        // an older angle.
        player.yRotO = v.yaw();
        player.xRotO = v.pitch();
        player.setYHeadRot(v.yaw());
        player.setDeltaMovement(Vec3.ZERO);
    }

    private static void frame() {
        long now = System.nanoTime();
        // The very first frame, with lastFrame still 0, gives no interval; lastFrame updates even
        // when not recording.
        if (recording && lastFrame != 0 && frameCount < FRAMES.length) FRAMES[frameCount++] = now - lastFrame;
        lastFrame = now;
        // The pose is also asserted every frame while a view is in progress, not only on ticks.
        Minecraft mc = Minecraft.getInstance();
        if (phase.ordinal() >= Phase.SETTLE.ordinal() && phase.ordinal() <= Phase.SHOOT_OFF.ordinal()
                && mc.player != null) {
            pose(mc);
        }
    }

    /**
     * Returns {fps, p50 ms, p95 ms}, all zero when no frames were recorded. 1000 frames totalling
     * 4.0e9 ns give 250 fps, p50 at index 500, and p95 at index floor(0.95 × 999) = 949.
     */
    private static double[] frameStats() {
        long[] sorted = Arrays.copyOf(FRAMES, frameCount);
        Arrays.sort(sorted);
        if (sorted.length == 0) return new double[3];
        long total = 0;
        for (long v : sorted) total += v;
        return new double[] {
                sorted.length / (total / 1e9),
                sorted[sorted.length / 2] / 1e6,
                sorted[Math.min(sorted.length - 1, (int) Math.floor(0.95 * (sorted.length - 1)))] / 1e6,
        };
    }

    private static void row(Minecraft mc, double[] offStats) {
        View v = current();
        // Uses the far-on snapshot; the live status is only a fallback when none was kept.
        FarTerrainClient.Status s = onStatus != null ? onStatus : FarTerrainClient.status();
        long settleMs = (settledAt - arrivedAt) / 1_000_000L;
        long farMs = (farAt - settledAt) / 1_000_000L;
        LOGGER.info(String.format(java.util.Locale.ROOT,
                "FARPROBE %s rd=%d: settle %d ms, far terrain ready %d ms later; grid %dx%d of %d blocks, radius %d, %d levels %s; %d vertices, %d triangles (%d water), %d KB; built in %.1f ms, uploaded in %.2f ms (%d uploads); render thread per frame: prepare %.1f us, draw %.1f us over %d draws; %d chunks cover it; far on: fps %.0f p50 %.2f p95 %.2f ms; far off: fps %.0f p50 %.2f p95 %.2f ms",
                v.name(), RD, settleMs, farMs, s.gridWidth(), s.gridHeight(), s.cell(), s.radius(), s.levels(),
                java.util.Arrays.toString(s.levelCells()), s.vertices(), s.triangles(), s.waterTriangles(), s.meshBytes() >> 10,
                s.buildMs(), s.uploadMs(), s.uploads(), s.prepareUs(), s.drawUs(), s.draws(), s.coverChunks(),
                onStats[0], onStats[1], onStats[2], offStats[0], offStats[1], offStats[2]));
        // Column order must match the header in writeCsv; an empty TAG writes "run" as the run
        // name.
        ROWS.add(String.join(",", List.of(TAG.isEmpty() ? "run" : TAG, Integer.toString(RD),
                v.name(), fmt(v.x()), fmt(v.y()), fmt(v.z()),
                Long.toString(settleMs), Long.toString(farMs), Integer.toString(s.gridWidth()),
                Integer.toString(s.gridHeight()), Integer.toString(s.cell()), Integer.toString(s.radius()),
                Integer.toString(s.levels()), Integer.toString(s.vertices()), Integer.toString(s.triangles()),
                Integer.toString(s.waterTriangles()), Long.toString(s.meshBytes()), fmt(s.buildMs()), fmt(s.uploadMs()),
                fmt(s.prepareUs()), fmt(s.drawUs()), Long.toString(s.coverChunks()),
                fmt(onStats[0]), fmt(onStats[1]), fmt(onStats[2]), fmt(offStats[0]), fmt(offStats[1]), fmt(offStats[2]))));
    }

    private static void next(Minecraft mc) {
        index++;
        // Cleared so a skipped view cannot report the previous view's cost.
        onStatus = null;
        if (index < VIEWS.size()) {
            to(Phase.TELEPORT);
            return;
        }
        MinecraftServer server = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerLevel overworld = server.overworld();
            // After the last view the player is sent to the overworld spawn column, 8 blocks under
            // the top of the world, and RETURN waits for the dimension change.
            BlockPos spawn = overworld.getRespawnData().pos();
            server.getPlayerList().getPlayer(id).teleportTo(overworld,
                    spawn.getX() + 0.5, overworld.getMaxY() - 8, spawn.getZ() + 0.5, Set.of(), 0f, 0f, true);
        });
        to(Phase.RETURN);
    }

    private static void finish(Minecraft mc) {
        // CSV is written once here; DONE makes tick return early from then on.
        writeCsv(mc);
        phase = Phase.DONE;
        LOGGER.info("FARPROBE done: {} views", VIEWS.size());
        ScreenCapture.hold(1);
    }

    private static boolean overLimit() {
        long now = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        // The setup budget counts from start; the per-view budget covers ARRIVE through SHOOT_OFF,
        // so TELEPORT waiting on serverBusy is not held to it.
        if (phase == Phase.SETUP && now - setupStart > SETUP_LIMIT_MS * 1_000_000L) {
            abort(mc, "setup passed " + SETUP_LIMIT_MS / 1000 + " s");
            return true;
        }
        if (phase.ordinal() >= Phase.ARRIVE.ordinal() && phase.ordinal() <= Phase.SHOOT_OFF.ordinal()
                && now - viewStart > VIEW_LIMIT_MS * 1_000_000L) {
            abort(mc, "view " + current().name() + " passed " + VIEW_LIMIT_MS / 1000 + " s in phase " + phase);
            return true;
        }
        return false;
    }

    private static void abort(Minecraft mc, String reason) {
        LOGGER.error("FARPROBE ABORT {}", reason);
        recording = false;
        phase = Phase.DONE;
        FarTerrainClient.setEnabled(true);
        // Rows already measured are saved before the client stops.
        if (!ROWS.isEmpty()) writeCsv(mc);
        mc.stop();
    }

    /**
     * Halts the process when the client stops ticking.
     *
     * <p>The probe watches itself from inside the tick, so a frozen tick freezes the watch with it: this is the part
     * that lives in another thread, and on {@code halt} rather than {@code stop}, which is what the main thread would
     * be waiting on. Only the probe's own phases are held to the limit — outside them a quiet game is not a frozen one.
     */
    private static void startWatchdog() {
        Thread watchdog = new Thread(() -> {
            while (true) {
                try {
                    // Checks every 5 s; a heartbeat of 0 means the client never ticked and is not
                    // treated as frozen.
                    Thread.sleep(5_000);
                } catch (InterruptedException dying) {
                    return;
                }
                long beat = heartbeat;
                Phase now = phase;
                if (beat != 0 && now != Phase.IDLE && now != Phase.DONE
                        && System.nanoTime() - beat > FROZEN_LIMIT_MS * 1_000_000L) {
                    LOGGER.error("FARPROBE ABORT the client has not ticked for {} s; halting", FROZEN_LIMIT_MS / 1000);
                    // halt skips shutdown hooks and exits with status 3; the daemon flag keeps
                    // this thread from holding the JVM open.
                    Runtime.getRuntime().halt(3);
                }
            }
        }, "Hard Hoof far probe watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void writeCsv(Minecraft mc) {
        // One file per render distance; the header is written only when the file is new, and rows
        // are appended, so repeated runs accumulate and are told apart by the run column.
        Path file = mc.gameDirectory.toPath().resolve("captures").resolve("farprobe-" + RD + ".csv");
        try {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                Files.writeString(file, "run,rd,view,x,y,z,settle_ms,far_ready_ms,grid_w,grid_h,cell,radius,levels,"
                        + "vertices,triangles,water_triangles,mesh_bytes,build_ms,upload_ms,prepare_us,draw_us,"
                        + "cover_chunks,on_fps,on_p50_ms,on_p95_ms,off_fps,off_p50_ms,off_p95_ms\n");
            }
            Files.writeString(file, String.join("\n", ROWS) + "\n", StandardOpenOption.APPEND);
            LOGGER.info("FARPROBE wrote {} rows to {}", ROWS.size(), file);
        } catch (IOException e) {
            // A write failure is only logged, so the run still finishes normally.
            LOGGER.error("FARPROBE could not write {}", file, e);
        }
    }

    private static void shoot(Minecraft mc, String name) {
        // Named far-RD-view-on or -off, with -TAG when set; the image is saved in the capture
        // callback and closed by try-with-resources even when writing fails.
        Path file = mc.gameDirectory.toPath().resolve("captures").resolve("far-" + RD + "-" + name
                + (TAG.isEmpty() ? "" : "-" + TAG) + ".png");
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            try (NativeImage img = image) {
                Files.createDirectories(file.getParent());
                img.writeToFile(file);
            } catch (Exception e) {
                LOGGER.error("FARPROBE could not save {}", file, e);
            }
        });
    }

    /**
     * Locale.ROOT keeps the decimal point a period, so numbers never add commas to the CSV.
     */
    private static String fmt(double value) {
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }
}
