// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Something blocks can be read from. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** The block entity at a position; the stand-in's plain getters hold none. */
    default net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntity getBlockEntity(BlockPos pos) {
        // In the game this method is abstract; this stub's default gives null for every position.
        return null;
    }

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The lowest block y the getter holds; a level's usual bottom unless it says otherwise. */
    default int getMinY() {
        return -64;
    }

    /** How many blocks tall the getter is; a level's usual height unless it says otherwise. */
    default int getHeight() {
        return 384;
    }
}
