// Stand-in for Minecraft's net.minecraft.client.renderer.block.FluidRenderer
package net.minecraft.client.renderer.block;

/** Draws fluid surfaces into section meshes; without a GPU the stand-in draws nothing. */
public class FluidRenderer {
    /** The surface height (0 to 1) of the fluid in the block: full under more of it, 0 where the block holds none. */
    private float getHeight(BlockAndTintGetter level, net.minecraft.world.level.material.Fluid fluidType, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.material.FluidState fluid = level.getBlockState(pos).getFluidState();
        // Any block without this fluid gives 0 here, while Minecraft's renderer gives -1 for a
        // solid block.
        if (!fluid.getType().isSame(fluidType)) return 0.0F;
        return level.getBlockState(pos.above()).getFluidState().getType().isSame(fluidType) ? 1.0F : fluid.getOwnHeight();
    }

    /** A surface corner's height: full where a cell sharing it is full, else the average of the cells holding fluid. */
    private float calculateAverageHeight(BlockAndTintGetter level, net.minecraft.world.level.material.Fluid fluidType,
            float height, float other, float diagonal, net.minecraft.core.BlockPos pos) {
        if (height >= 1.0F || other >= 1.0F || diagonal >= 1.0F) return 1.0F;
        float sum = height;
        int count = 1;
        if (other > 0.0F) {
            sum += other;
            count++;
        }
        if (diagonal > 0.0F) {
            sum += diagonal;
            count++;
        }
        return sum / count;
    }
}
