package com.melnevex.core.flight;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * A reading on where a flight will land: how ready the area is, and how many
 * chunks it spans.
 *
 * @param readiness share of the area that is ready, in {@code 0.0..1.0}
 * @param chunks    chunks in the area
 */
public record FlightLanding(double readiness, int chunks) {
    /**
     * Copy-on-write lets sources be registered while another thread reads the list, without the
     * read failing.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    /** Adds a source of landing readings. */
    public static void register(final Source source) {
        SOURCES.add(source);
    }

    /** Seconds until the area is ready. */
    public double secondsLeft() {
        return FlightGovernor.secondsLeft(readiness, chunks);
    }

    /**
     * The reading that takes longest to be ready across all sources, or
     * {@code null} when none has one; readings that are not a number are
     * skipped.
     */
    public static @Nullable FlightLanding of(final ServerPlayer player) {
        FlightLanding worst = null;
        for (final Source source : SOURCES) {
            final FlightLanding landing = source.landing(player);
            // A NaN readiness is the only value not equal to itself, so this check skips readings
            // that are not a number.
            if (landing != null && !(landing.readiness() != landing.readiness())
                    && (worst == null || landing.secondsLeft() > worst.secondsLeft())) {
                worst = landing;
            }
        }
        return worst;
    }

    @FunctionalInterface
    public interface Source {
        @Nullable FlightLanding landing(ServerPlayer player);
    }
}
