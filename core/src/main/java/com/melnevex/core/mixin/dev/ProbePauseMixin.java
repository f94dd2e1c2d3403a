package com.melnevex.core.mixin.dev;

import com.melnevex.core.client.dev.probe.ProbeMode;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A hidden {@linkplain ProbeMode probe} never pauses itself: {@link Minecraft#pauseIfInactive}
 * is skipped while the probe runs hidden.
 */
@Mixin(Minecraft.class)
abstract class ProbePauseMixin {

    /**
     * The check runs on every call, so a probe that turns visible pauses again when inactive.
     */
    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true)
    private void melnevex$neverPause(CallbackInfo ci) {
        // A hidden window is never focused, so without this the game would pause itself as soon as
        // it checked.
        if (ProbeMode.HIDDEN) ci.cancel();
    }
}
