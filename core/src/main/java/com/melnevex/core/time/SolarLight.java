/*
 * Keeps one provider in a static volatile field shared by all levels; callers capture a per-level
 * scene from it and read samples at world coordinates, getting null when no provider is installed
 * or it returns no scene. Sample validates itself on construction, so every Sample has finite,
 * non-negative fluxes, a visible fraction in [0, 1] and a unit star direction.
 */
package com.melnevex.core.time;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.Optional;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Bridge to a continuous, physical light model.
 *
 * <p>An installed provider reports the star direction and the irradiance at a point, not a color
 * or brightness.
 */
public final class SolarLight {

    @FunctionalInterface
    public interface Provider {
        /** Snapshot the solar scene for a level, or {@code null} when none is available. */
        @Nullable
        Scene capture(Level level);
    }

    @FunctionalInterface
    public interface Scene {
        Sample read(double x, double y, double z);
    }

    public record Sample(
            boolean ready,
            double epochSeconds,
            long sequence,
            Vec3d towardStarLocal,
            double normalFluxWm2,
            double horizontalFluxWm2,
            double visibleFraction) {

        public Sample {
            // The isFinite checks come first because NaN fails every comparison and would
            // otherwise pass the range tests. The unit-length check, within 1e-9 on the squared
            // length, is what elevationDegrees relies on.
            if (!Double.isFinite(epochSeconds) || epochSeconds < 0
                    || sequence < 0
                    || !Double.isFinite(normalFluxWm2) || normalFluxWm2 < 0
                    || !Double.isFinite(horizontalFluxWm2) || horizontalFluxWm2 < 0
                    || !Double.isFinite(visibleFraction) || visibleFraction < 0
                    || visibleFraction > 1
                    || towardStarLocal == null
                    || !Double.isFinite(towardStarLocal.lengthSquared())
                    || Math.abs(towardStarLocal.lengthSquared() - 1) > 1e-9) {
                throw new IllegalArgumentException("invalid physical solar sample");
            }
        }

        public double elevationDegrees() {
            // For a unit vector y is the sine of elevation; the clamp keeps asin defined when
            // rounding lands just past ±1. PENDING's y of -1 gives -90.
            return Math.toDegrees(Math.asin(Math.clamp(towardStarLocal.y(), -1, 1)));
        }
    }

    /** A scene whose samples are not ready: the star straight below, no flux. */
    public static final Scene PENDING = (x, y, z) -> new Sample(
            false, 0, 0, new Vec3d(0, -1, 0), 0, 0, 0);

    /**
     * Volatile so that another thread's reads see a value set by install.
     */
    private static volatile @Nullable Provider provider;

    private SolarLight() {
    }

    public static void install(@Nullable final Provider value) {
        provider = value;
    }

    public static Optional<Provider> installed() {
        return Optional.ofNullable(provider);
    }

    @Nullable
    public static Scene capture(final Level level) {
        // Reads the field once, so a concurrent install between the null check and the call cannot
        // lead to a null dereference.
        final Provider current = provider;
        return current == null ? null : current.capture(level);
    }

    @Nullable
    public static Sample read(final Level level, final double x, final double y, final double z) {
        // The coordinate check runs before capture, so non-finite input throws even when no
        // provider is installed.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("finite solar coordinates required");
        }
        final Scene scene = capture(level);
        return scene == null ? null : scene.read(x, y, z);
    }
}
