// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Where blocks are read while a mesh is built; {@link #EMPTY} is no world (items). */
public interface BlockAndTintGetter {
    BlockAndTintGetter EMPTY = pos -> Blocks.AIR.defaultBlockState();

    BlockState getBlockState(BlockPos pos);
}
