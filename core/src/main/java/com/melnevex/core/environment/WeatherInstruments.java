package com.melnevex.core.environment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Barometer and wind arithmetic, the storm radar hook, and the server-side strike log.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class WeatherInstruments {
    private WeatherInstruments() {
    }

    public static final double SEA_LEVEL_HPA = 1013.25;
    public static final float THUNDERING = 0.5f;

    /**
     * Scales a pressure factor relative to sea level; a factor of 1.0 gives 1013.25 hPa and 0.98
     * gives about 993.0 hPa.
     */
    public static double hpa(double pressureFactor) {
        return pressureFactor * SEA_LEVEL_HPA;
    }

    /**
     * Same scaling as hpa, applied to a change in the factor; a tendency of 0.003 is about 3.04
     * hPa.
     */
    public static double hpaChange(double tendency) {
        return tendency * SEA_LEVEL_HPA;
    }

    /**
     * Three-hour pressure tendency, bucketed into direction and size class.
     */
    public enum Tendency {
        RISING_VERY_RAPIDLY(1, 4),
        RISING_QUICKLY(1, 3),
        RISING(1, 2),
        RISING_SLOWLY(1, 1),
        STEADY(0, 0),
        FALLING_SLOWLY(-1, 1),
        FALLING(-1, 2),
        FALLING_QUICKLY(-1, 3),
        FALLING_VERY_RAPIDLY(-1, 4);

        /** Upper bounds of the size classes, in hPa per three hours. */
        public static final double SLOWLY_MAX = 1.5;
        public static final double PLAIN_MAX = 3.5;
        public static final double QUICKLY_MAX = 6.0;

        /**
         * Non-finite input counts as steady. The value is rounded to tenths before bucketing, so
         * 0.04 is steady and 1.54 rounds to 15 tenths, which is still slowly.
         */
        public static Tendency of(final double hpaIn3h) {
            if (!Double.isFinite(hpaIn3h)) return STEADY;
            // Comparing whole tenths keeps each class bound inclusive, so exactly 1.5, 3.5 or 6.0
            // hPa falls in the lower class.
            final double tenths = Math.abs((double) Math.round(hpaIn3h * 10));
            if (tenths < 1.0) return STEADY;
            final int rate = tenths <= SLOWLY_MAX * 10 ? 1 : tenths <= PLAIN_MAX * 10 ? 2 : tenths <= QUICKLY_MAX * 10 ? 3 : 4;
            // Tenths is at least 1 here, so hpaIn3h is never zero; a negative value always takes
            // the falling branch.
            return hpaIn3h > 0
                    ? switch (rate) {
                case 1 -> RISING_SLOWLY;
                case 2 -> RISING;
                case 3 -> RISING_QUICKLY;
                default -> RISING_VERY_RAPIDLY;
            }
                    : switch (rate) {
                case 1 -> FALLING_SLOWLY;
                case 2 -> FALLING;
                case 3 -> FALLING_QUICKLY;
                default -> FALLING_VERY_RAPIDLY;
            };
        }

        /** Sign of the change: +1 rising, -1 falling, 0 steady. */
        public int direction() {
            return direction;
        }

        /** Size class 1..4, or 0 when steady. */
        public int rate() {
            return rate;
        }

        private final int direction;
        private final int rate;

        Tendency(final int direction, final int rate) {
            this.direction = direction;
            this.rate = rate;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The id with spaces in place of underscores. */
        public String words() {
            return id().replace('_', ' ');
        }

        /** The bucket as the reading record carries it; slow changes count as steady. */
        public Reading.Trend trend() {
            // Rate 1 also maps to the record's steady trend, so FALLING_SLOWLY and RISING_SLOWLY
            // read as steady there.
            if (rate < 2) return Reading.Trend.STEADY;
            return direction > 0 ? Reading.Trend.RISING : Reading.Trend.FALLING;
        }
    }

    // Metres per second at which Beaufort force n+1 begins.
    private static final double[] BEAUFORT_TOP = {0.5, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
    /**
     * Indexed by force 0..12. It holds one more entry than BEAUFORT_TOP because force 12 has no
     * upper bound.
     */
    private static final String[] BEAUFORT = {
            "calm", "light_air", "light_breeze", "gentle_breeze", "moderate_breeze",
            "fresh_breeze", "strong_breeze", "near_gale", "gale", "strong_gale",
            "storm", "violent_storm", "hurricane"
    };

    /**
     * Wind speed in m/s for a wind strength: strength 0.3 maps to the top of a fresh breeze,
     * and strength 1.0 to a gale.
     */
    public static final double FRESH_BREEZE_MS = 9.4;
    public static final double GALE_MS = 19.0;

    /**
     * Piecewise linear, with negative strengths treated as zero. For example, 0.15 gives 4.7 m/s
     * and 0.65 gives 9.4 + 9.6 * 0.5 = 14.2 m/s. Strengths above 1.0 keep extrapolating past the
     * gale speed.
     */
    public static double windSpeed(final double strength) {
        final double s = Math.max(0, strength);
        return s <= 0.3 ? FRESH_BREEZE_MS * (s / 0.3) : FRESH_BREEZE_MS + (GALE_MS - FRESH_BREEZE_MS) * ((s - 0.3) / (1 - 0.3));
    }

    public static double windKmh(final double strength) {
        return windSpeed(strength) * 3.6;
    }

    /** Inverse of {@link #windSpeed}. */
    public static double windStrength(final double metresPerSecond) {
        // Negative speeds are treated as zero, so the inverse only holds for non-negative input.
        final double v = Math.max(0, metresPerSecond);
        return v <= FRESH_BREEZE_MS ? 0.3 * v / FRESH_BREEZE_MS
                : 0.3 + 0.7 * (v - FRESH_BREEZE_MS) / (GALE_MS - FRESH_BREEZE_MS);
    }

    /**
     * Returns the first force whose upper bound exceeds the speed. For example, 9.4 m/s is below
     * 10.8 and gives force 5; a speed of 32.7 or more gives 12. NaN fails every comparison and
     * also gives 12.
     */
    public static int beaufort(final double metresPerSecond) {
        for (int force = 0; force < BEAUFORT_TOP.length; force++) {
            if (metresPerSecond < BEAUFORT_TOP[force]) return force;
        }
        return 12;
    }

    public static String beaufortId(final int force) {
        // Clamping keeps out-of-range forces from throwing; -1 reads as calm and 20 as hurricane.
        return BEAUFORT[Math.clamp(force, 0, 12)];
    }

    /**
     * Compass bearing (0 = north, 90 = east) of the horizontal vector {@code (dx, dz)}, which
     * is meteorology's "from" once you negate the direction of motion. NaN for a zero vector.
     */
    public static double bearing(final double dx, final double dz) {
        if (Math.abs(dx) < 1.0E-9 && Math.abs(dz) < 1.0E-9) return Double.NaN;
        // atan2(dx, -dz) measures clockwise from north, with north as negative z: (0, -1) gives 0
        // and (1, 0) gives 90.
        final double b = Math.toDegrees(Math.atan2(dx, -dz));
        return b < 0 ? b + 360 : b;
    }

    /** Eight-point compass name for a bearing in degrees, or "-" when it is undefined. */
    public static String compass(final double bearing) {
        if (!Double.isFinite(bearing)) return "-";
        final String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Rounding to the nearest 45 degrees means 22.4 reads N and 22.6 reads NE. floorMod wraps
        // 360 and negative bearings back into 0..7.
        return points[(int) Math.floorMod(Math.round(bearing / 45), 8L)];
    }


    /**
     * Bearing towards low pressure for a wind blowing from {@code windFrom} (degrees, 0 = north):
     * the downwind course turned by {@link #LOW_TURN}, to the left in the northern hemisphere and
     * to the right in the southern. NaN when the wind has no bearing.
     */
    public static final double LOW_TURN = 90.0 - Math.toDegrees(Math.atan(0.25));

    public static double lowBearing(final double windFrom, final boolean north) {
        if (!Double.isFinite(windFrom)) return Double.NaN;
        final double downwind = windFrom + 180.0;
        // The % operator keeps the sign of its operand, so a negative result is lifted into 0..360
        // below. For example, a north wind from 0 gives 180 - 75.96 = 104.04.
        final double low = (north ? downwind - LOW_TURN : downwind + LOW_TURN) % 360.0;
        return low < 0 ? low + 360.0 : low;
    }

    public record Wind(double speed, int beaufort, double from, double low) {
        public static final Wind CALM = new Wind(0.0, 0, Double.NaN, Double.NaN);

        public static Wind of(final double strength, final double windX, final double windZ, final boolean north) {
            final double speed = WeatherInstruments.windSpeed(strength);
            final int force = WeatherInstruments.beaufort(speed);
            // The wind vector points where the air goes; the bearing wanted is where it comes from.
            final double from = WeatherInstruments.bearing(-windX, -windZ);
            // Force 0 or a zero vector both yield a calm wind with NaN bearings, so calm() is true
            // for any wind below 0.5 m/s.
            if (force != 0 && !Double.isNaN(from)) {
                return new Wind(speed, force, from, WeatherInstruments.lowBearing(from, north));
            }
            return new Wind(speed, 0, Double.NaN, Double.NaN);
        }

        public static Wind of(final LocalWeather.Conditions c, final boolean north) {
            return of(c.wind(), c.windX(), c.windZ(), north);
        }

        public boolean calm() {
            return beaufort == 0 || Double.isNaN(from);
        }

        public String id() {
            return WeatherInstruments.beaufortId(beaufort);
        }
    }

    public record Storm(int id, String kind, String stage, double dx, double dz, float radius, float length,
            float angle, float rain, float thunder, double vx, double vz) {
        public double distance() {
            return Math.hypot(dx, dz);
        }
    }

    public record Steering(double vx, double vz, boolean north) {}

    /** Source of storm data; nothing is reported until one is installed. */
    public interface Radar {
        List<Storm> storms(Level level, double x, double z, double radius);

        @Nullable Steering steering(Level level, double x, double z);
    }

    public static List<Storm> storms(final Level level, final double x, final double z, final double radius) {
        // With no radar installed, callers get an empty list or null rather than an error.
        final Radar radar = RadarHolder.INSTALLED.get();
        return radar == null ? List.of() : radar.storms(level, x, z, radius);
    }

    public static @Nullable Steering steering(final Level level, final double x, final double z) {
        final Radar radar = RadarHolder.INSTALLED.get();
        return radar == null ? null : radar.steering(level, x, z);
    }

    public static Optional<Radar> radar() {
        return Optional.ofNullable(RadarHolder.INSTALLED.get());
    }

    /**
     * A later call replaces the earlier radar. The atomic reference makes the swap visible to
     * other threads without locking.
     */
    public static void install(final Radar radar) {
        RadarHolder.INSTALLED.set(radar);
    }

    private static final class RadarHolder {
        private static final AtomicReference<Radar> INSTALLED = new AtomicReference<>();
    }

    /** Ticks a lightning strike is remembered. */
    public static final int STRIKE_MEMORY = 24000;
    /** Most strikes remembered per level. */
    public static final int MAX_STRIKES = 512;

    public record Strike(long time, double x, double y, double z) {}

    /**
     * Weak keys let an unloaded level be collected even if the unload event is missed. The map is
     * not thread-safe, so every access synchronizes on it.
     */
    private static final Map<Level, Deque<Strike>> STRIKES = new WeakHashMap<>();

    public static void strike(final Level level, final double x, final double y, final double z) {
        final long now = level.getGameTime();
        synchronized (STRIKES) {
            final Deque<Strike> log = STRIKES.computeIfAbsent(level, l -> new ArrayDeque<>());
            log.addLast(new Strike(now, x, y, z));
            // Trims from the oldest end, both for the size bound and for age. This assumes times
            // are added in non-decreasing order per level.
            while (log.size() > MAX_STRIKES || !log.isEmpty() && now - log.peekFirst().time() > STRIKE_MEMORY) {
                log.removeFirst();
            }
        }
    }

    /** Strikes within {@code radius} horizontally and {@code within} ticks, newest first. */
    public static List<Strike> strikes(final Level level, final double x, final double z, final double radius,
            final long within) {
        final long now = level.getGameTime();
        final List<Strike> out = new ArrayList<>();
        synchronized (STRIKES) {
            final Deque<Strike> log = STRIKES.get(level);
            if (log == null) return out;
            final Iterator<Strike> it = log.descendingIterator();
            while (it.hasNext()) {
                final Strike s = it.next();
                final long age = now - s.time();
                // The log runs oldest to newest, so walking backwards can stop at the first strike
                // that is too old.
                if (age > within || age > STRIKE_MEMORY) break;
                // A negative age, meaning a strike stamped after now, is skipped but does not stop
                // the walk.
                if (age >= 0L && Math.hypot(s.x() - x, s.z() - z) <= radius) {
                    out.add(s);
                }
            }
            return out;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void boltJoined(final EntityJoinLevelEvent event) {
        // Bolts reloaded from disk are skipped, so a saved bolt is not logged as a new strike.
        if (!event.loadedFromDisk() && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LightningBolt bolt) {
            strike(level, bolt.getX(), bolt.getY(), bolt.getZ());
        }
    }

    @SubscribeEvent
    static void levelUnloaded(final LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            synchronized (STRIKES) {
                STRIKES.remove(level);
            }
        }
    }
}
