package com.melnevex.portals.mixin.spaceview;

import com.melnevex.portals.client.space.view.SpaceViewClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freezes the occlusion up high: full updates of the main renderer's occlusion graph are skipped
 * while sections are skipped.
 */
@Mixin(SectionOcclusionGraph.class)
abstract class SpaceViewGraphMixin {

    /**
     * Cancelling at HEAD keeps the previous occlusion state instead of rebuilding it.
     */
    @Inject(method = "scheduleFullUpdate", at = @At("HEAD"), cancellable = true)
    private void melnevex$pauseHighUp(CameraRenderState cameraRenderState, CallbackInfo ci) {
        // Checks the flag first, and limits the skip to the main renderer's graph so other graphs
        // still update.
        if (SpaceViewClient.skipSections() && (Object) this == Minecraft.getInstance().levelRenderer.sectionOcclusionGraph()) {
            ci.cancel();
        }
    }
}
