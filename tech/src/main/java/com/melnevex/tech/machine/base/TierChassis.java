/*
 * Chooses the occlusion shape for a tiered machine chassis. Tier 3 and above share one full block,
 * tier 1 gets a frame opened at the back for its horizontal facing, and everything else gets the
 * plain inset frame.
 */
package com.melnevex.tech.machine.base;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The outline a tiered machine's chassis occludes with. Early chassis are
 * open frames standing a pixel in from every side (light and faces next to
 * them still show); from tier 3 the chassis is closed and occludes as a full
 * block. The frame is the same seen from every side, so the facing only
 * matters for the open back of the first tier.
 */
public final class TierChassis {
    private static final VoxelShape FULL = Shapes.block();
    private static final VoxelShape FRAME = Block.box(1, 0, 1, 15, 15, 15);
    /**
     * Indexed by a horizontal facing's 2D data value, which runs from 0 to 3, so only horizontal
     * facings may index it.
     */
    private static final VoxelShape[] FIRST = new VoxelShape[4];

    static {
        // Tier 1 is open at the back: the frame stops two pixels short of the back face.
        FIRST[Direction.NORTH.get2DDataValue()] = Block.box(1, 0, 1, 15, 15, 13);
        FIRST[Direction.SOUTH.get2DDataValue()] = Block.box(1, 0, 3, 15, 15, 15);
        FIRST[Direction.WEST.get2DDataValue()] = Block.box(1, 0, 1, 13, 15, 15);
        FIRST[Direction.EAST.get2DDataValue()] = Block.box(3, 0, 1, 15, 15, 15);
    }

    private TierChassis() {
    }

    /** The occlusion outline of a tier's chassis, turned to the block's facing. */
    public static VoxelShape occlusion(int tier, Direction facing) {
        if (tier >= 3) return FULL;
        // Tier 2, and a tier-1 block facing up or down, fall through to the plain frame. Example:
        // tier 1 facing NORTH gets a box whose z runs from 1 to 13, two pixels short of the south
        // face.
        if (tier <= 1 && facing.getAxis().isHorizontal()) return FIRST[facing.get2DDataValue()];
        return FRAME;
    }
}
