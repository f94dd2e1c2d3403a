package com.melnevex.portals.client.far;

import com.melnevex.portals.client.TallView;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.far.FarTerrainPayloads;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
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
 * The render-thread home of the far-terrain rings: receives the terrain grid from the server, builds
 * the surface and the mesh off-thread, uploads and draws them, and stretches the world's fog out to
 * their reach.
 */
public final class FarTerrainClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile boolean enabled = TallView.flag("melnevex.tall.far");

    /** How far, in blocks, the rings reach; set by the {@code melnevex.tall.far.radius} property and
     *  clamped to 512..8192. */
    public static final int RADIUS = Math.clamp(Integer.getInteger("melnevex.tall.far.radius", 4096), 512, 8192);

    /** Below this radius no rings are drawn. */
    static final int MIN_RADIUS = 512;

    static final float FAR_PLANE = 1.5F;

    /** The fog reach the stretch scales from: a reach at or below this leaves the haze as it is. */
    static final float VANILLA_HAZE = 1024.0F;

    static final float EDGE_FOG = 0.25F;

    /** At most this many dimensions' grids are held. */
    private static final int KEEP = 4;

    /** How long the fog takes to ease in or out. */
    private static final long FOG_EASE_NANOS = 2_000_000_000L;

    /** Every held grid, keyed by dimension; the least recently used is dropped past {@link #KEEP}. */
    private static final Map<Identifier, Held> GRIDS =
            new LinkedHashMap<>(KEEP * 2, 0.75F, true) {
                // Access order makes each get refresh an entry, so the dimension evicted is the
                // one read least recently.
                @Override
                protected boolean removeEldestEntry(Map.Entry<Identifier,Held> eldest) {
                    return size() > KEEP;
                }
            };

    /** Tickets for the grid answers being decoded: only the newest per dimension is placed, and
     *  disconnect abandons them all. */
    private static final GridRequests REQUESTS = new GridRequests();

    private static final FarTerrainRenderer RENDERER = new FarTerrainRenderer();

    /** The level the terrain was last asked for; cleared on logout, so each new connection re-asks. */
    private static @Nullable ClientLevel askedFor;

    /** The grid the surface and the mesh are made from; a new one drops them. */
    private static @Nullable Held surfaceFor;
    private static @Nullable FarSurface surface;
    private static @Nullable CompletableFuture<FarSurface> surfaceJob;
    /** The rings at ground level, at the full radius. */
    private static @Nullable FarLod ground;

    /** The rings this frame asked for. */
    private static @Nullable FarLod lod;
    /** The rings the mesh now on screen was built from. */
    private static @Nullable FarLod drawnLod;
    private static @Nullable FarLod jobLod;
    private static @Nullable CompletableFuture<FarMesh> meshJob;
    private static int jobCentreX;
    private static int jobCentreZ;
    private static int jobSkirtReach;

    /** A build, upload or draw threw; no new build starts until the grid changes. */
    private static boolean broken;

    private static long lastBuildNanos;
    private static float fogEase;
    private static long fogAt;

    /** The view read from the camera's altitude, and what it was read at. */
    private static FarAltitude.View view = FarAltitude.View.FLAT;
    private static @Nullable PlanetFrame planet;
    /** Whether the camera is at altitude; carried into the next frame's judgement. */
    private static boolean altitude;
    private static double viewY = Double.NaN;
    private static int viewChunksFor = -1;
    private static float viewPeak = Float.NaN;
    private static @Nullable PlanetFrame viewFrame;

    private FarTerrainClient() {}

    /** The far-terrain grid a dimension is rendered from — null until its answer has been placed, or
     *  when the server had none. */
    public static @Nullable FarGrid grid(Identifier dimension) {
        Held held = GRIDS.get(dimension);
        return held == null ? null : held.grid();
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(FarPipelines::register);

        modBus.addListener(RegisterClientPayloadHandlersEvent.class, event ->
                event.register(FarTerrainPayloads.Grid.TYPE,
                        (payload, context) -> receive(payload)));

        // Re-read the far-terrain pipelines after the shaders reload.
        modBus.addListener(AddClientReloadListenersEvent.class, event -> {
            Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "far_terrain_pipelines");
            event.addListener(id, (ResourceManagerReloadListener) (manager -> FarPipelines.reloaded()));
            // Ordered after the vanilla shader listener, so the pipelines are re-read against the
            // newly loaded shaders.
            event.addDependency(VanillaClientListeners.SHADERS, id);
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener(FarTerrainClient::prepare);
        NeoForge.EVENT_BUS.addListener(FarTerrainClient::draw);
        NeoForge.EVENT_BUS.addListener(FarTerrainClient::fog);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());

        FarTerrainProbe.register();
    }

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Flip the rings on or off. The fog snaps to match, and turning on asks the server again for the
     * current level's grid.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        // The fog snaps to fully on only when a mesh is already drawn; otherwise it starts from
        // zero.
        fogEase = (on && RENDERER.mesh() != null) ? 1.0F : 0.0F;
        if (on) askedFor = null;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ClientPacketListener connection = mc.getConnection();
        if (!enabled || level == null || connection == null) {
            if (level == null) askedFor = null;
            return;
        }
        // The request is sent once per level object; a new level, a logout or turning the rings
        // back on clears askedFor and lets it be sent again.
        if (level == askedFor) return;
        askedFor = level;

        // A server without the channel cannot take this payload; the key says which grid is
        // already held, 0 for none.
        if (!connection.hasChannel(FarTerrainPayloads.Request.TYPE)) return;
        Held held = GRIDS.get(level.dimension().identifier());
        // Key 0 is sent both when nothing is held and when the held answer records that the server
        // had none.
        ClientPacketDistributor.sendToServer(new FarTerrainPayloads.Request(held == null ? 0L : held.key()));
    }

    private static void receive(FarTerrainPayloads.Grid payload) {
        // The ticket is taken on the network thread before decoding, so a later payload for the
        // same dimension supersedes this one even if this one finishes decoding last.
        GridRequests.Ticket ticket = REQUESTS.begin(payload.dimension());

        if (!payload.available()) {
            // The server had nothing for this dimension: remember that, so no rings are built for it.
            if (REQUESTS.accept(ticket)) GRIDS.put(payload.dimension(), new Held(payload.dimension(), 0L, null));
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        CompletableFuture.supplyAsync(() -> {
            try {
                return FarGrid.unpack(payload.width(), payload.height(), payload.cell(),
                        payload.blocksX(), payload.blocksZ(), payload.packed());
            } catch (Exception e) {
                LOGGER.warn("Hard Hoof: the far terrain of {} could not be read", payload.dimension(), e);
                return (FarGrid) null;
            }
        }, Util.backgroundExecutor()).thenAcceptAsync(grid -> {
            // Runs on the client thread, so the grid map and the ledger are only touched there; a
            // failed decode leaves the previously held grid in place.
            if (!REQUESTS.accept(ticket) || grid == null) return;
            GRIDS.put(payload.dimension(), new Held(payload.dimension(), payload.key(), grid));
        }, mc);
    }

    /** Drop every grid, the mesh and the fog with them. Run on logout. */
    private static void clear() {
        REQUESTS.clear();
        GRIDS.clear();
        askedFor = null;
        surface = null;
        surfaceFor = null;
        surfaceJob = null;
        meshJob = null;
        jobLod = null;
        drawnLod = null;
        lod = null;
        ground = null;
        fogEase = 0.0F;
        flatten();
        RENDERER.clear();
    }

    private static void flatten() {
        view = FarAltitude.View.FLAT;
        altitude = false;
        viewY = Double.NaN;
        viewFrame = null;
    }

    /** Drop the mesh and the rings it was built from. */
    private static void dropMesh() {
        RENDERER.clear();
        drawnLod = null;
    }

    /** The held grid of the current level, if the rings are on and it has a grid. */
    private static @Nullable Held current(Minecraft mc) {
        if (!enabled || mc.level == null) return null;
        Held held = GRIDS.get(mc.level.dimension().identifier());
        return held != null && held.grid() != null ? held : null;
    }

    /** Prepares the rings for this frame; a failure turns them off until the grid changes. */
    private static void prepare(PrepareRenderBuffersEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the main level renderer prepares the rings; other renderers are ignored.
        if (event.getLevelRenderer() != mc.levelRenderer) return;

        try {
            prepareFrame(mc, event.getLevelRenderState().cameraRenderState.pos);
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: preparing the far terrain failed; it stays off in this level", e);
            broken = true;
            // The mesh is dropped, so reach() becomes 0 and the fog eases back out.
            dropMesh();
        }
    }

    private static void prepareFrame(Minecraft mc, Vec3 camera) {
        Held held = current(mc);
        if (held == null) {
            if (RENDERER.mesh() != null) {
                // No grid for this level: drop any mesh.
                dropMesh();
            }
            flatten();
            RENDERER.prepare(Vec3.ZERO, null);
            return;
        }

        FarGrid grid = held.grid();

        // A new grid orphans the surface, the mesh and any job in flight.
        if (surfaceFor != held) {
            surfaceFor = held;
            surface = null;
            // Dropping the reference does not stop the old job; its result is simply never taken.
            meshJob = null;
            // A new grid clears the broken state, so one failure blocks builds only until the grid
            // changes.
            broken = false;
            dropMesh();
            flatten();
            surfaceJob = CompletableFuture.supplyAsync(() -> FarSurface.of(grid),
                    Util.backgroundExecutor()).exceptionally(failure -> {
                LOGGER.warn("Hard Hoof: the far terrain's surface could not be made", failure);
                return null;
            });
        }
        // The surface is taken only once its job is done, keeping the render thread from blocking;
        // a failed job yields null and leaves no surface for this grid.
        if (surface == null && surfaceJob != null && surfaceJob.isDone()) {
            surface = surfaceJob.getNow(null);
            surfaceJob = null;
        }

        // The rings reach no further than half the grid's shorter side.
        int halfTile = Math.min(grid.blocksX, grid.blocksZ) / 2;
        int radius = Math.min(RADIUS, halfTile);
        // MIN_RADIUS matches the lower clamp of RADIUS, so only a small grid can reach this
        // branch.
        if (radius < MIN_RADIUS) {
            // The grid is too small for any rings.
            if (RENDERER.mesh() != null) {
                dropMesh();
            }
            lod = null;
            ground = null;
            flatten();
            RENDERER.prepare(camera, null);
            return;
        }

        PlanetFrame frame = planet(mc.level, grid);

        FarSurface from = surface;
        if (from != null) {
            int viewChunks = viewChunks(mc);

            // New ground rings when the grid's cell or the radius changes.
            if (ground == null || ground.cell != grid.cell || ground.radius != radius) {
                // Ground rings change only with the grid's cell or the radius; replacing them
                // drops the mesh and abandons any job, since both were built for the old rings.
                ground = lod = FarLod.of(grid.cell, radius);
                meshJob = null;
                dropMesh();
            }

            // Read the view from the camera's height.
            SpaceBands bands = new SpaceBands(frame);
            look(frame, bands, from, camera.y, viewChunks);
            altitude = FarAltitude.altitude(bands, camera.y, altitude);

            if (altitude) {
                // Shifting by 4 turns the block height into a chunk-section index.
                int[] spans = FarCover.span(Mth.floor(camera.y) >> 4, TallView.verticalReach(viewChunks));
                float near = from.peakNear(camera.x, camera.z, FarAltitude.nearReach(viewChunks));
                // Whether the drawn rings were coarse is passed along with the new judgement.
                boolean coarse = FarAltitude.coarse(true, spans[0], near, drawnLod != null && !drawnLod.finest);
                lod = FarLod.of(grid.cell, FarAltitude.ringRadius(radius, halfTile, true), !coarse);
            } else {
                lod = ground;
            }

            // The finished mesh is taken before staleness is judged, so a mesh just uploaded is
            // weighed against this frame's rings.
            takeMesh(grid);
            FarMesh drawn = RENDERER.mesh();
            int skirtReach = FarMeshBuilder.skirtReach(lod, viewChunks);

            // How far the camera may move from a mesh's centre before it is stale.
            double drift = FarAltitude.drift(lod, view);

            // A mesh is stale once its skirt is too short, its rings changed, or the camera left
            // its centre; a job already building the wanted mesh is left to finish.
            boolean stale = drawn == null
                    || drawn.skirtReach() < skirtReach
                    || !lod.equals(drawnLod)
                    || lod.stale(drawn.centreX(), drawn.centreZ(), camera.x, camera.z,
                            grid.blocksX, grid.blocksZ, drift);
            // A job counts as building the wanted mesh only if its rings match, its skirt reaches
            // at least as far, and its centre is not already stale for the current camera;
            // otherwise a new job replaces it and the old result is discarded when taken.
            boolean building = meshJob != null && lod.equals(jobLod)
                    && jobSkirtReach >= skirtReach
                    && !lod.stale(jobCentreX, jobCentreZ, camera.x, camera.z,
                            grid.blocksX, grid.blocksZ, drift);
            // A view whose fade is zero shows no rings, so no build is started for it; a broken
            // state waits for a new grid, which resets it.
            if (stale && !building && !broken && view.fade() > 0.0) {
                build(mc, camera, skirtReach);
            }
        }

        // Runs even while no surface is ready yet, so the renderer gets the current camera, view
        // and frame every frame.
        RENDERER.prepare(camera, surface, view, frame.radius(), frame.seaLevel());
    }

    /**
     * The planet frame for this grid and level — rebuilt only when the grid's size, the sea level or
     * the world's top changes.
     */
    private static PlanetFrame planet(ClientLevel level, FarGrid grid) {
        int sea = level.getSeaLevel();
        // The world's top is one above the highest block, and never at or below sea level.
        int top = Math.max(level.getMaxY() + 1, sea + 1);
        PlanetFrame frame = planet;
        if (frame == null || frame.blocksX() != grid.blocksX || frame.blocksZ() != grid.blocksZ
                || frame.seaLevel() != sea || frame.worldTop() != top) {
            frame = new PlanetFrame(grid.blocksX, grid.blocksZ, sea, top);
            planet = frame;
        }
        return frame;
    }

    /**
     * Read the view from altitude — again only when the frame, the view distance, the surface's peak
     * or the camera's height has changed.
     */
    private static void look(PlanetFrame frame, SpaceBands bands, FarSurface from, double y, int viewChunks) {
        // The frame is compared by identity; planet() returns the same object until the grid size,
        // sea level or world top changes.
        if (frame == viewFrame && viewChunks == viewChunksFor && from.peak == viewPeak
                && Math.abs(y - viewY) < 0.015625) {
            return;
        }
        view = FarAltitude.view(frame, bands, y, from.peak, from.low, viewChunks);
        viewFrame = frame;
        viewChunksFor = viewChunks;
        viewPeak = from.peak;
        viewY = y;
    }

    /** Vanilla's view distance in chunks; before the view area exists, the configured distance. */
    private static int viewChunks(Minecraft mc) {
        ViewArea area = mc.levelRenderer.viewArea();
        return area == null ? mc.options.getEffectiveRenderDistance() : area.getViewDistance();
    }

    private static void build(Minecraft mc, Vec3 camera, int skirtReach) {
        // Surface and rings are copied into locals so the background job keeps working on this
        // frame's values even if the fields are reassigned.
        FarSurface from = surface;
        FarLod rings = lod;
        // Centres are snapped by the rings, so small camera moves give the same centre; they are
        // recorded for judging whether the job in flight is still wanted.
        int cx = rings.centre(camera.x);
        int cz = rings.centre(camera.z);
        boolean tall = mc.level != null && TallView.isTall(mc.level.getHeight());
        jobCentreX = cx;
        jobCentreZ = cz;
        jobSkirtReach = skirtReach;
        jobLod = rings;
        meshJob = CompletableFuture.supplyAsync(
                () -> FarMeshBuilder.build(from, rings, cx, cz, tall, skirtReach),
                Util.backgroundExecutor());
    }

    /** Upload the mesh of a finished build job, if there is one. */
    private static void takeMesh(FarGrid grid) {
        CompletableFuture<FarMesh> job = meshJob;
        if (job == null || !job.isDone()) return;
        meshJob = null;

        FarMesh mesh;
        try {
            // A job that completed with an exception throws here; the failure is caught below.
            mesh = job.join();
        } catch (RuntimeException e) {
            LOGGER.warn("Hard Hoof: building the far terrain failed; it stays off in this level", e);
            broken = true;
            return;
        }

        lastBuildNanos = mesh.buildNanos();
        try {
            RENDERER.upload(mesh, grid.blocksX, grid.blocksZ);
            // drawnLod follows what the renderer actually holds; if the upload left no mesh, no
            // rings count as drawn.
            drawnLod = RENDERER.mesh() == null ? null : jobLod;
        } catch (RuntimeException e) {
            LOGGER.warn("Hard Hoof: the far terrain could not be uploaded; it stays off in this level", e);
            broken = true;
            dropMesh();
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Hard Hoof: far terrain built in {} ms: {} vertices, {} triangles, {} KB",
                    mesh.buildNanos() / 1_000_000, mesh.vertexCount(), mesh.triangles(), mesh.bytes() >> 10);
        }
    }

    private static void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer) return;
        try {
            RENDERER.draw(event);
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: drawing the far terrain failed; it stays off in this level", e);
            broken = true;
            dropMesh();
        }
    }

    /** The rings' radius while a mesh is drawn; 0 otherwise. */
    private static float reach() {
        FarLod rings = lod;
        return rings == null || RENDERER.mesh() == null ? 0.0F : (float) rings.radius;
    }

    private static void fog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getCamera() != mc.gameRenderer.mainCamera()) return;
        float reach = reach();

        long now = System.nanoTime();
        // The first call has no previous time and takes no step. The step is the elapsed share of
        // the two-second ease, capped at 1; for example 16 ms gives a step of 0.008.
        float step = fogAt == 0L ? 0.0F : Math.min(1.0F, (now - fogAt) / (float) FOG_EASE_NANOS);
        fogAt = now;
        // The ease rises while a mesh is drawn and the rings are on, and falls otherwise, staying
        // within 0 to 1.
        fogEase = reach > 0.0F && enabled
                ? Math.min(1.0F, fogEase + step)
                : Math.max(0.0F, fogEase - step);
        // Nothing is stretched once the ease has run out or no mesh is drawn.
        if (fogEase <= 0.0F || reach <= 0.0F) return;

        if (event.getType() != FogType.ATMOSPHERIC
                || !(event.getEnvironment() instanceof AtmosphericFogEnvironment)
                || mc.gui.hud.getBossOverlay().shouldCreateWorldFog()) {
            return;
        }
        // The stretch is judged against the ground rings' radius when there are any.
        FarLod base = ground;
        // Using the ground rings' radius keeps the fog from jumping when the rings shrink or
        // coarsen at altitude.
        stretch(event.getFogData(), FarAltitude.fogReach(base == null ? reach : base.radius, view),
                FarAltitude.hazeLift(view), fogEase);
    }

    /** The stretch with no haze lift. */
    static void stretch(FogData fog, float reach, float ease) {
        stretch(fog, reach, 0.0F, ease);
    }

    /**
     * Stretch vanilla's fog out to {@code reach}, eased in by {@code ease}: the environmental fog is
     * scaled and raised by {@code hazeLift}, and the render-distance fog is pushed out to the reach.
     */
    static void stretch(FogData fog, float reach, float hazeLift, float ease) {
        // A reach below vanilla's haze leaves the environmental scale at 1.
        float scale = Math.max(1.0F, reach / VANILLA_HAZE);
        // An ease of 0 leaves vanilla's values unchanged, and an ease of 1 gives the full stretch.
        fog.environmentalStart = lerp(fog.environmentalStart, fog.environmentalStart * scale + hazeLift, ease);
        fog.environmentalEnd = lerp(fog.environmentalEnd, fog.environmentalEnd * scale + hazeLift, ease);
        // The render-distance fog is only pushed outward: it starts at three quarters of the reach
        // and never moves nearer than vanilla's.
        fog.renderDistanceStart = lerp(fog.renderDistanceStart, Math.max(fog.renderDistanceStart, reach * 0.75F), ease);
        fog.renderDistanceEnd = lerp(fog.renderDistanceEnd, Math.max(fog.renderDistanceEnd, reach), ease);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * The far plane a camera should use: widened for the rings while their fog is eased in, and
     * vanilla's plane unchanged otherwise.
     */
    public static float farPlane(float vanilla) {
        FarLod rings = lod;
        // The far plane is widened only while the fog is at least partly eased in, so the rings
        // never reach past vanilla's plane without fog covering the edge.
        return fogEase > 0.0F && rings != null
                ? FarAltitude.farPlane(vanilla, rings.radius, view)
                : vanilla;
    }

    /**
     * The rings' state and counters.
     *
     * @param levelCells the mesh's cell count per level.
     */
    record Status(boolean enabled, int gridWidth, int gridHeight, int cell, int radius, int levels,
                  int vertices, int triangles, int waterTriangles, long meshBytes, double buildMs,
                  double uploadMs, long uploads, double prepareUs, double drawUs, long draws,
                  long coverChunks, int[] levelCells) {}

    /** One dimension's held answer; a null grid remembers that the server had nothing. */
    record Held(Identifier dimension, long key, @Nullable FarGrid grid) {}

    /**
     * The decode ledger: which arrivals may still be placed — the newest per dimension wins, and
     * disconnect abandons all.
     */
    static final class GridRequests {
        /** Identity of one request — newest per dimension wins. */
        record Ticket(Identifier dimension, Object session, Object request) {}

        private Object session = new Object();
        private final Map<Identifier, Object> newest = new HashMap<>();

        Ticket begin(Identifier dimension) {
            Object request = new Object();
            newest.put(dimension, request);
            return new Ticket(dimension, session, request);
        }

        /** Consume the ticket — true when this arrival is still wanted. */
        boolean accept(Ticket ticket) {
            // Identity checks, not equals: a ticket from before the last disconnect, or one
            // superseded by a newer arrival for the same dimension, is refused. Accepting removes
            // the entry, so each ticket is placed at most once.
            if (ticket.session() != session || newest.get(ticket.dimension()) != ticket.request()) {
                return false;
            }
            newest.remove(ticket.dimension());
            return true;
        }

        /** Disconnect: abandon everything, and abandon in-flight decodes by changing the session. */
        void clear() {
            newest.clear();
            // A fresh session object makes every ticket handed out earlier fail accept, so a
            // decode finishing after logout cannot repopulate the cleared grids.
            session = new Object();
        }
    }

    /** A snapshot of the rings' state and the renderer's counters. */
    static Status status() {
        Minecraft mc = Minecraft.getInstance();
        Held held = mc.level == null ? null : GRIDS.get(mc.level.dimension().identifier());
        FarGrid grid = held == null ? null : held.grid();
        FarMesh mesh = RENDERER.mesh();
        FarLod rings = lod;
        return new Status(enabled, grid == null ? 0 : grid.width, grid == null ? 0 : grid.height,
                grid == null ? 0 : grid.cell, rings == null ? 0 : rings.radius, rings == null ? 0 : rings.levels(),
                mesh == null ? 0 : mesh.vertexCount(), mesh == null ? 0 : mesh.triangles(),
                mesh == null ? 0 : mesh.waterIndices() / 3, mesh == null ? 0L : mesh.bytes(), lastBuildNanos / 1E06,
                RENDERER.uploadNanos / 1E06, RENDERER.uploads,
                RENDERER.prepares == 0L ? 0.0 : RENDERER.prepareNanos / 1000.0 / RENDERER.prepares,
                RENDERER.draws == 0L ? 0.0 : RENDERER.drawNanos / 1000.0 / RENDERER.draws, RENDERER.draws,
                RENDERER.coverChunks, mesh == null ? new int[0] : mesh.levelCells().clone());
    }

    static FarDaylight daylight() {
        return RENDERER.daylight();
    }

    /** Zero the renderer's prepare and draw timings. */
    static void resetCounters() {
        RENDERER.drawNanos = 0L;
        RENDERER.draws = 0L;
        RENDERER.prepareNanos = 0L;
        RENDERER.prepares = 0L;
    }

    /** Whether a mesh is drawn and neither a surface nor a mesh job is in flight. */
    static boolean settled() {
        // A drawn mesh with no job pending means nothing more will change until the camera moves
        // or the grid changes.
        return RENDERER.mesh() != null && meshJob == null && surfaceJob == null;
    }
}
