package com.melnevex.core.mixin.dev;

import com.melnevex.core.client.dev.probe.ProbeMode;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a hidden {@linkplain ProbeMode probe} the mouse is neither grabbed nor released, so the
 * game never changes the window's cursor state.
 */
@Mixin(InputConstants.class)
abstract class ProbeMouseMixin {

    /**
     * Cancelling at the head skips the whole grab, so the cursor mode and position stay as they
     * are; outside a hidden probe the game grabs as usual.
     */
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private static void melnevex$noGrab(Window window, double xpos, double ypos, CallbackInfo ci) {
        if (ProbeMode.HIDDEN) ci.cancel();
    }

    /**
     * Mirrors the grab hook: a hidden probe never grabbed the mouse, so releasing it is skipped
     * too.
     */
    @Inject(method = "releaseMouse", at = @At("HEAD"), cancellable = true)
    private static void melnevex$noRelease(Window window, double xpos, double ypos, CallbackInfo ci) {
        if (ProbeMode.HIDDEN) ci.cancel();
    }
}
