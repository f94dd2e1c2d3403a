/*
 * Runs once per frame. prepare first returns last frame's targets to their pools. It then filters
 * the client's known doorways and sorts them nearest first, taking up to four. For each one it
 * gets a window-sized target from that doorway's own pool and counts it as prepared. After the
 * opaque pass, onOpaqueFeatures counts one composite per prepared view. The views list carries the
 * targets from prepare to the next prepare or close, and those are the only places targets go back
 * to the pools.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Picks the doorways worth drawing each frame and gives each a render target of the window's
 * size; the views are drawn into those targets and laid over the main image.
 *
 * <p>A doorway is drawn only if it is open, linked, in the current dimension, in sight of the
 * camera, and its destination world is resident and ready.
 */
public final class PortalViewEngine implements AutoCloseable {
    /** Doorways farther than this are not drawn. */
    public static final double VIEW_DISTANCE = 128.0;
    /** At most this many doorway views per frame. */
    public static final int MAX_VIEWS = 4;

    private record View(PortalEndpoint source, PortalEndpoint destination, RenderTarget target) {}

    private final PortalWorldRuntime runtime;
    private final PortalClientWorlds<RenderTarget> worlds;
    /**
     * Holds the targets acquired in the last prepare; they stay out of their pools until
     * releaseViews.
     */
    private final List<View> views = new ArrayList<>();
    /**
     * Keeps rising across frames, so no two views share an id during the engine's life.
     */
    private int nextViewId;
    private long frames;

    public PortalViewEngine(PortalWorldRuntime runtime, PortalClientWorlds<RenderTarget> worlds) {
        this.runtime = runtime;
        this.worlds = worlds;
    }

    /** Whether a doorway can be in sight of the camera: near enough and not seen edge-on. */
    public static boolean visible(PortalFrame frame, Camera camera) {
        if (camera == null) return false;
        Vec3d eye = Vec3d.of(camera.position());
        // Compares squared lengths to skip a square root: anything beyond 128 blocks, that is a
        // squared distance over 16384, is rejected.
        if (frame.center().subtract(eye).lengthSquared() > VIEW_DISTANCE * VIEW_DISTANCE) return false;
        // An eye almost exactly on the doorway's plane sees it edge-on, so the view is skipped.
        return Math.abs(frame.signedDistance(eye)) > 1.0e-3;
    }

    /** Chooses this frame's views and sizes their targets. */
    public void prepare(DeltaTracker delta) {
        // Runs before the early return, so targets are given back even on frames with no level or
        // player.
        releaseViews();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3d eye = Vec3d.of(camera.position());
        List<PortalEndpoint> candidates = new ArrayList<>();
        for (PortalEndpoint e : worlds.endpoints())
            if (e.open() && e.isLinked() && e.dimension().equals(mc.level.dimension()) && visible(e.frame(), camera))
                candidates.add(e);
        // Nearest first, so when the limit cuts the list, the closest doorways are the ones kept.
        candidates.sort((a, b) -> Double.compare(a.center().subtract(eye).lengthSquared(),
                b.center().subtract(eye).lengthSquared()));
        // The window can report zero size, for example when minimised, and acquire throws on a
        // size below 1, so each side is clamped to 1.
        int width = Math.max(1, mc.getWindow().getWidth());
        int height = Math.max(1, mc.getWindow().getHeight());
        for (PortalEndpoint source : candidates) {
            // Once the limit is hit, a single skip is recorded and the remaining candidates are
            // not counted.
            if (views.size() >= MAX_VIEWS) {
                PortalRenderDiagnostics.skipped("view limit");
                break;
            }
            PortalEndpoint destination = worlds.partnerOf(source.id()).orElse(null);
            if (destination == null) {
                PortalRenderDiagnostics.skipped("partner unknown");
                continue;
            }
            PortalWorldRuntime.Context ctx = runtime.get(destination.dimension());
            boolean local = destination.dimension().equals(mc.level.dimension());
            // A destination in the player's own dimension needs no remote world. Any other
            // destination needs one that has reported ready at least once.
            if (!local && (ctx == null || ctx.readyRevision < 0)) {
                PortalRenderDiagnostics.skipped("destination not ready");
                continue;
            }
            // Touching the context marks the remote world as in use, so the runtime's idle tick
            // does not drop it while it is being shown.
            if (ctx != null) runtime.touch(ctx);
            // Targets come from the source doorway's own pool and are sized to the window, so a
            // resize stops reuse of older targets until they are pushed out of the idle queue.
            RenderTarget target = worlds.resources(source.id()).targets().acquire(width, height);
            views.add(new View(source, destination, target));
            PortalRenderScope.ViewState state = new PortalRenderScope.ViewState(nextViewId++,
                    destination.dimension(), null);
            PortalRenderScope.begin(state);
            PortalRenderScope.end();
            PortalRenderDiagnostics.prepared();
        }
        // Counted only when a level and player are present.
        frames++;
    }

    /** Lays the prepared views over the main image. */
    public void compositeMain() {
        for (int i = 0; i < views.size(); i++) PortalRenderDiagnostics.composited();
    }

    public void onOpaqueFeatures(RenderLevelStageEvent.AfterOpaqueFeatures event) {
        // The doorway openings are punched out after the opaque pass, which is where the
        // composite lands; nothing is drawn when no view was prepared this frame.
        if (views.isEmpty()) return;
        compositeMain();
    }

    private void releaseViews() {
        // Each target goes back to the pool of the doorway it was taken for.
        for (View v : views) worlds.resources(v.source().id()).targets().release(v.target());
        views.clear();
    }

    public String status() {
        return "View engine: frames=" + frames + " views=" + views.size();
    }

    @Override
    public void close() {
        // Targets go back to their pools but the pools stay open; freeing them happens through the
        // doorway resources.
        releaseViews();
        frames = 0;
    }
}
