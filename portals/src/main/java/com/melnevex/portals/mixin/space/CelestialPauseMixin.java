/*
 * While the celestial engine is active for this dedicated server, the empty-server pause setting
 * is answered with zero before the normal value is read. Otherwise the configured value is
 * returned.
 */
package com.melnevex.portals.mixin.space;

import com.melnevex.portals.space.system.CelestialEngine;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps an empty dedicated server from pausing while the celestial engine is active.
 */
@Mixin(DedicatedServer.class)
abstract class CelestialPauseMixin {

    @Inject(method = "pauseWhenEmptySeconds", at = @At("HEAD"), cancellable = true)
    private void melnevex$keepCelestialTimeRunning(CallbackInfoReturnable<Integer> cir) {
        if (CelestialEngine.active((MinecraftServer) (Object) this)) {
            // The check runs on each call, so the configured value returns as soon as the engine
            // stops being active.
            cir.setReturnValue(0);
        }
    }
}
