/*
 * Makes powder snow walkable for any entity that ArcticFox.walksOnPowderSnow accepts, ahead of the
 * vanilla check.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.ArcticFox;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.PowderSnowBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PowderSnowBlock.class)
abstract class KinAPowderSnowMixin {
    @Inject(method = "canEntityWalkOnPowderSnow", at = @At("HEAD"), cancellable = true)
    private static void melnevex$foxWalksOnSnow(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Setting true skips the vanilla check; when the test fails nothing is set, so vanilla
        // decides as usual.
        if (ArcticFox.walksOnPowderSnow(entity)) cir.setReturnValue(true);
    }
}
