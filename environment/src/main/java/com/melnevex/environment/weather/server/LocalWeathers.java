package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.planet.PlanetState;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherType;
import com.melnevex.environment.weather.model.WeatherView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * Access to a level's local weather and the precipitation decisions derived from it.
 *
 * <p>Every lookup answers {@code null} (or NaN for temperatures) on a level where
 * {@link PlanetFacts#weatherAllowed} is false.
 */
public final class LocalWeathers {
    private LocalWeathers() {}

    /** The weather view held by {@code level}, or {@code null} where the level allows no weather. */
    public static @Nullable WeatherView view(Level level) {
        if (!PlanetFacts.weatherAllowed(level)) return null;
        // Casting assumes every Level carries a WeatherHolder; a Level without one throws
        // ClassCastException here.
        return ((WeatherHolder) level).melnevex$weather();
    }

    /** As {@link #view(Level)}, or {@code null} when the reader is not a {@link Level}. */
    public static @Nullable WeatherView view(LevelReader level) {
        return level instanceof Level l ? view(l) : null;
    }

    /** The server-side {@link PlanetWeather} of this level, or {@code null} where the view is not one. */
    public static @Nullable PlanetWeather server(Level level) {
        // On the client the view is not a PlanetWeather, so this returns null there.
        return view(level) instanceof PlanetWeather planet ? planet : null;
    }

    /**
     * Whether the column at {@code pos} is wet. Takes the {@link WeatherView} the caller already holds so
     * per-block walks don't look it up again.
     */
    public static boolean wet(WeatherView view, BlockPos pos) {
        return view.columns().wet(pos.getX(), pos.getZ());
    }

    /**
     * What precipitates at {@code pos} when the biome says {@code biome}: nothing where weather isn't allowed,
     * otherwise rain or snow by the local temperature when a weather view exists.
     */
    public static Biome.Precipitation falls(Level level, BlockPos pos, Biome.Precipitation biome) {
        if (!PlanetFacts.weatherAllowed(level)) return Biome.Precipitation.NONE;
        // NONE stays NONE, and with no view the biome's own answer stands, because no local
        // temperature can be read.
        if (biome == Biome.Precipitation.NONE || view(level) == null) return biome;
        // Temperature is read at the block centre, offset by 0.5 on each axis.
        return falls(biome, temperatureC(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
    }

    /** As {@link #falls(Level, BlockPos, Biome.Precipitation)} with the biome's own precipitation at {@code pos}. */
    public static Biome.Precipitation falls(Level level, BlockPos pos) {
        if (!PlanetFacts.weatherAllowed(level)) return Biome.Precipitation.NONE;
        // A level with no weather stops here, before the biome lookup.
        return falls(level, pos, level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel()));
    }

    /** Whether the column at {@code pos} is thundering. */
    public static boolean thundering(WeatherView view, BlockPos pos) {
        return view.columns().thundering(pos.getX(), pos.getZ());
    }

    /**
     * Snow or rain by temperature. {@code NONE} and a missing (NaN) temperature leave the biome's answer as is.
     */
    public static Biome.Precipitation falls(Biome.Precipitation biome, double temperatureC) {
        if (biome == Biome.Precipitation.NONE || Double.isNaN(temperatureC)) return biome;
        // RAIN is passed as the starting state, so only a temperature that WeatherType judges
        // freezing turns it to SNOW.
        return WeatherType.falls(WeatherType.Falls.RAIN, temperatureC) == WeatherType.Falls.SNOW
                ? Biome.Precipitation.SNOW : Biome.Precipitation.RAIN;
    }

    /** The local air temperature in degrees Celsius, or NaN where there is no weather or no air reading. */
    public static double temperatureC(Level level, double x, double y, double z) {
        if (view(level) == null) return Double.NaN;
        PlanetState.Air air = PlanetAir.INSTANCE.air(level, x, y, z);
        // Null air, for example when the columns are not on their owner or no climate exists,
        // reads as NaN, so callers keep the biome's answer.
        return air == null ? Double.NaN : air.temperatureC();
    }
}
