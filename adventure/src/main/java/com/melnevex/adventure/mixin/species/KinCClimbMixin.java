/*
 * Lets onClimbable report true for any living entity that KinC.climbs accepts, so it can climb
 * where vanilla would not allow it.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.KinC;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class KinCClimbMixin {
    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
    private void melnevex$climbs(CallbackInfoReturnable<Boolean> cir) {
        // A false answer sets nothing, so normal climbing is never blocked.
        if (KinC.climbs((LivingEntity) (Object) this)) cir.setReturnValue(true);
    }
}
