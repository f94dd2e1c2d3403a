/*
 * Places a TreeVoxels tree into a WorldGenLevel. write walks every voxel and offsets it from the
 * trunk base. It drops voxels outside the asking chunk or the build height, and voxels whose
 * current block refuses them. It then maps each cell code and the species' wood to a block state.
 * Leaves carry the distance the voxels computed, clamped to the leaves block's range and marked
 * not persistent. A bee nest may be tried after the blocks, found from the voxel grid and placed
 * only into air in the world.
 */
package com.melnevex.portals.dim.planet.flora;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes a grown {@link TreeVoxels} tree into the world. Only the cells inside the asking chunk are
 * written, so each chunk places its own share of a tree that straddles several; cells are written
 * only where the world takes them (air and plants, or soil for roots).
 */
public final class TreeWriter {
    /** Flag 2: clients hear of the change, neighbours are not updated. */
    private static final int FLAGS = 2;

    private TreeWriter() {
    }

    /** Whether a tree block may be written over this state: air or a plant trees replace. */
    public static boolean takes(BlockState state) {
        // Leaves already in the world are not taken here; write lets woody cells through them
        // separately.
        return state.isAir() || state.is(BlockTags.REPLACEABLE_BY_TREES);
    }

    /**
     * Writes the part of {@code voxels} that falls in {@code chunk}, with its trunk base at
     * {@code base}. {@code bees} is the chance of a bee nest on the trunk.
     *
     * @return whether any block was written
     */
    public static boolean write(WorldGenLevel level, ChunkPos chunk, BlockPos base, TreeVoxels voxels, double bees,
            RandomSource random) {
        Species.Wood wood = voxels.species().wood();
        TreeVoxels.Distances distances = voxels.leafDistances();
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        // A one-element array is used because the lambda can only capture effectively final
        // locals.
        boolean[] wrote = new boolean[1];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        voxels.forEach((x, y, z, cell) -> {
            int wx = base.getX() + x;
            int wz = base.getZ() + z;
            // Cells outside this chunk's 16 x 16 columns are left for the chunk that owns them.
            if (wx < minX || wx > minX + 15 || wz < minZ || wz > minZ + 15) {
                return;
            }
            at.set(wx, base.getY() + y, wz);
            // Cells outside the build height are dropped, so a tree near the top or bottom of the
            // world is cut off.
            if (!level.isInsideBuildHeight(at)) {
                return;
            }
            BlockState there = level.getBlockState(at);
            boolean root = voxels.isRoot(x, y, z);
            // A woody cell may also replace dirt, leaves or air if it is a root or there are
            // leaves there already. So a root log goes into dirt, but a leaf cell or a non-root
            // log over dirt is skipped.
            if (!takes(there) && !(TreeVoxels.woody(cell) && (root || there.is(BlockTags.LEAVES))
                    && (there.is(BlockTags.DIRT) || there.is(BlockTags.LEAVES) || there.isAir()))) {
                return;
            }
            // Cell codes with no block map to null, and nothing is written for them.
            BlockState state = state(wood, cell, distances.at(x, y, z));
            if (state != null) {
                level.setBlock(at, state, FLAGS);
                // This is marked on any write attempt, whatever setBlock reports.
                wrote[0] = true;
            }
        });
        // The nest roll uses the caller's random after the blocks, and only when bees is positive.
        // It runs in every chunk that writes this tree, but nest places only into the chunk that
        // holds its spot.
        if (bees > 0 && random.nextDouble() < bees) {
            nest(level, chunk, base, voxels);
        }
        return wrote[0];
    }

    /** A bee nest on the south face of the trunk, a few blocks up, where the trunk is bare. */
    private static void nest(WorldGenLevel level, ChunkPos chunk, BlockPos base, TreeVoxels voxels) {
        // Searches trunk heights 2 to 5 above the base for a woody cell with an empty cell on its
        // south (+z) side.
        for (int y = 2; y <= 5; y++) {
            if (!TreeVoxels.woody(voxels.get(0, y, 0)) || voxels.get(0, y, 1) != TreeVoxels.EMPTY) {
                continue;
            }
            BlockPos at = base.offset(0, y, 1);
            // The nest is placed only if that spot lies in this chunk and is air in the world.
            if (ChunkPos.containing(at).equals(chunk) && level.getBlockState(at).isAir()) {
                level.setBlock(at, Blocks.BEE_NEST.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.BeehiveBlock.FACING, Direction.SOUTH), FLAGS);
            }
            // Returns after the first bare trunk height even when placement fails, so no higher
            // spot is tried.
            return;
        }
    }

    private static BlockState state(Species.Wood wood, byte cell, int leafDistance) {
        return switch (cell) {
            // Log cells set the pillar axis they name. WOOD cells use the bark block in its
            // default state.
            case TreeVoxels.LOG_X -> log(wood).setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
            case TreeVoxels.LOG_Y -> log(wood).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            case TreeVoxels.LOG_Z -> log(wood).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
            case TreeVoxels.WOOD -> bark(wood).defaultBlockState();
            // Distance is clamped to 1..DECAY_DISTANCE, the leaves block's allowed range.
            // PERSISTENT is false, so leaves cut off from logs can decay.
            case TreeVoxels.LEAF -> leaves(wood).defaultBlockState()
                    .setValue(LeavesBlock.DISTANCE, Math.clamp(leafDistance, 1, LeavesBlock.DECAY_DISTANCE))
                    .setValue(LeavesBlock.PERSISTENT, false);
            // Each vine cell sets only the one face its code names.
            case TreeVoxels.VINE_N -> Blocks.VINE.defaultBlockState().setValue(VineBlock.NORTH, true);
            case TreeVoxels.VINE_E -> Blocks.VINE.defaultBlockState().setValue(VineBlock.EAST, true);
            case TreeVoxels.VINE_S -> Blocks.VINE.defaultBlockState().setValue(VineBlock.SOUTH, true);
            case TreeVoxels.VINE_W -> Blocks.VINE.defaultBlockState().setValue(VineBlock.WEST, true);
            default -> null;
        };
    }

    private static BlockState log(Species.Wood wood) {
        // There is no default case, so every Wood value must be mapped here, in bark and in
        // leaves.
        Block block = switch (wood) {
            case OAK -> Blocks.OAK_LOG;
            // POPLAR has no block of its own and uses birch for logs, bark and leaves alike.
            case BIRCH, POPLAR -> Blocks.BIRCH_LOG;
            case SPRUCE -> Blocks.SPRUCE_LOG;
            case DARK_OAK -> Blocks.DARK_OAK_LOG;
            case JUNGLE -> Blocks.JUNGLE_LOG;
            case ACACIA -> Blocks.ACACIA_LOG;
            case CHERRY -> Blocks.CHERRY_LOG;
        };
        return block.defaultBlockState();
    }

    private static Block bark(Species.Wood wood) {
        return switch (wood) {
            case OAK -> Blocks.OAK_WOOD;
            case BIRCH, POPLAR -> Blocks.BIRCH_WOOD;
            case SPRUCE -> Blocks.SPRUCE_WOOD;
            case DARK_OAK -> Blocks.DARK_OAK_WOOD;
            case JUNGLE -> Blocks.JUNGLE_WOOD;
            case ACACIA -> Blocks.ACACIA_WOOD;
            case CHERRY -> Blocks.CHERRY_WOOD;
        };
    }

    private static Block leaves(Species.Wood wood) {
        return switch (wood) {
            case OAK -> Blocks.OAK_LEAVES;
            case BIRCH, POPLAR -> Blocks.BIRCH_LEAVES;
            case SPRUCE -> Blocks.SPRUCE_LEAVES;
            case DARK_OAK -> Blocks.DARK_OAK_LEAVES;
            case JUNGLE -> Blocks.JUNGLE_LEAVES;
            case ACACIA -> Blocks.ACACIA_LEAVES;
            case CHERRY -> Blocks.CHERRY_LEAVES;
        };
    }
}
