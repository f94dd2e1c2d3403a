package com.melnevex.core.menu.multi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Which storage blocks each player opened recently, and when. Kept in server memory only.
 *
 * <p>Each player's list is newest first, deduplicated by position and capped at
 * {@link #CAPACITY} entries.
 */
public final class StorageMemory {

  public static final int CAPACITY = 6;

  public record Spot(ResourceKey<Level> dimension, BlockPos pos, long tick) {
    public boolean at(ResourceKey<Level> dim, BlockPos p) {
      return dimension.equals(dim) && pos.equals(p);
    }
  }

  private final Map<UUID, List<Spot>> spots = new HashMap<>();

  public void remember(UUID player, ResourceKey<Level> dim, BlockPos pos, long tick) {
    List<Spot> list = spots.computeIfAbsent(player, k -> new ArrayList<>());
    list.removeIf(s -> s.at(dim, pos));
    // Re-remembering a block moves it to the front rather than adding a duplicate. The position is
    // made immutable, so later changes to a mutable position cannot change it.
    list.addFirst(new Spot(dim, pos.immutable(), tick));
    while (list.size() > CAPACITY) list.removeLast();
  }

  /** Refreshes the tick of a remembered block without changing its place in the list. */
  public void touch(UUID player, ResourceKey<Level> dim, BlockPos pos, long tick) {
    List<Spot> list = spots.get(player);
    if (list == null) return;
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).at(dim, pos)) list.set(i, new Spot(dim, list.get(i).pos(), tick));
    }
  }

  /** Stops remembering one block. The rest keep their place. */
  public void forget(UUID player, ResourceKey<Level> dim, BlockPos pos) {
    List<Spot> list = spots.get(player);
    if (list != null) list.removeIf(s -> s.at(dim, pos));
  }

  /** Forgets everything remembered for the player. */
  public void forget(UUID player) {
    spots.remove(player);
  }

  public void clear() {
    spots.clear();
  }

  /** Newest first, inside the window. Expired entries are dropped as they're seen. */
  public List<Spot> recent(UUID player, long now, long maxAge) {
    List<Spot> list = spots.get(player);
    if (list == null) return List.of();
    // Entries older than maxAge are dropped, and so are entries with a tick after now, which can
    // happen when the tick count starts again. With now 1000 and maxAge 200, an entry at tick 799
    // is dropped and one at 800 is kept.
    list.removeIf(s -> now - s.tick() > maxAge || now < s.tick());
    // The caller gets a copy, so changes made during iteration in compose leave it as it was.
    return List.copyOf(list);
  }
}
