package com.melnevex.tech.grid;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The event-bus glue that keeps grids honest against the world changing underneath
 * them: chunk loads and unloads invalidate cached grids, and managers are dropped when
 * a level unloads or the server stops.
 */
public final class GridEvents {

  /** Register every NeoForge-bus hook the network cache needs. */
  public static void register() {
    // Chunk load and unload share one handler body; both shift which neighbours read as loaded, so
    // both drop grids around the chunk.
    NeoForge.EVENT_BUS.addListener(GridEvents::chunkLoaded);
    NeoForge.EVENT_BUS.addListener(GridEvents::chunkUnloaded);
    // server stop
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> GridManager.clearAll());
    // and per-dimension cleanup
    NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> {
      // Client levels also fire unload; only server levels ever get a manager, so only those are
      // removed.
      if (e.getLevel() instanceof ServerLevel level) {
        GridManager.remove(level);
      }
    });
  }

  // on load the new chunk may resolve a previously incomplete neighbour
  private static void chunkLoaded(ChunkEvent.Load event) {
    // Client-side chunk events are ignored, since grids exist only for server levels.
    if (event.getLevel() instanceof ServerLevel level) {
      // existing() never creates a manager, so a level that never asked for a grid does no work on
      // chunk churn.
      GridManager grids = GridManager.existing(level);
      if (grids != null) {
        grids.invalidateChunkAndNeighbours(event.getChunk().getPos());
      }
    }
  }

  // on unload, grids through the chunk and its border are no longer trustworthy
  private static void chunkUnloaded(ChunkEvent.Unload event) {
    if (event.getLevel() instanceof ServerLevel level) {
      GridManager grids = GridManager.existing(level);
      if (grids != null) {
        grids.invalidateChunkAndNeighbours(event.getChunk().getPos());
      }
    }
  }

  /**
   * Static hooks only; never instantiated.
   */
  private GridEvents() {}
}
