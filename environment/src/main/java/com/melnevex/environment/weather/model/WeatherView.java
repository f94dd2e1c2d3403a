package com.melnevex.environment.weather.model;

import org.jspecify.annotations.Nullable;

/**
 * A read of the weather simulation: its state, its column cache and the
 * weather at a point.
 */
public interface WeatherView {
    /**
     * The state is shared, and its sample() reuses one builder, so reads through a view are not
     * independent per call.
     */
    WeatherState state();

    ColumnCache columns();

    /** The weather at (x, z), sampled from the state. */
    default Sample sample(double x, double z) { return state().sample(x, z); }

    /** The surface tendency at (x, z). */
    double tendency(double x, double z);

    /** Per-channel history for display; null for a view that has none. */
    default @Nullable AirChannels channels() { return null; }
}
