package com.melnevex.core.environment;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * What lies in the rock: gas pockets, coal gas in the walls, and aquifers.
 */
public interface Underground {
    /** What a pocket fills with. */
    enum Gas {
        /** Methane. */
        FIREDAMP,
        /** Air with the oxygen gone. */
        BLACKDAMP
    }

    /**
     * One gas pocket: its centre, its ellipsoid radii, its gas mix, its overpressure and its
     * volume.
     */
    record Pocket(
            Gas gas,
            int x,
            int y,
            int z,
            int radiusX,
            int radiusY,
            int radiusZ,
            GasMix mix,
            double overpressureKpa,
            int volume) {}

    /**
     * The aquifer under one column.
     *
     * <p>{@code top}/{@code bottom} bound the aquifer, {@code waterTop}/{@code waterBottom} bound
     * its water, and {@code headY} is its hydraulic head.
     */
    record Aquifer(int top, int bottom, int waterTop, int waterBottom, int headY) {
        /** Whether this height of the column is in the water. */
        public boolean water(int y) {
            // Both bounds are inclusive, so waterTop and waterBottom themselves count as wet.
            return y <= waterTop && y >= waterBottom;
        }

        /** Whether the head lies above the ground. */
        public boolean artesian(int groundY) {
            return headY > groundY;
        }

        /** The absolute pressure at {@code y}, with sea level taken at y 63. */
        public double pressureAtm(int y) {
            // The head sets the column height: y 70 under a head at 70 gives 0 m, and any y above
            // the head is clamped to 0 m of water.
            return Physics.waterPressureAtm(Physics.airPressureAtm(headY - 63), Math.max(0, headY - y), false);
        }

        /**
         * The absolute pressure at {@code y} on this level's planet, falling back to
         * {@link #pressureAtm(int)} when the level has no planet surface.
         */
        public double pressureAtm(net.minecraft.world.level.Level level, int y, int seaLevel) {
            // This takes the fixed sea level of y 63 in the other overload instead of the seaLevel
            // passed in.
            if (PlanetFacts.surfaceOf(level) == null) return pressureAtm(y);
            return PlanetFacts.waterPressureAtm(level,
                    PlanetFacts.pressureAtm(level, headY - seaLevel), headY, y, false);
        }
    }

    /** An underground with no pockets, coal gas or aquifers. */
    Underground NONE = new Underground() {
        @Nullable
        @Override
        public Pocket pocket(net.minecraft.world.level.Level level, int x, int y, int z) {
            return null;
        }

        @Override
        public List<Pocket> pockets(net.minecraft.world.level.Level level, int chunkX, int chunkZ) {
            return List.of();
        }

        @Override
        public double coalGas(net.minecraft.world.level.Level level, int x, int y, int z) {
            return 0.0;
        }

        @Nullable
        @Override
        public Aquifer aquifer(net.minecraft.world.level.Level level, int x, int z) {
            return null;
        }
    };

    /** The pocket at this block, or null. */
    @Nullable Pocket pocket(net.minecraft.world.level.Level level, int x, int y, int z);

    /** The pockets of one chunk. */
    List<Pocket> pockets(net.minecraft.world.level.Level level, int chunkX, int chunkZ);

    /** How much coal gas the rock at {@code (x, y, z)} is holding. */
    double coalGas(net.minecraft.world.level.Level level, int x, int y, int z);

    /** The aquifer under this column, or null. */
    @Nullable Aquifer aquifer(net.minecraft.world.level.Level level, int x, int z);

    /** The underground in use: the installed one, else the planet facts if they are one, else empty. */
    static Optional<Underground> installed() {
        // An explicit install takes priority over planet facts that also implement Underground.
        Underground u = Holder.INSTALLED.get();
        if (u != null) return Optional.of(u);
        // Planet facts that also implement Underground answer without a separate install.
        return PlanetFacts.installed()
                .filter(f -> f instanceof Underground)
                .map(f -> (Underground) f);
    }

    /** The underground in use; {@link #NONE} where nothing is installed. */
    static Underground of(net.minecraft.world.level.Level level) {
        // The level argument is not used; the answer is the same for every level.
        return installed().orElse(NONE);
    }

    /** Installs an underground, returning the previous one. */
    static @Nullable Underground install(@Nullable Underground underground) {
        // Installing null removes the override, so installed() falls back to the planet facts
        // again.
        return Holder.INSTALLED.getAndSet(underground);
    }

    final class Holder {
        private static final java.util.concurrent.atomic.AtomicReference<Underground> INSTALLED =
                new java.util.concurrent.atomic.AtomicReference<>();

        private Holder() {}
    }
}
