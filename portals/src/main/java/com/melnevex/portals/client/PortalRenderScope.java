/*
 * Keeps the global state of which doorway view is being drawn, so other render code can tell
 * whether it is inside a view. The state is static and unsynchronised, so callers are expected to
 * use it from the render thread. begin and end bracket a view. Inside that bracket,
 * usePerspectiveProjection and restorePair bracket a pass that needs the view's projection. The
 * saved projection and type live in single fields, so each swap must be restored before the next
 * one starts.
 */
package com.melnevex.portals.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Whether a doorway's view is being rendered right now, and which: renderers of the player's own
 * world leave the view alone, and sky passes inside a view borrow its perspective projection.
 */
public final class PortalRenderScope {
    /** The view being rendered: its id, the world it shows, and its perspective projection. */
    public record ViewState(int viewId, ResourceKey<Level> dimension, @Nullable GpuBufferSlice perspective) {
    }

    /**
     * Null whenever no view is being drawn; renderingView simply tests it.
     */
    private static @Nullable ViewState active;
    /**
     * Together with savedType, holds the projection that was swapped out, until restorePair puts
     * it back; both are null outside a swap.
     */
    private static @Nullable GpuBufferSlice savedProjection;
    private static @Nullable ProjectionType savedType;

    private PortalRenderScope() {
    }

    /** A view starts rendering. */
    public static void begin(ViewState view) {
        active = view;
    }

    /** The view finished rendering. */
    public static void end() {
        active = null;
    }

    public static @Nullable ViewState active() {
        return active;
    }

    public static boolean renderingView() {
        return active != null;
    }

    /**
     * Inside a view with its own perspective projection, swaps it in and returns the projection it
     * replaced (restore it with {@link #restorePair}); otherwise swaps nothing and returns null.
     */
    public static @Nullable GpuBufferSlice usePerspectiveProjection() {
        // Reads the field once, so a concurrent end cannot make the two null checks disagree.
        ViewState view = active;
        if (view == null || view.perspective() == null) {
            return null;
        }
        // The current buffer and type are saved before setProjectionMatrix overwrites them.
        savedProjection = RenderSystem.getProjectionMatrixBuffer();
        savedType = RenderSystem.getProjectionType();
        RenderSystem.setProjectionMatrix(view.perspective(), ProjectionType.PERSPECTIVE);
        return savedProjection;
    }

    /** Puts back the projection {@link #usePerspectiveProjection} swapped out. */
    public static void restorePair() {
        // When nothing was swapped, both fields are null, so the call is a no-op that only clears
        // them again.
        if (savedProjection != null && savedType != null) {
            RenderSystem.setProjectionMatrix(savedProjection, savedType);
        }
        savedProjection = null;
        savedType = null;
    }
}
