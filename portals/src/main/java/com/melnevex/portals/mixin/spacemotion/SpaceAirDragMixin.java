/*
 * Reshapes the air drag of each listed entity class by passing the value its getAirDrag returns,
 * together with the air factor SpaceMotion.dragAir finds for the entity, through
 * SpacePhysics.drag.
 */
package com.melnevex.portals.mixin.spacemotion;

import com.melnevex.portals.space.motion.SpaceMotion;
import com.melnevex.portals.space.motion.SpacePhysics;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Thins the air drag of the entities that override getAirDrag. */
@Mixin({AbstractArrow.class, ThrowableProjectile.class, ExperienceOrb.class,
        LlamaSpit.class, AbstractBoat.class, AbstractMinecart.class})
public abstract class SpaceAirDragMixin {

    // Targeting RETURN hooks every return point, so each branch of the method gets its drag
    // adjusted.
    @ModifyReturnValue(method = "getAirDrag", at = @At("RETURN"))
    private float melnevex$thinningAir(float drag) {
        // The cast through Object is needed because the mixin class is not statically an Entity.
        return SpacePhysics.drag(drag, SpaceMotion.dragAir((Entity) (Object) this));
    }
}
