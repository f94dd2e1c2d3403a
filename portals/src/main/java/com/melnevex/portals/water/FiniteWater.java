package com.melnevex.portals.water;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Finite water in millibuckets on a grid supplied by the caller.
 *
 * <p>Local rules move water down and sideways toward equal levels. Leveling and pressure passes
 * even out flat pools and connected bodies within bounded budgets.
 */
public final class FiniteWater {

    /** A full block, in millibuckets. */
    public static final int FULL = 1000;
    /** One eighth of a block. */
    public static final int EIGHTH = FULL / 8;
    public static final int FILM = FULL / 8;
    /** Amounts up to this count as shallow water. */
    public static final int SHALLOW = FULL / 4;
    /** The fill a joined surface cell is raised to when it holds little or no water. */
    public static final int VANISH = 62;
    public static final int CONDUCTANCE = 4;
    /** Amount differences within this count as calm. */
    public static final int CALM = 8;

    public static final int REACH = 16;
    /** Cells a take or pour walk visits at most. */
    public static final int SEARCH = 512;
    /** Reach and visit limit of a join walk. */
    public static final int JOIN_REACH = 32;
    public static final int JOIN_SEARCH = 2048;
    /** Reach, visit limit and per-pass budget of leveling. */
    public static final int LEVEL_REACH = 32;
    public static final int LEVEL_SEARCH = 2048;
    public static final int LEVEL_BUDGET = 512;
    /** Reach, visit limit and per-pass budget of the pressure walk, the smallest head difference
     *  it moves water across, its flow per full opening, and the most taken from one source. */
    public static final int PRESSURE_REACH = 24;
    public static final int PRESSURE_SEARCH = 1024;
    public static final int PRESSURE_BUDGET = 2048;
    public static final int PRESSURE_MIN = 16;
    public static final int PRESSURE_FLOW = 2 * FULL;
    public static final int PRESSURE_TAKE = FULL / 8;

    /** A voxel position. */
    public record Cell(int x, int y, int z) {
        public Cell offset(int dx, int dy, int dz) {
            return new Cell(x + dx, y + dy, z + dz);
        }
    }

    /**
     * The cells the rules work on, as the caller shows them.
     */
    public interface Grid {
        /** Whether the cell may be read and changed. */
        boolean loaded(Cell cell);

        /** How much the cell can hold; 0 for anything that cannot hold water. */
        int capacity(Cell cell);

        /** Current amount. May exceed capacity. */
        int amount(Cell cell);

        /** Stores a new amount for the cell. */
        void set(Cell cell, int millibuckets);

        default boolean connected(Cell from, Cell to) {
            return true;
        }

        /**
         * Momentum state carried between steps, or null for none.
         */
        default @Nullable Momentum momentum() {
            return null;
        }
    }

    /**
     * Per-edge flow carried between grid ticks, kept separately for the x and z axes.
     */
    public static final class Momentum {
        /**
         * Share of the carried flow kept per tick, in 64ths.
         */
        public static final int RETAIN = 56;

        private Long2IntOpenHashMap[] last = {new Long2IntOpenHashMap(), new Long2IntOpenHashMap()};
        private Long2IntOpenHashMap[] next = {new Long2IntOpenHashMap(), new Long2IntOpenHashMap()};
        /** Edges this part has claimed from a shared carry; null for a standalone carry. */
        private final LongOpenHashSet @Nullable [] taken;

        public Momentum() {
            this.taken = null;
        }

        /**
         * A part of a per-part run that reads the last-tick carry of {@code whole} without
         * changing it, and keeps its own accumulated carry.
         */
        public Momentum(Momentum whole) {
            // Shares the map itself, not a copy; parts must only read it until endStep(List)
            // merges them.
            this.last = whole.last;
            this.taken = new LongOpenHashSet[]{new LongOpenHashSet(), new LongOpenHashSet()};
        }

        /**
         * Claims and returns the carry on this edge for this tick. A standalone carry removes it;
         * a part returns it only on its first claim of the edge.
         */
        int take(Cell cell, int axis) {
            long key = key(cell);
            if (taken == null) {
                // A standalone carry is consumed on read, so an edge carries forward only if it
                // moves water again this tick.
                return last[axis].remove(key);
            }
            // A part reads the shared map without removing from it, so the taken set alone keeps a
            // second claim of the same edge in this tick from returning the carry again.
            return taken[axis].add(key) ? last[axis].get(key) : 0;
        }

        /** Adds flow moved this tick on the edge, signed along the axis. */
        void add(Cell cell, int axis, int mb) {
            if (mb != 0) {
                next[axis].addTo(key(cell), mb);
            }
        }

        /** The carry on this edge from the last tick, without claiming it. */
        int carried(Cell cell, int axis) {
            return last[axis].get(key(cell));
        }

        public void endStep() {
            for (int axis = 0; axis < 2; axis++) {
                Long2IntOpenHashMap kept = last[axis];
                // Put overwrites, so an edge moved this tick replaces its old carry, while edges
                // never claimed keep theirs.
                next[axis].long2IntEntrySet().fastForEach(e -> kept.put(e.getLongKey(), e.getIntValue()));
                next[axis].clear();
            }
        }

        /** Merges per-part carries after a parallel run: erases each part's claimed edges from the
         * shared map, then adds what the part accumulated. */
        public void endStep(List<Momentum> parts) {
            for (Momentum part : parts) {
                for (int axis = 0; axis < 2; axis++) {
                    Long2IntOpenHashMap into = last[axis];
                    if (part.taken != null) {
                        var it = part.taken[axis].iterator();
                        while (it.hasNext()) {
                            // Claimed edges are erased even when the part moved nothing on them,
                            // so consumed carry does not survive the merge.
                            into.remove(it.nextLong());
                        }
                    }
                    // AddTo sums, so two parts moving water over one edge both count toward the
                    // next carry.
                    part.next[axis].long2IntEntrySet().fastForEach(
                            e -> into.addTo(e.getLongKey(), e.getIntValue()));
                }
            }
            next[0].clear();
            next[1].clear();
        }

        private static long key(Cell c) {
            // Packs x and z into 26 bits each and y into 12, the same layout as FiniteWater.key,
            // so cells more than 2^25 apart in x or z, or 4096 apart in y, share a key.
            return ((long) (c.x() & 0x3FFFFFF) << 38) | ((long) (c.z() & 0x3FFFFFF) << 12) | (c.y() & 0xFFF);
        }
    }

    /**
     * Shared state of one run of steps: cells already leveled or pressed, the remaining leveling
     * and pressure budgets, and the cells deferred once a budget ran out.
     */
    public static final class Pass {
        final LongOpenHashSet leveled = new LongOpenHashSet();
        final LongOpenHashSet pressed = new LongOpenHashSet();
        int pressure = PRESSURE_BUDGET;
        int leveling = LEVEL_BUDGET;
        /** Cells skipped because a budget was used up. */
        public final java.util.List<Cell> deferred = new java.util.ArrayList<>();
    }

    private static final int[][] SIDES = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    private static final int[][] NEIGHBOURS = {
            {0, 1, 0}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 0, -1}, {0, -1, 0}
    };

    private FiniteWater() {
    }

    /** How many eighth-blocks a finite amount of water occupies, rounded, at most 8. */
    public static int eighths(int mb) {
        if (mb <= 0) {
            return 0;
        }
        // Rounds mb / 125 to the nearest eighth: 500 gives (1000 + 125) / 250 = 4, 62 gives 0 and
        // 63 gives 1.
        return (int) Math.min(8, (2L * mb + FULL / 8) / SHALLOW);
    }

    public static int room(Grid grid, Cell from, Cell to) {
        if (!grid.loaded(to) || !grid.connected(from, to)) {
            return 0;
        }
        int capacity = grid.capacity(to);
        // A cell of capacity 0 offers no room even when its amount is negative or odd.
        return capacity == 0 ? 0 : Math.max(0, capacity - grid.amount(to));
    }

    /** True while water here could still pass to the cell below. */
    public static boolean falling(Grid grid, Cell cell) {
        return grid.amount(cell) > 0 && room(grid, cell, cell.offset(0, -1, 0)) > 0;
    }

    /**
     * One local tick. [phase] rotates the order in which the horizontal sides are visited.
     */
    public static int step(Grid grid, Cell cell, int phase) {
        return step(grid, cell, phase, null);
    }

    /** One local tick against a run's shared budgets. */
    public static int step(Grid grid, Cell cell, int phase, @Nullable Pass pass) {
        int shared = level(grid, cell, pass);
        if (shared > 0) {
            return shared;
        }
        int moved = flow(grid, cell, phase);
        // When nothing flowed, let connected bodies even out under pressure.
        return moved == 0 && pass != null ? pressure(grid, cell, pass) : moved;
    }

    private static int flow(Grid grid, Cell cell, int phase) {
        if (!grid.loaded(cell)) {
            return 0;
        }
        int own = grid.amount(cell);
        if (own == 0) {
            return 0;
        }
        int capacity = grid.capacity(cell);
        int moved = 0;

        // Water over capacity is pushed out into connected room.
        if (own > capacity) {
            // Surplus is pushed first and the cell is left as it is when it cannot all go, so a
            // cell over capacity never drops or spreads until it is back within capacity.
            int placed = pour(grid, cell, own - capacity, false, false);
            if (placed > 0) {
                own -= placed;
                grid.set(cell, own);
                moved += placed;
            }
            // A cell of capacity 0 holding water stops here every tick, since all later moves
            // assume room in this cell.
            if (own > capacity || capacity == 0) {
                return moved;
            }
        }

        Cell below = cell.offset(0, -1, 0);
        // Falling comes before spreading, so only what the cell below cannot take is shared
        // sideways.
        int drop = Math.min(own, room(grid, cell, below));
        if (drop > 0) {
            grid.set(cell, own - drop);
            grid.set(below, grid.amount(below) + drop);
            own -= drop;
            moved += drop;
        }

        // Water resting on a nearly full cell below.
        boolean deep = grid.loaded(below) && grid.amount(below) >= FULL - CALM;
        Momentum momentum = grid.momentum();
        // First pass: neighbours that can fall; second pass: neighbours that rest.
        for (int pass = 0; pass < 2 && own > 0; pass++) {
            for (int i = 0; i < SIDES.length && own > 0; i++) {
                // The mask keeps any phase, including negative ones, within the four sides.
                int[] side = SIDES[(i + phase) & 3];
                Cell next = cell.offset(side[0], 0, side[1]);
                if (!grid.loaded(next) || !grid.connected(cell, next)) {
                    continue;
                }
                int limit = grid.capacity(next);
                if (limit == 0) {
                    continue;
                }
                int there = grid.amount(next);
                int settle = room(grid, next, next.offset(0, -1, 0));
                boolean falls = settle > 0;
                // Falling neighbours are served first so water reaches cells that pass it on
                // downward before resting ones.
                if (falls != (pass == 0)) {
                    continue;
                }
                // A falling neighbour counts with its amount less the room below it.
                int difference = head(own, capacity) - (falls ? there - settle : head(there, limit));
                int axis = side[0] != 0 ? 0 : 1;
                // Always +1 or -1. The owner is the cell on the lower-coordinate side, so both
                // cells of an edge use one key and the stored flow is signed along the axis.
                int sign = side[0] + side[1];
                Cell owner = sign > 0 ? cell : next;
                // The carry is turned into this cell's direction; a positive value means water
                // last moved from this cell toward next.
                int last = momentum == null ? 0 : momentum.take(owner, axis) * sign;
                int flow = 0;
                if (difference >= 2) {
                    flow = push(difference,
                            shallowOnDry(grid, cell, own, capacity) ? 0 : last, capacity, limit);
                } else if (difference <= -2 && !falls && there > 0) {
                    flow = -push(-difference,
                            shallowOnDry(grid, next, there, limit) ? 0 : -last, limit, capacity);
                }
                if (flow > 0) {
                    // Shallow water does not spread onto an empty cell over dry ground, and water
                    // over a deep body does not spill onto dry ground.
                    if (there == 0 && !falls && head(own, capacity) <= SHALLOW && !onWater(grid, next) ||
                            deep && !falls && dryGround(grid, next)) {
                        continue;
                    }
                    // Clamped to what this cell has and what the neighbour can still hold, so
                    // amounts stay within 0 and capacity.
                    flow = Math.min(flow, Math.min(own, limit - there));
                    if (flow <= 0) {
                        continue;
                    }
                } else if (flow < 0) {
                    if (falls || deep && dryGround(grid, next)) {
                        continue;
                    }
                    // Mirror clamp for inflow: no more than the neighbour holds or this cell can
                    // take.
                    flow = -Math.min(-flow, Math.min(there, capacity - own));
                    if (flow >= 0) {
                        continue;
                    }
                } else {
                    continue;
                }
                grid.set(cell, own - flow);
                grid.set(next, there + flow);
                own -= flow;
                moved += Math.abs(flow);
                if (momentum != null) {
                    momentum.add(owner, axis, flow * sign);
                }
            }
        }
        return moved;
    }

    /**
     * Flow for a head difference, boosted by carried momentum but kept short of swapping the
     * pair's levels.
     */
    private static int push(int difference, int last, int from, int to) {
        int flow = passage(difference, from, to);
        if (last <= 0) {
            return flow;
        }
        // Keeps 56/64 of the carry, scaled by the smaller capacity; for two full cells a carry of
        // 80 adds 70.
        long carried = (long) last * Momentum.RETAIN * Math.min(from, to) / (64L * FULL);
        // For two full cells this is difference - 1, one short of the flow that would swap the two
        // levels, so momentum never makes a pair overshoot.
        long most = 2L * difference * from * to / ((long) FULL * (from + to)) - 1;
        return (int) Math.max(flow, Math.min(flow + carried, most));
    }

    /**
     * Amount scaled to a full block's height for cells that hold less than a block.
     */
    private static int head(int mb, int capacity) {
        // A cell of capacity 500 holding 250 reads as 500, so half-height cells compare by fill
        // rather than by volume.
        return capacity > 0 && capacity < FULL ? (int) ((long) mb * FULL / capacity) : mb;
    }

    /**
     * Base flow for a head difference: at least 1, limited by the smaller capacity and by what
     * would equalise the pair.
     */
    private static int passage(int difference, int from, int to) {
        // The flow that would equalise the pair; for two full cells it is difference / 2.
        long most = (long) difference * from * to / ((long) FULL * (from + to));
        // A quarter of the difference for full cells, never below 1. With a difference of 100:
        // flow 25, most 50, result 25. With a difference of 1 the limit is 0, which is why flow
        // only runs for differences of at least 2.
        long flow = Math.max(1, (long) difference * Math.min(from, to) / (FULL * 4L));
        return (int) Math.min(flow, most);
    }

    /**
     * Evens out a calm, flat patch of surface cells around {@code start} to the mean amount,
     * preserving the total. Returns the amount taken from cells above the mean.
     */
    static int level(Grid grid, Cell start, @Nullable Pass pass) {
        LongOpenHashSet leveled = pass == null ? null : pass.leveled;
        // Cells already gathered into a patch this pass are left alone, so one patch is leveled
        // once per pass.
        if (leveled != null && leveled.contains(key(start))) {
            return 0;
        }
        if (!grid.loaded(start) || grid.capacity(start) != FULL) {
            return 0;
        }
        int own = grid.amount(start);
        // Cells with water above them are inside a body, not on its surface, and are left to flow
        // and pressure.
        if (own == 0 || own > FULL || !bare(grid, start)) {
            return 0;
        }
        // Only start when a neighbouring surface differs by a small step.
        boolean step = false;
        for (int[] side : SIDES) {
            Cell n = start.offset(side[0], 0, side[1]);
            if (grid.loaded(n) && grid.capacity(n) == FULL && grid.connected(start, n)) {
                int there = grid.amount(n);
                if (there != own && there != 0 && there <= FULL && surface(grid, n)) {
                    // A neighbour more than CALM away means water is still moving, which ordinary
                    // flow handles better.
                    if (Math.abs(there - own) > CALM) {
                        return 0;
                    }
                    step = true;
                }
            }
        }
        if (!step) {
            return 0;
        }
        // Water that can still drop is not leveled; leveling it would fight the fall.
        if (room(grid, start, start.offset(0, -1, 0)) > 0) {
            return 0;
        }
        if (pass != null && pass.leveling <= 0) {
            pass.deferred.add(start);
            return 0;
        }
        // Walk the connected surface cells; any step larger than CALM aborts the leveling.
        List<Cell> patch = new ArrayList<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        LongOpenHashSet rejected = new LongOpenHashSet();
        queue.add(start);
        seen.add(key(start));
        long total = 0;
        int min = Integer.MAX_VALUE;
        int max = 0;
        boolean calm = true;
        // Stops after LEVEL_SEARCH cells, so a very large pool is leveled in pieces over several
        // passes.
        walk: while (!queue.isEmpty() && patch.size() < LEVEL_SEARCH) {
            Cell c = queue.removeFirst();
            int here = grid.amount(c);
            patch.add(c);
            total += here;
            min = Math.min(min, here);
            max = Math.max(max, here);
            if (leveled != null) {
                leveled.add(key(c));
            }
            for (int[] side : SIDES) {
                Cell n = c.offset(side[0], 0, side[1]);
                if (outside(start, n, LEVEL_REACH) || !grid.connected(c, n)) {
                    continue;
                }
                long nk = key(n);
                if (seen.contains(nk)) {
                    // Compares already seen neighbours too, so a steep step anywhere between patch
                    // cells is caught.
                    if (Math.abs(grid.amount(n) - here) > CALM) {
                        calm = false;
                        break walk;
                    }
                    continue;
                }
                if (rejected.contains(nk)) {
                    continue;
                }
                if (!surface(grid, n)) {
                    rejected.add(nk);
                    continue;
                }
                if (Math.abs(grid.amount(n) - here) > CALM) {
                    calm = false;
                    break walk;
                }
                // Neighbours leveled earlier in this pass are not added; the patch stops at them.
                if (leveled != null && leveled.contains(nk)) {
                    continue;
                }
                seen.add(nk);
                queue.addLast(n);
            }
        }
        if (pass != null) {
            // Charged even when the walk aborts, so rough surfaces still use up the budget; it may
            // go below zero.
            pass.leveling -= patch.size();
        }
        // A spread of 1 is already as level as integer amounts allow.
        if (!calm || max - min <= 1) {
            return 0;
        }
        // Each cell gets total/count; the emptiest cells get the remainder, one each.
        int count = patch.size();
        // Example: 1003 over 4 cells gives mean 250 and extra 3, so three cells get 251 and one
        // gets 250.
        int mean = (int) (total / count);
        int extra = (int) (total % count);
        int moved = 0;
        int[] amount = new int[count];
        long[] order = new long[count];
        for (int i = 0; i < count; i++) {
            amount[i] = grid.amount(patch.get(i));
            // Amounts in the patch are at most FULL, so FULL - amount is not negative and sorting
            // ascending puts the emptiest cells first, ties by index.
            order[i] = ((long) (FULL - amount[i]) << 32) | i;
        }
        Arrays.sort(order);
        for (int rank = 0; rank < count; rank++) {
            int i = (int) (order[rank] & 0xFFFFFFFFL);
            int here = amount[i];
            int target = mean + (rank < extra ? 1 : 0);
            if (here != target) {
                grid.set(patch.get(i), target);
                // Counts only what left cells above the target; what arrived equals it because the
                // total is kept.
                moved += Math.max(0, here - target);
            }
        }
        return moved;
    }

    static long key(Cell c) {
        // Packs x and z into 26 bits each and y into 12; cell(long) reverses it with sign
        // extension, so x and z round-trip in [-2^25, 2^25) and y in [-2048, 2047].
        return ((long) (c.x() & 0x3FFFFFF) << 38) | ((long) (c.z() & 0x3FFFFFF) << 12) | c.y() & 0xFFFL;
    }

    /** The cell below is loaded and holds no water. */
    private static boolean dryGround(Grid grid, Cell c) {
        Cell under = c.offset(0, -1, 0);
        return grid.loaded(under) && grid.amount(under) == 0;
    }

    private static boolean onWater(Grid grid, Cell c) {
        Cell under = c.offset(0, -1, 0);
        return grid.loaded(under) && grid.amount(under) > 0;
    }

    private static boolean shallowOnDry(Grid grid, Cell c, int mb, int capacity) {
        return head(mb, capacity) <= SHALLOW && dryGround(grid, c);
    }

    /**
     * True for a shallow, uncovered film on solid dry ground whose wet neighbours are such
     * films as well.
     */
    public static boolean puddle(Grid grid, Cell c) {
        if (!grid.loaded(c) || grid.capacity(c) != FULL) {
            return false;
        }
        int own = grid.amount(c);
        if (own <= 0 || own > SHALLOW) {
            return false;
        }
        Cell under = c.offset(0, -1, 0);
        // Requires solid, dry ground: no water and no room under the cell.
        if (!grid.loaded(under) || grid.amount(under) > 0 || grid.capacity(under) > 0) {
            return false;
        }
        if (!bare(grid, c)) {
            return false;
        }
        for (int[] side : SIDES) {
            Cell n = c.offset(side[0], 0, side[1]);
            if (!grid.loaded(n)) {
                return false;
            }
            int there = grid.amount(n);
            if (there != 0) {
                if (there > SHALLOW || grid.capacity(n) != FULL) {
                    return false;
                }
                Cell side2 = n.offset(0, -1, 0);
                if (!grid.loaded(side2) || grid.amount(side2) > 0 || grid.capacity(side2) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean bare(Grid grid, Cell c) {
        Cell above = c.offset(0, 1, 0);
        return !grid.loaded(above) || grid.amount(above) == 0;
    }

    /** A cell carrying a surface: resting water of at most a block with no water above it. */
    private static boolean surface(Grid grid, Cell c) {
        if (!grid.loaded(c) || grid.capacity(c) != FULL) {
            return false;
        }
        int here = grid.amount(c);
        return here > 0 && here <= FULL && room(grid, c, c.offset(0, -1, 0)) == 0 && bare(grid, c);
    }

    /**
     * Communicating vessels: walks the full body under or at {@code cell} and moves water from
     * its highest sources to its lowest open outlets. Returns the amount moved.
     */
    static int pressure(Grid grid, Cell cell, Pass pass) {
        if (!grid.loaded(cell) || grid.capacity(cell) != FULL || grid.amount(cell) == 0 || !bare(grid, cell)) {
            return 0;
        }
        Cell below = cell.offset(0, -1, 0);
        Cell start;
        // Starts from the cell itself when it is part of a body, else from the body just under it.
        if (body(grid, cell)) {
            start = cell;
        } else if (grid.connected(cell, below) && body(grid, below)) {
            start = below;
        } else {
            return 0;
        }
        // Only cells at a rim start a walk; a cell surrounded by body on all four sides would
        // repeat the walk a neighbour makes.
        if (pass.pressed.contains(key(start)) || !rim(grid, cell, start)) {
            return 0;
        }
        if (pass.pressure <= 0) {
            pass.deferred.add(cell);
            return 0;
        }
        List<Cell> sources = new ArrayList<>();
        List<Cell> outlets = new ArrayList<>();
        IntArrayList sourceHeads = new IntArrayList();
        IntArrayList outletHeads = new IntArrayList();
        LongOpenHashSet ends = new LongOpenHashSet();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        queue.add(start);
        // Marking the start in the pass's set makes each body walked at most once per pass, even
        // from different cells.
        pass.pressed.add(key(start));
        int visited = 0;
        int opening = FULL;
        while (!queue.isEmpty() && visited < PRESSURE_SEARCH) {
            Cell b = queue.removeFirst();
            visited++;
            // The narrowest body cell sets how fast the whole body can move water.
            opening = Math.min(opening, grid.capacity(b));
            for (int[] d : NEIGHBOURS) {
                Cell n = b.offset(d[0], d[1], d[2]);
                if (pass.pressed.contains(key(n)) || !grid.loaded(n) || !grid.connected(b, n)) {
                    continue;
                }
                int capacity = grid.capacity(n);
                if (capacity == 0) {
                    continue;
                }
                if (body(grid, n)) {
                    // Body cells beyond PRESSURE_REACH are not walked but stay unmarked, so a
                    // later walk may reach them.
                    if (!outside(start, n, PRESSURE_REACH)) {
                        pass.pressed.add(key(n));
                        queue.addLast(n);
                    }
                } else if (d[1] >= 0 && capacity == FULL && bare(grid, n) && ends.add(key(n))) {
                    // An uncovered cell beside or above the body is an outlet and, when wet and
                    // above, a source.
                    int here = grid.amount(n);
                    // Head is absolute height in millibuckets: y * FULL + amount, so water one
                    // block higher counts FULL more.
                    int head = n.y() * FULL + here;
                    Cell under = n.offset(0, -1, 0);
                    // An empty cell at or above the start over solid ground is skipped.
                    if (here == 0 && n.y() >= start.y() && grid.loaded(under)
                            && grid.capacity(under) == 0) {
                        continue;
                    }
                    // A full cell is a source only; it has no room to take water.
                    if (here < FULL) {
                        outlets.add(n);
                        outletHeads.add(head);
                    }
                    if (d[1] > 0 && here > 0) {
                        sources.add(n);
                        sourceHeads.add(head);
                    }
                }
            }
            // A body cell with open air above it is a source too.
            Cell up = b.offset(0, 1, 0);
            if (grid.capacity(b) == FULL && grid.loaded(up) && grid.connected(b, up)
                    && grid.capacity(up) == FULL && grid.amount(up) == 0) {
                sources.add(b);
                sourceHeads.add(headOf(grid, b));
            }
        }
        // Charged after the walk, so the budget can drop below zero.
        pass.pressure -= visited;
        if (sources.isEmpty() || outlets.isEmpty()) {
            return 0;
        }
        // Drain the highest sources into the lowest outlets, limited by the narrowest opening.
        long[] high = byHead(sourceHeads);
        long[] low = byHead(outletHeads);
        // Example: an opening of capacity 500 gives a budget of 2000 * 500 / 1000 = 1000 per walk.
        int budget = PRESSURE_FLOW * opening / FULL;
        int moved = 0;
        int i = high.length - 1;
        int j = 0;
        int taken = 0;
        while (i >= 0 && j < low.length && budget > 0) {
            Cell s = sources.get((int) (high[i] & 0xFFFFF));
            Cell o = outlets.get((int) (low[j] & 0xFFFFF));
            // Heads are read again because earlier moves in this loop changed the amounts.
            int difference = headOf(grid, s) - headOf(grid, o);
            // Sources are walked from highest and outlets from lowest, so the first pair too close
            // in head ends the whole loop.
            if (difference < PRESSURE_MIN) {
                break;
            }
            // At most a quarter of the head difference per move, so a pair moves toward each other
            // without swapping.
            int part = Math.min(Math.min(grid.amount(s), FULL - grid.amount(o)),
                    Math.min(difference / 4, Math.min(PRESSURE_TAKE - taken, budget)));
            grid.set(s, grid.amount(s) - part);
            grid.set(o, grid.amount(o) + part);
            taken += part;
            budget -= part;
            moved += part;
            if (grid.amount(o) >= FULL) {
                j++;
            }
            // A source is left after it empties or gives PRESSURE_TAKE, so one source cannot drain
            // the body alone.
            if (grid.amount(s) == 0 || taken >= PRESSURE_TAKE) {
                i--;
                taken = 0;
            }
        }
        return moved;
    }

    /**
     * True when some side of {@code cell} is closed, unloaded or not backed by the body: the cell
     * lies at the body's edge.
     */
    private static boolean rim(Grid grid, Cell cell, Cell start) {
        for (int[] side : SIDES) {
            Cell n = cell.offset(side[0], 0, side[1]);
            if (!grid.loaded(n) || !grid.connected(cell, n) || grid.capacity(n) == 0) {
                return true;
            }
            // The start itself needs a body on each side; a cell resting on the body needs body
            // under each side neighbour.
            if (!body(grid, start == cell ? n : n.offset(0, -1, 0))) {
                return true;
            }
        }
        return false;
    }

    /** Heads sorted ascending into keys that keep the index in their low 20 bits. */
    private static long[] byHead(IntArrayList heads) {
        long[] order = new long[heads.size()];
        for (int k = 0; k < order.length; k++) {
            // Heads stay within about ±2,048,000 for y in [-2048, 2047], so adding 2^22 keeps them
            // positive and the sort is by head; the low 20 bits hold indices below 2^20.
            order[k] = ((long) (heads.getInt(k) + (1 << 22)) << 20) | k;
        }
        java.util.Arrays.sort(order);
        return order;
    }

    /** A nearly full cell that cannot pass water further down: part of a body. */
    private static boolean body(Grid grid, Cell c) {
        if (!grid.loaded(c)) {
            return false;
        }
        int capacity = grid.capacity(c);
        return capacity > 0 && head(grid.amount(c), capacity) >= FULL - CALM
                && room(grid, c, c.offset(0, -1, 0)) == 0;
    }

    private static int headOf(Grid grid, Cell c) {
        return c.y() * FULL + grid.amount(c);
    }

    /**
     * Removes up to {@code want} from the connected wet cells around {@code start}, higher cells
     * first. Returns how much was taken; in atomic mode nothing is taken unless all of it is there.
     */
    public static int take(Grid grid, Cell start, int want, boolean atomic) {
        if (want <= 0 || !grid.loaded(start) || grid.amount(start) == 0) {
            return 0;
        }
        List<Cell> found = new ArrayList<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        queue.add(start);
        seen.add(key(start));
        long total = 0;
        while (!queue.isEmpty() && found.size() < SEARCH) {
            Cell c = queue.removeFirst();
            found.add(c);
            total += grid.amount(c);
            for (int[] d : NEIGHBOURS) {
                Cell n = c.offset(d[0], d[1], d[2]);
                if (outside(start, n) || !seen.add(key(n)) || !grid.loaded(n) || !grid.connected(c, n)) {
                    continue;
                }
                // Dry cells are marked seen but never walked, so the search keeps to connected
                // water.
                if (grid.amount(n) != 0) {
                    queue.addLast(n);
                }
            }
        }
        // Atomic mode checks the gathered total before changing anything, so a failed take leaves
        // the grid unchanged.
        if (atomic && total < want) {
            return 0;
        }
        // List.sort is stable, so cells at the same height keep their walk order.
        found.sort((a, b) -> Integer.compare(b.y(), a.y()));
        int taken = 0;
        for (Cell c : found) {
            int here = grid.amount(c);
            int part = Math.min(here, want - taken);
            if (part > 0) {
                grid.set(c, here - part);
                taken += part;
            }
            if (taken == want) {
                break;
            }
        }
        return taken;
    }

    /**
     * Places as much of {@code amount} as connected cells with room can accept, in the order they
     * are found. The start itself receives only when {@code includeStart} is set. In atomic mode
     * nothing is placed unless all of it fits. Returns the amount placed.
     */
    public static int pour(Grid grid, Cell start, int amount, boolean atomic, boolean includeStart) {
        if (amount <= 0 || !grid.loaded(start)) {
            return 0;
        }
        List<Cell> rooms = new ArrayList<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        LongOpenHashSet seen = new LongOpenHashSet();
        seen.add(key(start));
        if (includeStart) {
            if (grid.capacity(start) > 0) {
                queue.add(start);
            }
        } else {
            for (int[] d : NEIGHBOURS) {
                Cell n = start.offset(d[0], d[1], d[2]);
                if (seen.add(key(n)) && grid.loaded(n) && grid.connected(start, n) && grid.capacity(n) > 0) {
                    queue.addLast(n);
                }
            }
        }

        long room = 0;
        int visited = 0;
        // Stops once room found reaches the amount, so small pours walk only as far as needed.
        while (!queue.isEmpty() && visited++ < SEARCH && room < amount) {
            Cell c = queue.removeFirst();
            int capacity = grid.capacity(c);
            int here = grid.amount(c);
            if (capacity > here) {
                rooms.add(c);
                room += capacity - here;
            }
            // Only wet cells, and the start, lead the search further.
            if (here == 0 && !c.equals(start)) {
                continue;
            }
            for (int[] d : NEIGHBOURS) {
                Cell n = c.offset(d[0], d[1], d[2]);
                if (!outside(start, n) && seen.add(key(n)) && grid.loaded(n) && grid.connected(c, n) && grid.capacity(n) != 0) {
                    queue.addLast(n);
                }
            }
        }
        // Atomic mode checks before placing, so a failed pour leaves the grid unchanged.
        if (atomic && room < amount) {
            return 0;
        }

        int placed = 0;
        for (Cell c : rooms) {
            int here = grid.amount(c);
            int part = Math.min(grid.capacity(c) - here, amount - placed);
            if (part > 0) {
                grid.set(c, here + part);
                placed += part;
            }
            if (placed == amount) {
                break;
            }
        }
        return placed;
    }

    /**
     * Spreads {@code amount} over the resting surface cells of the wet body around {@code placed},
     * filling from the lowest head up to a common level. Returns the amount placed.
     */
    public static int join(Grid grid, Cell placed, int amount) {
        if (amount <= 0 || !grid.loaded(placed)) {
            return 0;
        }
        // The cell right above the placement never receives water.
        long onBlock = key(placed.offset(0, 1, 0));
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        seen.add(key(placed));
        enqueueWet(grid, placed, placed, seen, queue);

        LongArrayList where = new LongArrayList();
        IntArrayList heads = new IntArrayList();
        IntArrayList rooms = new IntArrayList();
        int visited = 0;
        while (!queue.isEmpty() && visited < JOIN_SEARCH) {
            long k = queue.dequeueLong();
            Cell c = cell(k);
            visited++;
            int here = grid.amount(c);
            // Only resting full-block cells take part; the cell above the placement never does.
            if (k != onBlock && grid.capacity(c) == FULL && room(grid, c, c.offset(0, -1, 0)) == 0) {
                if (here < FULL) {
                    // A cell holding VANISH or less is raised only to VANISH, not filled up to a
                    // full block.
                    int limit = here <= VANISH ? VANISH : FULL;
                    if (limit > here) {
                        where.add(k);
                        heads.add(c.y() * FULL + here);
                        rooms.add(limit - here);
                    }
                } else {
                    // A full cell lets the empty cell above it receive a thin layer.
                    Cell up = c.offset(0, 1, 0);
                    long uk = key(up);
                    if (uk != onBlock && !seen.contains(uk) && grid.loaded(up)
                            && grid.connected(c, up) && grid.capacity(up) == FULL
                            && grid.amount(up) == 0) {
                        seen.add(uk);
                        where.add(uk);
                        heads.add(up.y() * FULL);
                        rooms.add(VANISH);
                    }
                }
            }
            enqueueWet(grid, placed, c, seen, queue);
        }

        int n = where.size();
        if (n == 0) {
            return 0;
        }
        long total = 0;
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            total += rooms.getInt(i);
            lo = Math.min(lo, heads.getInt(i));
            hi = Math.max(hi, heads.getInt(i) + rooms.getInt(i));
        }

        int[] add = new int[n];
        // When every room fits into the amount, all are filled and the rest is not placed.
        if (total > amount) {
            // Find the highest level the amount fills, then hand out the rest lowest head first.
            int level = lo;
            // Binary search for the highest level whose fill is within amount; filled grows with
            // level, so the search is valid.
            for (int a = lo, b = hi; a <= b; ) {
                int mid = (int) (((long) a + b) >>> 1);
                if (filled(heads, rooms, mid) <= amount) {
                    level = mid;
                    a = mid + 1;
                } else {
                    b = mid - 1;
                }
            }
            int left = amount;
            for (int i = 0; i < n; i++) {
                // Clamped per cell: nothing for heads above the level, never more than its room.
                add[i] = (int) Math.clamp((long) level - heads.getInt(i), 0, rooms.getInt(i));
                left -= add[i];
            }
            // The leftover, less than one step of the level, goes one millibucket each to cells at
            // or below the level, lowest head first.
            for (long order : byHead(heads)) {
                if (left == 0) {
                    break;
                }
                int i = (int) (order & 0xFFFFF);
                if (heads.getInt(i) <= level && add[i] < rooms.getInt(i)) {
                    add[i]++;
                    left--;
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                add[i] = rooms.getInt(i);
            }
        }

        int placedMb = 0;
        for (int i = 0; i < n; i++) {
            if (add[i] != 0) {
                Cell c = cell(where.getLong(i));
                grid.set(c, grid.amount(c) + add[i]);
                placedMb += add[i];
            }
        }
        return placedMb;
    }

    private static void enqueueWet(Grid grid, Cell placed, Cell c, LongOpenHashSet seen, LongArrayFIFOQueue queue) {
        for (int[] d : NEIGHBOURS) {
            Cell n = c.offset(d[0], d[1], d[2]);
            long nk = key(n);
            if (seen.contains(nk) || outside(placed, n, JOIN_REACH)
                    || !grid.loaded(n) || !grid.connected(c, n)
                    || grid.capacity(n) == 0 || grid.amount(n) == 0) {
                continue;
            }
            seen.add(nk);
            queue.enqueue(nk);
        }
    }

    /** The water the cells take up to a level. Monotone, so the level is found by search. */
    private static long filled(IntArrayList heads, IntArrayList rooms, int level) {
        long sum = 0;
        for (int i = 0; i < heads.size(); i++) {
            sum += Math.clamp((long) level - heads.getInt(i), 0, rooms.getInt(i));
        }
        return sum;
    }

    static Cell cell(long key) {
        // The shifts sign-extend each field: y from the low 12 bits, z from bits 12 to 37, x from
        // the top 26.
        return new Cell((int) (key >> 38), (int) (key << 52 >> 52), (int) (key << 26 >> 38));
    }

    private static boolean outside(Cell start, Cell c) {
        return outside(start, c, REACH);
    }

    private static boolean outside(Cell start, Cell c, int reach) {
        // A cube around start, measured per axis, not a distance.
        return Math.abs(c.x() - start.x()) > reach || Math.abs(c.y() - start.y()) > reach
                || Math.abs(c.z() - start.z()) > reach;
    }

    /**
     * Rain collects where water already stands, or where all four rim edges rise above the ground.
     */
    public static boolean collectsRain(int ground, int[] rim, boolean existingWater) {
        if (existingWater) {
            return true;
        }
        // Any rim but four edges never collects rain unless water already stands.
        if (rim.length != 4) {
            return false;
        }
        for (int edge : rim) {
            // An edge level with the ground lets water run off, so it must be strictly higher.
            if (edge <= ground) {
                return false;
            }
        }
        return true;
    }
}
