package com.melnevex.tech.water;

import com.melnevex.core.environment.WaterSupply;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Moves water between cells of a {@link WaterWorld}. What the destination will not take goes back to the
 * source, so {@link #transfer} reports any water that could be placed nowhere.
 */
public final class WaterMoves {
    /** An eighth of a cube is the finest unit water moves in. */
    public static final int EIGHTH = 125;

    private WaterMoves() {
    }

    /** What actually moved: how much reached the destination, and how much could be placed nowhere. */
    public record Move(int moved, int stranded) {
        public static final Move NONE = new Move(0, 0);
    }

    /**
     * Carries up to {@code mb} of water from {@code from} to {@code to}. In a finite live world the world's water
     * supply moves it directly; otherwise it is withdrawn, deposited, and whatever the destination would not take
     * is put back at the source.
     */
    public static Move transfer(WaterWorld water, BlockPos from, BlockPos to, int mb) {
        if (mb <= 0) {
            return Move.NONE;
        }
        // A finite live world moves water through WaterSupply itself, which never reports stranded
        // water.
        if (water instanceof WaterWorld.Live live && live.finite()) {
            return new Move(WaterSupply.transfer(live.level(), from, to, mb), 0);
        }
        // Whatever the destination does not take goes back; what the source cannot take back is stranded.
        int got = water.withdraw(from, mb);
        if (got <= 0) {
            return Move.NONE;
        }
        int put = water.deposit(to, got);
        int back = got - put;
        // For example, withdrawing 500 with 300 taken leaves 200 to return; if the source takes
        // back 150, 50 is stranded.
        int returned = back > 0 ? water.deposit(from, back) : 0;
        return new Move(put, back - returned);
    }

    /**
     * Deposits up to {@code eighths} eighths of water into {@code cells}, each one into the least-filled cell still
     * open; a cell that will not take a whole eighth is closed. Returns how many eighths were placed.
     */
    public static int displace(WaterWorld water, List<BlockPos> cells, int eighths) {
        // Working on a copy leaves the caller's list intact while full cells are dropped from this
        // one.
        List<BlockPos> open = new ArrayList<>(cells);
        int placed = 0;
        while (placed < eighths && !open.isEmpty()) {
            BlockPos best = null;
            int least = Integer.MAX_VALUE;
            for (BlockPos cell : open) {
                int held = water.stored(cell);
                // The strict less-than means that, among equally filled cells, the first in list
                // order wins.
                if (held < least) {
                    least = held;
                    best = cell;
                }
            }
            // best cannot be null here: open is non-empty, and every stored amount is compared
            // against Integer.MAX_VALUE.
            int n = water.deposit(best, EIGHTH);
            if (n >= EIGHTH) {
                placed++;
                continue;
            }
            if (n > 0) {
                // A partial eighth is withdrawn again, so only whole eighths ever stay placed and
                // the returned count matches the water actually added.
                water.withdraw(best, n); // back out a cell that would not take a full eighth
            }
            open.remove(best);
        }
        return placed;
    }
}
