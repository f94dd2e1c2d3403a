/*
 * Turns one surface weather sample and a point's climate into a vertical profile. column fills a
 * reusable Column with surface temperature, humidity, dew point, cloud heights, fog and four wind
 * levels. air calls column and then reads the temperature, moisture, wind, pressure, fog and
 * visibility at a given height into a PlanetState.Air.
 */
package com.melnevex.environment.weather.model;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.planet.PlanetState;

/**
 * The vertical part of the atmosphere: from a surface {@link Sample} and the climate at a point,
 * the air column above it (temperature, dew point, cloud levels, freezing level, fog and the
 * winds aloft) and the air at any height in it. One block is one metre.
 */
public final class AirModel {
    /** Standard lapse rate, deg C per block. */
    static final double LAPSE = 0.0065;
    /** Dew point lapse, deg C per block. */
    static final double DEW_LAPSE = 0.002;
    /** Lifting condensation level per degree of dew point depression, blocks. */
    static final double LCL_PER_C = 125;
    /** Height of the "low" wind level above the surface. */
    static final double LOW_LEVEL = 1500;
    /** Visibility lost at full fog: clear divided by this. */
    private static final double FOG_DIMMING = 400;

    private AirModel() {}

    /** The air column above one point. Mutable scratch. */
    public static final class Column {
        /** Surface air temperature, its departure from the climate, and the dew point, deg C. */
        public double temperatureC, anomalyC, dewPointC;
        /** Relative humidity at the surface, 0..1. */
        public double humidity;
        /**
         * The height that all the other Y values are offset from.
         */
        public double surfaceY;
        /** Where rising air condenses (cloud base), fair-weather cumulus base, cloud top and the 0 deg C level. */
        public double condensationY, fairBaseY, topY, freezingY;
        public double cloud, fog;
        /** Wind components in m/s: at 10 m, the low level, high up and the jet. */
        public double u10, v10, uLow, vLow, uHigh, vHigh, uJet, vJet;
        /** Scratch for the belt wind. */
        private final double[] belt = new double[2];
    }

    /** Share of precipitation falling as snow at a surface temperature: all below -1, none above 3. */
    public static double snowShare(double temperatureC) {
        return 1 - Periodic.smoothstep(-1.0, 3.0, temperatureC);
    }

    /** Whether precipitation falls mostly as snow. */
    public static boolean snows(double temperatureC) {
        return snowShare(temperatureC) > 0.5;
    }

    /**
     * Fog at the surface, 0..1: radiation fog on calm, moist nights and mornings, advection fog
     * where warm air crosses cooler sea, and mist in precipitation.
     */
    public static double surfaceFog(Sample s, AirPoint p, double hour) {
        // Peaks at 1 at hour 5, and is 0 from hour 11 through hour 23, while the cosine is
        // negative.
        double night = Math.max(0, Math.cos(2 * Math.PI * (hour - 5) / 24));
        double calm = 1 - Periodic.unit(s.wind() / 0.35);
        double wet = Periodic.unit((p.moisture - 0.6) / 0.35);
        // Radiation fog is halved under full cloud and fades out as the sea share nears 1.
        double radiation = night * calm * wet * (1 - 0.5 * s.cloud()) * (1 - Periodic.unit(p.sea));
        // Advection fog needs sea, air warmer than the sea (in full at 4 degrees warmer), wet air
        // and a wind under 0.6.
        double advection = Periodic.unit(p.sea) * Periodic.unit((p.airC - p.seaC) / 4) * wet
                * (1 - Periodic.unit(s.wind() / 0.6));
        double mist = 0.3 * s.precipitation();
        // The strongest source wins instead of the sum, so mist on its own is never more than 0.3,
        // reached in full rain.
        return Periodic.unit(Math.max(Math.max(radiation, advection), mist));
    }

    /** Resolves the column above a point into {@code out} and returns it. */
    public static Column column(Sample s, AirPoint p, double hour, Winds winds, long clock, double z, Column out) {
        double sea = Periodic.unit(p.sea);
        double surfaceY = Double.isFinite(p.surfaceY) ? p.surfaceY : ClimateSource.SEA_LEVEL_Y;
        // Sea air follows the water more closely; land swings harder through the day, less under cloud.
        double base = p.airC * (1 - 0.5 * sea) + p.seaC * 0.5 * sea;
        // Clear land swings 7 degrees either way and clear sea 2; full cloud cuts any swing to
        // 30%.
        double swing = (2 + 5 * (1 - sea)) * (1 - 0.7 * s.cloud());
        // Warmest at hour 15 and coldest at hour 3.
        double diurnal = swing * Math.cos(2 * Math.PI * (hour - 15) / 24);
        double temperature = base + diurnal - 3 * s.precipitation();
        out.surfaceY = surfaceY;
        out.temperatureC = temperature;
        // Measured against airC minus seasonC, using the final temperature with its daily swing
        // and rain cooling included.
        out.anomalyC = temperature - (p.airC - p.seasonC);

        // Moist, humid air is damper; the afternoon warmth dries it; falling rain saturates it.
        double dry = Math.clamp(0.35 + 0.5 * p.moisture + 0.1 * Math.clamp(p.humidity, -1, 1)
                - 0.2 * diurnal / Math.max(1, swing), 0.05, 1.0);
        // Precipitation of 0.8 or more lifts the humidity to saturation.
        double rh = dry + (1.0 - dry) * Periodic.unit(s.precipitation() * 1.25);
        out.humidity = rh;
        out.dewPointC = dewPoint(temperature, rh);

        // 125 blocks per degree of dew point depression: an air temperature of 20 degrees over a
        // dew point of 12 puts the cloud base 1000 blocks above the surface.
        out.condensationY = surfaceY + LCL_PER_C * Math.max(0, temperature - out.dewPointC);
        // Fair-weather cumulus stand where afternoon thermals would lift the morning air.
        out.fairBaseY = surfaceY + LCL_PER_C * Math.max(0, base + swing - out.dewPointC);
        // Tops sit 150 blocks above the base, and rise further with unstable, cloudy air and by up
        // to 3000 more blocks in thunder.
        out.topY = out.condensationY + 150 + 1500 * p.instability * s.cloud() + 3000 * s.thunder();
        // At 0.0065 degrees per block, 13 degrees puts the freezing level 2000 blocks up; at or
        // below 0 degrees it is the surface.
        out.freezingY = surfaceY + Math.max(0, temperature) / LAPSE;
        out.cloud = s.cloud();
        out.fog = surfaceFog(s, p, hour);

        double speed = WeatherInstruments.windSpeed(s.wind());
        out.u10 = s.windX() * speed;
        out.v10 = s.windZ() * speed;
        // The array is reused on every call, so resolving a column allocates nothing;
        // winds.surface writes the belt vector into it.
        double[] belt = out.belt;
        winds.surface(z, clock, belt);
        double beltSpeed = Math.hypot(belt[0], belt[1]);
        // Rescales the belt vector so its length equals the converted speed while keeping its
        // direction. A near-zero belt gives no wind instead of a division by zero.
        double scale = beltSpeed < 1e-9 ? 0 : WeatherInstruments.windSpeed(beltSpeed) / beltSpeed;
        double bx = belt[0] * scale, bz = belt[1] * scale;
        // Aloft the surface friction is gone and the belt wind takes over.
        out.uLow = 0.5 * out.u10 * 1.4 + 0.5 * bx * 1.6;
        out.vLow = 0.5 * out.v10 * 1.4 + 0.5 * bz * 1.6;
        // The high and jet levels use only the belt wind, at 2.5 and 4 times its speed.
        out.uHigh = bx * 2.5;
        out.vHigh = bz * 2.5;
        out.uJet = bx * 4;
        out.vJet = bz * 4;
        // The object passed in is the one returned, so a Column can't serve two calls whose
        // results are both still in use.
        return out;
    }

    /**
     * The air at a point: the column above it, then temperature, moisture and wind at the height
     * above the ground, with the pressure from {@code basePressureAtm} scaled by the weather.
     */
    public static PlanetState.Air air(Sample s, AirPoint p, double hour, Winds winds, long clock,
                                      double x, double y, double z, double ground, Column column,
                                      EnvironmentProfile environment, int seaLevel, double basePressureAtm) {
        Column c = column(s, p, hour, winds, clock, z, column);
        // Points below the ground take the surface values.
        double height = Math.max(0, y - ground);
        double lapse = environment.lapseKPerM() > 0 ? environment.lapseKPerM() : LAPSE;
        // With the standard lapse rate, a point 1000 blocks up is 6.5 degrees colder.
        double temperature = c.temperatureC - lapse * height;
        // The dew point falls more slowly than the air temperature but is capped at it, so
        // humidity never goes past saturation.
        double dew = Math.min(temperature, c.dewPointC - DEW_LAPSE * height);
        // In percent, as the reading's sky takes it.
        double humidity = 100 * relativeHumidity(temperature, dew);

        // Log wind profile from 10 m up to the low level.
        double f = Periodic.unit(Math.log(Math.max(height, 1.0) / 10.0) / Math.log(LOW_LEVEL / 10.0));
        // f is 0 at 10 blocks and 1 at LOW_LEVEL. At 150 blocks it is ln15/ln150, about 0.54 of
        // the way from the 10 m wind to the low-level wind.
        double windX = c.u10 + (c.uLow - c.u10) * f;
        double windZ = c.v10 + (c.vLow - c.v10) * f;
        // The gust is never lower than the mean wind speed at this height.
        double gust = Math.max(Math.hypot(windX, windZ), WeatherInstruments.windSpeed(s.gust()));

        double pressure = basePressureAtm * s.pressure();
        // The temperature in kelvin is held at 1 or more, so the density formula never gets zero
        // or a negative temperature.
        double density = environment.densityAtPressureKgM3(pressure, Math.max(1.0, temperature + 273.15));

        boolean cloudy = s.cloud() > 0.05;
        // NaN marks the absence of cloud when cover is 0.05 or less.
        double baseY = cloudy ? c.condensationY : Double.NaN;
        double topY = cloudy ? c.topY : Double.NaN;
        // Surface fog thins with height; inside a cloud the cloud itself is the fog.
        double fog = c.fog * (1 - Periodic.smoothstep(0, 120, height));
        if (cloudy && y >= baseY && y <= topY) fog = Math.max(fog, s.cloud());
        // Equals the clear visibility times 400^-fog, divided again by up to 5 in full rain; fog
        // of 0.5 on its own gives one twentieth of clear.
        double visibility = PlanetState.Air.CLEAR_VISIBILITY_M * Math.exp(-Math.log(FOG_DIMMING) * fog)
                / (1 + 4 * s.precipitation());
        double turbulence = Periodic.unit(0.8 * s.gust() + 0.5 * s.thunder() + 0.3 * p.instability * s.cloud());
        return new PlanetState.Air(windX, 0, windZ, gust, temperature, c.anomalyC, dew, humidity,
                pressure, density, baseY, topY, s.cloud(), s.precipitation(), s.thunder(), fog, visibility,
                turbulence);
    }

    /** Magnus dew point for a temperature and relative humidity. */
    static double dewPoint(double temperatureC, double rh) {
        // Humidity is floored at 1e-4 so the logarithm stays finite for very dry air.
        double g = Math.log(Math.max(rh, 1e-4)) + 17.62 * temperatureC / (243.12 + temperatureC);
        return 243.12 * g / (17.62 - g);
    }

    /** Magnus relative humidity for a temperature and dew point, 0..1. */
    static double relativeHumidity(double temperatureC, double dewPointC) {
        // The ratio of actual to saturation vapour pressure, in which the Magnus prefactor cancels
        // out.
        double e = Math.exp(17.62 * dewPointC / (243.12 + dewPointC));
        double es = Math.exp(17.62 * temperatureC / (243.12 + temperatureC));
        return Periodic.unit(e / es);
    }
}
