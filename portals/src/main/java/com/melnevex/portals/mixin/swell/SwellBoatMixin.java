/*
 * getStatus and floatBoat share state: the first stores the found surface and water level, and the
 * second reads them back. floatBoat acts only when the last getStatus call left a surface and the
 * shadowed status is IN_WATER. Each boat owns one Memory, reused by every surface lookup.
 */
package com.melnevex.portals.mixin.swell;

import com.melnevex.core.environment.Sea;
import com.melnevex.portals.swell.BoatSwell;
import com.melnevex.portals.swell.PortalSea;

import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rides the boat onto the portal sea.
 *
 * <p>Where {@code getStatus} finds a portal sea surface, the boat's water level is replaced and the
 * status becomes {@code IN_WATER}; without a surface the vanilla status stays. {@code floatBoat}
 * then adds the surface's drift and the vertical speed from {@link BoatSwell}.
 */
@Mixin(AbstractBoat.class)
abstract class SwellBoatMixin {

    @Shadow
    private double waterLevel;

    @Shadow
    private AbstractBoat.Status status;

    @Unique
    private final PortalSea.Memory melnevex$sea = new PortalSea.Memory();
    @Unique
    private Sea.@Nullable Surface melnevex$surface;

    @Inject(method = "getStatus", at = @At("RETURN"), cancellable = true)
    private void melnevex$ride(CallbackInfoReturnable<AbstractBoat.Status> cir) {
        // Cleared on every call so that a surface from an earlier call never reaches floatBoat
        // when this call finds none.
        melnevex$surface = null;
        AbstractBoat.Status vanilla = cir.getReturnValue();
        BoatSwell.Found found;

        if (vanilla == AbstractBoat.Status.IN_WATER) {
            found = BoatSwell.Found.IN_WATER;
        } else if (vanilla == AbstractBoat.Status.IN_AIR) {
            found = BoatSwell.Found.IN_AIR;
        } else if (vanilla == AbstractBoat.Status.UNDER_WATER) {
            found = BoatSwell.Found.UNDER_WATER;
        } else {
            // Any other vanilla status, such as ON_LAND, is kept and no surface is stored.
            return;
        }

        AbstractBoat boat = (AbstractBoat) (Object) this;
        Sea.Surface surface = PortalSea.surface(boat.level(), boat.getX(), boat.getY(), boat.getZ(), 0.0F, melnevex$sea);
        if (surface == null) {
            return;
        }
        double water = BoatSwell.waterLevel(found, waterLevel, boat.getY(), boat.getBoundingBox().maxY, surface);
        // NaN means no water level applies, so the vanilla status and water level stay.
        if (Double.isNaN(water)) {
            return;
        }
        // The water level, the surface and the IN_WATER result are set only together.
        waterLevel = water;
        melnevex$surface = surface;
        cir.setReturnValue(AbstractBoat.Status.IN_WATER);
    }

    @Inject(method = "floatBoat", at = @At("TAIL"))
    private void melnevex$drift(CallbackInfo ci) {
        Sea.Surface surface = melnevex$surface;
        // Also checks the boat's stored status.
        if (surface == null || status != AbstractBoat.Status.IN_WATER) {
            return;
        }
        AbstractBoat boat = (AbstractBoat) (Object) this;
        Vec3 movement = boat.getDeltaMovement();
        // Vertical speed comes from the boat's height against the replaced water level.
        double vertical = BoatSwell.vertical(boat.getY(), boat.getBbHeight(), waterLevel, movement.y);
        Vec3 drift = BoatSwell.drift(surface);
        // The drift is added to the horizontal motion, while the vertical speed replaces the old
        // one outright.
        boat.setDeltaMovement(movement.x + drift.x, vertical, movement.z + drift.z);
    }
}
