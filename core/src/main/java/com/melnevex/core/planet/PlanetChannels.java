/*
 * Declares every planet channel the climate and weather layers publish, each registered with
 * PlanetChannel.register as a static field initializer under the melnevex namespace. Because
 * initializers run in declaration order, PlanetChannel.all() lists these channels in the order
 * written here once the class is loaded. Registering an id already held by another owning layer
 * throws IllegalStateException, which fails the loading of this class. The wind band heights sit
 * beside the channels whose ids are built from them.
 */
package com.melnevex.core.planet;

import net.minecraft.resources.Identifier;

/**
 * The canonical channel registry: one constant per field a layer publishes.
 */
public final class PlanetChannels {
  private PlanetChannels() {}

  // — Climate ——————————————————————————————————————————————————————————————————————————————————
  public static final PlanetChannel MEAN_AIR_TEMP =
      climate("mean_air_temp", "°C");

  public static final PlanetChannel SEA_SURFACE_TEMP =
      climate("sea_surface_temp", "°C");

  public static final PlanetChannel CLIMATE_HUMIDITY =
      climate("climate_humidity", "-1..1");

  public static final PlanetChannel SEA =
      climate("sea", "0-1");

  public static final PlanetChannel WINDWARD =
      climate("windward", "block/block");

  public static final PlanetChannel SURFACE_Y =
      climate("surface_y", "y");

  /**
   * In a vacuum, channelOf returns 0 for both belt wind components, whereas the other climate
   * channels except humidity give NaN there.
   */
  public static final PlanetChannel BELT_WIND_U =
      climate("belt_wind_u", "m/s");

  public static final PlanetChannel BELT_WIND_V =
      climate("belt_wind_v", "m/s");

  // — Weather ————————————————————————————————————————————————————————————————————————————————— //

  public static final PlanetChannel AIR_TEMP_ANOMALY =
      weather("air_temp_anomaly", "°C");

  /**
   * A unitless multiplier; channelOf returns 1 for it in a vacuum, so pressure is left unscaled.
   */
  public static final PlanetChannel PRESSURE_FACTOR =
      weather("pressure_factor", "1");

  public static final PlanetChannel WIND_U_SURFACE =
      weather("wind_u_surface", "m/s");

  public static final PlanetChannel WIND_V_SURFACE =
      weather("wind_v_surface", "m/s");

  /**
   * The id carries the band height, 500 as in BAND_LOW_M, rather than the field's constant name.
   */
  public static final PlanetChannel WIND_U_LOW =
      weather("wind_u_500", "m/s");

  public static final PlanetChannel WIND_V_LOW =
      weather("wind_v_500", "m/s");

  public static final PlanetChannel WIND_U_HIGH =
      weather("wind_u_1500", "m/s");

  public static final PlanetChannel WIND_V_HIGH =
      weather("wind_v_1500", "m/s");

  public static final PlanetChannel WIND_U_JET =
      weather("wind_u_jet", "m/s");

  public static final PlanetChannel WIND_V_JET =
      weather("wind_v_jet", "m/s");

  public static final PlanetChannel MOISTURE =
      weather("moisture", "0-1");

  public static final PlanetChannel INSTABILITY =
      weather("instability", "0-1");

  public static final PlanetChannel CLOUD =
      weather("cloud", "0-1");

  public static final PlanetChannel CLOUD_BASE =
      weather("cloud_base", "y");

  public static final PlanetChannel CLOUD_TOP =
      weather("cloud_top", "y");

  public static final PlanetChannel FREEZING_LEVEL =
      weather("freezing_level", "y");

  public static final PlanetChannel PRECIPITATION =
      weather("precipitation", "0-1");

  public static final PlanetChannel THUNDER =
      weather("thunder", "0-1");

  public static final PlanetChannel FOG =
      weather("fog", "0-1");

  public static final PlanetChannel DEW_POINT =
      weather("dew_point", "°C");

  // — Heights of the wind bands, in metres ——————————————————————————————————————————————————— //

  /** Height of the surface wind band. */
  public static final double BAND_SURFACE_M = 10;
  /** Height of the low wind band. */
  public static final double BAND_LOW_M = 500;
  /** Height of the high wind band. */
  public static final double BAND_HIGH_M = 1500;
  /** Base and core altitudes of the jet stream. */
  public static final double JET_BASE_ALT_M = 600;

  /**
   * Sits 600 m above the jet base.
   */
  public static final double JET_CORE_ALT_M = 1200;

  /**
   * Namespace shared by every id here, giving ids of the form melnevex:<path>.
   */
  private static final String NS = "melnevex";

  private static PlanetChannel climate(final String path, final String unit) {
    return PlanetChannel.register(
        Identifier.fromNamespaceAndPath(NS, path), unit, PlanetChannel.CLIMATE);
  }

  /**
   * Weather-owned channels read 0 in a vacuum through channelOf, except the pressure factor, which
   * reads 1, and cloud base, cloud top, freezing level and dew point, which read NaN.
   */
  private static PlanetChannel weather(final String path, final String unit) {
    return PlanetChannel.register(
        Identifier.fromNamespaceAndPath(NS, path), unit, PlanetChannel.WEATHER);
  }
}
