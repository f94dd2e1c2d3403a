package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.celestial.SurfaceLayout;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.core.space.system.Body;
import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.globe.GlobeClient;
import com.melnevex.portals.client.space.globe.GlobeImage;
import com.melnevex.portals.client.space.globe.GlobeRenderer;
import com.melnevex.portals.client.space.globe.GlobeUniforms;
import com.melnevex.portals.client.space.globe.GlobeView;
import com.melnevex.portals.client.space.sky.SkyDrawable;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.space.PlanetFrame;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Textured globes of free-space bodies.
 *
 * <p>A body's globe is baked from its surface dimension's far-terrain grid when one of the
 * same size is loaded, otherwise from a procedural stand-in built from the body's frame.
 * A new bake starts only when the source changes or a failed bake's retry is due; a failed
 * bake backs off and keeps the current texture. Replaced renderers are retired and kept for
 * a few frames before they are dropped.
 */
final class FreeGlobes {

    /** Cache key of a procedural stand-in globe. */
    private record Stand(long seed, String bodyId, PlanetFrame frame, SurfaceProfile profile) {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Frames without a request before a globe is freed; also the longest retry wait. */
    static final int KEEP_FRAMES = 1200;

    static final class Globe {
        final String bodyId;
        GlobeRenderer renderer = new GlobeRenderer();
        @Nullable Object source;
        @Nullable CompletableFuture<GlobeImage> job;
        boolean failed;
        long wanted;
        long retryAt;
        int failures;

        Globe(String bodyId) {
            this.bodyId = bodyId;
        }

        /**
         * Ask for an image of {@code key}'s source. {@code make} runs only when the source
         * changed, or when no job is in flight and a retry is due.
         */
        void want(Object key, java.util.function.Supplier<CompletableFuture<GlobeImage>> make) {
            // Every call stamps the frame, so a globe asked for at least once in every KEEP_FRAMES
            // frames is never freed by beginFrame.
            wanted = frame;
            boolean same = key.equals(source);
            // An unchanged source starts nothing while a job runs, while no retry is scheduled
            // (retryAt 0 means the last bake succeeded), or before the retry frame.
            if (same && (this.job != null || retryAt == 0L || frame < retryAt)) {
                return;
            }
            source = key;
            this.failed = false;
            this.retryAt = 0L;
            // A new source resets the back-off; a retry of the same source keeps the failure count
            // so the wait keeps growing.
            if (!same) {
                this.failures = 0;
            }
            try {
                this.job = make.get();
                // A null future counts as a failed start and schedules a retry rather than leaving
                // the globe with no job and no retry.
                if (this.job == null) {
                    retry();
                }
            }
            catch (RuntimeException e) {
                LOGGER.warn("Hard Hoof: starting the globe of {} failed; its current texture is kept", this.bodyId, e);
                this.job = null;
                retry();
            }
        }

        /** Upload a finished bake, drop a dead one. Called once per frame. */
        void take() {
            CompletableFuture<GlobeImage> job = this.job;
            if (job == null || !job.isDone()) {
                return;
            }
            this.job = null;
            GlobeImage image = job.isCompletedExceptionally() || job.isCancelled() ? null : job.getNow(null);
            if (image == null) {
                retry();
                return;
            }
            // Swap atomically: the current texture keeps showing until the new one is complete.
            GlobeRenderer fresh = new GlobeRenderer();
            try {
                // The fresh renderer gets its frame tick before the upload, as every live renderer
                // does in beginFrame.
                fresh.beginFrame();
                fresh.upload(image);
                if (!fresh.textured()) {
                    // The upload left no texture: retire the new renderer and try again later.
                    bury(fresh);
                    retry();
                    return;
                }
                GlobeRenderer old = this.renderer;
                this.renderer = fresh;
                // The replaced renderer is retired, not freed at once.
                bury(old);
                // Success clears the whole back-off, so the next source change or reload starts
                // from the shortest wait.
                this.failed = false;
                this.failures = 0;
                this.retryAt = 0L;
            }
            catch (RuntimeException e) {
                LOGGER.warn("Hard Hoof: the globe of {} could not be uploaded; its current texture is kept", this.bodyId, e);
                // A half-built renderer is retired like any other rather than freed at once.
                bury(fresh);
                retry();
            }
        }

        /**
         * Back off a failed build: the wait starts at 120 frames and doubles per failure,
         * capped at {@link #KEEP_FRAMES} frames.
         */
        void retry() {
            // With failures capped at 4 the shift reaches 120 << 4 = 1920, so the min clamps the
            // 5th and later waits to 1200; the waits run 120, 240, 480, 960, 1200 frames.
            this.retryAt = frame + Math.min(KEEP_FRAMES, 120L << failures);
            if (failures < 4) {
                failures += 1;
            }
        }
    }

    /** A retired renderer, kept until frame {@code until}. */
    private record Dying(GlobeRenderer renderer, long until) {}

    /** Frames a retired renderer is kept before it is dropped. */
    private static final int DYING_FRAMES = 5;

    private static final Map<String, Globe> GLOBES = new HashMap<>();
    private static final List<Dying> DYING = new java.util.ArrayList<>();
    private static long frame;

    private FreeGlobes() {}

    /**
     * Per-frame bookkeeping: drops expired retired renderers, frees globes not wanted for
     * {@link #KEEP_FRAMES} frames and takes finished bakes.
     */
    static void beginFrame() {
        // The frame counter only grows; wanted, retryAt and Dying.until are all measured against
        // it.
        frame += 1L;
        DYING.removeIf(dying -> {
            // Retired renderers still get their frame tick until they are dropped, so resources in
            // use by recent frames are not released early.
            dying.renderer().beginFrame();
            return frame > dying.until();
        });
        java.util.Iterator<Globe> it = GLOBES.values().iterator();
        while (it.hasNext()) {
            Globe globe = it.next();
            // A globe unrequested for more than KEEP_FRAMES frames is retired and removed; its
            // next request starts a fresh Globe with no source.
            if (frame - globe.wanted > KEEP_FRAMES) {
                bury(globe.renderer);
                it.remove();
                continue;
            }
            globe.renderer.beginFrame();
            // take runs after beginFrame on the current renderer, so a swapped-in renderer was
            // already ticked inside take.
            globe.take();
        }
    }

    /**
     * Renderers are retired, not freed at once, since they may still be drawn this frame; DYING is
     * kept.
     */
    static void clear() {
        for (Globe globe : GLOBES.values()) {
            bury(globe.renderer);
        }
        GLOBES.clear();
    }

    /** Retire a renderer: clear it and keep it in DYING for {@link #DYING_FRAMES} frames. */
    private static void bury(GlobeRenderer renderer) {
        renderer.clear();
        DYING.add(new Dying(renderer, frame + DYING_FRAMES));
    }

    /** After a resource reload every globe is baked again on its next request. */
    static void reloaded() {
        for (Globe globe : GLOBES.values()) {
            // A null source makes the next want see a changed key and bake again; the old job is
            // dropped without being cancelled, and its result is ignored.
            globe.source = null;
            globe.job = null;
            globe.failed = false;
            globe.failures = 0;
            globe.retryAt = 0L;
        }
    }

    /** Whether a body's globe holds a texture right now (asks for one). */
    static boolean ready(FreeRenderClient.Snapshot snapshot, int index) {
        // Asking for readiness also requests the image, so polling ready keeps the globe alive.
        Globe globe = want(snapshot, index);
        return globe != null && globe.renderer.textured();
    }

    /** The body's globe, requesting its image; null when the body has none or its globe failed. */
    static @Nullable Globe want(FreeRenderClient.Snapshot snapshot, int index) {
        Body body = snapshot.state().body(index);
        PlanetFrame frame = snapshot.poses().frame(index);
        if (body == null || frame == null) {
            return null;
        }
        // Globes are keyed by body id, so one globe serves a body across snapshots and views.
        Globe globe = GLOBES.computeIfAbsent(body.id(), Globe::new);
        FarGrid grid = grid(body);
        if (grid != null) {
            // A land body's real chart: the surface dimension's own far terrain.
            int sea = frame.seaLevel();
            // The chart is treated as tall when the world top reaches above the compact layout's
            // highest block.
            boolean tall = frame.worldTop() >= SurfaceLayout.COMPACT.maxY() + 1;
            globe.want(grid, () -> GlobeClient.imageFor(grid, sea, tall));
        }
        else {
            // Otherwise a procedural stand-in, built off the render thread.
            long seed = snapshot.system().seed();
            ClientBodies.Surface surface = ClientBodies.surface(body.id());
            SurfaceProfile profile = surface == null ? SurfaceProfile.LEGACY_TERRAN : surface.profile();
            globe.want(new Stand(seed, body.id(), frame, profile), () -> CompletableFuture
                    .supplyAsync(() -> ProceduralGlobe.of(body, seed, frame, profile), Util.backgroundExecutor())
                    .exceptionally(failure -> {
                        LOGGER.warn("Hard Hoof: the stand-in globe of {} could not be made", body.id(), failure);
                        return null;
                    }));
        }
        // A globe flagged failed by a drawing error is withheld until a later bake or reload
        // clears the flag.
        return globe.failed ? null : globe;
    }

    /** The surface dimension's far-terrain grid; null when it is not loaded or differs in size from the frame. */
    private static @Nullable FarGrid grid(Body body) {
        ClientBodies.Surface surface = ClientBodies.surface(body.id());
        if (surface == null || surface.level() == null) {
            return null;
        }
        FarGrid grid = FarTerrainClient.grid(surface.level().identifier());
        if (grid == null) {
            return null;
        }
        PlanetFrame frame = surface.frame();
        return grid.blocksX == frame.blocksX() && grid.blocksZ == frame.blocksZ() ? grid : null;
    }

    /** A drawable of the body's globe; null until the globe holds a texture. */
    static @Nullable SkyDrawable draw(
        FreeRenderClient.Snapshot snapshot,
        int index,
        GlobePlacement placement,
        @Nullable Quaternionf turn,
        double opacity,
        boolean air,
        int starRgb) {
        Globe globe = want(snapshot, index);
        PlanetFrame frame = snapshot.poses().frame(index);
        if (globe == null || frame == null || !globe.renderer.textured()) {
            return null;
        }
        Body body = snapshot.state().body(index);
        ClientBodies.Surface surface = body == null ? null : ClientBodies.surface(body.id());
        // An airless or vacuum surface overrides the caller's atmosphere request.
        if (surface != null && (surface.profile().airless() || surface.environment().vacuum())) {
            air = false;
        }
        Matrix4f model = placement.model();
        if (turn != null) {
            // The turn is applied after the placement's model, rotating the placed globe.
            model = new Matrix4f().rotation(turn).mul(model);
        }
        return new Draw(globe, frame, placement, model, opacity, air, starRgb);
    }

    private static final class Draw implements SkyDrawable {
        private final FreeGlobes.Globe globe;
        private final PlanetFrame frame;
        private final GlobePlacement placement;
        private final Matrix4f model;
        private final double opacity;
        private final boolean air;
        private final int starRgb;
        private @Nullable GpuBufferSlice transforms;
        private boolean broken;

        Draw(FreeGlobes.Globe globe,
            PlanetFrame frame,
            GlobePlacement placement,
            Matrix4f model,
            double opacity,
            boolean air,
            int starRgb) {
            this.globe = globe;
            this.frame = frame;
            this.placement = placement;
            this.model = model;
            this.opacity = opacity;
            this.air = air;
            this.starRgb = starRgb;
        }

        @Override
        public double distance() {
            return this.placement.distance();
        }

        @Override
        public void prepare() {
            GlobeRenderer r = this.globe.renderer;
            if (!r.textured()) {
                return;
            }
            try {
                double cameraY = this.placement.cameraY(this.frame);
                GlobeView view = GlobeView.inSpace(this.frame, cameraY, r.highest());
                GlobeUniforms u = r.uniforms();
                u.set(this.frame, view, this.placement.chartX(), cameraY, this.placement.chartZ(), r.lowest(), r.span(), r.cellBlocks());
                u.noDaylight();
                u.sun(this.placement.sun().x(), this.placement.sun().y(), this.placement.sun().z());
                u.space(1.0, this.opacity, this.starRgb);
                u.air(this.air);
                r.prepare(false);
            }
            catch (RuntimeException e) {
                LOGGER.error("Hard Hoof: readying the globe of {} failed; it stays a disc", this.globe.bodyId, e);
                this.broken = true;
                // Marking the globe failed hides it from want callers until a successful bake or
                // reload clears the flag.
                this.globe.failed = true;
                this.globe.retry();
            }
        }

        @Override
        public boolean beforePass(Matrix4fc camera) {
            // Nothing is written to the dynamic uniforms for a broken draw or a renderer not
            // ready, so draw then sees null transforms and does nothing.
            if (this.broken || !this.globe.renderer.ready()) {
                return false;
            }
            this.transforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(camera).mul(this.model), new Vector4f(1.0F), new Vector3f(), new Matrix4f());
            return true;
        }

        @Override
        public void draw(RenderPass pass, @Nullable GpuBufferSlice projection, GpuBufferSlice fog) {
            GpuBufferSlice transforms = this.transforms;
            if (transforms == null || this.broken) {
                return;
            }
            try {
                this.globe.renderer.draw(pass, transforms, projection, fog);
            }
            catch (RuntimeException e) {
                LOGGER.error("Hard Hoof: drawing the globe of {} failed; it stays a disc", this.globe.bodyId, e);
                this.broken = true;
                this.globe.failed = true;
                this.globe.retry();
            }
        }
    }
}
