/*
 * Computes block positions for `portal setup` without touching the world. It gives the candidate
 * doorway bottoms in front of the player, then the six open cells and the four floor cells a
 * chosen doorway needs, and finally the fixed doorway position and 289-cell stone landing in the
 * pocket dimension.
 */
package com.melnevex.portals.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Where {@code portal setup} builds its pair: the 2-wide, 3-tall doorway (the same cells as
 * {@code PortalFrames.uprightAt(center, facing, 2, 3)}), the floor a player walks up on, and the
 * stone landing in the new pocket dimension.
 */
final class PortalSetupPlacement {
    /** The doorway's size, fixed for setup. */
    static final int WIDTH = 2;
    /**
     * The count of cells stacked up from the doorway's bottom.
     */
    static final int HEIGHT = 3;
    /** How far ahead of the player a source doorway may stand. */
    static final int NEAREST = 2;
    /**
     * With NEAREST 2 and FARTHEST 8, the inclusive range gives seven candidates.
     */
    static final int FARTHEST = 8;
    /** Half the side of the landing: 17 by 17 blocks. */
    static final int LANDING_RADIUS = 8;
    /** The landing's doorway, at the middle of the pocket dimension. */
    private static final BlockPos DESTINATION = new BlockPos(0, 64, 0);

    private PortalSetupPlacement() {
    }

    /** Doorway bottoms ahead of the player along {@code facing}, nearest first. */
    static List<BlockPos> sourceCandidates(BlockPos feet, Direction facing) {
        List<BlockPos> out = new ArrayList<>();
        for (int ahead = NEAREST; ahead <= FARTHEST; ahead++) {
            // Offsets are taken along facing only, so every candidate stays level with the
            // player's feet.
            out.add(feet.relative(facing, ahead));
        }
        return out;
    }

    /**
     * The doorway's open cells for a frame facing {@code facing}: two columns across (the centre
     * and the one on the negative side of the frame's width axis), three blocks up.
     */
    static List<BlockPos> clearanceCells(BlockPos center, Direction facing) {
        Direction across = facing.getCounterClockWise();
        List<BlockPos> out = new ArrayList<>();
        // With WIDTH 2, lateral runs from -1 to 0, giving two columns times three heights, which
        // is six cells.
        for (int lateral = -WIDTH / 2; lateral < WIDTH - WIDTH / 2; lateral++) {
            for (int up = 0; up < HEIGHT; up++) {
                out.add(center.relative(across, lateral).above(up));
            }
        }
        return out;
    }

    /** The floor under the doorway and the block in front of it, which must bear a player. */
    static List<BlockPos> approachFloorCells(BlockPos center, Direction facing) {
        Direction across = facing.getCounterClockWise();
        List<BlockPos> out = new ArrayList<>();
        for (int lateral = -WIDTH / 2; lateral < WIDTH - WIDTH / 2; lateral++) {
            for (int ahead = 0; ahead <= 1; ahead++) {
                // Lateral offsets -1 and 0, times ahead offsets 0 and 1, give four cells one block
                // below the doorway's bottom.
                out.add(center.relative(across, lateral).relative(facing, ahead).below());
            }
        }
        return out;
    }

    /** The bottom centre of the doorway built in the pocket dimension. */
    static BlockPos destinationBottomCenter() {
        return DESTINATION;
    }

    /** The 17 by 17 stone landing under the pocket doorway. */
    static List<BlockPos> destinationPlatformCells() {
        List<BlockPos> out = new ArrayList<>();
        // The landing lies one block below the doorway at y 63, so the doorway stands on it.
        BlockPos floor = DESTINATION.below();
        // Offsets -8 to 8 give 17 per axis, which is 289 cells.
        for (int dx = -LANDING_RADIUS; dx <= LANDING_RADIUS; dx++) {
            for (int dz = -LANDING_RADIUS; dz <= LANDING_RADIUS; dz++) {
                out.add(floor.offset(dx, 0, dz));
            }
        }
        return out;
    }
}
