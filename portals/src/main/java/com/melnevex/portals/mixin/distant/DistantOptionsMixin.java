package com.melnevex.portals.mixin.distant;

import com.melnevex.portals.client.distant.DistantClient;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the effective render distance to the distant-rendering band when that band is
 * larger, capped at the configured render distance.
 */
@Mixin(Options.class)
abstract class DistantOptionsMixin {

    @Shadow
    @Final
    private OptionInstance<Integer> renderDistance;

    /**
     * Runs after vanilla has computed its value, so the band can only raise the distance, never
     * lower it.
     */
    @Inject(method = "getEffectiveRenderDistance", at = @At("RETURN"), cancellable = true)
    private void melnevex$distantBand(CallbackInfoReturnable<Integer> cir) {
        int ring = DistantClient.band();
        // A band of zero or less never changes the result.
        if (ring > cir.getReturnValueI()) {
            // Never beyond the user's own configured value
            cir.setReturnValue(Math.min(ring, renderDistance.get()));
        }
    }
}
