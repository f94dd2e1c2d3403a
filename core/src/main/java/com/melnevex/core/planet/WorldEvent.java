package com.melnevex.core.planet;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/**
 * An event about a disaster in a server level, carrying the disaster's current entry.
 */
public final class WorldEvent extends Event {

  /** Which kind of disaster. */
  public enum Kind {
    /** Thunderstorm. */
    STORM,
    /** Flood. */
    FLOOD,
    /** Hurricane or cyclone. */
    HURRICANE,
    /** Tornado. */
    TORNADO,
    /** Storm surge. */
    SURGE,
    /** Tsunami. */
    TSUNAMI,
    /** Earthquake. */
    QUAKE,
    /** Landslide. */
    LANDSLIDE,
    /** Hail. */
    HAIL,
    /** Wildfire. */
    WILDFIRE,
    /** Volcanic eruption. */
    ERUPTION,
    /** Fallout. */
    FALLOUT,
    /** Anything not listed above. */
    OTHER;

    /** The lowercase name. */
    public String id() {
      return name().toLowerCase(Locale.ROOT);
    }

    /** The kind with this ordinal, or {@link #OTHER} when out of range. */
    public static Kind byId(final int ordinal) {
      // Unknown ordinals, such as ones saved before the list changed, map to OTHER rather than
      // failing; reordering constants changes what stored ordinals mean.
      return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : OTHER;
    }
  }

  /** How far along an event is. */
  public enum Stage {
    /** A possibility, named before there is a reason to believe it */
    OUTLOOK,
    /** Conditions favour it; prepare */
    WATCH,
    /** It is forecast, and the clock is running */
    WARNING,
    /** It is happening */
    ACTIVE,
    /** Over */
    ENDED;

    /** The lowercase name. */
    public String id() {
      return name().toLowerCase(Locale.ROOT);
    }

    /** The stage with this ordinal, or {@link #ENDED} when out of range. */
    public static Stage byId(final int ordinal) {
      // Out-of-range ordinals read as ENDED, so an unreadable stage is treated as over, never
      // live.
      return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : ENDED;
    }
  }

  /**
   * One event's state at a tick: where it is, how large and strong, and where it is heading.
   */
  public record Entry(
      long id,
      Kind kind,
      Stage stage,
      ResourceKey<Level> dimension,
      double x,
      double z,
      double radius,
      double magnitude,
      long startTick,
      long tick,
      double heading,
      double speed) {

    public boolean moving() {
      // A NaN heading or zero speed means stationary; ahead then returns the current position.
      return Double.isFinite(heading) && speed > 0;
    }

    public boolean live() {
      return stage != Stage.ENDED;
    }

    /** Where this will be {@code seconds} ahead at its current heading and speed. */
    public double[] ahead(final double seconds) {
      if (!moving()) {
        return new double[] {x, z};
      }
      final double b = Math.toRadians(heading);
      final double d = speed * seconds;
      // Heading is a compass bearing: 0 moves toward negative z, 90 toward positive x. E.g.
      // heading 90, speed 10, 5 seconds moves x by 50.
      return new double[] {x + Math.sin(b) * d, z - Math.cos(b) * d};
    }

    public Entry next(
        final Stage next,
        final long now,
        final double x,
        final double z,
        final double radius,
        final double magnitude,
        final double heading,
        final double speed) {
      // Keeps id, kind, dimension and start tick; only the stage, tick and motion change.
      return new Entry(id, kind, next, dimension, x, z, radius, magnitude, startTick, now, heading, speed);
    }
  }

  private final ServerLevel level;
  private final Entry entry;

  public WorldEvent(final ServerLevel level, final Entry entry) {
    this.level = level;
    this.entry = entry;
  }

  public ServerLevel level() {
    return level;
  }

  public Entry entry() {
    return entry;
  }

  public Kind kind() {
    return entry.kind();
  }

  public Stage stage() {
    return entry.stage();
  }
}
