package com.melnevex.portals.client.space;

import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.Planet;
import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.dim.planet.PlanetTime;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.space.PlanetFrame;
import com.melnevex.portals.space.SpaceBands;
import com.melnevex.portals.space.motion.SpaceMotion;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * The client's {@link PlanetFrame} for a level: the planet's motion frame where the level is a
 * planet, otherwise one built from the client far terrain grid's size.
 */
public final class ClientPlanet {

  private ClientPlanet() {}

  /**
   * The level's frame, or null without a level, or when the level is no planet and has no usable
   * far terrain grid.
   */
  public static @Nullable PlanetFrame frame(@Nullable ClientLevel level) {
    if (level == null) return null;
    Planet planet = LocalTime.planet(level);
    // A planet always takes its motion frame, even when a far terrain grid also exists for the
    // level.
    if (planet != null) return SpaceMotion.clientFrame(level);
    FarGrid grid = FarTerrainClient.grid(level.dimension().identifier());
    return grid == null ? null : frame(grid.blocksX, grid.blocksZ, level);
  }

  public static @Nullable SpaceBands bands(@Nullable ClientLevel level) {
    PlanetFrame frame = frame(level);
    return frame == null ? null : new SpaceBands(frame);
  }

  private static @Nullable PlanetFrame frame(int blocksX, int blocksZ, ClientLevel level) {
    int sea = level.getSeaLevel();
    // One past the highest block, so the frame runs from sea level up to the build top. For
    // example, max Y 319 gives top 320.
    int top = level.getMaxY() + 1;
    // A grid under 16 blocks on either axis, or a level whose top is not above sea level, gives no
    // frame.
    return blocksX < 16 || blocksZ < 16 || top <= sea
        ? null
        : new PlanetFrame(blocksX, blocksZ, sea, top)
            .withPhysical(PlanetTime.geometry(level.dimension()));
  }
}
