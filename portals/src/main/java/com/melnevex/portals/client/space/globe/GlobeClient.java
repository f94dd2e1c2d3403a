package com.melnevex.portals.client.space.globe;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.portals.client.PortalRenderScope;
import com.melnevex.portals.client.TallView;
import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.client.space.free.render.FreeRenderClient;
import com.melnevex.portals.client.space.free.render.PlanetHandover;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.motion.SpaceMotion;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Util;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.PrepareRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.resources.VanillaClientListeners;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The globe drawn over a level's far grid on the client: building its image, preparing the draw in
 * {@link PrepareRenderBuffersEvent} and drawing it in {@code RenderLevelStageEvent.AfterOpaqueFeatures}.
 *
 * <p>The globe is lit from the free-space hand-over when one is available, otherwise from the level's own sun.
 */
public final class GlobeClient {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final boolean ENABLED = TallView.flag("melnevex.space.globe");

    private static final Identifier WATER_SPRITE = Identifier.withDefaultNamespace("block/water_still");

    /** The globe's renderer. */
    private static final GlobeRenderer RENDERER = new GlobeRenderer();

    /** The daylight curve, read from the dimension's timelines at the camera's local time. */
    private static final GlobeDaylight DAYLIGHT = new GlobeDaylight();

    // The grid the current image is for, and the job making it.
    private static @Nullable FarGrid gridFor;
    private static @Nullable CompletableFuture<GlobeImage> job;
    /** Set when preparing, uploading or drawing failed: this level's globe stays off. */
    private static boolean broken;

    /**
     * Set when resources reload, so the next frame starts the image again.
     */
    private static volatile boolean stale;

    /** The far plane the globe needs this frame, or 0 when there is no globe to draw. */
    private static float farPlane;

    // Each grid's image job, kept across levels until a reload or a logout.

    /** What an image was made for. */
    private record Made(int seaLevel, boolean tall, CompletableFuture<GlobeImage> job) {
    }

    private static final Map<FarGrid, Made> IMAGES = new WeakHashMap<>();

    /**
     * Reuses a cached job that is still running or finished with a result; a cancelled, failed or empty one is
     * started again.
     */
    static final class ImageJobs {

        private ImageJobs() {
        }

        static <T> CompletableFuture<T> reuseOrStart(
                @Nullable CompletableFuture<T> cached, Supplier<CompletableFuture<T>> start) {
            if (cached != null) {
                if (!cached.isDone()) {
                    return cached;
                }
                // A finished job holding null is how a failed image looks after exceptionally, so
                // it counts as failed and is started again.
                if (!cached.isCancelled() && !cached.isCompletedExceptionally() && cached.getNow(null) != null) {
                    return cached;
                }
            }
            return start.get();
        }
    }

    private GlobeClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(GlobePipelines::register);
        modBus.addListener((AddClientReloadListenersEvent event) -> {
            Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "globe_pipelines");
            event.addListener(id, (ResourceManagerReloadListener) manager -> {
                GlobePipelines.reloaded();
                // Images are thrown away on reload because the water colour they were made with
                // may have changed.
                IMAGES.clear();
                stale = true;
            });
            // Shaders load first, so the pipelines reloaded here see the new programs.
            event.addDependency(VanillaClientListeners.SHADERS, id);
        });
        NeoForge.EVENT_BUS.addListener(GlobeClient::prepare);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, GlobeClient::draw);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /**
     * The far plane to use: the globe's when it reaches further than the one asked for, otherwise the one asked for.
     */
    public static float farPlane(float vanilla) {
        float mine = farPlane;
        return mine > vanilla ? mine : vanilla;
    }

    private static void clear() {
        IMAGES.clear();
        gridFor = null;
        job = null;
        broken = false;
        farPlane = 0.0f;
        DAYLIGHT.clear();
        RENDERER.clear();
    }

    private static void prepare(PrepareRenderBuffersEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the main level view gets a globe; portal views and other renderers are skipped.
        if (event.getLevelRenderer() != mc.levelRenderer || PortalRenderScope.renderingView()) {
            return;
        }
        RENDERER.beginFrame();
        // Reset before preparing so any early return below leaves no globe and the vanilla far
        // plane.
        farPlane = 0.0f;
        try {
            prepareFrame(mc, event.getLevelRenderState());
        } catch (RuntimeException e) {
            // Off in this level until the grid changes or resources reload.
            LOGGER.error("Hard Hoof: preparing the globe failed; it stays off in this level", e);
            broken = true;
            farPlane = 0.0f;
            RENDERER.clearTexture();
        }
    }

    /**
     * Starts or takes in this level's image, then sets the uniforms and the far plane for this frame's draw.
     */
    private static void prepareFrame(Minecraft mc, LevelRenderState state) {
        ClientLevel level = mc.level;
        FarGrid grid = ENABLED && level != null ? FarTerrainClient.grid(level.dimension().identifier()) : null;
        if (level == null || grid == null) {
            forget();
            return;
        }
        // A stale flag restarts even for the same grid, so a reload rebuilds the image on the next
        // frame.
        if (grid != gridFor || stale) {
            start(mc, level, grid);
        }
        // Checked after start, which clears broken, so a new grid or reload gives the globe
        // another chance.
        if (broken) {
            return;
        }
        take();
        if (!RENDERER.textured()) {
            return;
        }
        PlanetFrame frame = frame(level, grid);
        if (frame == null) {
            return;
        }
        Vec3 camera = state.cameraRenderState.pos;
        GlobeView view = GlobeView.at(frame, camera.y, RENDERER.highest());
        if (!view.draws()) {
            return;
        }
        DAYLIGHT.update(level, mc.gameRenderer.gameRenderState().lightmapRenderState, camera.x);
        GlobeUniforms uniforms = RENDERER.uniforms;
        uniforms.set(frame, view, camera.x, camera.y, camera.z, RENDERER.lowest(), RENDERER.span(), RENDERER.cellBlocks());
        uniforms.daylight(DAYLIGHT);
        // The level's own sun is worked out even when a hand-over exists, since the hand-over is
        // built from it.
        double[] sun = GlobeUniforms.sunFromAngle(sunAngle(state.skyRenderState, DAYLIGHT.cameraTick()));
        PlanetHandover handover = handover(level, state, sun);
        boolean airless = PlanetTime.profile(level.dimension()).airless();
        if (handover != null) {
            // Lit from the hand-over's sun, with its share of space and star colour.
            Vec3d toward = handover.globeSun();
            uniforms.sun(toward.x(), toward.y(), toward.z());
            uniforms.space(handover.share(), 1.0, handover.starRgb());
            // An airless dimension never gets air, whatever the hand-over says.
            uniforms.air(!airless && handover.air());
        } else {
            uniforms.sun(sun[0], sun[1], sun[2]);
            uniforms.space(0.0, 1.0, 0xFFFFFF);
            uniforms.air(!airless);
        }
        RENDERER.prepare(RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
        // Set last, so a failure anywhere above leaves the far plane at 0.
        farPlane = (float) view.farPlane();
    }

    /**
     * The hand-over to free space, or {@code null} when free rendering is off or the hand-over failed, in which case
     * the planet's own light is used.
     */
    private static @Nullable PlanetHandover handover(
            ClientLevel level, LevelRenderState state, double[] sun) {
        if (!FreeRenderClient.enabled()) {
            return null;
        }
        try {
            return PlanetHandover.of(level, state.cameraRenderState.pos,
                    state.cameraRenderState.cameraEntityPartialTicks, new Vec3d(sun[0], sun[1], sun[2]));
        } catch (RuntimeException e) {
            // Logged once per session, since this runs every frame; clear does not reset it.
            if (!handoverWarned) {
                LOGGER.error("Hard Hoof: the globe's hand-over to free space failed; the planet's own light is used", e);
            }
            handoverWarned = true;
            return null;
        }
    }

    private static boolean handoverWarned;

    private static void start(Minecraft mc, ClientLevel level, FarGrid grid) {
        gridFor = grid;
        if (stale) {
            IMAGES.clear();
        }
        stale = false;
        broken = false;
        DAYLIGHT.clear();
        RENDERER.clearTexture();
        // The level's own image must match its sea level and height exactly, unlike imageFor.
        job = image(grid, level.getSeaLevel(), TallView.isTall(level.getHeight()), true);
    }

    /**
     * A grid's image, reusing any cached one whatever sea level and height it was made for.
     */
    public static CompletableFuture<GlobeImage> imageFor(FarGrid grid, int seaLevel, boolean tall) {
        return image(grid, seaLevel, tall, false);
    }

    private static CompletableFuture<GlobeImage> image(
            FarGrid grid, int seaLevel, boolean tall, boolean exact) {
        Made made = IMAGES.get(grid);
        // An exact request only reuses an image made for the same sea level and height.
        boolean suitable = made != null && (!exact
                || (made.seaLevel == seaLevel && made.tall == tall));
        CompletableFuture<GlobeImage> job = ImageJobs.reuseOrStart(suitable ? made.job : null, () -> {
            // Read on the calling thread before going async, since the atlas belongs to the render
            // side.
            int water = waterSprite(Minecraft.getInstance());
            return CompletableFuture.supplyAsync(
                    () -> GlobeImage.of(grid, seaLevel, tall, water), Util.backgroundExecutor())
                    .exceptionally(failure -> {
                        LOGGER.warn("Hard Hoof: the globe's textures could not be made", failure);
                        return null;
                    });
        });
        // Only a new job is cached, so a reused one keeps the sea level and height it was made
        // for.
        if (made == null || made.job != job) {
            IMAGES.put(grid, new Made(seaLevel, tall, job));
        }
        return job;
    }

    /** Uploads a finished image. A missing or failed one turns the globe off in this level. */
    private static void take() {
        CompletableFuture<GlobeImage> pending = job;
        if (pending == null || !pending.isDone()) {
            return;
        }
        // Cleared first, so a finished job is taken once whatever happens next.
        job = null;
        GlobeImage image = pending.getNow(null);
        if (image == null) {
            broken = true;
            return;
        }
        try {
            RENDERER.upload(image);
        } catch (RuntimeException e) {
            LOGGER.warn("Hard Hoof: the globe's textures could not be uploaded; it stays off in this level", e);
            broken = true;
            RENDERER.clearTexture();
        }
    }

    private static void forget() {
        // Nothing to forget; returning here saves clearing the texture every frame outside a globe
        // level.
        if (gridFor == null && job == null) {
            return;
        }
        gridFor = null;
        job = null;
        broken = false;
        RENDERER.clearTexture();
    }

    /**
     * The level's planet frame: the one space motion knows, otherwise one built from the grid's size, or
     * {@code null} when the grid is too small or the level has no room above sea level.
     */
    @Nullable
    static PlanetFrame frame(ClientLevel level, FarGrid grid) {
        PlanetFrame known = SpaceMotion.clientFrame(level);
        if (known != null) {
            return known;
        }
        int seaLevel = level.getSeaLevel();
        int top = level.getMaxY() + 1;
        // Grids under 16 blocks on a side, or a top at or below sea level, give no frame; top is
        // one past the highest block, e.g. max Y 319 gives 320.
        return grid.blocksX >= 16 && grid.blocksZ >= 16 && top > seaLevel
                ? new PlanetFrame(grid.blocksX, grid.blocksZ, seaLevel, top)
                        .withPhysical(PlanetTime.geometry(level.dimension()))
                : null;
    }

    /** The sun's angle: the sky's own under the overworld skybox, otherwise the angle at the local tick. */
    static double sunAngle(SkyRenderState sky, float localTick) {
        return sky.skybox == DimensionType.Skybox.OVERWORLD
                ? sky.sunAngle
                : GlobeUniforms.sunAngleAt(localTick);
    }

    /**
     * The water sprite's alpha-weighted average colour, untinted, or white when it cannot be read.
     */
    private static int waterSprite(Minecraft mc) {
        try {
            TextureAtlasSprite sprite = mc.getAtlasManager()
                    .getAtlasOrThrow(AtlasIds.BLOCKS)
                    .getSprite(WATER_SPRITE);
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            long r = 0;
            long g = 0;
            long b = 0;
            long weight = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = sprite.getPixelRGBA(0, x, y);
                    // Unsigned shift, so alpha stays 0 to 255 and never turns negative.
                    int alpha = pixel >>> 24;
                    r += ((pixel >> 16) & 0xFF) * alpha;
                    g += ((pixel >> 8) & 0xFF) * alpha;
                    b += (pixel & 0xFF) * alpha;
                    weight += alpha;
                }
            }
            // A fully transparent sprite would otherwise divide by zero.
            if (weight == 0) {
                return 0xFFFFFF;
            }
            // Average per channel, weighted by alpha, so clear pixels add nothing.
            return (int) (r / weight) << 16 | (int) (g / weight) << 8 | (int) (b / weight);
        } catch (RuntimeException e) {
            // A missing sprite is not worth a broken planet.
            return 0xFFFFFF;
        }
    }

    /**
     * Draws what {@code prepare} set up, after the opaque features of the main level view.
     */
    private static void draw(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        if (event.getLevelRenderer() != Minecraft.getInstance().levelRenderer
                || PortalRenderScope.renderingView()) {
            return;
        }
        try {
            RENDERER.draw(event);
        } catch (RuntimeException e) {
            LOGGER.error("Hard Hoof: drawing the globe failed; it stays off in this level", e);
            broken = true;
            farPlane = 0.0f;
            RENDERER.clearTexture();
        }
    }
}
