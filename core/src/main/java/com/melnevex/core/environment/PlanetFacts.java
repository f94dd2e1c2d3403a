package com.melnevex.core.environment;

import com.melnevex.core.space.Atmosphere;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.core.space.celestial.SurfaceProfile;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Seam for facts about the planet a level stands for: its environment,
 * surface, upper atmosphere, size, and the climate of each column.
 *
 * <p>Without an installed source the environment is
 * {@link EnvironmentProfile#LEGACY_TERRAN}, gravity is 9.81 m/s² and columns
 * come from {@link #DEFAULT}.
 */
public interface PlanetFacts {
    @Nullable Column column(Level level, int x, int z);

    default @Nullable EnvironmentProfile environment(Level level) {
        return null;
    }

    default @Nullable SurfaceProfile profile(Level level) {
        return null;
    }

    default @Nullable BodySurface surface(Level level) {
        return null;
    }

    default @Nullable Atmosphere upperAtmosphere(Level level) {
        return null;
    }

    static @Nullable BodySurface surfaceOf(Level level) {
        PlanetFacts planets = Holder.INSTALLED.get();
        return planets == null ? null : planets.surface(level);
    }

    /** Gravity at height {@code y}; 9.81 m/s² where no surface is known. */
    static double gravityMS2(Level level, double y) {
        BodySurface body = surfaceOf(level);
        // Heights go to the body relative to sea level, so y at sea level is zero.
        return body == null ? 9.81 : body.gravityAtHeight(y - level.getSeaLevel());
    }

    static double verticalForcePerKg(Level level, double y) {
        BodySurface body = surfaceOf(level);
        return body == null ? 9.81 : body.verticalForcePerKg(y - level.getSeaLevel());
    }

    static double potentialDifference(Level level, double fromY, double toY) {
        BodySurface body = surfaceOf(level);
        // Without a surface this is constant-gravity 9.81 × height; e.g. 10 blocks up gives 98.1.
        return body == null ? 9.81 * (toY - fromY)
                : body.potentialDifference(fromY - level.getSeaLevel(), toY - level.getSeaLevel());
    }

    /** The installed environment of the level, {@link EnvironmentProfile#LEGACY_TERRAN} when there is none. */
    static EnvironmentProfile environmentOf(Level level) {
        PlanetFacts planets = Holder.INSTALLED.get();
        EnvironmentProfile environment = planets == null ? null : planets.environment(level);
        return environment == null ? EnvironmentProfile.LEGACY_TERRAN : environment;
    }

    static boolean isVacuum(Level level) {
        return environmentOf(level).vacuum();
    }

    static boolean weatherAllowed(Level level) {
        PlanetFacts planets = Holder.INSTALLED.get();
        SurfaceProfile profile = planets == null ? null : planets.profile(level);
        // Vacuum forbids weather whatever the profile says; with no profile known, weather is
        // allowed.
        return !isVacuum(level) && (profile == null || profile.weatherAllowed());
    }

    static boolean nativeSpawnsAllowed(Level level) {
        PlanetFacts planets = Holder.INSTALLED.get();
        SurfaceProfile profile = planets == null ? null : planets.profile(level);
        // The same rule as weather: vacuum always forbids, an unknown profile allows.
        return !isVacuum(level) && (profile == null || profile.nativeSpawnsAllowed());
    }

    /**
     * Air pressure in atmospheres at {@code altitudeM} above sea level, tapered
     * off towards the upper atmosphere's space line; zero in vacuum.
     */
    static double pressureAtm(Level level, double altitudeM) {
        EnvironmentProfile environment = environmentOf(level);
        if (environment.vacuum()) return 0.0;
        BodySurface body = surfaceOf(level);
        // With no known body, pressure comes from the environment alone, without the
        // upper-atmosphere taper.
        if (body == null) return environment.pressureAtm(altitudeM);
        PlanetFacts planets = Holder.INSTALLED.get();
        Atmosphere upper = planets == null ? null : planets.upperAtmosphere(level);
        // The taper takes a world height, so sea level is added back to the altitude.
        double field = upper == null ? 1.0
                : Atmosphere.taper(upper.worldTop(), upper.spaceLine(), altitudeM + level.getSeaLevel());
        // A zero taper returns zero directly, without asking the environment.
        return field == 0.0 ? 0.0 : environment.pressureAtm(altitudeM, body) * field;
    }

    /**
     * Water pressure in atmospheres at {@code fillY} below a surface at
     * {@code surfaceY} with {@code pressureAtm} above it, using the body's
     * gravity where it is known.
     */
    static double waterPressureAtm(Level level, double pressureAtm, double surfaceY, double fillY, boolean brine) {
        if (surfaceOf(level) == null) return Physics.waterPressureAtm(pressureAtm, surfaceY - fillY, brine);
        // Depth here is the potential difference in J/kg, so depth × density gives pascals and
        // dividing by 101 325 gives atmospheres; water above the surface counts as zero.
        double depth = Math.max(0.0, potentialDifference(level, fillY, surfaceY));
        return pressureAtm + depth * (brine ? 1_027.0 : 1_000.0) / 101_325.0;
    }

    /** The change in water pressure, in atmospheres, between {@code fillY} and {@code openY}. */
    static double waterPressureChangeAtm(Level level, double fillY, double openY, boolean brine) {
        // Constant-gravity fallback: about 10.33 m of fresh water or 10.06 m of brine make one
        // atmosphere.
        if (surfaceOf(level) == null) return (fillY - openY) / (brine ? 10.06 : 10.33);
        return potentialDifference(level, openY, fillY) * (brine ? 1_027.0 : 1_000.0) / 101_325.0;
    }

    default @Nullable Planet planet(Level level) {
        return null;
    }

    /** The size of a planet in blocks, at least one each way. */
    record Planet(int width, int depth, boolean belts) {
        public Planet {
            if (width < 1 || depth < 1) {
                throw new IllegalArgumentException("a planet is at least one block across: " + width + " x " + depth);
            }
        }
    }

    interface Column {
        int groundY();

        int waterLevel();

        default int seaLevel() {
            // The default sea level of 63 is a block height, not metres of altitude.
            return 63;
        }

        /** Air temperature at height {@code y}, in °C. */
        double airTemperatureC(int y);

        /** Water temperature at height {@code y}, in °C. */
        double waterTemperatureC(int y, int fillY, boolean salt);

        /** Rock temperature at height {@code y}, in °C. */
        double rockTemperatureC(int y);

        /** Whether the water at height {@code y} is salt. */
        boolean salt(int y);

        default double humidity() {
            return 0.0;
        }

        /** Whether the column holds salt water more than a block deep. */
        default boolean sea() {
            // Water must stand at least two blocks above ground, and be salt at its top, to count
            // as sea.
            return waterLevel() > groundY() + 1 && salt(waterLevel());
        }

        /** Air temperature just above the ground or the water. */
        default double surfaceAirC() {
            // Taken at the water surface over water and one block above the ground elsewhere.
            return airTemperatureC(Math.max(groundY() + 1, waterLevel()));
        }

        /** Temperature of salt water just below sea level. */
        default double seaSurfaceC() {
            return waterTemperatureC(seaLevel() - 1, seaLevel(), true);
        }

        default double windward() {
            return 0.0;
        }

        /** NaN where the column knows no wind. */
        default double windEast() {
            return Double.NaN;
        }

        default double windSouth() {
            return Double.NaN;
        }
    }

    /** Answers the columns that no installed source does. */
    PlanetFacts DEFAULT = new DefaultPlanetFacts();

    /** The installed source, if any. */
    static java.util.Optional<PlanetFacts> installed() {
        return java.util.Optional.ofNullable(Holder.INSTALLED.get());
    }

    /** The column at {@code x}, {@code z} from the installed source, or from {@link #DEFAULT}. */
    static Column of(Level level, int x, int z) {
        PlanetFacts planets = Holder.INSTALLED.get();
        Column column = planets == null ? null : planets.column(level, x, z);
        // An installed source may decline a column with null; DEFAULT then answers it.
        return column != null ? column : PlanetFacts.DEFAULT.column(level, x, z);
    }

    /** The installed source's planet; null when there is none. */
    static @Nullable Planet planetOf(Level level) {
        PlanetFacts planets = Holder.INSTALLED.get();
        return planets == null ? null : planets.planet(level);
    }

    static void install(PlanetFacts planets) {
        Holder.INSTALLED.set(planets);
    }

    final class Holder {
        private static final java.util.concurrent.atomic.AtomicReference<PlanetFacts> INSTALLED =
                new java.util.concurrent.atomic.AtomicReference<>();

        private Holder() {
        }
    }
}
