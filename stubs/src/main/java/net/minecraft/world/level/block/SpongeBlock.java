// Stand-in for Minecraft's net.minecraft.world.level.block.SpongeBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A dry sponge: soaks up the water around it when placed or when water comes next to it, and turns wet. */
public class SpongeBlock extends Block {
    public SpongeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        if (!old.is(state.getBlock())) tryAbsorbWater(level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            net.minecraft.world.level.redstone.@org.jspecify.annotations.Nullable Orientation orientation, boolean movedByPiston) {
        tryAbsorbWater(level, pos);
    }

    protected void tryAbsorbWater(Level level, BlockPos pos) {
        // Only the wet sponge is swapped in here, while Minecraft also fires a level event for the
        // absorb effect.
        if (removeWaterBreadthFirstSearch(level, pos)) level.setBlock(pos, Blocks.WET_SPONGE.defaultBlockState(), 2);
    }

    /** Clears the water blocks within six steps, 65 at most, nearest first; whether any went. */
    private boolean removeWaterBreadthFirstSearch(Level level, BlockPos pos) {
        java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>(java.util.List.of(pos));
        java.util.Map<BlockPos, Integer> depth = new java.util.HashMap<>(java.util.Map.of(pos, 0));
        int removed = 0;
        while (!queue.isEmpty() && removed < 65) {
            BlockPos at = queue.removeFirst();
            if (depth.get(at) >= 6) continue;
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                // Only water source and flowing blocks are cleared here. Minecraft also drains
                // waterlogged blocks and removes kelp and seagrass, which this search passes over.
                if (depth.containsKey(next) || !(level.getBlockState(next).getBlock() instanceof LiquidBlock)
                        || !level.getFluidState(next).is(net.minecraft.tags.FluidTags.WATER)) continue;
                depth.put(next, depth.get(at) + 1);
                level.setBlock(next, Blocks.AIR.defaultBlockState(), 3);
                queue.addLast(next);
                if (++removed >= 65) break;
            }
        }
        return removed > 0;
    }
}
