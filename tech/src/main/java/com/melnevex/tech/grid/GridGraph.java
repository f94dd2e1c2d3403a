/*
 * A breadth-first search over long node ids. For each dequeued node, the caller's Visitor finds
 * its neighbours and passes them to the joined callback, which skips seen nodes and enqueues new
 * ones until the limit is reached. The two flags live in one-element arrays because lambdas may
 * only capture effectively final locals.
 */
package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.LongConsumer;

/**
 * The breadth-first flood fill behind every grid, over abstract node ids so it needs no world.
 */
public final class GridGraph {

  /** What one visit may report besides joined neighbours. */
  public interface Walk {
    /** Some neighbour could not be looked at; the grid may be larger than found. */
    void incomplete();
  }

  /** Visits one node: reports each neighbour that joins it through {@code joined}. */
  @FunctionalInterface
  public interface Visitor {
    /**
     * Called exactly once for each accepted node, in breadth-first order.
     */
    void visit(long node, Walk walk, LongConsumer joined);
  }

  /** The nodes reached; {@code capped} when the limit stopped the fill. */
  public record Result(LongSet nodes, boolean capped, boolean incomplete) {}

  /** Fills from {@code start}, visiting at most {@code maxNodes} nodes. */
  public static Result explore(long start, Visitor visitor, int maxNodes) {
    LongOpenHashSet seen = new LongOpenHashSet();
    LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
    // The start node is always taken, even when maxNodes is zero or less.
    seen.add(start);
    queue.enqueue(start);
    boolean[] incomplete = {false};
    boolean[] capped = {false};
    Walk walk = () -> incomplete[0] = true;
    LongConsumer joined = n -> {
      if (seen.contains(n)) return;
      // A node past the limit is not taken; the grid is marked capped instead.
      if (seen.size() >= maxNodes) {
        capped[0] = true;
        return;
      }
      seen.add(n);
      queue.enqueue(n);
    };
    // Runs until no accepted node is left. With maxNodes 3, the start and the first two new
    // neighbours are accepted, and any later new neighbour only sets capped.
    while (!queue.isEmpty()) {
      visitor.visit(queue.dequeueLong(), walk, joined);
    }
    // Returns the live seen set itself; when maxNodes is at least 1 it holds at most maxNodes
    // entries.
    return new Result(seen, capped[0], incomplete[0]);
  }

  private GridGraph() {}
}
