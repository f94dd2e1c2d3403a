/*
 * Client hook into Minecraft.shouldEntityAppearGlowing that forces true for an entity BatFx.echoes
 * or SenseFx.outlined reports; otherwise the vanilla decision stands.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.client.species.fx.BatFx;
import com.melnevex.adventure.client.species.fx.SenseFx;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities caught by the echo or otherwise sensed are drawn with a glowing outline. */
@Mixin(Minecraft.class)
abstract class KinBEchoGlowMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void melnevex$echo(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // SenseFx is asked only when BatFx says no, and neither can switch glowing off.
        if (BatFx.echoes(entity) || SenseFx.outlined(entity)) cir.setReturnValue(true);
    }
}
