package com.melnevex.tech.water;

/**
 * An in-memory {@link WaterWorld} for tests: cells keyed by position, no levels, deterministic.
 *
 * <p>{@link #withdraw withdraws} from the topmost filled cell of the column standing on its
 * position and works down; {@link #deposit deposits} fill upward, up to {@link #SPILL} cells, and
 * a wall stops a deposit. Quantities snap to {@link #quantum}.
 */
public final class FakeWater implements WaterWorld {

    /**
     * One full cell in millibuckets; the constructor requires the quantum to divide it evenly, so
     * snapped amounts can always fill a cell exactly.
     */
    public static final int CELL = 1000;

    /**
     * A deposit climbs at most this many cells; whatever is still left after that is not placed
     * and is not counted in the return.
     */
    private static final int SPILL = 8;

    private final java.util.Map<net.minecraft.core.BlockPos, Integer> water = new java.util.HashMap<>();

    private final java.util.Set<net.minecraft.core.BlockPos> walls = new java.util.HashSet<>();

    private final int quantum;

    private long withdrawn;
    private long deposited;

    public FakeWater(int quantum) {
        // Rejects zero, negatives and any quantum that does not divide 1000, e.g. 3, so a cell's
        // room always snaps to a whole number of quanta.
        if (quantum < 1 || CELL % quantum != 0) {
            throw new IllegalArgumentException("quantum " + quantum);
        }
        this.quantum = quantum;
    }

    public FakeWater() {
        this(1);
    }

    /** Fill a cell to {@code mb} (0 or less empties it); {@code > 1000} is clamped to a full cell. */
    public FakeWater set(net.minecraft.core.BlockPos pos, int mb) {
        // Keys are made immutable because a mutable position used as a key could change its hash
        // after insertion.
        if (mb <= 0) water.remove(pos.immutable());
        else water.put(pos.immutable(), Math.min(CELL, mb));
        return this;
    }

    public FakeWater wall(net.minecraft.core.BlockPos pos) {
        walls.add(pos.immutable());
        // A wall never holds water, so walling a filled cell drops its water from the total.
        water.remove(pos.immutable());
        return this;
    }

    public FakeWater open(net.minecraft.core.BlockPos pos) {
        walls.remove(pos.immutable());
        return this;
    }

    /** Total millibuckets held anywhere. */
    public long total() {
        long n = 0;
        for (int v : water.values()) n += v;
        return n;
    }

    public long withdrawn() {
        return withdrawn;
    }

    public long deposited() {
        return deposited;
    }

    @Override
    public int withdraw(net.minecraft.core.BlockPos pos, int maxMb) {
        // An empty cell at the position yields nothing, even if water stands above it.
        if (stored(pos) <= 0) return 0;
        // Drink from the topmost filled cell of a column up to 16 cells above.
        int top = 0;
        while (top < 16 && stored(pos.above(top + 1)) > 0) top++;
        // Snap to the quantum up front so the total is exactly what left the cells.
        int left = (maxMb / quantum) * quantum;
        int taken = 0;
        // Drains from the top down, e.g. 1500 asked at quantum 1 from cells holding 1000 and 800
        // takes the 800 first, then 700 from the lower cell.
        for (int k = top; k >= 0 && left > 0; k--) {
            net.minecraft.core.BlockPos at = pos.above(k);
            int n = Math.min(stored(at), left) / quantum * quantum;
            // A cell with less than one quantum left stops the walk, so water below it is not
            // reached in that call.
            if (n <= 0) break;
            set(at, stored(at) - n);
            left -= n;
            taken += n;
        }
        withdrawn += taken;
        return taken;
    }

    @Override
    public int deposit(net.minecraft.core.BlockPos pos, int mb) {
        // Remainders below one quantum are dropped, e.g. 130 mb at quantum 125 places at most 125.
        int left = (mb / quantum) * quantum;
        int placed = 0;
        for (int up = 0; up < SPILL && left > 0; up++) {
            net.minecraft.core.BlockPos at = pos.above(up);
            // Only a wall ends the climb; a full cell is passed over and the next cell up is
            // tried.
            if (walls.contains(at)) break; // a wall stops the spill
            int room = ((CELL - stored(at)) / quantum) * quantum;
            int n = Math.min(room, left);
            if (n > 0) {
                set(at, stored(at) + n);
                left -= n;
                placed += n;
            }
        }
        deposited += placed;
        return placed;
    }

    @Override
    public int stored(net.minecraft.core.BlockPos pos) {
        return water.getOrDefault(pos, 0);
    }

    @Override
    public boolean finite() {
        return true;
    }
}
