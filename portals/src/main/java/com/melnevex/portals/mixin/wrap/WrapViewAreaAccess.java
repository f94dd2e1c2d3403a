/*
 * Accessor interface for ViewArea's private sections array. Casting a ViewArea to it lets other
 * code read every render section.
 */
package com.melnevex.portals.mixin.wrap;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the view area's render sections, every slot of the camera's view. */
@Mixin(ViewArea.class)
public interface WrapViewAreaAccess {

	@Accessor("sections")
	SectionRenderDispatcher.RenderSection[] melnevex$sections();
}
