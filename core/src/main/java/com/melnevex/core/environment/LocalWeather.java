package com.melnevex.core.environment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Seam for the local weather at a column, answered by whichever source has
 * been installed.
 */
public interface LocalWeather {
    /**
     * The weather at a column: precipitation, thunder, wind strength and
     * direction ({@code windX}, {@code windZ}), cloud, the pressure factor and
     * its tendency.
     */
    record Conditions(float precipitation, float thunder, float wind, float windX, float windZ, float cloud,
                      double pressureFactor, double tendency) {
        /** Precipitation above this counts as wet. */
        public static final float WET = 0.2f;
        /**
         * FAIR carries a unit wind direction along x while NONE has a zero one; both have no wind
         * strength.
         */
        public static final Conditions FAIR = new Conditions(0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0, 0.0);
        public static final Conditions NONE = new Conditions(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0, 0.0);
        public static final Conditions VACUUM = Conditions.NONE;

        public boolean wet() {
            return precipitation > WET;
        }
    }

    /**
     * The conditions at a column; {@link Conditions#NONE} where the level
     * allows no weather, null when no source is installed.
     */
    static @Nullable Conditions of(Level level, double x, double z) {
        // Levels without weather answer NONE before the installed source is asked, even when one
        // exists.
        if (!PlanetFacts.weatherAllowed(level)) return Conditions.NONE;
        LocalWeather weather = Holder.INSTALLED.get();
        // Null, unlike NONE, means no weather source is installed at all.
        return weather == null ? null : weather.at(level, x, z);
    }

    /** The conditions at the centre of a block's column. */
    static @Nullable Conditions of(Level level, BlockPos pos) {
        // Taken at the block's centre, so a column reads the same for any y.
        return of(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    @Nullable Conditions at(Level level, double x, double z);

    /** Ticks over which the pressure tendency is taken. */
    int TENDENCY_TICKS = 3000;

    /** The installed source, if any. */
    static java.util.Optional<LocalWeather> installed() {
        return java.util.Optional.ofNullable(Holder.INSTALLED.get());
    }

    static void install(LocalWeather weather) {
        Holder.INSTALLED.set(weather);
    }

    final class Holder {
        /**
         * Held in an atomic reference so an install from one thread is seen by readers on others;
         * a later install replaces the earlier.
         */
        private static final java.util.concurrent.atomic.AtomicReference<LocalWeather> INSTALLED =
                new java.util.concurrent.atomic.AtomicReference<>();

        private Holder() {
        }
    }
}
