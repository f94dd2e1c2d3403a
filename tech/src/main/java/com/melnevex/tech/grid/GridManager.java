package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Finds and caches {@link Grid}s, answering "what grid is this node on?".
 *
 * <p>Two maps hold the cache:
 * <ul>
 *   <li>{@code byNode} - group nodes by the conduit kind and map them to grids, so
 *       lookup and invalidation never cross a medium.
 *   <li>{@code byChunk} - a reverse map of which grids pass through each chunk,
 *       so a chunk change can drop a region's grids without scanning the
 *       whole cache.
 * </ul>
 *
 * <p>Invalidation comes in three forms:
 * <ul>
 *   <li>{@link #invalidate(BlockPos)} - a <b>node</b> changed (placed/broken), so
 *       forget every kind's grid around it.
 *   <li>{@link #invalidate(GridKind, BlockPos)} - a device on a grid changed, so
 *       forget just the grids of <b>that</b> kind around it.
 *   <li>{@link #invalidateChunk(ChunkPos)} - a chunk changed; drops every grid that
 *       touches the chunk via the reverse map.
 * </ul>
 *
 * <p>Thread model: <b>one manager per level.</b> Instances are keyed
 * weakly on their {@link ServerLevel}. Entry points assert server-thread
 * ownership ({@link ServerThread}).
 */
public final class GridManager {

  /**
   * Everything the manager needs to know about the world, and nothing more. Kept this
   * way so a grid can be computed against an abstract world, not a real level, so tests
   * can drive grid logic without booting Minecraft.
   */
  public interface Access {
    boolean isLoaded(BlockPos pos);
    BlockState state(BlockPos pos);
  }

  /**
   * A cache piggy-back: told whenever the networks it derived from change.
   * {@link #gridForgotten} has an empty default, so listeners implement only what they consult.
   */
  public interface Listener {
    /**
     * Blocks changed at {@code pos}: {@code 0} = a node/device was edited,
     * {@code 1} = a non-conductor neighbour was edited.
     */
    void blocksChanged(BlockPos pos, int kind);

    /** A chunk changed wholesale (chunk load/unload or forced reset). */
    void chunkChanged(ChunkPos chunk);

    /** The cached grid {@code grid} was dropped. */
    default void gridForgotten(Grid grid) {}
  }

  /**
   * Managers per level, keyed weakly.
   */
  private static final Map<ServerLevel, GridManager> LEVELS = new WeakHashMap<>();

  /** Manager for {@code level}, created on first use. Server-thread only. */
  public static GridManager of(ServerLevel level) {
    ServerThread.check(level, "GridManager");
    // The adapter captures the level through the map's key argument, so the weak map's key is
    // reached only via its own entry value.
    return LEVELS.computeIfAbsent(level, l -> new GridManager(new Access() {
      @Override
      public boolean isLoaded(BlockPos pos) { return l.isLoaded(pos); }
      @Override
      public BlockState state(BlockPos pos) { return l.getBlockState(pos); }
    }, l.getServer()));
  }

  /** Drops every manager. */
  public static void clearAll() {
    LEVELS.clear();
  }

  /**
   * Drops {@code level}'s manager and everything it cached. Safe to call redundantly.
   */
  public static void remove(ServerLevel level) {
    LEVELS.remove(level);
  }

  /**
   * The manager already built for {@code level}, or {@code null}. Never creates one:
   * callers that are invalidating (chunk load/unload) use this so a level with no
   * caches pays nothing.
   */
  public static @Nullable GridManager existing(ServerLevel level) {
    ServerThread.check(level, "GridManager");
    return LEVELS.get(level);
  }

  /** Cached grid per conduit kind containing a given node. */
  private final Map<GridKind, Long2ObjectOpenHashMap<Grid>> byNode = new HashMap<>();
  /** Reverse index: grids passing through a given chunk, keyed by {@link ChunkPos#pack()}. */
  private final Long2ObjectOpenHashMap<Set<Grid>> byChunk = new Long2ObjectOpenHashMap<>();
  /** Cache piggy-backs, keyed by their class; see {@link #attach}. */
  private final Map<Class<?>, Listener> listeners = new LinkedHashMap<>();
  /**
   * Grid ids start at 1 and only grow per manager; they are never reused after a grid is
   * forgotten.
   */
  private long nextId = 1;
  private final Access access;
  /**
   * Null for the test constructor; ServerThread.check then receives null.
   */
  private final @Nullable MinecraftServer server;

  /** Test/standalone constructor over an arbitrary world view. */
  public GridManager(Access access) {
    this(access, null);
  }

  private GridManager(Access access, @Nullable MinecraftServer server) {
    this.access = access;
    this.server = server;
  }


  /**
   * The grid of {@code kind} containing {@code pos}, or {@code null} if
   * {@code pos} is not a conductor of that kind (or is unloaded).
   */
  public @Nullable Grid get(GridKind kind, BlockPos pos) {
    ServerThread.check(server, "GridManager");
    // The per-kind index is created even on a miss, so a kind stays in byNode after its first
    // lookup.
    Long2ObjectOpenHashMap<Grid> index =
        byNode.computeIfAbsent(kind, k -> new Long2ObjectOpenHashMap<>());
    Grid cached = index.get(pos.asLong());
    // Any node of a cached grid answers here without re-reading the world until an invalidation
    // drops it.
    if (cached != null) return cached;
    // Only a loaded conductor starts a build.
    if (access.isLoaded(pos) && kind.conductor().test(access.state(pos))) {
      // The new grid is indexed under every node it reached, so later lookups on the same network
      // hit the cache.
      return build(kind, pos, index);
    }
    // A non-conductor or unloaded position is never cached, so it is re-checked on each call.
    return null;
  }

  /**
   * The listener of class {@code type} (attaching it via {@code make} on first use) —
   * a cache that must reset when networks rebuild hooks in instead of snooping on edits.
   */
  public <T extends Listener> T attach(Class<T> type, Supplier<T> make) {
    ServerThread.check(server, "GridManager");
    return type.cast(listeners.computeIfAbsent(type, t -> make.get()));
  }

  /**
   * Flood-fill a grid from {@code start}, index every reachable node, and return it.
   * Each visit reads the world once and tests all six faces against
   * {@link GridKind#joins}; truncation and incompleteness propagate from
   * {@link GridGraph}.
   */
  private Grid build(GridKind kind, BlockPos start, Long2ObjectOpenHashMap<Grid> index) {
    // Two mutable cursors are reused across every visit to avoid allocating a BlockPos per face.
    BlockPos.MutableBlockPos from = new BlockPos.MutableBlockPos();
    BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();
    GridGraph.Result result =
        GridGraph.explore(start.asLong(), (pos, walk, joined) -> {
          from.set(pos);
          BlockState here = access.state(from);
          for (Direction side : Direction.values()) {
            to.setWithOffset(from, side);
            // An unloaded face is not followed; the grid is flagged so chunk load can rebuild it
            // later.
            if (!access.isLoaded(to)) {
              // Could be anything, so the grid is marked incomplete.
              walk.incomplete();
            } else {
              BlockState there = access.state(to);
              // Both the conductor test and the face join must pass; a conductor of the same kind
              // that does not join stays outside the grid.
              if (kind.conductor().test(there) && kind.joins().joins(here, there, side)) {
                joined.accept(to.asLong());
              }
            }
          }
        }, kind.maxNodes());

    // A capped grid is always marked incomplete too, so callers checking only incomplete still see
    // truncation.
    Grid grid = new Grid(nextId++, kind, result.nodes(),
        result.capped(), result.incomplete() || result.capped());

    for (LongIterator it = result.nodes().iterator(); it.hasNext(); ) {
      long node = it.nextLong();
      index.put(node, grid);
      // The chunk index holds one set entry per chunk, so a grid spanning many nodes in one chunk
      // is added once.
      byChunk.computeIfAbsent(chunkKey(node), c -> new HashSet<>()).add(grid);
    }
    return grid;
  }

  /**
   * Forget every kind's grid around {@code pos} (node adjacency).
   */
  public void invalidate(BlockPos pos) {
    ServerThread.check(server, "GridManager");
    // Grids are collected first and forgotten after, so iterating the indices and removing from
    // them never overlap.
    List<Grid> doomed = new ArrayList<>();
    for (Long2ObjectOpenHashMap<Grid> index : byNode.values()) {
      collectAround(index, pos, doomed);
    }
    // Every kind is scanned because a placed or broken node may join or split grids of any kind.
    doomed.forEach(this::forget);
    // a node/device edit: notify listeners
    listeners.values().forEach(l -> l.blocksChanged(pos, 0));
  }

  /**
   * Forget only {@code kind}'s grids around {@code pos}: a device on that grid
   * changed. Other kinds' grids are untouched.
   */
  public void invalidate(GridKind kind, BlockPos pos) {
    ServerThread.check(server, "GridManager");
    // A kind never looked up has no index and so nothing to drop, but listeners are still told.
    Long2ObjectOpenHashMap<Grid> index = byNode.get(kind);
    if (index != null) {
      List<Grid> doomed = new ArrayList<>();
      collectAround(index, pos, doomed);
      doomed.forEach(this::forget);
    }
    // a device moved onto/off this kind: validity downstream is gone
    listeners.values().forEach(l -> l.blocksChanged(pos, 0));
  }

  /**
   * {@code pos} was edited but is not a conductor: no grid is dropped, listeners are
   * only told with kind {@code 1}.
   */
  public void neighbourChanged(BlockPos pos) {
    ServerThread.check(server, "GridManager");
    listeners.values().forEach(l -> l.blocksChanged(pos, 1));
  }

  /** The world changed under {@code chunk}: forget every grid passing through it and notify listeners. */
  public void invalidateChunk(ChunkPos chunk) {
    ServerThread.check(server, "GridManager");
    forgetChunk(chunk);
    listeners.values().forEach(l -> l.chunkChanged(chunk));
  }

  /**
   * {@code chunk} was added/removed, so neighbour 'missing/loaded' verdicts shift
   * there and in the four adjacent chunks; grids through all of them are forgotten.
   */
  public void invalidateChunkAndNeighbours(ChunkPos chunk) {
    ServerThread.check(server, "GridManager");
    forgetChunk(chunk);
    // Only the four edge neighbours are cleared; diagonal chunks share no block face with this
    // one.
    forgetChunk(new ChunkPos(chunk.x() + 1, chunk.z()));
    forgetChunk(new ChunkPos(chunk.x() - 1, chunk.z()));
    forgetChunk(new ChunkPos(chunk.x(), chunk.z() + 1));
    forgetChunk(new ChunkPos(chunk.x(), chunk.z() - 1));
    // Listeners hear only the centre chunk, not the four neighbours whose grids were also dropped.
    listeners.values().forEach(l -> l.chunkChanged(chunk));
  }

  /** Number of distinct grids currently cached (test/diagnostic). */
  public int cachedGrids() {
    // A grid appears once per node in its index, so a set counts each grid once.
    Set<Grid> all = new HashSet<>();
    byNode.values().forEach(index -> all.addAll(index.values()));
    return all.size();
  }

  /** Every cached grid that touches {@code pos} or an adjacent node, deduplicated. */
  private static void collectAround(Long2ObjectOpenHashMap<Grid> index, BlockPos pos, List<Grid> out) {
    collect(index, pos, out);
    for (Direction side : Direction.values()) {
      // The six neighbours are included because a new or removed node alters grids it touches
      // without sitting on them.
      collect(index, pos.relative(side), out);
    }
  }

  private static void collect(Long2ObjectOpenHashMap<Grid> index, BlockPos pos, List<Grid> out) {
    Grid grid = index.get(pos.asLong());
    // The list check keeps each grid once, so forget() runs once per grid here.
    if (grid != null && !out.contains(grid)) out.add(grid);
  }

  /** Force-forget every cached grid touching {@code chunk}, via {@link #forget}. */
  private void forgetChunk(ChunkPos chunk) {
    Set<Grid> grids = byChunk.get(chunk.pack());
    if (grids != null) {
      // forget() mutates the chunk index; iterate a snapshot
      List.copyOf(grids).forEach(this::forget);
    }
  }

  /** Remove one grid from both caches. Idempotent. */
  private void forget(Grid grid) {
    Long2ObjectOpenHashMap<Grid> index = byNode.get(grid.kind());
    for (LongIterator it = grid.nodes().iterator(); it.hasNext(); ) {
      long node = it.nextLong();
      // The identity check leaves a node alone if a newer grid already replaced it in the index.
      if (index != null && index.get(node) == grid) {
        index.remove(node);
      }
      Set<Grid> inChunk = byChunk.get(chunkKey(node));
      if (inChunk != null) {
        inChunk.remove(grid);
        // Empty sets are removed so byChunk holds only chunks with live grids.
        if (inChunk.isEmpty()) byChunk.remove(chunkKey(node));
      }
    }
    // keyed on the grid object, the interested party resets its layer
    listeners.values().forEach(l -> l.gridForgotten(grid));
  }

  private static long chunkKey(long node) {
    // Block to chunk coordinate, e.g. x = -1 becomes chunk -1 and x = 17 becomes chunk 1 (shift
    // right by 4).
    return ChunkPos.pack(
        SectionPos.blockToSectionCoord(BlockPos.getX(node)),
        SectionPos.blockToSectionCoord(BlockPos.getZ(node)));
  }
}
