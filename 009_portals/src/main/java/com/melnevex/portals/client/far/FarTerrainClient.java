package com.melnevex.portals.client.far;

import com.melnevex.portals.client.TallView;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.far.FarTerrainPayloads;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Util;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Client side of the far terrain: requests and holds the grids of the dimensions visited,
 * builds their meshes in the background, and draws them with a stretched fog.
 */
public final class FarTerrainClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Runtime switch, read from the {@code melnevex.tall.far} flag through {@link TallView}. */
    private static volatile boolean enabled = TallView.flag("melnevex.tall.far");

    /** The mesh radius in blocks: {@code -Dhardhoof.tall.far.radius}, clamped to 512–8192. */
    public static final int RADIUS = Math.clamp(
            Integer.getInteger("melnevex.tall.far.radius", 4096), 512, 8192);

    /** The shortest radius the mesh is worth drawing to. */
    static final int MIN_RADIUS = 512;

    /** The clip plane as a multiple of the mesh radius. */
    static final float FAR_PLANE = 1.5f;

    /** The distance the vanilla world's environmental fog is scaled against. */
    static final float VANILLA_HAZE = 1024.0f;

    /**
     * No code shown here reads this value.
     */
    static final float EDGE_FOG = 0.25f;

    /** How long the fog takes to ease fully to or from the stretched value. */
    private static final long FOG_EASE_NANOS = 2_000_000_000L;

    /** Grids kept across dimensions. */
    private static final int KEEP = 4;

    /**
     * Access-ordered, so a lookup counts as a use, and the least recently used dimension is
     * evicted once more than KEEP are held.
     */
    private static final Map<Identifier, Held> GRIDS = new LinkedHashMap<>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Identifier, Held> eldest) {
            return size() > KEEP;
        }
    };

    private static final FarTerrainRenderer RENDERER = new FarTerrainRenderer();

    /** The level the last request went out for — not the dimension: rejoining one is a second level. */
    private static @Nullable ClientLevel askedFor;

    // --- the current grid's surface and mesh, rebuilt as a unit ----------------------------
    private static @Nullable Held surfaceFor;
    private static @Nullable FarSurface surface;
    private static @Nullable CompletableFuture<FarSurface> surfaceJob;
    private static @Nullable FarLod lod;
    private static @Nullable CompletableFuture<FarMesh> meshJob;
    /** The centre the in-flight build was made for — another may be needed when it lands. */
    private static int jobCentreX;

    private static int jobCentreZ;

    /** Something failed: stop trying in this level instead of rebuilding the doomed mesh forever. */
    private static boolean broken;

    /** The last build's wall time, for the status line. */
    private static long lastBuildNanos;

    /** How far the fog has eased toward the stretched value (0 to 1), and when it last stepped. */
    private static float fogEase;

    private static long fogAt;

    private FarTerrainClient() {
    }

    /**
     * Registers the payload handler, the pipelines and their reload listener on the mod bus, and
     * the per-frame listeners on the game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(FarPipelines::register);
        // The handler hands the unpack to a background thread and only installs the ready grid.
        modBus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(FarTerrainPayloads.Grid.TYPE,
                (payload, context) -> receive(payload)));
        // Rebuild our pipelines whenever the shaders reload.
        modBus.addListener((AddClientReloadListenersEvent event) -> {
            Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "far_terrain_pipelines");
            event.addListener(id, (ResourceManagerReloadListener) manager -> FarPipelines.reloaded());
            // The dependency makes this listener run after the vanilla shaders reload, so the
            // pipelines are rebuilt against the new shaders.
            event.addDependency(VanillaClientListeners.SHADERS, id);
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener(FarTerrainClient::prepare);
        NeoForge.EVENT_BUS.addListener(FarTerrainClient::draw);
        NeoForge.EVENT_BUS.addListener(FarTerrainClient::fog);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        FarTerrainProbe.register();
    }

    /** Whether far-terrain use is requested. */
    public static boolean enabled() {
        return enabled;
    }

    /**
     * Switch far-terrain use. Turning it off drops the fog back to vanilla at once; turning it on
     * requests the grid again.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        // Jump the fog ease straight to its end: full with a mesh in hand, none otherwise.
        fogEase = on && RENDERER.mesh() != null ? 1f : 0f;
        if (on) {
            // Ask for the grid again on the next tick.
            askedFor = null;
        }
    }

    // --- request --------------------------------------------------------------------------

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ClientPacketListener connection = mc.getConnection();
        if (!enabled || level == null || connection == null) {
            if (level == null) {
                askedFor = null; // torn down: the next level earns its own asks
            }
            return;
        }
        // Compared by identity, so each new ClientLevel gets exactly one request, even for the
        // same dimension.
        if (level == askedFor) {
            return;
        }
        // Set before the channel check, so a server without the channel is not asked again every
        // tick.
        askedFor = level;
        if (!connection.hasChannel(FarTerrainPayloads.Request.TYPE)) {
            return; // the server doesn't speak far terrain
        }
        // The held grid's key rides along.
        Held held = GRIDS.get(level.dimension().identifier());
        ClientPacketDistributor.sendToServer(
                new FarTerrainPayloads.Request(held == null ? 0L : held.key()));
    }

    /**
     * Stores a received grid: an unavailable one as an empty reference at once, a real one after
     * unpacking it on a {@link Util#backgroundExecutor background} thread and handing it back to
     * the main thread.
     */
    private static void receive(FarTerrainPayloads.Grid payload) {
        if (!payload.available()) {
            // No grid for this dimension: hold an empty reference.
            GRIDS.put(payload.dimension(), new Held(payload.dimension(), 0L, null));
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        CompletableFuture.supplyAsync(() -> {
            try {
                return FarGrid.unpack(payload.width(), payload.height(),
                        payload.cell(), payload.blocksX(), payload.blocksZ(), payload.packed());
            } catch (Exception e) {
                LOGGER.warn("Hard Hoof: the far terrain of {} could not be read", payload.dimension(), e);
                // A grid that cannot be read is not stored, so a previously held grid for this
                // dimension stays in place.
                return null;
            }
        }, Util.backgroundExecutor()).thenAcceptAsync(grid -> {
            if (grid != null) {
                GRIDS.put(payload.dimension(), new Held(payload.dimension(), payload.key(), grid));
            }
        }, mc);
    }

    /** Drop everything on disconnect: nothing carries from one server to the next. */
    private static void clear() {
        GRIDS.clear();
        askedFor = null;
        surfaceFor = null;
        surface = null;
        surfaceJob = null;
        meshJob = null;
        lod = null;
        // fogAt is not reset, so the first ease step after a rejoin is measured from the last fog
        // event.
        fogEase = 0f; // the next world's fog starts at vanilla with nothing to draw
        RENDERER.clear();
    }

    /** The current level's grid, if one is held and far use is on. */
    private static @Nullable Held current(Minecraft mc) {
        if (!enabled || mc.level == null) {
            return null;
        }
        Held held = GRIDS.get(mc.level.dimension().identifier());
        // An unavailable entry counts as no grid, so prepareFrame clears the renderer.
        return held != null && held.grid() != null ? held : null;
    }

    // --- the phases -----------------------------------------------------------------------

    private static void prepare(PrepareRenderBuffersEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getLevelRenderer() != mc.levelRenderer) {
            return; // only the main level renderer
        }
        try {
            prepareFrame(mc, event.getLevelRenderState().cameraRenderState.pos);
        } catch (RuntimeException e) {
            // The broken flag stops rebuilds only; it is reset when a different Held is installed.
            LOGGER.error("Hard Hoof: preparing the far terrain failed; it stays off in this level", e);
            broken = true;
            RENDERER.clear();
        }
    }

    private static void prepareFrame(Minecraft mc, Vec3 camera) {
        Held held = current(mc);
        if (held == null) {
            if (RENDERER.mesh() != null) {
                RENDERER.clear(); // off, or a planet without a grid
            }
            // Idle frames still prepare, with nothing to draw.
            RENDERER.prepare(Vec3.ZERO, null);
            return;
        }
        FarGrid grid = held.grid();

        // A new grid invalidates everything derived from the old one.
        if (surfaceFor != held) {
            surfaceFor = held;
            surface = null;
            meshJob = null; // a build of the old grid finishes and is discarded
            broken = false;
            RENDERER.clear();
            // Baking the surface touches the whole grid: do it off the main thread.
            surfaceJob = CompletableFuture.supplyAsync(() -> FarSurface.of(grid), Util.backgroundExecutor())
                    .exceptionally(failure -> {
                        LOGGER.warn("Hard Hoof: the far terrain's surface could not be made", failure);
                        return null;
                    });
        }
        if (surface == null && surfaceJob != null && surfaceJob.isDone()) {
            // getNow does not block; the isDone check makes it return the finished value.
            surface = surfaceJob.getNow(null);
            surfaceJob = null;
        }

        // The mesh reaches at most half the grid's smaller side; below the minimum nothing is drawn.
        int radius = Math.min(RADIUS, Math.min(grid.blocksX, grid.blocksZ) / 2);
        if (radius < MIN_RADIUS) {
            if (RENDERER.mesh() != null) {
                RENDERER.clear();
            }
            lod = null;
            RENDERER.prepare(camera, null);
            return;
        }

        if (surface != null) {
            // The level-of-detail rings depend only on cell size and radius; a change to either
            // discards both the drawn mesh and any build in flight.
            if (lod == null || lod.cell != grid.cell || lod.radius != radius) {
                lod = FarLod.of(grid.cell, radius);
                meshJob = null; // a build armed for the old parameters finishes and is discarded
                RENDERER.clear();
            }
            // Taken before the staleness check, so a build that has just landed counts as the
            // drawn mesh.
            takeMesh(grid);
            // Rebuild when the drawn mesh is stale for the camera and no build for a fresh
            // centre is already in flight.
            FarMesh drawn = RENDERER.mesh();
            boolean stale = drawn == null || lod.stale(drawn.centreX(), drawn.centreZ(),
                    camera.x, camera.z, grid.blocksX, grid.blocksZ);
            // A build in flight only blocks a new one while its own centre is still fresh for the
            // camera; otherwise a second build replaces the first.
            boolean building = meshJob != null
                    && !lod.stale(jobCentreX, jobCentreZ, camera.x, camera.z, grid.blocksX, grid.blocksZ);
            if (stale && !building && !broken) {
                build(mc, camera);
            }
        }
        // Every prepared frame re-arms the renderer with whatever is (or isn't) in hand.
        RENDERER.prepare(camera, surface);
    }

    private static void build(Minecraft mc, Vec3 camera) {
        // Copied into locals so the background task keeps its own inputs even if the fields
        // change.
        FarSurface from = surface;
        FarLod rings = lod;
        int cx = rings.centre(camera.x);
        int cz = rings.centre(camera.z);
        // Decided on the main thread, because the level must not be read from the background.
        boolean tall = mc.level != null && TallView.isTall(mc.level.getHeight());
        jobCentreX = cx;
        jobCentreZ = cz;
        meshJob = CompletableFuture.supplyAsync(() -> FarMeshBuilder.build(from, rings, cx, cz, tall),
                Util.backgroundExecutor());
    }

    /** Pick up a finished build and upload it; a build or upload failure latches {@link #broken}. */
    private static void takeMesh(FarGrid grid) {
        CompletableFuture<FarMesh> job = meshJob;
        if (job == null || !job.isDone()) {
            return;
        }
        // Cleared before join, so a failed build is not picked up a second time.
        meshJob = null;
        FarMesh mesh;
        try {
            // join wraps a build failure in CompletionException, which this catch handles.
            mesh = job.join();
        } catch (RuntimeException e) {
            LOGGER.warn("Hard Hoof: building the far terrain failed; it stays off in this level", e);
            broken = true;
            return;
        }
        lastBuildNanos = mesh.buildNanos();
        try {
            // Only a finished build is uploaded; the mesh must have been built from this grid's
            // surface.
            RENDERER.upload(mesh, grid.blocksX, grid.blocksZ);
        } catch (RuntimeException e) {
            LOGGER.warn("Hard Hoof: the far terrain could not be uploaded; it stays off in this level", e);
            broken = true;
            RENDERER.clear();
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Hard Hoof: far terrain built in {} ms: {} vertices, {} triangles, {} KB",
                    mesh.buildNanos() / 1_000_000, mesh.vertexCount(), mesh.triangles(), mesh.bytes() >> 10);
        }
    }

    private static void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) {
            return;
        }
        try {
            RENDERER.draw(event);
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: drawing the far terrain failed; it stays off in this level", e);
            broken = true;
            RENDERER.clear();
        }
    }

    // --- fog ------------------------------------------------------------------------------

    /** 0 with no mesh, the mesh radius otherwise. */
    private static float reach() {
        FarLod rings = lod;
        return rings != null && RENDERER.mesh() != null ? (float) rings.radius : 0f;
    }

    private static void fog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getCamera() != mc.gameRenderer.mainCamera()) {
            return;
        }
        float reach = reach();
        // Ease the fog toward its target so (re)taking a mesh never snaps the horizon.
        long now = System.nanoTime();
        // The first event takes no step; after that, a full two seconds or more takes the whole
        // step, and 0.5 s takes a quarter.
        float step = fogAt == 0L ? 0f : Math.min(1f, (now - fogAt) / (float) FOG_EASE_NANOS);
        fogAt = now;
        // The fog eases out while the far terrain is turned off, even if a mesh is still held.
        fogEase = reach > 0f && enabled
                ? Math.min(1f, fogEase + step)
                : Math.max(0f, fogEase - step);
        // With no reach, no fog is changed, so vanilla's fog holds while the ease runs down to 0.
        if (fogEase <= 0f || reach <= 0f) {
            return;
        }
        // Only the atmospheric fog is stretched.
        if (event.getType() != FogType.ATMOSPHERIC || !(event.getEnvironment() instanceof AtmosphericFogEnvironment)) {
            return;
        }
        // Boss fog keeps vanilla's values.
        if (mc.gui.hud.getBossOverlay().shouldCreateWorldFog()) {
            return;
        }
        FogData fog = event.getFogData();
        stretch(fog, reach, fogEase);
    }

    /** Pull an atmospheric fog's start and end out toward the mesh's reach, eased by {@code ease}. */
    static void stretch(FogData fog, float reach, float ease) {
        // The environmental range scales with the reach against the vanilla haze distance.
        float scale = Math.max(1f, reach / VANILLA_HAZE);
        fog.environmentalStart = lerp(fog.environmentalStart, fog.environmentalStart * scale, ease);
        fog.environmentalEnd = lerp(fog.environmentalEnd, fog.environmentalEnd * scale, ease);
        // The render-distance range starts at three quarters of the reach and ends at the reach.
        fog.renderDistanceStart = lerp(fog.renderDistanceStart, Math.max(fog.renderDistanceStart, reach * 0.75f), ease);
        fog.renderDistanceEnd = lerp(fog.renderDistanceEnd, Math.max(fog.renderDistanceEnd, reach), ease);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // --- clip plane -----------------------------------------------------------------------

    /** The far clip plane: widened to cover the mesh while the fog is stretched at all. */
    public static float farPlane(float vanilla) {
        FarLod rings = lod;
        // Widened for as long as any fog ease remains, so the mesh stays inside the clip plane
        // while the fog eases out.
        return fogEase > 0f && rings != null ? Math.max(vanilla, (float) rings.radius * FAR_PLANE) : vanilla;
    }

    // --- the status surface and the in-client measurement ----------------------------------

    /** A snapshot of the far terrain's state and costs. */
    static Status status() {
        Minecraft mc = Minecraft.getInstance();
        Held held = mc.level == null ? null : GRIDS.get(mc.level.dimension().identifier());
        FarGrid grid = held == null ? null : held.grid();
        FarMesh mesh = RENDERER.mesh();
        FarLod rings = lod;
        return new Status(
                enabled,
                grid == null ? 0 : grid.width, grid == null ? 0 : grid.height, grid == null ? 0 : grid.cell,
                rings == null ? 0 : rings.radius, rings == null ? 0 : rings.levels(),
                mesh == null ? 0 : mesh.vertexCount(), mesh == null ? 0 : mesh.triangles(),
                mesh == null ? 0 : mesh.waterIndices() / 3, mesh == null ? 0L : mesh.bytes(),
                lastBuildNanos / 1e6,
                RENDERER.uploadNanos / 1e6, RENDERER.uploads,
                // Per-call means, comparable across windows of different length.
                RENDERER.prepares == 0 ? 0.0 : RENDERER.prepareNanos / 1000.0 / RENDERER.prepares,
                RENDERER.draws == 0 ? 0.0 : RENDERER.drawNanos / 1000.0 / RENDERER.draws,
                RENDERER.draws,
                RENDERER.coverChunks,
                mesh == null ? new int[0] : mesh.levelCells().clone());
    }

    /** Reset the per-call cost counters. */
    static void resetCounters() {
        RENDERER.drawNanos = 0;
        RENDERER.draws = 0;
        RENDERER.prepareNanos = 0;
        RENDERER.prepares = 0;
    }

    /** True once a mesh stands and no surface or mesh build is in flight. */
    static boolean settled() {
        // Unlike the check before a build, this does not look at whether the drawn mesh is stale
        // for the camera.
        return RENDERER.mesh() != null && meshJob == null && surfaceJob == null;
    }

    /** One held grid: the unpacked grid, or none where the server has no grid for the dimension. */
    record Held(Identifier dimension, long key, @Nullable FarGrid grid) {
    }

    record Status(boolean enabled,
                  int gridWidth, int gridHeight, int cell,
                  int radius, int levels,
                  int vertices, int triangles, int waterTriangles,
                  long meshBytes, double buildMs,
                  double uploadMs, long uploads,
                  double prepareUs, double drawUs, long draws,
                  long coverChunks, int[] levelCells) {
    }
}
