// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlockContainer
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** A block that can hold a fluid in it, as a waterlogged slab holds water. */
public interface LiquidBlockContainer {
    boolean canPlaceLiquid(@Nullable LivingEntity by, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid);

}
