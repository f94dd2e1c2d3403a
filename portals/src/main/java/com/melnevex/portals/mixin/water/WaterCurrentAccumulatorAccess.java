/*
 * Gives other mixins read access to the private summed current vector and the contribution count
 * kept by the nested CurrentAccumulator class.
 */
package com.melnevex.portals.mixin.water;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.entity.EntityFluidInteraction$CurrentAccumulator")
public interface WaterCurrentAccumulatorAccess {
    @Accessor("accumulatedCurrent")
    Vec3 melnevex$accumulated();

    @Accessor("currentCount")
    int melnevex$count();
}
