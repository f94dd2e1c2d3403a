/*
 * Lays out the blast furnace as a fixed list of offsets from the hearth and checks a world against
 * that list. spots builds a 3 by 3 column four high, one block behind the hearth. That gives 36
 * cells; it drops the hearth's own cell and marks the centre column above the floor as open,
 * leaving 32 brick spots and 3 shaft spots. correct looks each spot up relative to a real hearth
 * position and counts the ones that match, so a whole furnace scores 35.
 */
package com.melnevex.tech.machine.steel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blast furnace's shape. The hearth faces out of the front of a stack of
 * refractory bricks four high: behind the hearth stands the shaft, an open
 * column three blocks tall above a brick floor, walled on every side by
 * bricks. The hearth takes the place of the front brick of the bottom ring.
 */
public final class BlastFurnaceStructure {
    /** How many blocks tall the stack is, the bottom ring included. */
    public static final int HEIGHT = 4;

    /** What a spot of the structure must hold. */
    public enum Part {
        /** Refractory bricks. */
        BRICK,
        /** Open shaft: air. */
        SHAFT
    }

    /** One spot of the structure, as an offset from the hearth. */
    public record Spot(BlockPos offset, Part part) {
    }

    private BlastFurnaceStructure() {
    }

    /** Every spot of the furnace behind a hearth facing {@code facing}. */
    public static List<Spot> spots(Direction facing) {
        Direction back = facing.getOpposite();
        // The shaft's column, one block behind the hearth.
        BlockPos centre = BlockPos.ZERO.relative(back);
        List<Spot> out = new ArrayList<>();
        for (int y = 0; y < HEIGHT; y++) {
            // dx and dz sweep the ring around the shaft's column. With facing north the centre is
            // (0, 0, 1), and its neighbour at dz -1 on y 0 is the origin, which is the hearth.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos at = centre.offset(dx, y, dz);
                    // The hearth itself stands in the bottom ring.
                    if (at.equals(BlockPos.ZERO)) continue;
                    // Only the centre column above the floor is open; the cell at y 0 under it is
                    // the brick floor, so the shaft runs from y 1 to y 3.
                    boolean shaft = dx == 0 && dz == 0 && y > 0;
                    out.add(new Spot(at, shaft ? Part.SHAFT : Part.BRICK));
                }
            }
        }
        // The list is built fresh on every call and handed back unmodifiable.
        return List.copyOf(out);
    }

    /** How many spots around the hearth at {@code hearth} hold what they should. */
    public static int correct(Level level, BlockPos hearth, Direction facing) {
        int right = 0;
        for (Spot spot : spots(facing)) {
            BlockState state = level.getBlockState(hearth.offset(spot.offset()));
            // A shaft spot counts only when it is air, so anything standing in the column, even a
            // brick, lowers the score.
            boolean ok = spot.part() == Part.BRICK ? state.is(SteelContent.REFRACTORY_BRICKS.get()) : state.isAir();
            if (ok) right++;
        }
        return right;
    }
}
