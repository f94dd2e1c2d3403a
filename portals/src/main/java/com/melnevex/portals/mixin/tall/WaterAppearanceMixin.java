/*
 * Replaces the fluid-to-model map that FluidStateModelSet.bake returns with whatever
 * WaterAppearance.models builds from it and the same MaterialBaker, so every fluid model lookup
 * after baking sees that result.
 */
package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.client.water.WaterAppearance;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FluidStateModelSet.class)
abstract class WaterAppearanceMixin {
    @ModifyReturnValue(method = "bake", at = @At("RETURN"))
    private static Map<Fluid, FluidModel> melnevex$material(Map<Fluid, FluidModel> models, MaterialBaker materials) {
        // The baked map and the bake argument both go in, and the map returned here is what bake
        // yields.
        return WaterAppearance.models(models, materials);
    }
}
