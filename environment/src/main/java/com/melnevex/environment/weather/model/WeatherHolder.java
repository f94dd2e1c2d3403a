/*
 * Getter and setter for a level's weather view; either side may be null.
 */
package com.melnevex.environment.weather.model;

import org.jspecify.annotations.Nullable;

/** A level carrying a local weather view; null when it has none. */
public interface WeatherHolder {
    @Nullable WeatherView melnevex$weather();

    void melnevex$setWeather(@Nullable WeatherView weather);
}
