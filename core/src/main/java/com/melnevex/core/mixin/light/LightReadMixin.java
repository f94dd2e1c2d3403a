/*
 * Redirects reads of a light layer to the MelneVexLightEngine bound to this light engine,
 * cancelling the vanilla method when a binding exists.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.MelneVexLight;
import com.melnevex.core.light.MelneVexLightEngine;

import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A light engine MelneVex Light stands behind is read from the {@link MelneVexLightEngine} that holds its
 * light, since all of its work goes there.
 */
@Mixin(LevelLightEngine.class)
abstract class LightReadMixin {
    @Inject(method = "getLayerListener", at = @At("HEAD"), cancellable = true)
    private void melnevex$layer(LightLayer layer, CallbackInfoReturnable<LayerLightEventListener> cir) {
        MelneVexLightEngine engine = MelneVexLight.engineOf(this);
        // With no bound engine the injection does nothing, and the vanilla listener is returned.
        if (engine != null) {
            cir.setReturnValue(engine.getLayerListener(layer));
        }
    }
}
