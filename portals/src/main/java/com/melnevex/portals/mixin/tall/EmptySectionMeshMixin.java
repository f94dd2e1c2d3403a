/*
 * Before SectionOcclusionGraph schedules propagation from a render section, passes that section
 * and the graph's needsFrustumUpdate flag to TallView.meshChanged. The flag is the graph's own
 * AtomicBoolean, so anything TallView sets on it is seen by the graph.
 */
package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.client.TallView;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client side: tells TallView about a section whose mesh changed before propagation is scheduled from it. */
@Mixin(SectionOcclusionGraph.class)
abstract class EmptySectionMeshMixin {

	@Shadow
	@Final
	private AtomicBoolean needsFrustumUpdate;

	/**
	 * HEAD, so TallView runs before any propagation work for the section.
	 */
	@Inject(method = "schedulePropagationFrom", at = @At("HEAD"))
	private void melnevex$putBackDrawable(SectionRenderDispatcher.RenderSection section, CallbackInfo callback) {
		TallView.meshChanged(section, needsFrustumUpdate);
	}
}
