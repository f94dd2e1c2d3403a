/*
 * Runs the vessel client hook at the start of every position send made by the client player.
 */
package com.melnevex.tech.vessel.mixin;

import com.melnevex.tech.vessel.client.VesselClient;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
abstract class VesselLocalPlayerMixin {
    /**
     * Injected at HEAD, so any state the hook sets on the player is what the rest of sendPosition
     * reads.
     */
    @Inject(method = "sendPosition", at = @At("HEAD"))
    private void melnevex$footing(CallbackInfo ci) {
        VesselClient.beforeSendPosition((LocalPlayer) (Object) this);
    }
}
