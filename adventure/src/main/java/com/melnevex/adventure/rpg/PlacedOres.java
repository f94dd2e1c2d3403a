package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.List;

/**
 * The positions of placed ore blocks, as packed longs. Bounded to {@link #MOST}, dropping the
 * oldest first.
 */
public final class PlacedOres {

  /** The most positions kept. */
  public static final int MOST = 512;

  public static final Codec<PlacedOres> CODEC =
      Codec.LONG.listOf().xmap(PlacedOres::new, PlacedOres::list);

  private final LongLinkedOpenHashSet placed = new LongLinkedOpenHashSet();

  public PlacedOres() {
  }

  private PlacedOres(List<Long> saved) {
    for (long pos : saved) {
      add(pos);
    }
  }

  /** Remembers a placement, discarding the oldest ones past the cap. */
  public void add(long pos) {
    // Adding a position that is already held moves it to the newest end, so an active spot is
    // dropped last.
    placed.addAndMoveToLast(pos);
    // Drops oldest first until at most MOST remain; a save longer than that keeps only its newest
    // 512.
    while (placed.size() > MOST) {
      placed.removeFirstLong();
    }
  }

  /** Forgets a placement. */
  public boolean remove(long pos) {
    return placed.remove(pos);
  }

  public boolean contains(long pos) {
    return placed.contains(pos);
  }

  public int size() {
    return placed.size();
  }

  private List<Long> list() {
    return List.copyOf(placed);
  }
}
