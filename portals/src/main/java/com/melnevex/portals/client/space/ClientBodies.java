/*
 * A client-side registry of body worlds, held in two static maps: body id to Surface, and level
 * key to body id. replace swaps in a whole new set and rebuilds the level index from each
 * surface's level, and clear empties both maps. The lookups read single entries, and surfaces
 * hands out an immutable copy.
 */
package com.melnevex.portals.client.space;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.portals.space.PlanetFrame;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The body worlds the client knows, by body id and by level. */
public final class ClientBodies {

  /** A body's world, its planet frame and reference column, with its surface and environment profiles. */
  public record Surface(
      String bodyId,
      @Nullable ResourceKey<Level> level,
      PlanetFrame frame,
      int referenceX,
      SurfaceProfile profile,
      EnvironmentProfile environment) {
    /**
     * The short form fills both profiles with their LEGACY_TERRAN values.
     */
    public Surface(
        String bodyId,
        @Nullable ResourceKey<Level> level,
        PlanetFrame frame,
        int referenceX) {
      this(
          bodyId,
          level,
          frame,
          referenceX,
          SurfaceProfile.LEGACY_TERRAN,
          EnvironmentProfile.LEGACY_TERRAN);
    }
  }

  /**
   * This is built only in replace, from each surface's own bodyId. If two surfaces name the same
   * level, the one iterated last wins.
   */
  private static final Map<ResourceKey<Level>, String> BODY_OF_LEVEL = new HashMap<>();
  private static final Map<String, Surface> SURFACES = new HashMap<>();

  private ClientBodies() {}

  /** Replaces the known body worlds, keyed by body id. */
  public static void replace(Map<String, Surface> surfaces) {
    // Both maps are emptied before refilling, so no body or level from an earlier set lingers.
    BODY_OF_LEVEL.clear();
    SURFACES.clear();
    SURFACES.putAll(surfaces);
    for (Surface s : surfaces.values()) {
      // A surface without a level can still be found by body id, but bodyOf cannot reach it.
      if (s.level() != null) BODY_OF_LEVEL.put(s.level(), s.bodyId());
    }
  }

  public static void clear() {
    BODY_OF_LEVEL.clear();
    SURFACES.clear();
  }

  public static @Nullable String bodyOf(ResourceKey<Level> level) {
    // Null for a level that no known surface names.
    return BODY_OF_LEVEL.get(level);
  }

  public static @Nullable Surface surface(String bodyId) {
    return SURFACES.get(bodyId);
  }

  public static Map<String, Surface> surfaces() {
    // A snapshot: later replace or clear calls do not change it.
    return Map.copyOf(SURFACES);
  }
}
