package com.melnevex.portals.client.space.starmap.course;

/// Where a map key press goes, factored out of [CourseClient] so the routing is testable without a
/// live client.
public final class MapRoute {

  private MapRoute() {
  }

  /// The route a map key press earns: the star map, the world map, or nothing.
  public enum Route { NONE, WORLD_MAP, STAR_MAP }

  /// The route for one map key press: nothing out of play or while a screen is open; otherwise the
  /// star map in free space with a known system, else the world map.
  ///
  /// @param ingame the player is in play
  /// @param screenOpen some screen is open
  /// @param freeSpace the player is in free space
  /// @param systemKnown a star system is known
  public static Route mapKey(boolean ingame, boolean screenOpen, boolean freeSpace, boolean systemKnown) {
    if (!ingame || screenOpen) {
      return Route.NONE;
    }
    // The world map stands in for every in-play case that is not free space with a known system.
    return freeSpace && systemKnown ? Route.STAR_MAP : Route.WORLD_MAP;
  }

  /// The route for the star-map key: the star map in play with no screen open and a known system,
  /// nothing otherwise.
  ///
  /// @param ingame the player is in play
  /// @param screenOpen some screen is open
  /// @param systemKnown a star system is known
  public static Route starMapKey(boolean ingame, boolean screenOpen, boolean systemKnown) {
    // Unlike mapKey, this key never falls back to the world map.
    return ingame && !screenOpen && systemKnown ? Route.STAR_MAP : Route.NONE;
  }
}
