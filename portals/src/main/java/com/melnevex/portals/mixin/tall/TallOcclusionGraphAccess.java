/*
 * Accessor onto SectionOcclusionGraph's needsFrustumUpdate field, returning the graph's own
 * AtomicBoolean so callers can read or set it.
 */
package com.melnevex.portals.mixin.tall;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.SectionOcclusionGraph;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SectionOcclusionGraph.class)
public interface TallOcclusionGraphAccess {

	@Accessor("needsFrustumUpdate")
	AtomicBoolean melnevex$needsFrustumUpdate();
}
