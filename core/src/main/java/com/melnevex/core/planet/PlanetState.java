package com.melnevex.core.planet;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Weather;
import com.melnevex.core.environment.WeatherInstruments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The planet-scale air and channel lookup, with one implementation installed into
 * {@link Holder}.
 *
 * <p>When nothing is installed, {@link #of} answers from the {@link PlanetFacts} profile alone and
 * {@link #channelOf} returns {@code NaN}.
 */
public interface PlanetState {
  /** Air at an arbitrary point, or {@code null}. */
  @Nullable Air air(Level level, double x, double y, double z);

  /** A published channel at a column, or NaN where nothing publishes it. */
  double channel(Level level, PlanetChannel channel, double x, double z);

  /** The grid this planet stores its fields on, or {@code null} in the fallback. */
  default @Nullable PlanetGrid grid(Level level) {
    return null;
  }

  /** The channels this state publishes. */
  default List<PlanetChannel> channels() {
    return List.of();
  }

  /**
   * The air at a point.
   *
   * @param temperatureC  air temperature, °C
   * @param anomalyC      departure of the temperature from the climate, °C
   * @param dewPointC     dew point, °C
   * @param pressureAtm   pressure at this altitude, in atmospheres
   * @param densityKgM3   density at this altitude, kg/m³
   * @param cloudBaseY    cloud base, Minecraft y, {@code NaN} in a clear column
   * @param cloudTopY     cloud top, Minecraft y, {@code NaN} in a clear column
   */
  record Air(
      double windX,
      double windY,
      double windZ,
      double gust,
      double temperatureC,
      double anomalyC,
      double dewPointC,
      double humidity,
      double pressureAtm,
      double densityKgM3,
      double cloudBaseY,
      double cloudTopY,
      double cloud,
      double precipitation,
      double thunder,
      double fog,
      double visibilityM,
      double turbulence) {

    /** {@link #visibilityM} where nothing obscures the view. */
    public static final double CLEAR_VISIBILITY_M = 20_000;

    public double speed() {
      return Math.sqrt(windX * windX + windY * windY + windZ * windZ);
    }

    public double horizontalSpeed() {
      return Math.hypot(windX, windZ);
    }

    /** Bearing the wind comes <em>from</em>, or {@code NaN} when it is nearly calm. */
    public double fromBearing() {
      // Below 0.05 horizontal speed the bearing would be noise, so NaN is returned.
      if (horizontalSpeed() < 0.05) {
        return Double.NaN;
      }
      // Negated because the bearing is where the wind comes from, the opposite of its motion.
      return WeatherInstruments.bearing(-windX, -windZ);
    }

    /** Beaufort number of the horizontal wind. */
    public int beaufort() {
      return WeatherInstruments.beaufort(horizontalSpeed());
    }

    public boolean cloudy() {
      // Clear columns carry NaN cloud base, so finiteness marks cloud.
      return Double.isFinite(cloudBaseY);
    }

    public boolean inCloud(final double y) {
      return cloudy() && y >= cloudBaseY && y <= cloudTopY;
    }

    /** The wind relative to something moving with the given velocity. */
    public double[] apparent(final double vx, final double vy, final double vz) {
      return new double[] {windX - vx, windY - vy, windZ - vz};
    }

    /** Dynamic pressure, in pascals, of air moving at {@code speed}. */
    public double dynamicPressurePa(final double speed) {
      return 0.5 * densityKgM3 * speed * speed;
    }
  }

  /** Air at a point. */
  static @Nullable Air of(final Level level, final double x, final double y, final double z) {
    final EnvironmentProfile profile = PlanetFacts.environmentOf(level);

    if (profile.vacuum()) {
      // Vacuum temperature counts from sea level down the lapse rate, with no floor at 1 K unlike
      // the other paths.
      return vacuumAir(profile.temperatureK() - 273.15 - profile.lapseKPerM() * (y - level.getSeaLevel()));
    }

    // A dimension with its own body takes its pressure from that body instead of the profile.
    final boolean physical = PlanetFacts.surfaceOf(level) != null;

    // Altitude is measured from the level's own sea level, not from y = 0.
    final double altitude = y - level.getSeaLevel();
    double basePressure = physical
        ? PlanetFacts.pressureAtm(level, altitude)
        : profile.pressureAtm(altitude);
    // No air left at this altitude: treat the point as vacuum.
    if (physical && basePressure == 0.0) {
      // Temperature floored at 1 K so the vacuum never reports below absolute zero.
      return vacuumAir(Math.max(1.0, profile.temperatureK() - profile.lapseKPerM() * altitude) - 273.15);
    }

    final PlanetState state = Holder.INSTALLED.get();
    final @Nullable Air fromClimate = state == null ? null : state.air(level, x, y, z);
    if (fromClimate != null) {
      // Without its own body the installed state's pressure and density are used unchanged.
      if (!physical) {
        return fromClimate;
      }
      // Pressure from the body scaled by the weather, then density recomputed from that pressure
      // and the installed temperature, floored at 1 K.
      final double pressure = basePressure * Weather.pressureFactor(level, BlockPos.containing(x, y, z));
      final double density =
          profile.densityAtPressureKgM3(pressure, Math.max(1.0, fromClimate.temperatureC() + 273.15));
      return new Air(
          fromClimate.windX(),
          fromClimate.windY(),
          fromClimate.windZ(),
          fromClimate.gust(),
          fromClimate.temperatureC(),
          fromClimate.anomalyC(),
          fromClimate.dewPointC(),
          fromClimate.humidity(),
          pressure,
          density,
          fromClimate.cloudBaseY(),
          fromClimate.cloudTopY(),
          fromClimate.cloud(),
          fromClimate.precipitation(),
          fromClimate.thunder(),
          fromClimate.fog(),
          fromClimate.visibilityM(),
          fromClimate.turbulence());
    }

    // Without its own body and on the legacy profile there is nothing to report.
    if (!physical && profile.equals(EnvironmentProfile.LEGACY_TERRAN)) {
      // Null tells callers there is nothing to report here, distinct from still air.
      return null;
    }

    // Still air from the profile alone.
    final double temperatureK = Math.max(1.0, profile.temperatureK() - profile.lapseKPerM() * altitude);
    final double temperatureC = temperatureK - 273.15;
    // On a physical body the weather still scales the pressure.
    if (physical) {
      basePressure *= Weather.pressureFactor(level, BlockPos.containing(x, y, z));
    }
    // Still air: dew point equals temperature, humidity zero, no cloud (NaN heights) and clear
    // visibility.
    return new Air(
        0, 0, 0, 0,
        temperatureC, 0, temperatureC, 0,
        basePressure, profile.densityAtPressureKgM3(basePressure, temperatureK),
        Double.NaN,
        Double.NaN,
        0, 0, 0, 0, Air.CLEAR_VISIBILITY_M, 0);
  }

  /** Air where there is none: no wind, no pressure, no cloud. */
  static Air vacuumAir(final double temperatureC) {
    return new Air(0, 0, 0, 0, temperatureC, 0, temperatureC, 0, 0, 0,
        Double.NaN, Double.NaN, 0, 0, 0, 0, Air.CLEAR_VISIBILITY_M, 0);
  }

  static @Nullable Air of(final Level level, final BlockPos pos) {
    // Centres the sample in the block.
    return of(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
  }

  /** A published channel at a column, or NaN where nothing publishes it. */
  static double channelOf(final Level level, final PlanetChannel channel, final double x, final double z) {
    // Vacuum is checked first, so an installed state is never asked about a vacuum level.
    if (PlanetFacts.isVacuum(level)) {
      // A vacuum has no weather: pressure is neutral, cloud heights, freezing level and dew point are
      // undefined, and weather fields, belt winds and humidity are zero.
      if (channel == PlanetChannels.PRESSURE_FACTOR) {
        return 1;
      }
      if (channel == PlanetChannels.CLOUD_BASE
          || channel == PlanetChannels.CLOUD_TOP
          || channel == PlanetChannels.FREEZING_LEVEL
          || channel == PlanetChannels.DEW_POINT) {
        return Double.NaN;
      }
      if (channel.owner().equals(PlanetChannel.WEATHER)
          || channel == PlanetChannels.BELT_WIND_U
          || channel == PlanetChannels.BELT_WIND_V
          || channel == PlanetChannels.CLIMATE_HUMIDITY) {
        return 0;
      }
      // Any other climate channel has no value in a vacuum.
      return Double.NaN;
    }

    final PlanetState state = Holder.INSTALLED.get();
    // NaN, not zero, when nothing is installed, so callers can tell missing from calm.
    return state == null ? Double.NaN : state.channel(level, channel, x, z);
  }

  /** The grid this level stores its fields on, or {@code null} in the fallback. */
  static @Nullable PlanetGrid gridOf(final Level level) {
    if (PlanetFacts.isVacuum(level)) {
      return null;
    }
    final PlanetState state = Holder.INSTALLED.get();
    return state == null ? null : state.grid(level);
  }

  /** The installed implementation, if any. */
  static Optional<PlanetState> installed() {
    return Optional.ofNullable(Holder.INSTALLED.get());
  }

  static void install(final PlanetState state) {
    // Replaces any earlier implementation; the last install wins for all callers.
    Holder.INSTALLED.set(state);
  }

  /** Holds the installed implementation, since an interface cannot keep a private field. */
  final class Holder {
    private static final AtomicReference<PlanetState> INSTALLED = new AtomicReference<>();

    private Holder() {
    }
  }
}
