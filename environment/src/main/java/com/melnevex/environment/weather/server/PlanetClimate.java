/*
 * Adapts the level's stored planet columns to ClimateSource: grid size and belts pass straight
 * through from the planet record, and each texel query reads one column via PlanetFacts.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.environment.weather.model.ClimateSource;

import net.minecraft.server.level.ServerLevel;

/**
 * A {@link ClimateSource} reading this level's stored planet columns through {@link PlanetFacts}.
 */
public record PlanetClimate(ServerLevel level, PlanetFacts.Planet planet) implements ClimateSource {
    @Override
    public int width() {
        return planet.width();
    }

    @Override
    public int depth() {
        return planet.depth();
    }

    @Override
    public boolean belts() {
        return planet.belts();
    }

    @Override
    public Texel texel(int x, int z) {
        PlanetFacts.Column c = PlanetFacts.of(level, x, z);
        // The last value is the higher of one block above ground and the water level; ground 60
        // with water 63 gives 63.
        return new Texel(c.humidity(), c.sea(), c.surfaceAirC(), c.seaSurfaceC(),
                c.windEast(), c.windSouth(), c.windward(),
                Math.max(c.groundY() + 1, c.waterLevel()));
    }
}
