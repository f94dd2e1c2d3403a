package com.melnevex.core.environment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;

/**
 * How the weather bears on air pressure: a full storm lowers it by {@link #STORM_DIP}, with rain
 * and thunder splitting the drop evenly.
 *
 * <p>On a server with advancing weather, the rain share ramps over {@link #FORECAST_TICKS} ahead
 * of the next change, so the pressure starts moving before the weather does.
 */
public final class Weather {
    /** The drop a full storm takes, as a fraction of the pressure. */
    public static final double STORM_DIP = 0.03;

    /** The forecast window, 5 minutes at 20 ticks per second. */
    public static final int FORECAST_TICKS = 6000;

    private Weather() {}

    /**
     * How far the sky currently leans on the pressure: {@code 1.0} under an open sky, sagging
     * toward {@code 1.0 - STORM_DIP} as rain and thunder deepen. A server with advancing weather
     * reads the rain share from its own forecast; otherwise the current rain level is used.
     */
    public static double pressureFactor(Level level) {
        // Dimensions without weather always read an undisturbed pressure.
        if (!level.canHaveWeather()) return 1.0;
        double thunder = level.getThunderLevel(1.0F);
        double rain;
        if (level instanceof ServerLevel server && advancing(server)) {
            WeatherData w = server.getWeatherData();
            // While it rains, the share falls from 1 to 0 over the last 6000 ticks; while clear,
            // it rises as rain nears. 3000 ticks out gives 0.5.
            rain = w.isRaining() ? leaving(rainLeft(w)) : approaching(ticksUntilRain(w));
        } else {
            rain = level.getRainLevel(1.0F);
        }
        return factor(rain, thunder);
    }

    /**
     * The pure mapping: the mean of the two levels scales the dip, so a full thunderstorm lands
     * exactly on the cap and either alone on half.
     */
    public static double factor(double rain, double thunder) {
        // Rain 1 with no thunder gives a = 0.5 and a factor of 0.985; a full storm gives 0.97.
        double a = 0.5 * Math.clamp(rain, 0, 1) + 0.5 * Math.clamp(thunder, 0, 1);
        return 1.0 - STORM_DIP * a;
    }

    /** The rain share as a storm comes on: 0 until {@link #FORECAST_TICKS} away, 1 when it arrives. */
    public static double approaching(int ticks) {
        if (ticks >= FORECAST_TICKS) return 0;
        // Negative tick counts count as arrived and give 1.
        return 1.0 - Math.max(0, ticks) / (double) FORECAST_TICKS;
    }

    /** The mirror for a storm dying off. */
    public static double leaving(int ticks) {
        if (ticks >= FORECAST_TICKS) return 1.0;
        return Math.max(0, ticks) / (double) FORECAST_TICKS;
    }

    /**
     * Whether the pressure is about to climb (rain ending) or fall (rain coming) within the
     * forecast window.
     */
    public static Reading.Trend trend(Level level) {
        if (!level.canHaveWeather() || !(level instanceof ServerLevel server) || !advancing(server)) {
            return Reading.Trend.STEADY;
        }
        WeatherData w = server.getWeatherData();
        // With no rain timer, rainLeft is MAX_VALUE and the trend is STEADY.
        if (w.isRaining()) return rainLeft(w) < FORECAST_TICKS ? Reading.Trend.RISING : Reading.Trend.STEADY;
        return ticksUntilRain(w) < FORECAST_TICKS ? Reading.Trend.FALLING : Reading.Trend.STEADY;
    }

    /** Ticks until it next rains, or {@link Integer#MAX_VALUE} when no timer is set. */
    public static int ticksUntilRain(WeatherData w) {
        // The +1 keeps the count from the clear timer above zero, so approaching() sees it as
        // pending rather than arrived.
        if (w.getClearWeatherTime() > 0) return w.getClearWeatherTime() + 1;
        // MAX_VALUE means no rain is forecast, so the share stays 0 and the trend stays STEADY.
        return w.getRainTime() > 0 ? w.getRainTime() : Integer.MAX_VALUE;
    }

    private static int rainLeft(WeatherData w) {
        return w.getRainTime() > 0 ? w.getRainTime() : Integer.MAX_VALUE;
    }

    /** Whether this level's weather advances, per the gamerule. */
    private static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_WEATHER);
    }
}
