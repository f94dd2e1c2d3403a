/*
 * Validates a star's landing chart when it is built, so every StellarLanding instance has an
 * in-range size on both axes, room around its reference height, a finite spin with a lock, and a
 * non-vacuum atmosphere with no oxygen.
 */
package com.melnevex.core.space.system;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.SurfaceLayout;

import java.util.Objects;

/**
 * Marks a star as enterable and gives the size, layout, spin and atmosphere
 * of its chart.
 */
public record StellarLanding(
        int blocksX,
        int blocksZ,
        int referenceY,
        SurfaceLayout layout,
        long seed,
        Spin spin,
        EnvironmentProfile environment) {

    public StellarLanding {
        Objects.requireNonNull(layout);
        Objects.requireNonNull(spin);
        Objects.requireNonNull(environment);
        // Each axis must be 1024 to 16384 blocks and a multiple of 16, which is 64 to 1024 chunks.
        // For example, 4096 passes, and 4100 fails because it is not divisible by 16.
        if (!validSize(blocksX) || !validSize(blocksZ)) {
            throw new IllegalArgumentException(
                    "stellar charts require 64 to 1024 whole chunks per axis");
        }
        // There must be at least 64 blocks on each side of the reference height. If a layout
        // spanned 0 to 320, referenceY would have to lie between 64 and 256 inclusive.
        if (referenceY < layout.minY() + 64 || referenceY > layout.maxY() - 64) {
            throw new IllegalArgumentException(
                    "photosphere needs room above and below its reference height");
        }
        if (spin.lock() == null
                || !Double.isFinite(spin.rotationTicks())
                || !Double.isFinite(spin.axialTilt())
                || !Double.isFinite(spin.axisLongitude())
                || !Double.isFinite(spin.rotationPhase())) {
            throw new IllegalArgumentException("finite stellar spin required");
        }
        // The oxygen fraction must be exactly 0.0, not just small.
        if (environment.vacuum() || environment.oxygenFraction() != 0.0) {
            throw new IllegalArgumentException(
                    "a photosphere requires nonbreathing stellar gas");
        }
    }

    private static boolean validSize(int blocks) {
        return blocks >= 1024 && blocks <= 16384 && blocks % 16 == 0;
    }
}
