package com.melnevex.portals.client.space.descent;

import com.melnevex.core.client.flight.FlightClient;
import com.melnevex.core.flight.FlightGround;
import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.client.space.ClientPlanet;
import com.melnevex.portals.client.space.view.SpaceViewClient;
import com.melnevex.portals.far.FarGrid;
import com.melnevex.portals.space.SpaceBands;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;

/**
 * The client's descent providers: the ground under a column from the client far terrain, and
 * whether chunks are off for the local player.
 */
public final class DescentClient {

  private DescentClient() {}

  public static void init(IEventBus modBus) {
    FlightGround.provideClientFar(DescentClient::groundTop);
    FlightClient.provideChunksOff(DescentClient::chunksOff);
  }

  /** The far grid's surface top under a column, or {@link Integer#MIN_VALUE} without a grid. */
  static int groundTop(Level level, int x, int z) {
    FarGrid grid = FarTerrainClient.grid(level.dimension().identifier());
    // MIN_VALUE stands for no known ground under the column.
    return grid == null ? Integer.MIN_VALUE : grid.surfaceTop(grid.indexAtBlock(x, z));
  }

  /**
   * Chunks are off when the space view says so, or once the player is at or above the planet
   * bands' chunks-back line.
   */
  static boolean chunksOff(LocalPlayer player) {
    if (SpaceViewClient.chunksOff()) return true;
    // The bands come from the current client level, not from the player argument's level.
    SpaceBands bands = ClientPlanet.bands(Minecraft.getInstance().level);
    // Without bands, chunks stay on unless the space view turns them off.
    return bands != null && player.getY() >= bands.chunksBack();
  }
}
