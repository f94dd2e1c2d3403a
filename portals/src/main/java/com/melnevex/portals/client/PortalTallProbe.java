package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.PortalTicketSink;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.mixin.wrap.WrapViewAreaAccess;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.management.ObjectName;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.i18n.FMLTranslations;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Development probe for the tall planet: flies the player through a fixed set of views, waits for each to settle,
 * measures frame times, memory and section counts, and writes screenshots and a CSV row per view to the
 * {@code captures} directory. It runs only in a capture session whose {@code melnevex.capture.only} contains
 * {@code tall}.
 */
final class PortalTallProbe {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The render distance the probe measures at, from {@code melnevex.tall.probe.rd}. */
    private static final int RD = Integer.getInteger("melnevex.tall.probe.rd", 12);

    /**
     * A label for this run: the CSV run id, and a suffix on histogram and screenshot file names so tagged runs do
     * not overwrite each other.
     */
    private static final String TAG = System.getProperty("melnevex.tall.probe.tag", "").trim();
    /**
     * Also shoot each marked scenario again with TallView.verticalView or TallView.deepWater flipped.
     */
    private static final boolean COMPARE = Boolean.getBoolean("melnevex.tall.probe.compare");
    /**
     * Whether to load every scenario's surroundings before the first teleport; on unless set to {@code false}.
     */
    private static final boolean DO_PREGEN = !"false"
            .equalsIgnoreCase(System.getProperty("melnevex.tall.probe.pregen", "true"));
    /** Take a class histogram before the first teleport and at every scenario, not only lowland and base_gen2. */
    private static final boolean HISTO_ALL = "all".equalsIgnoreCase(System.getProperty("melnevex.tall.probe.histo", ""));
    /**
     * A comma/semicolon/plus list of scenario names to run; empty runs them all.
     */
    private static final String ONLY = System.getProperty("melnevex.tall.probe.scenarios", "").trim();
    /** Seed of the tall planet the probe creates. */
    private static final long TALL_SEED = 134216084578029L;
    /** Seed of the baseline planet. */
    private static final long BASE_SEED = 11L;

    /** Ten seconds of frames measured per scenario, once the world has settled. */
    private static final long MEASURE_NANOS = 10_000_000_000L;
    /** Consecutive quiet ticks the "world settled" gate requires; kept bounded by {@link #SETTLE_TIMEOUT_TICKS}. */
    private static final int STABLE_TICKS = 40;
    /** Give up waiting for the tall world to stop changing after this long, and measure it anyway. */
    private static final int SETTLE_TIMEOUT_TICKS = 900;
    /** Ticks the server quiescence waits before flushing and measuring anyway. */
    private static final int QUIESCE_TIMEOUT_TICKS = 800;
    /** Abort if no world has arrived 90 s after the game finished loading. */
    private static final long WORLD_LIMIT_MS = 90_000;
    /** Time allowed for creating the planets and picking the places. */
    private static final long SETUP_LIMIT_MS = 240_000;
    /** Time allowed per scenario, from its teleport to its screenshot. */
    private static final long SCENARIO_LIMIT_MS = 120_000;
    /** Extra time allowed for a scenario with a dive. */
    private static final long DIVE_EXTRA_MS = 60_000;
    private static final long COMPARE_LIMIT_MS = 150_000;
    /** Longest wait for one area's pregeneration. */
    private static final long PREGEN_AREA_LIMIT_MS = 240_000;
    /** The watchdog halts the process if the client has not ticked for this long. */
    private static final long FROZEN_LIMIT_MS = 120_000;
    /** The watchdog halts the process if the client has not quit this long after an abort. */
    private static final long QUIT_LIMIT_MS = 30_000;
    /** Blocks the probe descends, from the dive scenario's start altitude. */
    private static final int DIVE_DROP = 1000;
    /** Blocks the position moves down per tick during the dive. */
    private static final double DIVE_STEP = 2.5;

    private PortalTallProbe() {
    }

    /**
     * The probe's phases, roughly in the order they run.
     */
    private enum Phase {
        IDLE, SETUP, PREGEN, TELEPORT, ARRIVE, SETTLE, DIVE, QUIESCE, MEASURE, SNAPSHOT, SHOOT, COMPARE, RETURN, DONE
    }

    /**
     * One timed view: where the camera stands and looks, the build height of its world, whether it dives before
     * measuring, and which comparison to shoot ({@code "view"}, {@code "deep"} or none).
     */
    private record Scenario(String name, ResourceKey<Level> dimension, double x, double y, double z, float yaw,
            float pitch, int worldHeight, boolean dive, String compare) {
    }

    private static final List<Scenario> SCENARIOS = new ArrayList<>();
    private static final List<String> ROWS = new ArrayList<>();
    private static volatile Phase phase = Phase.IDLE;
    private static int index;
    private static int ticks;
    private static int stable;
    private static int lastChunks;
    private static int lastBuilt;
    private static int lastQueue;
    private static int pregenArea;
    private static int compareStep;
    private static long phaseStart;
    private static long arrivedAt;
    private static long settledAt;
    private static long setupStart;
    private static boolean settleTimedOut;
    private static volatile List<Scenario> planned;
    private static volatile String setupError;
    private static volatile List<Object[]> pregenAreas;
    private static volatile CompletableFuture<?> pregenFuture;
    private static volatile boolean serverBusy;

    /** Frame intervals in nanoseconds for the current recording; 65536 frames hold over four minutes at 260 fps. */
    private static final long[] FRAMES = new long[65536];
    private static int frameCount;
    private static long lastFrame;
    private static boolean recording;
    /** Frame statistics of the current scenario's dive, captured in {@link #dive} for {@link #snapshot}'s CSV row. */
    private static double @Nullable [] diveStats;
    private static volatile long heartbeat;

    private static volatile long abortedAt;
    private static boolean continuedPastWarnings;
    private static boolean worldSeen;
    /**
     * Install the probe only when a capture session asks for it ({@code melnevex.capture.only} contains
     * {@code tall}); otherwise do nothing.
     */
    static void register() {
        if (!ScreenCapture.ENABLED || !System.getProperty("melnevex.capture.only", "").contains("tall")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> guard());
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        startWatchdog();
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post event) -> frame());
        ScreenCapture.registerWhole("tall_probe", player -> {
            start();
            return null;
        });
    }

    /** The probe's fixed points on the tall planet: a lowland, the range it looks at, the highest peak, the lowest
     *  ground around that peak, an abyss at sea and a sloping sea floor. */
    record Spots(Place lowland, Place range, Place peak, Place below, Place sea, Place slope) {

        /** One place found on the grid, and how high the land stands there. */
        record Place(int x, int z, int ground) {

            /** Height of the ground above sea level. */
            int altitude() {
                // 63 is taken as sea level, so ground at 63 has altitude 0.
                return ground - 63;
            }
        }

        /** Spacing of the search grid in blocks. */
        static final int STEP = 48;

        /** Least floor depth for the sea scenario. */
        static final int ABYSS = 1100;

        /**
         * Floor depth band for the slope scenario, and the depth it prefers within it.
         */
        static final int SLOPE_MIN = 250;
        static final int SLOPE_MAX = 420;
        static final int SLOPE_BEST = 320;

        static final int LOW_MIN = 4;

        static final int LOW_MAX = 90;

        static final int RANGE_NEAR = 192;

        /** Farthest a range may stand from the lowland that looks at it. */
        static final int RANGE_FAR = 640;

        /**
         * Margin kept from the world's edges when picking places.
         */
        static final int EDGE = 320;

        /**
         * Picks the places from a grid of tall columns; throws if the world lacks dry land, an abyss, a slope or a
         * lowland near a range.
         */
        static Spots pick(PlanetModel model) {
            if (!model.isTall()) {
                throw new IllegalArgumentException("the tall probe needs a Tall World");
            }
            int wx = model.settings().blocksX();
            int wz = model.settings().blocksZ();
            List<Place> land = new ArrayList<>();
            Place peak = null;
            Place sea = null;
            Place slope = null;
            double seaOffshore = Double.NEGATIVE_INFINITY;
            double slopeMiss = Double.POSITIVE_INFINITY;
            // The grid starts at 24, half of STEP, so each sample sits at the centre of its
            // 48-block cell.
            for (int z = 24; z < wz; z += STEP) {
                for (int x = 24; x < wx; x += STEP) {
                    TallColumn c = model.tallColumn(x, z);
                    Place here = new Place(x, z, c.ground());
                    boolean inside = inside(x, z, wx, wz);
                    if (dry(c)) {
                        land.add(here);
                        if (inside && (peak == null || c.ground() > peak.ground())) {
                            peak = here;
                        }
                    } else if (c.water() && inside) {
                        // Among abyss columns at least ABYSS deep, this keeps the one with the
                        // largest negated shore value. A later column with an equal value does not
                        // replace it.
                        if (c.floorDepth() >= ABYSS && -c.shore() > seaOffshore) {
                            seaOffshore = -c.shore();
                            sea = here;
                        }
                        double miss = Math.abs(c.floorDepth() - SLOPE_BEST);
                        // The slope place must lie in [SLOPE_MIN, SLOPE_MAX]. Within that band the
                        // depth closest to SLOPE_BEST wins, and the first one found wins a tie.
                        if (c.floorDepth() >= SLOPE_MIN && c.floorDepth() <= SLOPE_MAX && miss < slopeMiss) {
                            slopeMiss = miss;
                            slope = here;
                        }
                    }
                }
            }
            if (peak == null || sea == null || slope == null) {
                throw new IllegalStateException("no " + (peak == null ? "dry land" : sea == null ? "abyss" : "slope")
                        + " found on the Tall World's " + STEP + "-block grid");
            }
            // Refine the coarse peak to the highest dry column near it.
            peak = refinePeak(model, peak, wx, wz);
            // The lowland is the low dry place that sees the steepest rise to high ground within range.
            Place lowland = null;
            Place range = null;
            double steepest = Double.NEGATIVE_INFINITY;
            // The high-ground line is at least 300 blocks above sea, or half the peak's altitude
            // if that is more. A peak at altitude 1000 gives 63 + 500 = 563; a peak at altitude
            // 400 gives 63 + 300 = 363.
            int highLine = 63 + Math.max(300, peak.altitude() / 2);
            List<Place> highs = land.stream().filter(p -> p.ground() >= highLine).toList();
            for (Place low : land) {
                if (low.altitude() < LOW_MIN || low.altitude() > LOW_MAX
                        || !inside(low.x(), low.z(), wx, wz)) {
                    continue;
                }
                for (Place high : highs) {
                    int dx = wrap(high.x() - low.x(), wx);
                    int dz = wrap(high.z() - low.z(), wz);
                    double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
                    if (distance < RANGE_NEAR || distance > RANGE_FAR) {
                        continue;
                    }
                    // This is the elevation angle from the lowland to the high ground. Only the
                    // steepest pair over all lowland and high-ground combinations is kept.
                    double angle = Math.atan2(high.ground() - low.ground(), distance);
                    if (angle > steepest) {
                        steepest = angle;
                        lowland = low;
                        // The range keeps the low point plus the wrapped offset, so its x or z may
                        // fall outside [0, size). Only distances and angles are taken from it.
                        range = new Place(low.x() + dx, low.z() + dz, high.ground());
                    }
                }
            }
            if (lowland == null) {
                throw new IllegalStateException("no lowland within " + RANGE_FAR + " blocks of a range");
            }
            // The below place is the lowest of eight points 256 blocks from the refined peak.
            // These ring points are not checked against the edge margin or for dryness.
            return new Spots(lowland, range, peak, lowestAround(model, peak, 256), sea, slope);
        }

        /** Dry land: not water, and the water level at most one block above the ground. */
        private static boolean dry(TallColumn column) {
            // A column counts as dry only if it is not water and any water level stands at most
            // one block above the ground.
            return !column.water() && column.waterLevel() <= column.ground() + 1;
        }

        static boolean inside(int x, int z, int wx, int wz) {
            return x >= EDGE && x < wx - EDGE && z >= EDGE && z < wz - EDGE;
        }

        /** The highest dry column within one grid cell of the sampled peak, sampled every eighth of a cell and
         *  kept clear of the edges. */
        private static Place refinePeak(PlanetModel model, Place start, int wx, int wz) {
            Place best = start;
            // Steps are STEP / 6 = 8 blocks, so each axis takes 13 samples from -48 to +48, 169
            // columns in all. Columns outside the edge margin are skipped.
            for (int dz = -STEP; dz <= STEP; dz += STEP / 6) {
                for (int dx = -STEP; dx <= STEP; dx += STEP / 6) {
                    int x = start.x() + dx;
                    int z = start.z() + dz;
                    if (!inside(x, z, wx, wz)) {
                        continue;
                    }
                    TallColumn c = model.tallColumn(x, z);
                    if (dry(c) && c.ground() > best.ground()) {
                        best = new Place(x, z, c.ground());
                    }
                }
            }
            return best;
        }

        /** The lowest ground of eight points on a ring of the given radius around the centre. */
        private static Place lowestAround(PlanetModel model, Place centre, int distance) {
            Place lowest = null;
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * i / 4;
                int x = centre.x() + (int) Math.round(Math.cos(angle) * distance);
                int z = centre.z() + (int) Math.round(Math.sin(angle) * distance);
                int ground = model.tallColumn(x, z).ground();
                if (lowest == null || ground < lowest.ground()) {
                    lowest = new Place(x, z, ground);
                }
            }
            return lowest;
        }

        /** The shortest signed offset on a world that wraps at {@code size}. */
        static int wrap(int d, int size) {
            // Maps a raw offset into [-size/2, size/2) so distances across the world's wrap seam
            // stay short. With size 512 and d = 300: floorMod(556, 512) = 44, and 44 - 256 = -212.
            return Math.floorMod(d + size / 2, size) - size / 2;
        }
    }

    /** The yaw, in Minecraft's convention, that faces from (x0, z0) towards (x1, z1). */
    static float yawTo(double x0, double z0, double x1, double z1) {
        // Minecraft yaw 0 faces +z. Facing +z gives atan2(1, 0) = 90 degrees, minus 90, which is
        // 0; facing +x gives 0 - 90 = -90.
        return (float) Math.toDegrees(Math.atan2(z1 - z0, x1 - x0)) - 90.0F;
    }

    /** The pitch looking from height {@code y0} to {@code y1} over a horizontal {@code distance}, clamped to
     *  [{@code min}, {@code max}]. */
    static float pitchTo(double y0, double y1, double distance, float min, float max) {
        return Math.clamp((float) Math.toDegrees(Math.atan2(y0 - y1, distance)), min, max);
    }

    /** The scenarios for the picked spots: the baseline planet first and last, and between them lowland, peak,
     *  dive, slope, sea and floor on the tall planet (plus lowland_up when comparing), filtered by {@link #ONLY}. */
    private static List<Scenario> plan(Spots s, ServerLevel tall, ServerLevel gen2) {
        ResourceKey<Level> t = tall.dimension();
        int height = tall.getHeight();
        int top = tall.getMaxY();
        List<Scenario> out = new ArrayList<>();
        out.add(gen2Scenario("base_gen2", gen2));
        Spots.Place low = s.lowland();
        Spots.Place range = s.range();
        Spots.Place peak = s.peak();
        Spots.Place below = s.below();
        double lx = low.x() + 0.5;
        double lz = low.z() + 0.5;
        double ly = low.ground() + 4;
        // The lowland looks towards the range, tilted up at it.
        double rangeDistance = Math.hypot(range.x() - low.x(), range.z() - low.z());
        float toRange = yawTo(lx, lz, range.x() + 0.5, range.z() + 0.5);
        // In Minecraft negative pitch looks up, so the lowland view is held between 40 and 10
        // degrees upward.
        float up = pitchTo(ly, range.ground(), rangeDistance, -40.0F, -10.0F);
        out.add(new Scenario("lowland", t, lx, ly, lz, toRange, up, height, false, "view"));
        // The peak looks down at the lowest ground around it.
        double py = peak.ground() + 4;
        out.add(new Scenario("peak", t, peak.x() + 0.5, py, peak.z() + 0.5,
                yawTo(peak.x(), peak.z(), below.x(), below.z()),
                pitchTo(py, below.ground(), Math.hypot(below.x() - peak.x(), below.z() - peak.z()), 20.0F, 75.0F),
                height, false, "view"));
        // The dive starts DIVE_DROP + 50 blocks above the lowland, kept below the top of the world.
        double diveTop = Math.min(low.ground() + 50 + 1000, top - 16);
        out.add(new Scenario("dive", t, lx, diveTop, lz, toRange, 20.0F, height, true, ""));
        out.add(new Scenario("slope", t, s.slope().x() + 0.5, 70.0, s.slope().z() + 0.5, 90.0F, 50.0F, height, false, "view"));
        out.add(new Scenario("sea", t, s.sea().x() + 0.5, 70.0, s.sea().z() + 0.5, 90.0F, 60.0F, height, false, "deep"));
        out.add(new Scenario("floor", t, s.sea().x() + 0.5, s.sea().ground() + 4, s.sea().z() + 0.5, 90.0F, 10.0F, height, false, ""));
        if (COMPARE) {
            out.add(new Scenario("lowland_up", t, lx, ly, lz, toRange, -40.0F, height, false, "view"));
        }
        // A second baseline after the tall scenarios, to show drift over the run.
        out.add(gen2Scenario("base_gen2_end", gen2));
        // Scenario names are split on commas, semicolons or plus signs and matched exactly. An
        // unknown name simply removes everything it does not match.
        if (!ONLY.isEmpty()) {
            List<String> keep = Arrays.stream(ONLY.split("[,;+]")).map(String::trim).toList();
            out.removeIf(scenario -> !keep.contains(scenario.name()));
        }
        return out;
    }

    /** A baseline view at the planet's arrival point, its height read from the terrain. */
    private static Scenario gen2Scenario(String name, ServerLevel gen2) {
        PlanetModel model = ((PlanetChunkGenerator) PlanetWorlds.generator(gen2).orElseThrow()).model();
        int[] arrival = model.arrival();
        double ground = model.column(arrival[0], arrival[2]).height();
        return new Scenario(name, gen2.dimension(), arrival[0] + 0.5, ground + 4.0, arrival[2] + 0.5,
                -90.0F, -12.0F, gen2.getHeight(), false, "");
    }

    /**
     * The tall planet, reused from an earlier run in this world if there is one, otherwise created.
     */
    private static ServerLevel tallLevel(MinecraftServer server) {
        // An earlier tall planet is found by the tallprobe_ prefix and a tall generator, so a
        // saved world is reused rather than a new planet added on every run.
        ServerLevel found = findPlanet(server, "tallprobe_", true);
        if (found != null) {
            return found;
        }
        PlanetSettings settings = PlanetSettings.tall(TALL_SEED, 512, PlanetSettings.Terrain.HILLS,
                PlanetSettings.Climate.PLANET, 70);
        return PlanetWorlds.create(server, "tallprobe", settings).orElseThrow();
    }

    /** The baseline planet, reused from an earlier run in this world if there is one, otherwise created. */
    private static ServerLevel gen2Level(MinecraftServer server) {
        ServerLevel found = findPlanet(server, "tallbase_", false);
        if (found != null) {
            return found;
        }
        PlanetSettings settings = new PlanetSettings(BASE_SEED, 256, 256, PlanetSettings.Terrain.HILLS,
                PlanetSettings.Climate.PLANET, 45, true, false);
        return PlanetWorlds.create(server, "tallbase", settings).orElseThrow();
    }

    private static @Nullable ServerLevel findPlanet(MinecraftServer server, String prefix, boolean tall) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (DimensionDefinition definition : data.catalog().byCreationOrder()) {
            boolean kind = definition.generator().planet()
                    .map(settings -> settings.isTall() == tall).orElse(false);
            if (kind && definition.id().getPath().startsWith(prefix)) {
                // Reusing a planet loads its dimension, and orElseThrow fails the setup if that
                // load fails.
                return PortalCommandHooks.manager().ensureLoaded(server, definition).orElseThrow();
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------------------------------
    // Flow
    // -------------------------------------------------------------------------------------------------

    /** Fix the client settings the measurements depend on, then create the planets and plan the scenarios on the
     *  server thread. */
    private static void start() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // The probe needs the integrated server to run setup and teleports on the server thread.
        if (server == null || mc.player == null) {
            LOGGER.error("TALLPROBE needs a singleplayer world; nothing measured");
            phase = Phase.DONE;
            return;
        }
        Options options = mc.options;
        // The render distance, vsync, frame cap and inactivity limit are fixed so that every run
        // measures under the same client settings.
        options.renderDistance().set(RD);
        options.enableVsync().set(false);
        options.framerateLimit().set(260);
        options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        // The HUD is hidden so that it stays out of screenshots and frame times.
        if (!mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
        LOGGER.info("TALLPROBE start: rd {} config {} max heap {} MB tag '{}' compare {}", RD, config(),
                Runtime.getRuntime().maxMemory() >> 20, TAG, COMPARE);
        phase = Phase.SETUP;
        setupStart = System.nanoTime();
        serverBusy = true;
        UUID id = mc.player.getUUID();
        // The setup runs on the server thread; serverBusy holds the next phase until it has finished.
        server.execute(() -> {
            try {
                CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
                // Time, weather and mob spawning are frozen so every scenario sees the same sky
                // and load.
                for (String command : List.of("gamerule advance_time false", "gamerule advance_weather false",
                        "gamerule spawn_mobs false", "weather clear", "time set noon")) {
                    server.getCommands().performPrefixedCommand(source, command);
                }
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.setGameMode(GameType.SPECTATOR);
                long begun = System.nanoTime();
                ServerLevel tall = tallLevel(server);
                ServerLevel gen2 = gen2Level(server);
                long worldsMs = (System.nanoTime() - begun) / 1_000_000;
                Spots spots = Spots.pick(((PlanetChunkGenerator) PlanetWorlds.generator(tall).orElseThrow()).model());
                long spotsMs = (System.nanoTime() - begun) / 1_000_000 - worldsMs;
                LOGGER.info("TALLPROBE setup: Tall planet {} (height {}), baseline {}, ready in {} ms; "
                                + "places picked in {} ms: lowland {} (range {} at {} blocks), peak {} (looking at {}), sea {}, slope {}",
                        tall.dimension().identifier(), tall.getHeight(), gen2.dimension().identifier(),
                        worldsMs, spotsMs, spots.lowland(), spots.range(),
                        (int) Math.hypot(spots.range().x() - spots.lowland().x(), spots.range().z() - spots.lowland().z()),
                        spots.peak(), spots.below(), spots.sea(), spots.slope());
                // Every view area the scenarios fly to, deduplicated, in first-use order.
                List<Scenario> list = plan(spots, tall, gen2);
                List<Object[]> areas = new ArrayList<>();
                for (Scenario s : list) {
                    // Block coordinates are floored before the shift by 4, so negative positions
                    // land in the right chunk.
                    ChunkPos chunk = new ChunkPos((int) Math.floor(s.x()) >> 4, (int) Math.floor(s.z()) >> 4);
                    // Areas are deduplicated by dimension and chunk. Scenarios that share a chunk,
                    // such as sea and floor, are pregenerated once under the first name.
                    boolean known = areas.stream().anyMatch(a -> a[0].equals(s.dimension()) && a[1].equals(chunk));
                    if (!known) {
                        areas.add(new Object[] {s.dimension(), chunk, s.name()});
                    }
                }
                // With pregeneration off the list is empty, so PREGEN moves straight on to
                // TELEPORT.
                pregenAreas = DO_PREGEN ? areas : List.of();
                planned = list;
            } catch (Throwable failure) {
                LOGGER.error("TALLPROBE setup failed", failure);
                setupError = failure.toString();
            } finally {
                // serverBusy is cleared in a finally block, so a failed setup still lets the SETUP
                // case see setupError and abort.
                serverBusy = false;
            }
        });
    }

    private static void tick() {
        if (phase == Phase.IDLE || phase == Phase.DONE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Screen capture is held every tick while the probe runs. finish lowers the hold to 1.
        ScreenCapture.hold(100);
        // Any screen that opens is closed so the probe keeps rendering the world.
        if (mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
        ticks++;
        if (overLimit()) {
            return;
        }
        IntegratedServer server = mc.getSingleplayerServer();
        switch (phase) {
            case SETUP -> {
                String error = setupError;
                List<Scenario> list = planned;
                if (error != null) {
                    abort("setup failed: " + error);
                } else if (!serverBusy && list != null) {
                    SCENARIOS.clear();
                    SCENARIOS.addAll(list);
                    phase = Phase.PREGEN;
                    pregenArea = -1;
                    pregenFuture = null;
                    ticks = 0;
                }
            }
            case PREGEN -> pregen(server);
            case TELEPORT -> teleport(server);
            case ARRIVE -> {
                Scenario s = current();
                // The player has arrived once in the scenario's dimension and within 2 blocks of
                // it; 4.0 is the squared distance.
                if (mc.level.dimension().equals(s.dimension()) && mc.player.distanceToSqr(s.x(), s.y(), s.z()) < 4.0) {
                    arrivedAt = System.nanoTime();
                    markCompiles();
                    phase = Phase.SETTLE;
                    stable = 0;
                    ticks = 0;
                    lastQueue = -1;
                    lastBuilt = -1;
                    lastChunks = -1;
                } else if (ticks > 600) {
                    LOGGER.error("TALLPROBE {} never arrived; skipping", s.name());
                    next();
                }
            }
            case SETTLE -> settle(mc);
            case DIVE -> dive(mc);
            case QUIESCE -> quiesce(mc);
            case MEASURE -> {
                pose(mc);
                if (System.nanoTime() - phaseStart >= MEASURE_NANOS) {
                    recording = false;
                    phase = Phase.SNAPSHOT;
                }
            }
            case SNAPSHOT -> snapshot(mc);
            case SHOOT -> {
                pose(mc);
                // The shot is taken on tick 10 of SHOOT. The phase is left on tick 15, which gives
                // the screenshot callback a few ticks to run.
                if (ticks == 10) {
                    shoot(mc, current().name());
                }
                if (ticks > 14) {
                    compareStep = 0;
                    // The comparison's time limit counts from here, and the current view flags are
                    // captured for restoring later.
                    compareStart = System.nanoTime();
                    compareView = TallView.verticalView;
                    compareDeep = TallView.deepWater;
                    // Only a run with COMPARE set and a scenario that names a comparison enters
                    // COMPARE; everything else goes on to the next scenario.
                    phase = (COMPARE && !current().compare().isEmpty()) ? Phase.COMPARE : Phase.TELEPORT;
                    ticks = 0;
                    if (phase == Phase.TELEPORT) {
                        next();
                    }
                }
            }
            case COMPARE -> compare(mc);
            case RETURN -> {
                if (mc.level.dimension().equals(Level.OVERWORLD) || ticks > 200) {
                    finish(mc);
                }
            }
            default -> {
            }
        }
    }

    private static Scenario current() {
        return SCENARIOS.get(index);
    }

    /**
     * Pre-generate every view area the scenarios fly to, one at a time: each area gets a ticket loaded on the server
     * thread, is waited on through its future, and has the ticket removed before the next area starts.
     */
    private static void pregen(MinecraftServer server) {
        List<Object[]> areas = pregenAreas;
        CompletableFuture<?> future = pregenFuture;
        // Every server-side step first waits for the previous execute to clear serverBusy, so at
        // most one probe task is pending on the server at a time.
        if (serverBusy) {
            return;
        }
        // While an area is loading, the probe waits on its future. A null future means the server
        // task that adds the ticket has not run yet.
        if (pregenArea >= 0 && (future == null || !future.isDone())) {
            if (ticks % 200 == 0) {
                LOGGER.info("TALLPROBE pregen {} still loading after {} s", areas.get(pregenArea)[2], ticks / 20);
            }
            if (System.nanoTime() - phaseStart > PREGEN_AREA_LIMIT_MS * 1_000_000L) {
                abort("pregeneration of " + areas.get(pregenArea)[2] + " took over " + PREGEN_AREA_LIMIT_MS / 1000 + " s");
            }
            return;
        }
        // The ticket radius is two chunks beyond the render distance. With RD 12 that is 14, so
        // each area covers 29 x 29 = 841 chunks.
        int radius = RD + 2;
        pregenFuture = null;
        if (pregenArea >= 0) {
            Object[] done = areas.get(pregenArea);
            LOGGER.info("TALLPROBE pregen {} ({} chunks) ready in {} s", done[2], (2 * radius + 1) * (2 * radius + 1),
                    String.format(Locale.ROOT, "%.1f", (System.nanoTime() - phaseStart) / 1e9));
            // The ticket for the finished area is removed asynchronously. serverBusy keeps the
            // next server task from being queued until this one has run.
            serverBusy = true;
            server.execute(() -> {
                try {
                    ServerLevel level = server.getLevel(dimensionOf(done));
                    level.getChunkSource().removeTicketWithRadius(PortalTicketSink.PORTAL_VIEW.get(),
                            (ChunkPos) done[1], radius);
                } finally {
                    serverBusy = false;
                }
            });
        }
        pregenArea++;
        ticks = 0;
        if (pregenArea >= areas.size()) {
            phase = Phase.TELEPORT;
            index = 0;
            // A negative tick count delays the first teleport by 200 ticks, about 10 s at 20 ticks
            // per second.
            ticks = -200;
            return;
        }
        Object[] area = areas.get(pregenArea);
        phaseStart = System.nanoTime();
        serverBusy = true;
        server.execute(() -> {
            try {
                ServerLevel level = server.getLevel(dimensionOf(area));
                // The future is written on the server thread and read on the client tick; both
                // fields are volatile.
                pregenFuture = level.getChunkSource().addTicketAndLoadWithRadius(PortalTicketSink.PORTAL_VIEW.get(),
                        (ChunkPos) area[1], radius);
            } finally {
                serverBusy = false;
            }
        });
    }

    private static ResourceKey<Level> dimensionOf(Object[] area) {
        return (ResourceKey<Level>) area[0];
    }

    private static void teleport(MinecraftServer server) {
        if (ticks < 0 || serverBusy) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Scenario s = current();
        if (index == 0 && HISTO_ALL) {
            histogram(mc, "before_first_teleport");
        }
        serverBusy = true;
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            try {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.setGameMode(GameType.SPECTATOR);
                // The player is put in spectator mode again before each teleport. Time is reset to
                // noon at every scenario, so lighting matches across runs.
                player.teleportTo(server.getLevel(s.dimension()), s.x(), s.y(), s.z(), Set.of(), s.yaw(), s.pitch(), true);
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), "time set noon");
            } finally {
                serverBusy = false;
            }
        });
        LOGGER.info("TALLPROBE {}: teleporting to {} {} {} {} (yaw {} pitch {})", s.name(), s.dimension().identifier(),
                fmt(s.x()), fmt(s.y()), fmt(s.z()), fmt(s.yaw()), fmt(s.pitch()));
        // The scenario's time limit in overLimit counts from the teleport request, not from
        // arrival.
        scenarioStart = System.nanoTime();
        phase = Phase.ARRIVE;
        ticks = 0;
    }

    /** Point the camera as the scenario says and clear the player's movement. */
    private static void pose(Minecraft mc) {
        Scenario s = current();
        LocalPlayer player = mc.player;
        player.setYRot(s.yaw());
        player.setXRot(s.pitch());
        player.yRotO = s.yaw();
        player.xRotO = s.pitch();
        player.setYHeadRot(s.yaw());
        player.setDeltaMovement(Vec3.ZERO);
    }

    private static void settle(Minecraft mc) {
        pose(mc);
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        int[] view = viewCounts(mc);
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        int queue = dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
        // The world counts as still only when the compile queue was empty on both this tick and
        // the last, with no change in loaded chunks or built sections.
        boolean still = chunks == lastChunks && view[0] == lastBuilt && queue == 0 && lastQueue == 0;
        if (still) {
            if (stable == 0) {
                settledAt = System.nanoTime();
            }
            stable++;
        } else {
            stable = 0;
        }
        lastChunks = chunks;
        lastBuilt = view[0];
        lastQueue = queue;
        if (ticks % 100 == 0) {
            LOGGER.info("TALLPROBE {} settling, tick {}: chunks={} built={} queue={}", current().name(), ticks, chunks, view[0], queue);
        }
        boolean timedOut = ticks >= SETTLE_TIMEOUT_TICKS;
        if (stable >= STABLE_TICKS || timedOut) {
            // settleTimedOut is true only when the timeout ended the wait without a stable run.
            // settledAt is then set to the timeout moment.
            settleTimedOut = timedOut && stable < STABLE_TICKS;
            if (settleTimedOut) {
                settledAt = System.nanoTime();
            }
            // Compile work done since arrival.
            settleCompiles = TallView.COMPILES.sum() - compilesAtArrive;
            settleCompileNanos = TallView.COMPILE_NANOS.sum() - compileNanosAtArrive;
            settleWater = TallView.WATER_SKIPPED.sum() - waterAtArrive;
            // A null diveStats marks the first settle at the top of a dive. After the descent the
            // second settle has stats set and goes on to QUIESCE.
            if (current().dive() && diveStats == null) {
                // The trip measures descending: settle at the top, then fall. Recording starts now.
                LOGGER.info("TALLPROBE dive settled at the top in {} ms{}", (settledAt - arrivedAt) / 1_000_000,
                        settleTimedOut ? " TIMED OUT" : "");
                phase = Phase.DIVE;
                markCompiles();
                frameCount = 0;
                recording = true;
                ticks = 0;
                return;
            }
            // Wait for the server's loaded chunk count to stop changing, then flush saves, before measuring.
            phase = Phase.QUIESCE;
            quiesceTicks = 0;
            quiesceMs = 0;
            stable = 0;
            lastServerChunks = -1;
            phaseStart = System.nanoTime();
        }
    }

    private static void quiesce(Minecraft mc) {
        pose(mc);
        quiesceTicks++;
        int chunks = serverChunks(mc);
        stable = chunks == lastServerChunks ? stable + 1 : 0;
        lastServerChunks = chunks;
        // While the save flush runs on the server thread, ticks only keep counting server chunks.
        if (flushing) {
            return;
        }
        // A nonzero quiesceMs means the flush was already issued. Once flushing clears, the
        // elapsed time beyond quiesceMs is the flush time.
        if (quiesceMs > 0) {
            // The save flush has finished: record how long it took and start measuring.
            flushMs = (System.nanoTime() - phaseStart) / 1_000_000 - quiesceMs;
            startMeasure();
            return;
        }
        if (stable < STABLE_TICKS && quiesceTicks < QUIESCE_TIMEOUT_TICKS) {
            return;
        }
        // Clamped to at least 1 ms, so a zero-length quiet period still marks that the flush has
        // been issued.
        quiesceMs = Math.max(1, (System.nanoTime() - phaseStart) / 1_000_000);
        if (quiesceTicks >= QUIESCE_TIMEOUT_TICKS) {
            LOGGER.warn("TALLPROBE {}: server chunks still changing after {} s ({})", current().name(), quiesceMs / 1000, chunks);
        }
        flushing = true;
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            try {
                for (ServerLevel level : server.getAllLevels()) {
                    // This is a blocking save of every server level, so disk writes do not land
                    // inside the measured window.
                    level.getChunkSource().save(true);
                }
            } finally {
                flushing = false;
            }
        });
    }

    /** Total chunks loaded across all server levels. */
    private static int serverChunks(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        int total = 0;
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                total += level.getChunkSource().getLoadedChunksCount();
            }
        }
        return total;
    }

    private static void startMeasure() {
        phase = Phase.MEASURE;
        // Frame times are recorded only over the measuring window, after the settle, quiesce and flush.
        frameCount = 0;
        recording = true;
        phaseStart = System.nanoTime();
        ticks = 0;
    }

    /**
     * The dive: descend from the scenario's start while holding the view. On reaching the bottom it logs the trip,
     * keeps its stats in {@link #diveStats} for the CSV row, and settles again at the landing.
     */
    private static void dive(Minecraft mc) {
        LocalPlayer player = mc.player;
        // Move DIVE_STEP blocks down per tick until DIVE_DROP below the start.
        double bottom = current().y() - DIVE_DROP;
        // The player moves down DIVE_STEP per tick, clamped so it never passes the bottom. A
        // 1000-block drop at 2.5 blocks per tick takes 400 ticks.
        double y = Math.max(bottom, player.getY() - DIVE_STEP);
        player.setPos(player.getX(), y, player.getZ());
        pose(mc);
        if (y <= bottom) {
            recording = false;
            double[] stats = frameStats();
            diveStats = stats;
            LOGGER.info("TALLPROBE dive down {} blocks in {} ticks: fps mean {} p95 {} ms p99 {} ms, frames over "
                            + "50 ms {}; {} compiles ({} ms), {} whole-water skipped during the dive",
                    DIVE_DROP, ticks, fmt(stats[0]), fmt(stats[4]), fmt(stats[5]), (int) stats[7],
                    TallView.COMPILES.sum() - compilesAtArrive,
                    (TallView.COMPILE_NANOS.sum() - compileNanosAtArrive) / 1_000_000,
                    TallView.WATER_SKIPPED.sum() - waterAtArrive);
            // Settle at the landing; arrivedAt moves there so the settle time counts from it.
            arrivedAt = System.nanoTime();
            markCompiles();
            phase = Phase.SETTLE;
            stable = 0;
            ticks = 0;
            lastQueue = -1;
            lastBuilt = -1;
            lastChunks = -1;
        }
    }

    /**
     * Remember the compile counters at a phase boundary, so each phase reports only its own work.
     */
    private static void markCompiles() {
        compilesAtArrive = TallView.COMPILES.sum();
        compileNanosAtArrive = TallView.COMPILE_NANOS.sum();
        waterAtArrive = TallView.WATER_SKIPPED.sum();
    }

    /**
     * Called every rendered frame: records the interval since the last frame while recording, and holds the
     * scenario's pose during the phases that need it.
     */
    private static void frame() {
        long now = System.nanoTime();
        // The first frame after startup has no previous timestamp and is not recorded. Frames past
        // the 65536-slot buffer are dropped silently.
        if (recording && lastFrame != 0 && frameCount < FRAMES.length) {
            FRAMES[frameCount++] = now - lastFrame;
        }
        lastFrame = now;
        // The pose is reapplied every frame as well as every tick, so nothing turns the camera
        // between ticks while the probe is positioning or measuring.
        if (phase == Phase.MEASURE || phase == Phase.DIVE || phase == Phase.SETTLE
                || phase == Phase.QUIESCE || phase == Phase.SHOOT) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && !SCENARIOS.isEmpty()) {
                pose(mc);
            }
        }
    }

    /**
     * Statistics of the recorded frames: fps mean, fps at the p95 and p99 frame times, frame time p50/p95/p99 in ms,
     * the frame count and the number of frames over 50 ms. All zeros when nothing was recorded.
     */
    private static double[] frameStats() {
        // Only the filled part of the buffer is copied, so stale intervals from earlier recordings
        // never count.
        long[] sorted = Arrays.copyOf(FRAMES, frameCount);
        Arrays.sort(sorted);
        if (sorted.length == 0) {
            return new double[8];
        }
        long total = 0;
        long over = 0;
        for (long f : sorted) {
            total += f;
            // A frame counts as over the limit only above 50 ms in nanoseconds; exactly 50 ms does
            // not count.
            if (f > 50_000_000L) {
                over += 1;
            }
        }
        double p50 = pct(sorted, 0.50);
        double p95 = pct(sorted, 0.95);
        double p99 = pct(sorted, 0.99);
        // The mean fps is frames over total seconds, so 600 frames over 10 s gives 60. The p95 and
        // p99 fps values are 1000 divided by those frame times, so a 20 ms p95 gives 50 fps.
        return new double[] {sorted.length / (total / 1e9), 1000.0 / p95, 1000.0 / p99,
                p50, p95, p99, sorted.length, over};
    }

    /** The nearest-rank percentile of a sorted frames-nanos array, in milliseconds. */
    private static double pct(long[] sorted, double q) {
        // Nearest-rank index floor(q * (n - 1)), capped at the last element. With 100 frames and q
        // = 0.95 the index is floor(94.05) = 94. Nanoseconds are divided by 1e6 to give
        // milliseconds.
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(q * (sorted.length - 1)))] / 1_000_000.0;
    }

    /**
     * The view area's section census: total section slots in the wrapped view area, then how they split by build state
     * (meshed = terrain built, empty = a chunk section that built nothing, uncompiled = slot allocated but not yet
     * built). Reads the {@code SectionRenderDispatcher.RenderSection[]} through the {@link WrapViewAreaAccess} accessor.
     */
    private static int[] viewCounts(Minecraft mc) {
        int[] counts = new int[4];
        ViewArea area = mc.levelRenderer.viewArea();
        if (area == null) {
            return counts;
        }
        // Slot 3 holds the view area's total size. Slots 0 to 2 are filled by the loop over
        // sections.
        counts[3] = area.size();
        for (SectionRenderDispatcher.RenderSection section : ((WrapViewAreaAccess) area).melnevex$sections()) {
            SectionMesh mesh = section.getSectionMesh();
            if (mesh == CompiledSectionMesh.UNCOMPILED) {
                counts[2]++;
            } else if (mesh.hasRenderableLayers()) {
                counts[0]++;
            } else {
                counts[1]++;
            }
        }
        return counts;
    }

    private static void snapshot(Minecraft mc) {
        double[] f = frameStats();
        int[] view = viewCounts(mc);
        // The visible sections, and how many of them carry renderable geometry.
        ObjectArrayList<SectionRenderDispatcher.RenderSection> visible = mc.levelRenderer.visibleSections();
        int drawnMeshed = 0;
        for (SectionRenderDispatcher.RenderSection section : visible) {
            if (section.getSectionMesh().hasRenderableLayers()) {
                drawnMeshed++;
            }
        }
        // The client section store around the player, split by state.
        long[] census = census(mc);
        // What the framerate limiter says is throttling the window at this moment.
        String throttle = mc.getFramerateLimitTracker().getThrottleReason().name();
        // Chunks loaded across all server levels.
        int serverChunks = serverChunks(mc);
        // Collect garbage before reading the heap, so the reading is closer to the live size.
        System.gc();
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        long heap = runtime.totalMemory() - runtime.freeMemory();
        Scenario s = current();
        long settleMs = (settledAt - arrivedAt) / 1_000_000;
        // A dive's CSV row carries the whole trip's frame stats; other scenarios carry zeros.
        double[] d = s.dive() && diveStats != null ? diveStats : new double[8];
        LocalPlayer p = mc.player;
        LOGGER.info(String.format(Locale.ROOT,
                "TALLPROBE %s rd=%d config=%s height=%d: settle %d ms%s (compiles %d, %.0f ms compiling, %d whole-water skipped); fps mean %.1f p5 %.1f p1 %.1f; "
                        + "frame p50 %.2f p95 %.2f p99 %.2f ms over %d frames; heap %d MB; view %d sections: %d meshed, %d empty, %d uncompiled; "
                        + "drawn %d (%d with geometry); chunks %d; client sections %d: %d air, %d single-value, %d mixed, %.1f MB of "
                        + "block states; server chunks %d (quiet after %d ms, save flush %d ms); throttle %s",
                s.name(), RD, config(), s.worldHeight(), settleMs, settleTimedOut ? " TIMED OUT" : "", settleCompiles,
                settleCompileNanos / 1e6, settleWater, f[0], f[1], f[2], f[3], f[4], f[5], (int) f[6], heap >> 20,
                view[3], view[0], view[1], view[2], visible.size(), drawnMeshed, mc.level.getChunkSource().getLoadedChunksCount(),
                census[0], census[1], census[2], census[3], census[4] / 1048576.0, serverChunks, quiesceMs, flushMs, throttle));
        // The column order must match the header written in writeCsv. Rows are only kept in memory
        // until the CSV is written.
        ROWS.add(String.join(",", List.of(runId(), Integer.toString(RD), config(), s.name(), Integer.toString(s.worldHeight()), Long.toString(settleMs), Boolean.toString(settleTimedOut), Long.toString(settleCompiles),
                fmt(settleCompileNanos / 1e6), Long.toString(settleWater), fmt(f[0]), fmt(f[1]), fmt(f[2]), fmt(f[3]), fmt(f[4]), fmt(f[5]),
                Integer.toString((int) f[6]), Long.toString(heap >> 20), Long.toString(runtime.maxMemory() >> 20), Integer.toString(view[3]), Integer.toString(view[0]),
                Integer.toString(view[1]), Integer.toString(view[2]), Integer.toString(visible.size()), Integer.toString(drawnMeshed),
                Integer.toString(mc.level.getChunkSource().getLoadedChunksCount()), Long.toString(census[0]),
                Long.toString(census[1]), Long.toString(census[2]), Long.toString(census[3]), fmt(census[4] / 1048576.0),
                fmt(d[0]), fmt(d[4]), fmt(d[5]), Integer.toString((int) d[7]),
                fmt(p.getX()), fmt(p.getY()), fmt(p.getZ()), Integer.toString(serverChunks), Long.toString(quiesceMs), throttle,
        Long.toString(flushMs))));
        // Histograms are taken only for lowland and base_gen2 unless HISTO_ALL is set. Only the
        // first baseline matches; base_gen2_end does not.
        if (HISTO_ALL || s.name().equals("lowland") || s.name().equals("base_gen2")) {
            histogram(mc, s.name());
        }
        phase = Phase.SHOOT;
        ticks = 0;
    }

    /**
     * The client chunk sections within RD + 3 chunks of the player: how many there are, how many hold only air, how
     * many serialize small (single-value) or larger, and the serialized size of their block states.
     */
    private static long[] census(Minecraft mc) {
        long[] out = new long[5]; // 0 total, 1 air-only, 2 single-value, 3 mixed, 4 state bytes
        ClientChunkCache source = mc.level.getChunkSource();
        ChunkPos centre = mc.player.chunkPosition();
        int r = RD + 3;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // The final false means a chunk that is not loaded comes back null and is skipped.
                LevelChunk chunk = source.getChunk(centre.x() + dx, centre.z() + dz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                for (LevelChunkSection section : chunk.getSections()) {
                    out[0]++;
                    if (section.hasOnlyAir()) {
                        out[1]++;
                    } else {
                        int bytes = section.getStates().getSerializedSize();
                        out[4] += bytes;
                        // States that serialize to 16 bytes or less count as single-value;
                        // anything larger counts as mixed. Air-only sections add no bytes.
                        if (bytes <= 16) {
                            out[2]++;
                        } else {
                            out[3]++;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Capture a class histogram through the DiagnosticCommand {@code gcClassHistogram} and write its top lines (400
     * with {@code -Dhardhoof.tall.probe.histo=all}, 45 otherwise) to a text file. Best-effort.
     */
    private static void histogram(Minecraft mc, String scenario) {
        try {
            ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
            String text = (String) ManagementFactory.getPlatformMBeanServer().invoke(name, "gcClassHistogram",
                    new Object[] {new String[0]}, new String[] {String[].class.getName()});
            // A class histogram lists the largest classes first, so the first lines hold the
            // biggest contributors.
            String top = String.join("\n", text.lines().limit(HISTO_ALL ? 400 : 45).toList());
            Path file = captures(mc).resolve("tallprobe-histo-" + RD + "-" + config() + "-" + scenario + suffix() + ".txt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, top + "\n");
            LOGGER.info("TALLPROBE heap histogram for {} written to {}", scenario, file.getFileName());
        } catch (Exception e) {
            LOGGER.warn("TALLPROBE could not take a heap histogram: {}", e.toString());
        }
    }

    /** The comparison pass: shoot again with vertical view or deep water flipped, then restore both. */
    private static void compare(Minecraft mc) {
        pose(mc);
        Scenario s = current();
        List<Runnable> steps = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // These are the values captured when SHOOT ended. The restore step puts them back whatever
        // the flipped step changed.
        boolean view = compareView;
        boolean deep = compareDeep;
        if (s.compare().equals("view")) {
            steps.add(() -> TallView.verticalView = !view);
            names.add(s.name() + "_vertical_" + (view ? "off" : "on"));
        } else {
            steps.add(() -> TallView.deepWater = !deep);
            names.add(s.name() + "_deep_" + (deep ? "off" : "on"));
        }
        steps.add(() -> {
            TallView.verticalView = view;
            TallView.deepWater = deep;
        });
        names.add(""); // restore step
        // compareStep alternates between applying a step and waiting for it to settle. Even values
        // apply; odd values wait and shoot. Step index = compareStep / 2, so two steps take
        // compareStep 0 to 3.
        int step = compareStep / 2;
        if (step >= steps.size()) {
            phase = Phase.TELEPORT;
            ticks = 0;
            next();
            return;
        }
        if (compareStep % 2 == 0) {
            steps.get(step).run();
            // Deep water needs the level rebuilt; the vertical view only needs the occlusion graph recomputed.
            if (s.compare().equals("deep")) {
                // allChanged rebuilds every section for the deep-water flip. The vertical-view
                // flip only needs its occlusion graph invalidated.
                mc.levelExtractor.allChanged();
            } else {
                mc.levelRenderer.sectionOcclusionGraph().invalidate();
            }
            compareStep++;
            ticks = 0;
            stable = 0;
            lastQueue = -1;
            lastBuilt = -1;
            lastChunks = -1;
            return;
        }
        int chunks = mc.level.getChunkSource().getLoadedChunksCount();
        int built = viewCounts(mc)[0];
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        int queue = dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
        // Unlike settle, this needs the queue empty only on the current tick.
        stable = (chunks == lastChunks && built == lastBuilt && queue == 0) ? stable + 1 : 0;
        lastChunks = chunks;
        lastBuilt = built;
        lastQueue = queue;
        if (stable >= STABLE_TICKS || ticks > SETTLE_TIMEOUT_TICKS) {
            // The restore step has an empty name, so it settles without taking a screenshot.
            if (!names.get(step).isEmpty()) {
                shoot(mc, names.get(step));
                LOGGER.info("TALLPROBE compare shot {}: built {} drawn {}", names.get(step), built, mc.levelRenderer.visibleSections().size());
            }
            compareStep++;
            ticks = 0;
        }
    }

    /** Every tick: beat the heartbeat the watchdog reads, click through FML's loading-warnings screen, and abort if
     *  no world has arrived {@link #WORLD_LIMIT_MS} after loading finished. */
    private static void guard() {
        Minecraft mc = Minecraft.getInstance();
        heartbeat = System.nanoTime();
        // The continue button is matched by its translated label and pressed at most once per
        // session.
        if (!continuedPastWarnings && mc.gui.screen() instanceof LoadingErrorScreen screen) {
            String proceed = FMLTranslations.parseMessage("fml.button.continue.launch");
            for (GuiEventListener child : screen.children()) {
                if (child instanceof Button button && button.getMessage().getString().equals(proceed)) {
                    continuedPastWarnings = true;
                    LOGGER.info("TALLPROBE continuing past the mod-loading warnings");
                    button.onPress(new MouseButtonInfo(0, 0));
                    return;
                }
            }
        }
        // Once a world has been seen, the world-arrival limit no longer applies.
        if (worldSeen || phase == Phase.DONE) {
            return;
        }
        if (mc.level != null && mc.player != null) {
            worldSeen = true;
            LOGGER.info("TALLPROBE world ready {} s after loading",
                    loadedAt == 0 ? 0 : (System.nanoTime() - loadedAt) / 1_000_000_000);
            return;
        }
        if (mc.gui.overlay() != null || mc.gui.screen() instanceof LoadingErrorScreen) {
            return;
        }
        // The 90 s clock starts only when no overlay or loading-warnings screen is showing, so
        // loading time does not count.
        if (loadedAt == 0) {
            loadedAt = System.nanoTime();
        }
        if (System.nanoTime() - loadedAt > WORLD_LIMIT_MS * 1_000_000L) {
            abort("no world " + WORLD_LIMIT_MS / 1000 + " s after loading; the screen is "
                    + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName()));
        }
    }

    private static long loadedAt;
    private static long scenarioStart;
    private static long compareStart;

    private static long compilesAtArrive;
    private static long compileNanosAtArrive;
    private static long waterAtArrive;

    private static long settleCompiles;
    private static long settleCompileNanos;
    private static long settleWater;

    private static int quiesceTicks;
    private static long quiesceMs;
    private static long flushMs;
    private static volatile boolean flushing;
    private static int lastServerChunks;

    private static boolean compareView;
    private static boolean compareDeep;

    /** Aborts and returns true when the current phase has passed its time limit. */
    private static boolean overLimit() {
        long now = System.nanoTime();
        switch (phase) {
            case SETUP -> {
                if (now - setupStart > SETUP_LIMIT_MS * 1_000_000L) {
                    abort("setup (planets and places) passed " + SETUP_LIMIT_MS / 1000 + " s");
                    return true;
                }
            }
            case ARRIVE, SETTLE, DIVE, QUIESCE, MEASURE, SNAPSHOT, SHOOT -> {
                // A dive scenario gets 120 s plus 60 s, 180 s in all.
                long limit = SCENARIO_LIMIT_MS + (current().dive() ? DIVE_EXTRA_MS : 0);
                if (now - scenarioStart > limit * 1_000_000L) {
                    abort("scenario " + current().name() + " passed " + limit / 1000 + " s in phase " + phase);
                    return true;
                }
            }
            case COMPARE -> {
                if (now - compareStart > COMPARE_LIMIT_MS * 1_000_000L) {
                    abort("comparison shots for " + current().name() + " passed " + COMPARE_LIMIT_MS / 1000 + " s");
                    return true;
                }
            }
            default -> {
            }
        }
        return false;
    }

    /** Log the reason, dump the threads, write what was measured and stop the client; the watchdog halts the
     *  process if the stop does not finish. */
    private static void abort(String reason) {
        LOGGER.error("TALLPROBE ABORT {}", reason);
        abortedAt = System.nanoTime();
        dumpThreads();
        recording = false;
        phase = Phase.DONE;
        Minecraft mc = Minecraft.getInstance();
        // Rows measured before the abort are still appended to the CSV.
        if (!ROWS.isEmpty()) {
            writeCsv(mc);
        }
        // The client is asked to stop, and the watchdog halts after QUIT_LIMIT_MS if it has not.
        mc.stop();
    }

    /** Log the stacks of the render and server threads and of every running or blocked thread. */
    private static void dumpThreads() {
        StringBuilder out = new StringBuilder("TALLPROBE thread dump:");
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            boolean main = thread.getName().equals("Render thread") || thread.getName().equals("Server thread");
            // The render and server threads are always dumped, up to 40 frames each. Other threads
            // are dumped only if running or blocked, up to 12 frames, and threads with empty
            // stacks are skipped.
            if (!main && thread.getState() != Thread.State.RUNNABLE && thread.getState() != Thread.State.BLOCKED) {
                return;
            }
            if (stack.length == 0) {
                return;
            }
            out.append("\n\"").append(thread.getName()).append("\" ").append(thread.getState());
            for (int i = 0; i < Math.min(stack.length, main ? 40 : 12); i++) {
                out.append("\n    at ").append(stack[i]);
            }
        });
        LOGGER.error(out.toString());
    }

    /** A daemon thread that halts the process when the client stops ticking or fails to quit after an abort. */
    private static void startWatchdog() {
        Thread watchdog = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException unused) {
                    return;
                }
                // The watchdog checks every 5 s. Both checks read volatile fields written on other
                // threads.
                long aborted = abortedAt;
                if (aborted != 0 && System.nanoTime() - aborted > QUIT_LIMIT_MS * 1_000_000L) {
                    LOGGER.error("TALLPROBE ABORT the client did not quit within {} s; halting", QUIT_LIMIT_MS / 1000);
                    dumpThreads();
                    // halt ends the JVM without running shutdown hooks, which is the last resort
                    // when stop has not finished.
                    Runtime.getRuntime().halt(3);
                }
                long beat = heartbeat;
                // A zero heartbeat means the client has not ticked yet, so the watchdog waits
                // before it can fire. The frozen check is off once the probe is done.
                if (beat != 0 && phase != Phase.DONE && System.nanoTime() - beat > FROZEN_LIMIT_MS * 1_000_000L) {
                    LOGGER.error("TALLPROBE ABORT the client has not ticked for {} s; halting", FROZEN_LIMIT_MS / 1000);
                    dumpThreads();
                    Runtime.getRuntime().halt(3);
                }
            }
        }, "Hard Hoof tall probe watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void next() {
        index++;
        diveStats = null;
        ticks = 0;
        if (index < SCENARIOS.size()) {
            phase = Phase.TELEPORT;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerLevel overworld = server.overworld();
            BlockPos spawn = overworld.getRespawnData().pos();
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // The player returns to the overworld spawn, 8 blocks below the top of the world.
            player.teleportTo(overworld, spawn.getX() + 0.5, overworld.getMaxY() - 8, spawn.getZ() + 0.5,
                    Set.of(), 0.0F, 0.0F, true);
        });
        phase = Phase.RETURN;
        ticks = 0;
    }

    private static void finish(Minecraft mc) {
        writeCsv(mc);
        phase = Phase.DONE;
        LOGGER.info("TALLPROBE done: {} scenarios", SCENARIOS.size());
        // Lowering the capture hold to 1 lets the capture session end once the probe is done.
        ScreenCapture.hold(1);
    }

    private static void writeCsv(Minecraft mc) {
        Path file = captures(mc).resolve("tallprobe-" + RD + ".csv");
        try {
            Files.createDirectories(file.getParent());
            // The header is written only when the file is new. Later runs append under it, and the
            // run column tells them apart.
            if (!Files.exists(file)) {
                Files.writeString(file,
                        "run,rd,config,scenario,world_height,settle_ms,settle_timeout,compiles,compile_ms,water_skipped,fps_mean,fps_p5,fps_p1,frame_p50_ms,frame_p95_ms,frame_p99_ms,frames,heap_mb,heap_max_mb,view_sections,built_meshed,built_empty,uncompiled,drawn,drawn_meshed,client_chunks,sec_total,sec_air,sec_single,sec_mixed,state_mb,dive_fps_mean,dive_frame_p95_ms,dive_frame_p99_ms,dive_frames_over_50ms,x,y,z,server_chunks,quiesce_ms,throttle,flush_ms\n");
            }
            Files.writeString(file, String.join("\n", ROWS) + "\n", StandardOpenOption.APPEND);
            LOGGER.info("TALLPROBE wrote {} rows to {}", ROWS.size(), file);
        } catch (IOException e) {
            LOGGER.error("TALLPROBE could not write {}", file, e);
        }
    }

    private static Path captures(Minecraft mc) {
        return mc.gameDirectory.toPath().resolve("captures");
    }

    private static String config() {
        boolean[] on = {TallView.verticalView, TallView.FOG, TallView.skipEmpty, TallView.waterSkip, TallView.deepWater};
        boolean all = true;
        boolean none = true;
        for (boolean b : on) {
            all &= b;
            none &= !b;
        }
        // "on" or "off" when all five flags agree; otherwise a per-flag 0/1 string such as
        // vv1fog0se1ws1dw0.
        if (all || none) {
            return all ? "on" : "off";
        }
        return "vv" + bit(on[0]) + "fog" + bit(on[1]) + "se" + bit(on[2]) + "ws" + bit(on[3]) + "dw" + bit(on[4]);
    }

    private static int bit(boolean on) {
        return on ? 1 : 0;
    }

    /** The CSV label for this run: the sweep tag, defaulting to {@code run} so a tagless run still records. */
    private static String runId() {
        return TAG.isEmpty() ? "run" : TAG;
    }

    /** The file-name suffix that keeps tagged runs' shots from overwriting each other. */
    private static String suffix() {
        return TAG.isEmpty() ? "" : "-" + TAG;
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Save a screenshot named after the render distance, the configuration, the shot name and the tag. */
    private static void shoot(Minecraft mc, String name) {
        Path file = captures(mc).resolve("tall-" + RD + "-" + config() + "-" + name + suffix() + ".png");
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            // The try-with-resources closes the native image even when writing fails.
            try (NativeImage img = image) {
                Files.createDirectories(file.getParent());
                img.writeToFile(file);
            } catch (Exception e) {
                LOGGER.error("TALLPROBE could not save {}", file, e);
            }
        });
    }
}
