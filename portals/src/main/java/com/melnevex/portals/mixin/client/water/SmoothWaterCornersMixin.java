package com.melnevex.portals.mixin.client.water;

import com.melnevex.portals.client.water.WaterCorners;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the corner height of water surfaces with the value computed by
 * {@link WaterCorners#corner}, from the cell's own height, its two side neighbours and,
 * where relevant, the diagonal corner cell.
 */
@Mixin(FluidRenderer.class)
abstract class SmoothWaterCornersMixin {

    /**
     * Replaced by the renderer's own method when the mixin is applied; the body never runs.
     */
    @Shadow
    private float getHeight(BlockAndTintGetter level, Fluid fluidType, BlockPos pos) {
        throw new AssertionError();
    }

    /**
     * Cancelling at the head replaces vanilla averaging entirely, so WaterCorners decides the
     * height for every water corner.
     */
    @Inject(method = "calculateAverageHeight", at = @At("HEAD"), cancellable = true)
    private void melnevex$smoothCorner(BlockAndTintGetter level, Fluid fluidType, float height,
                                       float other, float diagonal, BlockPos pos,
                                       CallbackInfoReturnable<Float> callback) {
        if (!fluidType.isSame(Fluids.WATER)) {
            return; // Only water is smoothed
        }
        // The corner cell is only sampled when a side neighbour holds fluid and neither side
        // is full; otherwise it is passed on as -1.
        boolean open = other > 0.0F || diagonal > 0.0F; // some neighbour owns this corner
        // A full side means that corner is already at the top, and with no fluid on either side
        // nothing owns it, so sampling would only cost a lookup.
        float above = open && other < 1.0F && diagonal < 1.0F
                ? getHeight(level, fluidType, pos) : -1.0F;
        // WaterCorners receives -1 as the marker for an unsampled corner cell.
        callback.setReturnValue(WaterCorners.corner(height, other, diagonal, above));
    }
}
