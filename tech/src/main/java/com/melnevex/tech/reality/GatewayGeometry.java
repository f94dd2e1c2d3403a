/*
 * Computes the block positions of a gateway's opening and frame from the node's position and
 * facing. Rows are laid along the direction clockwise of the facing.
 */
package com.melnevex.tech.reality;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Where a gateway's parts stand. The gateway node sits at the bottom middle
 * of a 5 by 5 ring; the 3 by 3 opening is above it, in the plane across the
 * gateway's facing, and the frame is the rest of the ring (not the node).
 */
public final class GatewayGeometry {
    /** Opening width and height, in blocks. */
    public static final int OPENING = 3;

    private GatewayGeometry() {
    }

    /** The block at the middle of the opening's bottom row. */
    public static BlockPos openingBottom(BlockPos gateway) {
        return gateway.above();
    }

    /** The opening's nine cells, bottom row first. */
    public static List<BlockPos> opening(BlockPos gateway, Direction facing) {
        Direction across = facing.getClockWise();
        List<BlockPos> out = new ArrayList<>(OPENING * OPENING);
        for (int dy = 1; dy <= OPENING; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Rows run at dy 1 to 3 above the node and dx -1 to 1 across it, so the first cell
                // is one block up and one step counter-clockwise of the node.
                out.add(gateway.relative(across, dx).above(dy));
            }
        }
        return out;
    }

    /** The frame's cells: the ring around the opening, without the gateway node itself. */
    public static List<BlockPos> frame(BlockPos gateway, Direction facing) {
        Direction across = facing.getClockWise();
        List<BlockPos> out = new ArrayList<>();
        int half = OPENING / 2 + 1;
        for (int dy = 0; dy <= OPENING + 1; dy++) {
            for (int dx = -half; dx <= half; dx++) {
                // With half equal to 2, the ring spans dx -2 to 2 and dy 0 to 4. That 5 by 5
                // square of 25 cells, minus the 9 of the opening, leaves 16, and skipping the node
                // leaves 15.
                boolean ring = dy == 0 || dy == OPENING + 1 || Math.abs(dx) == half;
                if (!ring || (dy == 0 && dx == 0)) continue;
                out.add(gateway.relative(across, dx).above(dy));
            }
        }
        return out;
    }
}
