/*
 * Answers core's radar query from a level's server-side weather cells, returning an empty list
 * where the level has no local weather. Each live cell whose edge comes within the search radius
 * is reported with its offset from the asking point, its shape, stage, strength and motion.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.WeatherState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Core's storm radar over a level's weather cells: each cell in range, as seen from the asking point. */
final class WeatherRadar implements WeatherInstruments.Radar {
    /**
     * Indexed by the cell stage's ordinal, so its order must follow that enum.
     */
    private static final List<String> STAGES = List.of("growing", "mature", "decaying");

    @Override
    public List<WeatherInstruments.Storm> storms(Level level, double x, double z, double radius) {
        PlanetWeather weather = LocalWeathers.server(level);
        if (weather == null) return List.of();
        WeatherState state = weather.state();
        List<WeatherInstruments.Storm> out = new ArrayList<>();
        for (Cell cell : state.cells()) {
            // Offsets are taken through Periodic.delta against the planet's width and depth rather
            // than as plain differences.
            double dx = Periodic.delta(cell.x - x, state.width), dz = Periodic.delta(cell.z - z, state.depth);
            // Dead cells are skipped. A cell counts while its centre lies within radius plus its
            // reach, so a large storm shows before its centre is in range.
            if (cell.dead() || Math.hypot(dx, dz) > radius + cell.reach()) continue;
            // The second axis of the storm is radius times aspect.
            out.add(new WeatherInstruments.Storm(cell.id, cell.kind.id(), STAGES.get(cell.stage().ordinal()), dx, dz,
                    cell.radius, cell.radius * cell.aspect, cell.angle, (float) cell.intensity(), cell.thunder,
                    cell.vx, cell.vz));
        }
        return out;
    }

    /** The cells carry their own motion; no steering flow is kept apart from them. */
    @Override
    public WeatherInstruments.@Nullable Steering steering(Level level, double x, double z) {
        return null;
    }
}
