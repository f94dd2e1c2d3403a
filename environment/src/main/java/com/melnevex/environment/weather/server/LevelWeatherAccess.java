package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.PlanetFacts;

import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.level.Level;

/**
 * A {@link WeatherAttributes.WeatherAccess} that reads rain / thunder from the {@link Level}'s public fields,
 * forced to zero where the level allows no weather.
 */
public record LevelWeatherAccess(Level level) implements WeatherAttributes.WeatherAccess {
    @Override
    public float rainLevel() {
        return PlanetFacts.weatherAllowed(level) ? level.rainLevel : 0.0f;
    }

    @Override
    public float thunderLevel() {
        // Thunder is scaled by rain, so thunder never shows without rain: thunder 1.0 at rain 0.25
        // gives 0.25.
        return PlanetFacts.weatherAllowed(level) ? level.thunderLevel * level.rainLevel : 0.0f;
    }
}
