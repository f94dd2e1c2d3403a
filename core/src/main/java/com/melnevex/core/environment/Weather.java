package com.melnevex.core.environment;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;

/**
 * How the weather lowers air pressure, and which way the pressure is trending.
 */
public final class Weather {
    /** The largest fraction rain and thunder take off the pressure (3%). */
    public static final double STORM_DIP = 0.03;

    /** How far ahead the weather is forecast: 5 minutes. */
    public static final int FORECAST_TICKS = 300 * 20;

    /**
     * The smallest tendency magnitude that reads as rising or falling rather than
     * {@link Reading.Trend#STEADY}.
     */
    public static final double STEADY_TENDENCY = 0.0015;

    private Weather() {
    }

    /**
     * The weather pressure factor here, 1 meaning no correction.
     *
     * <p>Uses the local weather where there is one, else the level's weather.
     *
     * @return 1.0 in a vacuum
     */
    public static double pressureFactor(Level level, BlockPos pos) {
        // A vacuum returns 1 here before any local weather is looked at.
        if (PlanetFacts.isVacuum(level)) {
            return 1.0;
        }
        LocalWeather.Conditions local = LocalWeather.of(level, pos);
        return local != null ? local.pressureFactor() : pressureFactor(level);
    }

    /**
     * The pressure trend here, from the local weather's tendency where there is one, else from the
     * level's weather.
     */
    public static Reading.Trend trend(Level level, BlockPos pos) {
        if (PlanetFacts.isVacuum(level)) {
            return Reading.Trend.STEADY;
        }
        LocalWeather.Conditions local = LocalWeather.of(level, pos);
        return local != null ? trendOf(local.tendency()) : trend(level);
    }

    /** The signed pressure tendency here; 0 in a vacuum or without local weather. */
    public static double tendency(Level level, BlockPos pos) {
        if (PlanetFacts.isVacuum(level)) {
            return 0.0;
        }
        LocalWeather.Conditions local = LocalWeather.of(level, pos);
        return local != null ? local.tendency() : 0.0;
    }

    /** Which way a tendency reads, with {@link #STEADY_TENDENCY} as the threshold. */
    public static Reading.Trend trendOf(double tendency) {
        // Both ends are inclusive: a tendency of exactly ±0.0015 already reads as falling or
        // rising.
        if (tendency <= -STEADY_TENDENCY) {
            return Reading.Trend.FALLING;
        }
        return tendency >= STEADY_TENDENCY ? Reading.Trend.RISING : Reading.Trend.STEADY;
    }

    /**
     * The level's weather pressure factor, 1 meaning no correction.
     *
     * <p>On a server advancing the weather, rain is forecast from the weather timers; otherwise the
     * current rain level is used.
     *
     * @return 1.0 in a vacuum or where the level has no weather
     */
    public static double pressureFactor(Level level) {
        if (PlanetFacts.isVacuum(level)) {
            return 1.0;
        }
        if (!level.canHaveWeather()) {
            return 1.0;
        }
        double thunder = level.getThunderLevel(1.0F);
        double rain;
        if (level instanceof ServerLevel server && advancing(server)) {
            WeatherData w = server.getWeatherData();
            // With rain falling and 1500 ticks left, leaving gives 0.25, so rain adds 0.5 × 0.25 ×
            // 3% to the dip before thunder.
            rain = w.isRaining()
                    // Already raining: the dip fades as the rain's remaining time runs out.
                    ? leaving(rainLeft(w))
                    : approaching(ticksUntilRain(w));
        } else {
            // Without advancing weather there is nothing to forecast: use the current rain.
            rain = level.getRainLevel(1.0F);
        }

        // Full rain and full thunder give 1 - 0.03 = 0.97; either one alone gives 0.985.
        return factor(rain, thunder);
    }

    /** The factor for rain/thunder levels, each clamped to [0, 1]. */
    public static double factor(double rain, double thunder) {
        return 1.0 - STORM_DIP
                * (0.5 * Math.clamp(rain, 0.0, 1.0) + 0.5 * Math.clamp(thunder, 0.0, 1.0));
    }

    /**
     * How close the next rain is, 0..1: 0 at {@link #FORECAST_TICKS} or more away, rising to 1 as it
     * arrives.
     */
    public static double approaching(int ticksUntilRain) {
        // Halfway through the window, at 3000 ticks, this gives 0.5; a negative count is treated
        // as 0, which gives 1.
        return ticksUntilRain >= FORECAST_TICKS ? 0.0 : 1.0 - Math.max(0, ticksUntilRain) / (double) FORECAST_TICKS;
    }

    /**
     * How much of the current rain still weighs, 0..1: 1 with {@link #FORECAST_TICKS} or more left,
     * falling to 0 as it ends.
     */
    public static double leaving(int ticksOfRainLeft) {
        return ticksOfRainLeft >= FORECAST_TICKS ? 1.0 : Math.max(0, ticksOfRainLeft) / (double) FORECAST_TICKS;
    }

    /**
     * Which way the level's pressure is about to turn: FALLING before rain, RISING as rain is about
     * to end, STEADY otherwise.
     */
    public static Reading.Trend trend(Level level) {
        if (PlanetFacts.isVacuum(level)) {
            return Reading.Trend.STEADY;
        }
        // The trend is forecast only from the server's weather timers; clients and frozen weather
        // always read steady.
        if (!level.canHaveWeather() || !(level instanceof ServerLevel server) || !advancing(server)) {
            return Reading.Trend.STEADY;
        }
        WeatherData w = server.getWeatherData();
        if (w.isRaining()) {
            // A rain timer that is not set gives MAX_VALUE and so reads as steady, not as the rain
            // ending.
            return rainLeft(w) < FORECAST_TICKS ? Reading.Trend.RISING : Reading.Trend.STEADY;
        }
        return ticksUntilRain(w) < FORECAST_TICKS ? Reading.Trend.FALLING : Reading.Trend.STEADY;
    }

    /**
     * Ticks until the next rain, from the clear-weather time if set, else the rain timer;
     * {@link Integer#MAX_VALUE} when neither timer is set.
     */
    public static int ticksUntilRain(WeatherData w) {
        if (w.getClearWeatherTime() > 0) {
            // The 1 is added because rain begins on the tick after the clear-weather time runs
            // out.
            return w.getClearWeatherTime() + 1;
        }
        return w.getRainTime() > 0 ? w.getRainTime() : Integer.MAX_VALUE;
    }

    private static int rainLeft(WeatherData w) {
        return w.getRainTime() > 0 ? w.getRainTime() : Integer.MAX_VALUE;
    }

    /** Whether the advance-weather game rule is on. */
    private static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_WEATHER);
    }
}
