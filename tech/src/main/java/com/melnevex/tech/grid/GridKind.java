/*
 * Bundles the three settings one medium needs: a predicate that picks conductor states, a JoinRule
 * that decides whether two adjacent conductors connect across a side, and the per-grid node limit.
 * It keeps no state beyond these values.
 */
package com.melnevex.tech.grid;

import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A conduit medium: which blocks conduct it, when two neighbouring conductors join, and how many
 * nodes one grid may hold before the flood fill stops.
 */
public final class GridKind {

  /** Whether {@code here} joins {@code there}, its neighbour on {@code side}. */
  @FunctionalInterface
  public interface JoinRule {
    /** Any two neighbouring conductors join. */
    JoinRule ALWAYS = (here, there, side) -> true;

    /**
     * side points from here toward there, so the same pair seen from the other block uses the
     * opposite direction.
     */
    boolean joins(BlockState here, BlockState there, Direction side);
  }

  private final String name;
  private final Predicate<BlockState> conductor;
  private final JoinRule joins;
  private final int maxNodes;

  public GridKind(String name, Predicate<BlockState> conductor, JoinRule joins, int maxNodes) {
    this.name = name;
    this.conductor = conductor;
    this.joins = joins;
    this.maxNodes = maxNodes;
  }

  public String name() { return name; }

  public Predicate<BlockState> conductor() { return conductor; }

  public JoinRule joins() { return joins; }

  /**
   * Returned exactly as given at construction; nothing here checks or clamps it.
   */
  public int maxNodes() { return maxNodes; }

  @Override
  public String toString() { return "GridKind[" + name + "]"; }
}
