// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockAndTintGetter
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Where blocks are read while a mesh is built; {@link #EMPTY} is no world (items). */
public interface BlockAndTintGetter {
    BlockAndTintGetter EMPTY = pos -> Blocks.AIR.defaultBlockState();

    BlockState getBlockState(BlockPos pos);

    /** The light of one kind at the position; where there is no world, none. */
    default int getBrightness(net.minecraft.world.level.LightLayer layer, BlockPos pos) {
        // This is always 0 here, while Minecraft's default asks the level's light engine.
        return 0;
    }

    /** How many blocks tall the world read from is; none where there is no world. */
    default int getHeight() {
        return 0;
    }
}
