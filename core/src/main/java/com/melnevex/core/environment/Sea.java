package com.melnevex.core.environment;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A planet's current sea surface over a column, and the sea state that shapes it.
 */
public interface Sea {
    /** The highest crest the surface is expected to show. */
    double MAX_CREST = 0.8;

    /**
     * One surface answer: the base surface height and the wave offset on it.
     *
     * <p>{@code slopeX}/{@code slopeZ} are the surface slopes {@code dh/dx}, {@code dh/dz};
     * {@code orbitalU}/{@code orbitalV} are the horizontal orbital motion of the water.
     * {@code hs}/{@code period}/{@code dirX}/{@code dirZ} are the sea state the surface was built
     * from.
     */
    record Surface(
            double surfaceY,
            double heightOffset,
            double slopeX,
            double slopeZ,
            double orbitalU,
            double orbitalV,
            float hs,
            float period,
            float dirX,
            float dirZ) {
        /** The surface height: {@code surfaceY + heightOffset}. */
        public double y() {
            return surfaceY + heightOffset;
        }
    }

    /**
     * The sea state in one column at one instant: significant wave height, period and direction.
     */
    record State(float hs, float period, float dirX, float dirZ) {
        /** A flat sea. */
        public static final State CALM = new State(0f, 5f, 1f, 0f);

        public State {
            // The checks are written negated so that a NaN hs or period fails them and throws.
            if (!(hs >= 0f) || !(period > 0f)) {
                throw new IllegalArgumentException(
                        "a sea state needs hs >= 0 and period > 0: " + hs + ", " + period);
            }
        }
    }

    /**
     * Gives the sea state in one column at one tick, or null when there is none.
     */
    @FunctionalInterface
    interface States {
        @Nullable
        State at(Level level, double x, double z, long tick);
    }

    /** The surface over this column, or null when there is none. */
    @Nullable
    Surface at(Level level, double x, double z, float partialTick);

    /** The surface over this column as seen from height {@code y}, or null when there is none. */
    @Nullable
    Surface at(Level level, double x, double y, double z, float partialTick);

    /** The installed sea's surface over this column, or null when none is installed or it has none. */
    @Nullable
    static Surface of(Level level, double x, double z, float partialTick) {
        // The holder is read once into a local, so an install running on another thread cannot
        // change the sea between the null check and the call.
        Sea sea = Holder.SEA.get();
        return sea == null ? null : sea.at(level, x, z, partialTick);
    }

    /** The installed sea's surface as seen from height {@code y}, or null when none is installed or it has none. */
    @Nullable
    static Surface of(Level level, double x, double y, double z, float partialTick) {
        Sea sea = Holder.SEA.get();
        return sea == null ? null : sea.at(level, x, y, z, partialTick);
    }

    /** The installed sea, or empty when nothing models the surface. */
    static Optional<Sea> installed() {
        return Optional.ofNullable(Holder.SEA.get());
    }

    /**
     * A null install clears the sea, and later lookups then return null.
     */
    static void install(Sea sea) {
        Holder.SEA.set(sea);
    }

    /** The installed sea states, or empty when none are installed. */
    static Optional<States> states() {
        return Optional.ofNullable(Holder.STATES.get());
    }

    static void installStates(States states) {
        Holder.STATES.set(states);
    }

    /**
     * The references live in a nested class because interface fields are public; this keeps them
     * out of reach while the static methods above share them.
     */
    final class Holder {
        private static final AtomicReference<Sea> SEA = new AtomicReference<>();
        private static final AtomicReference<States> STATES = new AtomicReference<>();

        private Holder() {}
    }
}
