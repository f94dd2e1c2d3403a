/*
 * Accessor onto RenderSectionRegion's sections field. The returned array is the region's own, so
 * writing into it changes the region.
 */
package com.melnevex.portals.mixin.tall;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCopy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a render region's section copies. */
@Mixin(RenderSectionRegion.class)
public interface TallSectionRegionAccess {

	@Accessor("sections")
	SectionCopy[] melnevex$sections();
}
