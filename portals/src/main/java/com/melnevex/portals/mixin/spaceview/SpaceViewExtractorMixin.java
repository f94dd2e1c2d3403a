package com.melnevex.portals.mixin.spaceview;

import com.melnevex.portals.client.space.view.SpaceViewClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands up high nothing but the sky: after the frustum is applied, the main extractor clears the
 * visible sections, so no section is drawn.
 */
@Mixin(LevelExtractor.class)
abstract class SpaceViewExtractorMixin {

    @Shadow
    @Final
    private LevelRenderer levelRenderer;

    /**
     * At TAIL the frustum pass has already filled the visible sections, so clearing here empties
     * what would be drawn.
     */
    @Inject(method = "applyFrustum", at = @At("TAIL"))
    private void melnevex$nothingToDrawHighUp(Frustum frustum, CallbackInfo ci) {
        // Other extractor instances are left alone; only the one held by Minecraft is cleared.
        if ((Object) this == Minecraft.getInstance().levelExtractor && SpaceViewClient.skipSections()) {
            levelRenderer.clearVisibleSections();
        }
    }
}
