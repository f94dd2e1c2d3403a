package com.melnevex.environment.weather.model;

/**
 * The two-dimensional part of the atmosphere.
 */
public interface AirClimate {

    /** The climate at a point. {@code false} where there is no weather. */
    boolean at(double x, double z, AirPoint air);

    /** The phase of the day at a position. */
    double hour(double x);

    /** The climate for a grid texel. {@code false} where the texel has no air. */
    boolean texel(int texel, AirPoint air);
}
