/*
 * Overrides the frame-rate tracker's throttle answer for hidden probes after the tracker has
 * computed it.
 */
package com.melnevex.core.mixin.dev;

import com.melnevex.core.client.dev.probe.ProbeMode;
import com.mojang.blaze3d.platform.FramerateLimitTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A hidden {@linkplain ProbeMode probe} is never throttled for being away or iconified:
 * {@link FramerateLimitTracker} reports no throttle reason in those cases.
 */
@Mixin(FramerateLimitTracker.class)
abstract class ProbeThrottleMixin {

    /**
     * Injecting at RETURN lets the tracker's own logic run first, so only the three listed reasons
     * are replaced and every other reason passes through.
     */
    @Inject(method = "getThrottleReason", at = @At("RETURN"), cancellable = true)
    private void melnevex$neverAway(CallbackInfoReturnable<FramerateLimitTracker.FramerateThrottleReason> cir) {
        // Visible probes and normal play keep the tracker's result untouched.
        if (!ProbeMode.HIDDEN) return;
        FramerateLimitTracker.FramerateThrottleReason reason = cir.getReturnValue();
        if (reason == FramerateLimitTracker.FramerateThrottleReason.SHORT_AFK
                || reason == FramerateLimitTracker.FramerateThrottleReason.LONG_AFK
                || reason == FramerateLimitTracker.FramerateThrottleReason.WINDOW_ICONIFIED) {
            // For example, a minimized hidden probe gets WINDOW_ICONIFIED, which becomes NONE
            // here, so its frame rate is not limited.
            cir.setReturnValue(FramerateLimitTracker.FramerateThrottleReason.NONE);
        }
    }
}
