/*
 * Hooks the client level extractor twice. After frustum culling, it passes the renderer's visible
 * and nearby-visible section lists and the update tracker to TallView.dropEmptySections. When a
 * section is marked dirty, it notes whether the section was clean beforehand and, if so, reports
 * it to TallView.sectionBecameDirty.
 */
package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.client.TallView;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Client side: drops empty sections after frustum culling and tells TallView when a clean section turns dirty. */
@Mixin(LevelExtractor.class)
abstract class EmptySectionCullMixin {

	@Shadow
	@Final
	private LevelRenderer levelRenderer;

	/**
	 * May be null, and is handed to TallView as is.
	 */
	@Shadow
	@Nullable
	private SectionUpdateTracker sectionUpdateTracker;

	/**
	 * TAIL, so TallView sees the lists after the frustum has filtered them.
	 */
	@Inject(method = "applyFrustum", at = @At("TAIL"))
	private void melnevex$dropEmptySections(Frustum frustum, CallbackInfo callback) {
		TallView.dropEmptySections(
				levelRenderer.visibleSections(), levelRenderer.nearbyVisibleSections(), sectionUpdateTracker);
	}

	@WrapOperation(
			method = "setSectionDirty(IIIZ)V",
			at =
					@At(
							value = "INVOKE",
							target = "Lnet/minecraft/client/SectionUpdateTracker;setDirty(IIIZ)V"))
	private void melnevex$wakeEmptySection(
			SectionUpdateTracker tracker,
			int sectionX,
			int sectionY,
			int sectionZ,
			boolean playerChanged,
			Operation<Void> original) {
		SectionUpdateTracker.SectionDirtyState state =
				tracker.getDirtyState(SectionPos.asLong(sectionX, sectionY, sectionZ));
		// This is read before the original call because setDirty can change the state. A section
		// with no tracked state counts as dirty, so only a section known to be clean reaches
		// TallView below.
		boolean wasDirty = state == null || state.isDirty();
		original.call(tracker, sectionX, sectionY, sectionZ, playerChanged);
		if (!wasDirty) {
			TallView.sectionBecameDirty(levelRenderer, sectionX, sectionY, sectionZ);
		}
	}
}
