package com.melnevex.environment.weather.server;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Orbit;
import com.melnevex.core.time.Planet;
import com.melnevex.environment.weather.model.AirSeason;
import com.melnevex.environment.weather.model.LocalHours;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * The hour of day the weather sees: shifted by position on planets with local time, otherwise
 * the level's own day clock.
 */
public final class WeatherHours {

    private WeatherHours() {
    }

    /**
     * The hour function for this level's weather. {@code clockEnd} is the weather clock at the end
     * of this tick; while time advances, an earlier clock reads an earlier hour.
     */
    public static LocalHours of(ServerLevel level, long clockEnd) {
        // The day clock is read once, so each returned function is tied to this tick's time.
        long day = level.getDefaultClockTime();
        boolean running = level.getGameRules().get(GameRules.ADVANCE_TIME);
        Planet planet = LocalTime.planet(level);
        if (planet != null && planet.localTime()) {
            // When time is frozen every clock reads the same hour; otherwise the hour is moved
            // back by how far the clock is before clockEnd.
            return (x, clock) -> WeatherHours.hour((running
                    ? day - (clockEnd - clock) : day) + planet.offsetTicks(x));
        }
        return (x, clock) -> WeatherHours.hour(running ? day - (clockEnd - clock) : day);
    }

    /** The hour at {@code x} right now, offset by the planet's local time when it has one. */
    public static double now(Level level, double x) {
        Planet planet = LocalTime.planet(level);
        long day = level.getDefaultClockTime();
        if (planet != null && planet.localTime()) {
            return WeatherHours.hour(day + planet.offsetTicks(x));
        }
        return WeatherHours.hour(day);
    }

    /** Point the season at this level's orbit, or {@link Orbit#NONE}, and its day of year. */
    public static void season(AirSeason season, Level level) {
        season.set(() -> {
            Orbit orbit = LocalTime.orbit(level);
            return orbit == null ? Orbit.NONE : orbit;
        }, () -> LocalTime.dayOfYear(level));
    }

    /** The hour of day for a tick count, tick 0 being six o'clock. */
    public static double hour(long ticks) {
        // floorMod keeps negative ticks in range; tick 0 is 6:00 and tick 18000 wraps to 0:00.
        return (Math.floorMod(ticks, 24000L) / 1000.0 + 6) % 24.0;
    }

    /** The hour of day for a fractional tick count; rounding up to a full day wraps to zero. */
    public static double hour(double ticks) {
        // Floating error can leave t equal to 24000 for ticks just below a multiple of a day; that
        // is folded to zero.
        double t = ticks - 24000.0 * Math.floor(ticks / 24000.0);
        if (t >= 24000.0) {
            t = 0;
        }
        return (t / 1000.0 + 6) % 24.0;
    }
}
