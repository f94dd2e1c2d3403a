package com.melnevex.environment;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.environment.weather.server.LocalWeathers;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/** The barometer's forecast: samples the local weather back along the steering wind to see what
    will arrive, and turns that together with the pressure tendency into an outlook word. */
public final class InstrumentForecast {

    private InstrumentForecast() {}

    /** One in-game hour, in ticks. */
    public static final int HOUR = 1000;

    /** How far ahead the forecast looks, in ticks. */
    public static final int LOOK = 3 * HOUR;

    /** Sampling interval along the look, in ticks. */
    public static final int STEP = 125;

    /** Pressure thresholds in hPa for the unsettled and fair outlooks. */
    public static final double LOW_HPA = 1_000, HIGH_HPA = 1_020;

    /** What the barometer says about the coming hours. */
    public enum Outlook {
        STORM_HERE(true), RAIN_EASING(true), RAIN_CONTINUING(true),
        THUNDER_SOON(true), RAIN_SOON(true), RAIN_LATER(true),
        UNSETTLED(true), CHANGEABLE(false), FAIR(false), DRY(false);

        private final boolean wet;

        Outlook(boolean wet) {
            this.wet = wet;
        }

        public boolean wet() {
            return wet;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Translation key suffix; wet outlooks other than thunder get a snow variant where the
            biome snows. */
        public String key(Biome.Precipitation falls) {
            boolean snow = falls == Biome.Precipitation.SNOW
                    && this != STORM_HERE && this != THUNDER_SOON && wet;

            return snow ? id() + ".snow" : id();
        }
    }

    /** When rain, thunder and dry air arrive: ticks ahead, or {@link #NEVER}. */
    public record Ahead(int rain, int thunder, int dry) {

        /** Marks an arrival not found within the look. */
        public static final int NEVER = Integer.MAX_VALUE;

        public static final Ahead NOTHING = new Ahead(NEVER, NEVER, NEVER);
    }

    /** The local weather at a point, or {@code null} where there is none. */
    @FunctionalInterface
    public interface Sampler {
        LocalWeather.@Nullable Conditions at(double x, double z);
    }

    /** Walks back along the steering wind out to {@link #LOOK} in {@link #STEP} tick steps and
        records when the first rain, thunder and dry air arrive. A still wind sees nothing. */
    public static Ahead look(Sampler sampler, double x, double z, double vx, double vz) {
        // Below this speed the upwind samples would all sit on the position itself, so a still
        // wind reports no arrivals.
        if (Math.hypot(vx, vz) < 1.0E-6) {
            return Ahead.NOTHING;
        }
        int rain = Ahead.NEVER;
        int thunder = Ahead.NEVER;
        int dry = Ahead.NEVER;
        // With a step of 125 ticks and a look of 3000 ticks, this takes at most 24 samples, at
        // 125, 250 and so on up to 3000.
        for (int t = STEP; t <= LOOK; t += STEP) {
            // the weather upwind here reaches the position in t ticks
            LocalWeather.Conditions c = sampler.at(x - vx * t, z - vz * t);

            // A point with no local weather ends the walk, so later samples are never reached and
            // their arrivals stay NEVER.
            if (c == null) {
                break;
            } else if (c.wet()) {
                if (rain == Ahead.NEVER) {
                    rain = t;
                }
                // Thunder counts only in wet conditions and from a thunder strength of one half;
                // rain records the first wet sample.
                if (thunder == Ahead.NEVER && c.thunder() >= 0.5F) {
                    thunder = t;
                }
            } else if (dry == Ahead.NEVER) {
                dry = t;
            }
        }
        return new Ahead(rain, thunder, dry);
    }

    /** The barometer's word: {@link #raw}, except that a wet outlook reads {@link Outlook#DRY}
        where the biome has no precipitation. */
    public static Outlook outlook(LocalWeather.Conditions here, Biome.Precipitation falls,
            Ahead ahead) {
        Outlook o = raw(here, ahead);

        // Without precipitation in the biome, no wet word is shown, whatever is upwind.
        return falls == Biome.Precipitation.NONE && o.wet() ? Outlook.DRY : o;
    }

    private static Outlook raw(LocalWeather.Conditions here, Ahead ahead) {
        double pressure = WeatherInstruments.hpa(here.pressureFactor());
        WeatherInstruments.Tendency tendency =
                WeatherInstruments.Tendency.of(WeatherInstruments.hpaChange(here.tendency()));

        if (here.wet()) {
            if (here.thunder() >= 0.5F) {
                return Outlook.STORM_HERE;
            } else if (ahead.dry() > HOUR && (tendency.direction() <= 0 || tendency.rate() < 2)) {
                return Outlook.RAIN_CONTINUING;
            } else {
                return Outlook.RAIN_EASING;
            }
        }

        // dry here: how soon does weather arrive, and which way is the glass going?
        if (ahead.thunder() <= HOUR) {
            return Outlook.THUNDER_SOON;
        } else if (ahead.rain() <= HOUR) {
            return Outlook.RAIN_SOON;
        } else if (ahead.rain() > LOOK && (tendency.direction() >= 0 || tendency.rate() < 3)) {
            if (tendency.direction() < 0 && (tendency.rate() >= 2 || pressure < LOW_HPA)) {
                return Outlook.UNSETTLED;
            } else if (tendency.direction() > 0 && tendency.rate() >= 2) {
                return Outlook.FAIR;
            } else if (tendency.direction() >= 0 && (pressure >= HIGH_HPA
                    || here.cloud() < 0.25F && pressure >= (LOW_HPA + HIGH_HPA) / 2)) {
                return Outlook.FAIR;
            }
            return Outlook.CHANGEABLE;
        } else {
            return Outlook.RAIN_LATER;
        }
    }

    /** Everything the barometer and wind vane report, computed once. */
    public record Report(double pressure, double change, WeatherInstruments.Tendency words,
            Outlook outlook, Biome.Precipitation falls, WeatherInstruments.Wind wind) {}

    /** The report at {@code pos}, or {@code null} where there is no local weather. */
    public static @Nullable Report read(Level level, BlockPos pos) {
        // Samples at the block centre, so a block at x 10 is read at 10.5.
        double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;

        LocalWeather.Conditions here = LocalWeather.of(level, x, z);

        if (here == null) {
            return null;
        }

        WeatherInstruments.Steering steering = WeatherInstruments.steering(level, x, z);
        // Without a steering wind there is no look ahead, and the wind is reported as northern.
        Ahead ahead = steering == null ? Ahead.NOTHING
                : look((sx, sz) -> LocalWeather.of(level, sx, sz), x, z, steering.vx(), steering.vz());
        Biome.Precipitation falls = LocalWeathers.falls(level, pos);

        // When there is no steering wind, north is passed as true.
        return report(here, falls, ahead, steering == null || steering.north());
    }

    /** Builds the report from given conditions, precipitation and arrivals. */
    public static Report report(LocalWeather.Conditions here, Biome.Precipitation falls, Ahead ahead,
            boolean north) {
        double change = WeatherInstruments.hpaChange(here.tendency());

        return new Report(WeatherInstruments.hpa(here.pressureFactor()), change,
                WeatherInstruments.Tendency.of(change), outlook(here, falls, ahead),
                falls, WeatherInstruments.Wind.of(here, north));
    }
}
