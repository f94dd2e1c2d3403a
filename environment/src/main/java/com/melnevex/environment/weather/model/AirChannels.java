package com.melnevex.environment.weather.model;

import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.planet.PlanetChannel;
import com.melnevex.core.planet.PlanetChannels;
import com.melnevex.core.planet.PlanetGrid;

import java.util.Arrays;
import java.util.List;

/**
 * The planet's answers, at any point in the world.
 *
 * <p>Weather channels are evaluated at most once per texel per generation and clock tick, cached,
 * and interpolated between texels. Climate channels are returned per point. Where nothing is
 * known the answer is {@code NaN}.</p>
 */
public final class AirChannels {

    /**
     * The order here is the row order of values and must match the array built in fresh, one entry
     * per channel.
     */
    public static final List<PlanetChannel> WEATHER = List.of(
            PlanetChannels.AIR_TEMP_ANOMALY,
            PlanetChannels.PRESSURE_FACTOR,
            PlanetChannels.WIND_U_SURFACE, PlanetChannels.WIND_V_SURFACE,
            PlanetChannels.WIND_U_LOW,     PlanetChannels.WIND_V_LOW,
            PlanetChannels.WIND_U_HIGH,    PlanetChannels.WIND_V_HIGH,
            PlanetChannels.WIND_U_JET,     PlanetChannels.WIND_V_JET,
            PlanetChannels.MOISTURE, PlanetChannels.INSTABILITY, PlanetChannels.CLOUD,
            PlanetChannels.CLOUD_BASE, PlanetChannels.CLOUD_TOP, PlanetChannels.FREEZING_LEVEL,
            PlanetChannels.PRECIPITATION, PlanetChannels.THUNDER, PlanetChannels.FOG,
            PlanetChannels.DEW_POINT);

    public static final List<PlanetChannel> CLIMATE = List.of(
            PlanetChannels.MEAN_AIR_TEMP, PlanetChannels.SEA_SURFACE_TEMP, PlanetChannels.CLIMATE_HUMIDITY,
            PlanetChannels.SEA, PlanetChannels.WINDWARD, PlanetChannels.SURFACE_Y,
            PlanetChannels.BELT_WIND_U, PlanetChannels.BELT_WIND_V);

    private final PlanetGrid grid;
    private final WeatherState state;
    private final float[][] values;
    private final long[] stamps;
    private final boolean[] known;
    private final AirPoint point = new AirPoint();
    private final AirModel.Column column = new AirModel.Column();
    private final PlanetGrid.Blend blend = new PlanetGrid.Blend();
    private final double[] belt = new double[2];
    private long generation = 1;

    public AirChannels(PlanetGrid grid, WeatherState state) {
        this.grid = grid;
        this.state = state;
        this.values = new float[WEATHER.size()][grid.size()];
        this.stamps = new long[grid.size()];
        this.known = new boolean[grid.size()];
        // The minimum value marks every texel unfilled, so the first lookup always evaluates it.
        Arrays.fill(stamps, Long.MIN_VALUE);
    }

    public PlanetGrid grid() { return grid; }

    /** Marks every cached texel stale; the generation is folded into the stamp. */
    public void invalidate() { generation++; }

    public static boolean answers(PlanetChannel channel) {
        return WEATHER.contains(channel) || CLIMATE.contains(channel);
    }

    /** {@code NaN} where nothing is known, such as over dry land or for an unknown channel. */
    public double value(PlanetChannel channel, double x, double z) {
        AirClimate climate = state.air;
        if (climate == null) return Double.NaN;

        int index = WEATHER.indexOf(channel);
        if (index >= 0) {
            grid.blend(x, z, blend);
            // All four texels of the blend must hold air; if any one does not, the blended answer
            // is NaN rather than a mix with empty cells.
            if (!fresh(climate, blend.a) || !fresh(climate, blend.b)
                    || !fresh(climate, blend.c) || !fresh(climate, blend.d)) return Double.NaN;
            return PlanetGrid.sample(values[index], blend);
        }

        // Climate channels skip the cache and are read straight from the climate at the exact
        // point.
        if (!CLIMATE.contains(channel) || !climate.at(x, z, point)) return Double.NaN;
        if (channel == PlanetChannels.MEAN_AIR_TEMP) return point.airC;
        if (channel == PlanetChannels.SEA_SURFACE_TEMP) return point.seaC;
        if (channel == PlanetChannels.CLIMATE_HUMIDITY) return point.humidity;
        if (channel == PlanetChannels.SEA) return point.sea;
        if (channel == PlanetChannels.WINDWARD) return point.windward;
        if (channel == PlanetChannels.SURFACE_Y) return point.surfaceY;

        /* the belt wind, rescaled from the model's strength to a wind speed. */
        state.winds.surface(z, state.clock, belt);
        double strength = Math.hypot(belt[0], belt[1]);
        // A near-zero strength would divide by almost nothing, so a calm belt answers zero.
        if (strength < 1.0E-9) return 0;
        // The ratio converts both components to speeds at once; their direction is kept and the
        // vector's length becomes the instrument's wind speed.
        double m_s = WeatherInstruments.windSpeed(strength) / strength;
        return channel == PlanetChannels.BELT_WIND_U ? belt[0] * m_s : belt[1] * m_s;
    }

    /** Fills the texel's cached weather if it is stale; {@code false} where the texel has no air. */
    private boolean fresh(AirClimate climate, int k) {
        // The generation is scrambled before the clock is XORed in, so bumping the generation
        // changes the stamp even when the clock stands still.
        long stamp = generation * 0x9E3779B97F4A7C15L ^ state.clock;
        if (stamps[k] == stamp) return known[k];
        // The stamp is written before the texel is evaluated, so a texel without air is also
        // cached and is not recomputed until the next generation or tick.
        stamps[k] = stamp;

        known[k] = climate.texel(k, point);
        if (!known[k]) return false;

        double cx = grid.centerX(grid.column(k));
        double cz = grid.centerZ(grid.row(k));
        Sample s = state.sample(cx, cz);
        AirModel.Column c = AirModel.column(s, point, climate.hour(cx), state.winds, state.clock, cz, column);

        float[] v = {
                (float) c.anomalyC, (float) s.pressure(),
                (float) c.u10, (float) c.v10, (float) c.uLow, (float) c.vLow,
                (float) c.uHigh, (float) c.vHigh, (float) c.uJet, (float) c.vJet,
                (float) point.moisture, (float) point.instability, (float) c.cloud,
                (float) c.condensationY, (float) c.topY, (float) c.freezingY,
                s.precipitation(), s.thunder(), (float) c.fog, (float) c.dewPointC };
        // Scattering by index requires v to list the channels in the same order as WEATHER.
        for (int i = 0; i < v.length; i++) values[i][k] = v[i];
        return true;
    }
}
