package com.melnevex.portals.mixin.client.water;

import com.melnevex.portals.client.water.WaterSurfaceRenderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the water surface renderer whenever a render section is reset, so the surface
 * kept for that section is dropped.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
abstract class WaterSectionResetMixin {

    /**
     * Runs before the section clears its own state, so the renderer is told while the section
     * still identifies the data to drop.
     */
    @Inject(method = "reset", at = @At("HEAD"))
    private void melnevex$dropSurface(CallbackInfo callback) {
        // The section is passed as this mixin instance, which at runtime is the RenderSection
        // itself.
        WaterSurfaceRenderer.sectionReset(this);
    }
}
