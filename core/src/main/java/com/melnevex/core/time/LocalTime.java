package com.melnevex.core.time;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The single entry point for reading a level's local time, seasons and sky darkness.
 *
 * A level without a {@link Planet} keeps every reading vanilla.
 */
public final class LocalTime {
    /**
     * Null until install; a server level then resolves to no planet.
     */
    private static volatile @Nullable Provider provider;

    // Bumped on every install, so every level resolves its planet again.
    private static final AtomicInteger SERVER_VERSION = new AtomicInteger();

    // Client-side planets by dimension; the version is bumped on every change.
    private static final Map<ResourceKey<Level>, Planet> CLIENT = new ConcurrentHashMap<>();
    private static final AtomicInteger CLIENT_VERSION = new AtomicInteger();

    private LocalTime() {}

    /** Installs the server's planet provider and makes every level resolve its planet again. */
    public static void install(Provider planets) {
        // Every install bumps the version, so LevelTime throws away its memoized planet even if
        // the same provider is installed again.
        provider = Objects.requireNonNull(planets);
        SERVER_VERSION.incrementAndGet();
    }

    /** Replaces all client planets with the given ones. */
    public static void replaceClientPlanets(Map<ResourceKey<Level>, Planet> planets) {
        // Clear and put are two steps, so a reader in between can briefly see no planet; the
        // version bump comes last so a resolve after it sees the full map.
        CLIENT.clear();
        CLIENT.putAll(planets);
        CLIENT_VERSION.incrementAndGet();
    }

    /** Sets the client planet of one dimension. */
    public static void putClientPlanet(ResourceKey<Level> dimension, Planet planet) {
        CLIENT.put(dimension, planet);
        CLIENT_VERSION.incrementAndGet();
    }

    public static void clearClientPlanets() {
        CLIENT.clear();
        CLIENT_VERSION.incrementAndGet();
    }

    /** The planet version of the level's side, which {@link LevelTime} memoizes against. */
    static int version(Level level) {
        // Client and server have separate counters, so a change on one side never makes levels on
        // the other side resolve again.
        return level.isClientSide() ? CLIENT_VERSION.get() : SERVER_VERSION.get();
    }

    /** Looks up the level's planet: from the client planets on the client, from the provider on the server. */
    static @Nullable Planet resolve(Level level) {
        if (level.isClientSide()) {
            return CLIENT.get(level.dimension());
        }
        Provider planets = provider;
        return planets == null ? null : planets.of(level);
    }

    static LevelTime state(Level level) {
        // Every Level must implement LocalTimeLevel, or this cast throws.
        return ((LocalTimeLevel) level).melnevex$time();
    }

    /** The planet of a level, or {@code null} if it has none. */
    public static @Nullable Planet planet(Level level) {
        return state(level).planet();
    }

    /** Whether the level's planet runs on local time. */
    public static boolean isLocal(Level level) {
        Planet planet = planet(level);
        return planet != null && planet.localTime();
    }

    /** The level's default clock time. */
    public static long clockTicks(Level level) {
        return level.getDefaultClockTime();
    }

    /** The local time offset at the given x; 0 without a planet. */
    public static double offsetTicks(Level level, double x) {
        Planet planet = planet(level);
        return planet == null ? 0.0 : planet.offsetTicks(x);
    }

    /** The local day time at the given x; the plain clock without a planet. */
    public static long dayTime(Level level, double x) {
        Planet planet = planet(level);
        long clock = clockTicks(level);
        return planet == null ? clock : planet.localTicks(clock, x);
    }

    /** The time of day at the given x, from {@link #dayTime}. */
    public static int timeOfDay(Level level, double x) {
        return DayClock.timeOfDay(dayTime(level, x));
    }

    public static long day(Level level, double x) {
        return DayClock.day(dayTime(level, x));
    }

    public static long ticksToDawn(Level level, double x) {
        return DayClock.ticksToDawn(dayTime(level, x));
    }

    /** The sky darkness at the position. */
    public static int skyDarken(Level level, BlockPos pos) {
        return skyDarken(level, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The sky darkness at block coordinates: from the sky light where solar light is captured,
     * per chunk column on a local-time planet, and otherwise the level's own.
     */
    public static int skyDarken(Level level, int x, int y, int z) {
        LevelTime state = state(level);
        if (SolarLight.capture(level) != null) {
            return state.physicalDarken(x, y, z);
        }
        Planet planet = state.planet();
        if (planet != null && planet.localTime()) {
            return state.skyDarken(x, z);
        }
        return level.getSkyDarken();
    }

    /**
     * Whether the position is dark: the level has captured solar light or no fixed time, and the
     * darkness is 4 or more. {@link #isBright} is the same test with darkness below 4.
     */
    public static boolean isDark(Level level, BlockPos pos) {
        // Dimensions with a fixed time are never dark or bright unless solar light is captured;
        // both are false there.
        return (SolarLight.capture(level) != null || !level.dimensionType().hasFixedTime())
                && skyDarken(level, pos) >= 4;
    }

    public static boolean isBright(Level level, BlockPos pos) {
        return (SolarLight.capture(level) != null || !level.dimensionType().hasFixedTime()) && skyDarken(level, pos) < 4;
    }

    /** The orbit of the level's planet, or {@code null} without a planet. */
    public static @Nullable Orbit orbit(Level level) {
        Planet planet = planet(level);
        return planet == null ? null : planet.orbit();
    }

    /** Whether the level has an active orbit. */
    public static boolean hasSeasons(Level level) {
        Orbit orbit = orbit(level);
        return orbit != null && orbit.active();
    }

    /** Whether the level's planet is solar. */
    public static boolean isSolar(Level level) {
        Planet planet = planet(level);
        return planet != null && planet.solar();
    }

    /** The latitude at z, or {@code NaN} without a planet. */
    public static double latitude(Level level, double z) {
        Planet planet = planet(level);
        return planet == null ? Double.NaN : planet.latitude(z);
    }

    /** The fraction of the year passed. 0 without an orbit. */
    public static double yearFraction(Level level) {
        Orbit orbit = orbit(level);
        return orbit == null ? 0.0 : orbit.yearFraction(clockTicks(level));
    }

    /** The day of the year. 0 without an orbit. */
    public static double dayOfYear(Level level) {
        Orbit orbit = orbit(level);
        return orbit == null ? 0.0 : orbit.yearFraction(clockTicks(level)) * orbit.yearDays();
    }

    /** The date at the given x, or {@code null} without an orbit. */
    public static Seasons.@Nullable Date date(Level level, double x) {
        Orbit orbit = orbit(level);
        return orbit == null ? null : Seasons.date(day(level, x), orbit.yearDays());
    }

    /** The season at the position, or {@code null} without a planet with an active orbit. */
    public static Seasons.@Nullable Season season(Level level, double x, double z) {
        Planet planet = planet(level);
        // Unlike hasSeasons, this calls orbit() on the planet directly, so a planet must always
        // return a non-null orbit.
        if (planet == null || !planet.orbit().active()) {
            return null;
        }
        return Seasons.season(planet.latitude(z), localYearFraction(planet, level, x));
    }

    /** The progress through the season at the position. 0 without a planet with an active orbit. */
    public static double seasonProgress(Level level, double x, double z) {
        Planet planet = planet(level);
        if (planet == null || !planet.orbit().active()) {
            return 0.0;
        }
        return Seasons.seasonProgress(planet.latitude(z), localYearFraction(planet, level, x));
    }

    /** The year fraction from the local day time at x. */
    private static double localYearFraction(Planet planet, Level level, double x) {
        // Local day time is divided by 24000 ticks per day to give fractional days.
        return Seasons.yearFraction(dayTime(level, x) / 24000.0, planet.orbit().yearDays());
    }

    /** The sun's declination at z, 0 without a planet. */
    public static double declination(Level level, double z) {
        Planet planet = planet(level);
        return planet == null ? 0.0 : planet.orbit().declination(planet.latitude(z), clockTicks(level));
    }

    /** The sun's elevation at the position; the vanilla curve unless the planet is solar. */
    public static double sunElevation(Level level, double x, double z) {
        Planet planet = planet(level);
        long local = dayTime(level, x);
        if (planet == null || !planet.solar()) {
            return SolarTime.vanillaElevation(DayClock.timeOfDay(local));
        }
        double latitude = planet.latitude(z);
        double hourAngle = Seasons.hourAngle(Seasons.localHour(DayClock.timeOfDay(local)));
        return Seasons.elevation(latitude, planet.orbit().declination(latitude, clockTicks(level)), hourAngle);
    }

    /** The day length in hours at z; {@code NaN} unless the planet is solar. */
    public static double dayLengthHours(Level level, double z) {
        Planet planet = planet(level);
        if (planet == null || !planet.solar()) {
            return Double.NaN;
        }
        double latitude = planet.latitude(z);
        return Seasons.dayLengthHours(latitude, planet.orbit().declination(latitude, clockTicks(level)));
    }

    /** The seasonal temperature anomaly in °C at z; 0 without a planet. */
    public static double seasonalAnomalyC(Level level, double z, double continentality) {
        Planet planet = planet(level);
        if (planet == null) {
            return 0.0;
        }
        return planet.orbit().seasonalAnomalyC(planet.latitude(z), dayOfYear(level), continentality);
    }

    /**
     * Whether the noon sun reaches an elevation of at least 4.14 here; always true unless the
     * planet is solar.
     */
    public static boolean sunComesUp(Level level, BlockPos pos) {
        Planet planet = planet(level);
        if (planet == null || !planet.solar()) {
            return true;
        }
        double latitude = planet.latitude(pos.getZ() + 0.5);
        double declination = planet.orbit().declination(latitude, clockTicks(level));
        return Seasons.noonElevation(latitude, declination) >= 4.14;
    }

    /**
     * Ticks until a sleeper at the position wakes: until dawn, or on a solar planet until the sun
     * rises above an elevation of 4.14.
     */
    public static long ticksToWake(Level level, BlockPos pos) {
        double x = pos.getX() + 0.5;
        long toDawn = ticksToDawn(level, x);
        Planet planet = planet(level);
        if (planet == null || !planet.solar()) {
            return toDawn;
        }
        double latitude = planet.latitude(pos.getZ() + 0.5);
        double declination = planet.orbit().declination(latitude, clockTicks(level));
        long toLight = SolarTime.ticksUntilAbove(timeOfDay(level, x), latitude, declination, 4.14);
        // A negative result means the sun never climbs high enough; the sleeper then wakes at
        // dawn.
        if (toLight < 0) {
            return toDawn;
        }
        // Before dawn, wait for both dawn and enough light.
        return DayClock.beforeDawn(dayTime(level, x)) ? Math.max(toDawn, toLight) : toLight;
    }

    /** The entity currently entered into the level's {@link LevelTime}, if any. */
    public static @Nullable Entity subject(Level level) {
        return state(level).subject();
    }

    @FunctionalInterface
    public interface Provider {
        @Nullable Planet of(Level level);
    }
}
