/*
 * Holds one flood-fill result: its kind, an id, the set of member positions and the capped and
 * incomplete flags. Membership and size are answered straight from the node set.
 */
package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * One connected network of conductors of a single {@link GridKind}, as found by a flood fill.
 * Grids are snapshots: {@link GridManager} forgets and rebuilds them when the world changes, so two
 * grids are the same only when they are the same object.
 *
 * <p>{@code capped} means the fill stopped at the kind's node limit; {@code incomplete} means some
 * neighbour could not be read (unloaded) or the fill was capped.</p>
 */
public final class Grid {
  private final long id;
  private final GridKind kind;
  /**
   * Stored as passed in, not copied, so whoever built the set shares it with this grid.
   */
  private final LongSet nodes;
  private final boolean capped;
  private final boolean incomplete;

  public Grid(long id, GridKind kind, LongSet nodes, boolean capped, boolean incomplete) {
    this.id = id;
    this.kind = kind;
    this.nodes = nodes;
    this.capped = capped;
    this.incomplete = incomplete;
  }

  /** Unique within its manager; never reused. */
  public long id() { return id; }

  public GridKind kind() { return kind; }

  /** The member positions, as {@code BlockPos.asLong()} values. */
  public LongSet nodes() { return nodes; }

  public int size() { return nodes.size(); }

  /**
   * Takes a packed position, as produced by BlockPos.asLong().
   */
  public boolean contains(long node) { return nodes.contains(node); }

  public boolean capped() { return capped; }

  public boolean incomplete() { return incomplete; }

  @Override
  public String toString() {
    // Debug text: a grid of kind "pipe" with id 7 and 12 complete nodes reads "Grid[pipe #7, 12
    // nodes]". The capped flag is not shown.
    return "Grid[" + kind.name() + " #" + id + ", " + nodes.size() + " nodes"
        + (incomplete ? ", incomplete" : "") + "]";
  }
}
