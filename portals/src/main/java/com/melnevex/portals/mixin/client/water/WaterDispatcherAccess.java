/*
 * Gives other code read access to the dispatcher's private section compiler field through a
 * generated accessor method.
 */
package com.melnevex.portals.mixin.client.water;

import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the section compiler owned by the render-section dispatcher.
 */
@Mixin(SectionRenderDispatcher.class)
public interface WaterDispatcherAccess {

    @Accessor("sectionCompiler")
    SectionCompiler melnevex$compiler();
}
