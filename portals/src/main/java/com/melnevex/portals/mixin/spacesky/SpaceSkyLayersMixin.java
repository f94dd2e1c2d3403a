/*
 * Hooks the client level's environment attribute setup so that, after vanilla has built its
 * layers, the space sky fade layers are appended to the same builder for that level.
 */
package com.melnevex.portals.mixin.spacesky;

import com.melnevex.portals.client.space.sky.SkyFadeLayers;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the space sky fade layers to the client level's environment attribute layers.
 */
@Mixin(ClientLevel.class)
abstract class SpaceSkyLayersMixin {

    @Inject(method = "addEnvironmentAttributeLayers", at = @At("RETURN"))
    private void melnevex$spaceSkyLayers(EnvironmentAttributeSystem.Builder builder,
                                         CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        // The cast through Object is needed because the mixin class is not a ClientLevel subtype
        // at compile time.
        SkyFadeLayers.add(builder, (ClientLevel) (Object) this);
    }
}
