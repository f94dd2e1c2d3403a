package com.melnevex.portals.mixin.spacemotion;

import com.melnevex.core.environment.PlanetFacts;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The fluid lift of a floating item pulls against the planet's pull:
 * on a planet surface the lift constant scales linearly with gravity.
 */
@Mixin(ItemEntity.class)
public abstract class PhysicalItemMixin {

    /**
     * This matches only the float literal 0.0005F inside setFluidMovement; if that literal
     * changes, the injection finds no target.
     */
    @ModifyConstant(method = "setFluidMovement", constant = @Constant(floatValue = 0.0005F))
    private float melnevex$physicalFluidLift(float lift) {
        ItemEntity self = (ItemEntity) (Object) this;
        // With no planet surface the original lift is returned untouched.
        if (PlanetFacts.surfaceOf(self.level()) == null) return lift;
        // Scale the lift by the item's gravity relative to the default 0.04.
        return (float) (lift * (self.getGravity() / 0.04));
    }
}
